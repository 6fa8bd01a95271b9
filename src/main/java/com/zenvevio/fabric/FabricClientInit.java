/*
 * Sets up the client: loads the config, builds the texture manager and the sync, cloud, library
 * and network services around it, then registers the key binding, cloud events, networking, tick
 * and shutdown hooks, and client commands. Construction follows dependencies: config first, then
 * the texture manager, which every service takes, and AdaptiveCapesMod.init only once all services
 * exist. Several setup steps run through safeRun, so a failing step is logged and the remaining
 * steps still run.
 */
package com.zenvevio.fabric;

import com.zenvevio.AdaptiveCapes;
import com.zenvevio.AdaptiveCapesMod;
import com.zenvevio.cape.CapeTextureManager;
import com.zenvevio.compat.KeyBindingCompat;
import com.zenvevio.compat.RenderFrameCompat;
import com.zenvevio.compat.VersionCompat;
import com.zenvevio.config.CapeConfig;
import com.zenvevio.library.CapeLibraryService;
import com.zenvevio.network.CapeCloudSyncService;
import com.zenvevio.network.CapeNetworking;
import com.zenvevio.network.CapeSyncService;
import com.zenvevio.network.ClientCapeNetworkHandler;

import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_304;
import net.minecraft.class_310;

public final class FabricClientInit implements ClientModInitializer {
    private CapeConfig config;
    private CapeTextureManager capeTextureManager;
    private ClientCapeNetworkHandler clientCapeNetworkHandler;
    private CapeSyncService capeSyncService;
    private CapeCloudSyncService capeCloudSyncService;
    private CapeLibraryService capeLibraryService;
    private class_304 openConfigKey;

    @Override
    public void onInitializeClient() {
        VersionCompat.logEnvironment(AdaptiveCapes.LOGGER);
        Path configDir = FabricLoader.getInstance().getConfigDir();
        this.config = CapeConfig.load(configDir);
        safeRun("registrar payloads no cliente", () -> CapeNetworking.registerPayloadTypes(AdaptiveCapes.LOGGER));
        this.capeTextureManager = new CapeTextureManager(AdaptiveCapes.LOGGER, config, configDir);
        safeRun("inicializar texturas/cache", () -> capeTextureManager.initialize(class_310.method_1551()));
        this.capeSyncService = new CapeSyncService(AdaptiveCapes.LOGGER, config, capeTextureManager);
        this.capeCloudSyncService = new CapeCloudSyncService(AdaptiveCapes.LOGGER, config, capeTextureManager, configDir);
        this.capeLibraryService = new CapeLibraryService(AdaptiveCapes.LOGGER, config, configDir, capeTextureManager);
        this.clientCapeNetworkHandler = new ClientCapeNetworkHandler(AdaptiveCapes.LOGGER, config, capeTextureManager, capeSyncService);
        AdaptiveCapesMod.init(capeTextureManager, config, capeCloudSyncService, capeLibraryService);
        registerKeyBinding();
        safeRun("registrar Cloud Sync", this::registerCloudSyncEvents);
        safeRun("registrar networking cliente", () -> clientCapeNetworkHandler.register());
        safeRun("registrar lifecycle cliente", () -> registerLifecycle(configDir));
        safeRun("registrar comandos cliente", this::registerCommands);
        AdaptiveCapes.LOGGER.info("[ZenveVio Capes] Inicializado.");
    }

    private void registerKeyBinding() {
        // Left null when registration yields no binding; the tick handler checks for null before
        // polling the key.
        this.openConfigKey = KeyBindingCompat.registerOpenConfigKeyBinding(AdaptiveCapes.LOGGER).orElse(null);
    }

    private void registerCloudSyncEvents() {
        // The connection test runs once at registration, before any server join; join and
        // disconnect then hand the client to the cloud service.
        capeCloudSyncService.testConnection();
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> capeCloudSyncService.onJoin(client));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> capeCloudSyncService.onDisconnect(client));
    }

    private void registerLifecycle(Path configDir) {
        // A false return means no per-frame callback was installed; per the warning, animation
        // then advances only through the client tick.
        if (!RenderFrameCompat.register(() -> capeTextureManager.renderTick(class_310.method_1551()), AdaptiveCapes.LOGGER)) {
            AdaptiveCapes.LOGGER.warn("[ZenveVio Capes] Callback de frame indisponivel; GIF usara o tick do cliente como fallback.");
        }
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            try {
                // Repeats while method_1436 returns true on the binding, opening the config from
                // the client's field_1755 on each pass.
                while (openConfigKey != null && openConfigKey.method_1436()) {
                    AdaptiveCapesMod.openConfigFromScreen(client.field_1755);
                }
                // One try covers all three ticks, so an exception in the texture manager also
                // skips the cloud and network ticks that time; the handler stays registered and
                // runs again on the next tick.
                capeTextureManager.tick(client);
                capeCloudSyncService.tick(client);
                clientCapeNetworkHandler.tick(client);
            } catch (Throwable throwable) {
                AdaptiveCapes.LOGGER.warn("[ZenveVio Capes] Tick cliente ignorado por falha de compatibilidade.", throwable);
            }
        });
        // Each shutdown step has its own safeRun, so a failed save still lets flush, final upload
        // and close run; closing textures comes last, after the steps that use the texture manager
        // and network handler.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            safeRun("salvar configuracao", () -> config.save(configDir));
            safeRun("flush de texturas", () -> capeTextureManager.flush(client));
            safeRun("upload final de capa", () -> clientCapeNetworkHandler.uploadLocalCape());
            safeRun("fechar texturas", () -> capeTextureManager.close());
        });
    }

    private void registerCommands() {
        // Registers the adaptivecapes and capas roots, each also accepting a painel subcommand;
        // all four paths open the same config screen.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            dispatcher.register(ClientCommandManager.literal("adaptivecapes")
                    .executes(context -> openConfigScreen())
                    .then(ClientCommandManager.literal("painel").executes(context -> openConfigScreen())));
            dispatcher.register(ClientCommandManager.literal("capas")
                    .executes(context -> openConfigScreen())
                    .then(ClientCommandManager.literal("painel").executes(context -> openConfigScreen())));
        });
    }

    private int openConfigScreen() {
        // Maps the open result to a command status: 1 when openConfigFromScreen returns true, 0
        // otherwise.
        return AdaptiveCapesMod.openConfigFromScreen(class_310.method_1551().field_1755) ? 1 : 0;
    }

    /**
     * Catches Throwable rather than Exception, so Errors such as linkage failures are logged and
     * swallowed too.
     */
    private static void safeRun(String operation, Runnable runnable) {
        try {
            runnable.run();
        } catch (Throwable throwable) {
            AdaptiveCapes.LOGGER.warn("[ZenveVio Capes] Falha ao {}. O mod continuara carregado.", operation, throwable);
        }
    }
}
