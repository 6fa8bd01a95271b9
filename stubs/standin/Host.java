// Stand-in for Minecraft with Fabric Loader: the start. Runs the mod's main and client entrypoints from
// fabric.mod.json, opens an integrated world with the local player, ticks client and server every 50 ms,
// fires the frame event and reads commands from standard input. Tests drive the same static methods.
package standin;

import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11890;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_634;
import net.minecraft.class_437;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;

public final class Host {
    public static final int PANEL_KEY = 298;
    /** Every line the host printed: screens set, chat and HUD messages. */
    public static final List<String> LINES = new CopyOnWriteArrayList<>();
    public static class_310 client;
    public static MinecraftServer server;
    public static CommandDispatcher<Object> commands;

    private Host() {
    }

    public static void main(String[] args) throws Exception {
        start();
        String name = System.getProperty("adaptivecapes.playerName", "Jogador");
        String uuid = System.getProperty("adaptivecapes.playerUuid");
        join(name, uuid == null ? UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)) : UUID.fromString(uuid));
        ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();
        ticker.scheduleAtFixedRate(() -> {
            try {
                tick();
            } catch (Throwable throwable) {
                print("[Host] Falha no tick: " + throwable);
            }
        }, 50, 50, TimeUnit.MILLISECONDS);
        print("[Host] Mundo aberto como " + name + ". Digite /capas, /adaptivecapes painel, key, click <botao>, esc ou quit.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            String input = line.trim();
            // Input runs on the tick thread, like everything else the client does.
            client.execute(() -> {
                if (input.startsWith("/")) {
                    command(input);
                } else if (input.equals("key")) {
                    pressKey(PANEL_KEY);
                } else if (input.startsWith("click ") && client.field_1755 != null) {
                    click(input.substring(6).trim());
                } else if (input.equals("esc") && client.field_1755 != null) {
                    client.field_1755.method_25404(new class_11908(256, 0, 0));
                } else if (!input.isEmpty()) {
                    print("[Host] Use /comando, key, click <botao>, esc ou quit.");
                }
            });
        }
        CountDownLatch stopped = new CountDownLatch(1);
        client.execute(() -> {
            stop();
            stopped.countDown();
        });
        stopped.await();
        ticker.shutdownNow();
        System.exit(0);
    }

    /** Starts with the config dir at the given path. */
    public static void start(Path configDir) {
        System.setProperty(FabricLoader.CONFIG_DIR_PROPERTY, configDir.toString());
        start();
    }

    /**
     * Fresh client and server, the stand-in registries emptied, then the main and client entrypoints
     * run. Payload types stay registered: the mod registers them once per JVM.
     */
    public static void start() {
        Event.clearAll();
        ServerPlayNetworking.RECEIVERS.clear();
        ClientPlayNetworking.RECEIVERS.clear();
        KeyBindingHelper.KEYS.clear();
        LINES.clear();
        commands = null;
        server = new MinecraftServer();
        client = new class_310();
        FabricLoader loader = FabricLoader.getInstance();
        loader.getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        loader.getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
    }

    /** Opens the integrated world with the local player: client commands registered, join events fired. */
    public static void join(String name, UUID uuid) {
        client.field_1687 = new class_638();
        client.field_1724 = new class_746(uuid, name);
        client.field_1687.method_18456().add(client.field_1724);
        client.connection = connect(uuid, ClientPlayNetworking.RECEIVERS);
        commands = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.listeners().forEach(callback -> callback.register(commands, null));
        ClientPlayConnectionEvents.JOIN.listeners().forEach(listener -> listener.onJoin(client.connection, client.connection, client));
    }

    /**
     * Another player joins the world. With the mod, their client accepts the payload types the local
     * client receives (recorded in {@code received}); without it, none.
     */
    public static class_634 addPlayer(String name, UUID uuid, boolean withMod) {
        Map<class_8710.class_9154<?>, ClientPlayNetworking.PlayPayloadHandler<?>> receivers = new ConcurrentHashMap<>();
        if (withMod) {
            ClientPlayNetworking.RECEIVERS.keySet().forEach(id -> receivers.put(id, (payload, context) -> { }));
        }
        if (client.field_1687 != null) {
            client.field_1687.method_18456().add(new class_11890(uuid, name));
        }
        return connect(uuid, receivers);
    }

    private static class_634 connect(UUID uuid, Map<class_8710.class_9154<?>, ClientPlayNetworking.PlayPayloadHandler<?>> receivers) {
        class_3222 player = new class_3222(server, uuid);
        class_634 connection = new class_634(receivers);
        class_3244 handler = new class_3244(player, connection);
        server.method_3760().method_14571().add(player);
        ServerPlayConnectionEvents.JOIN.listeners().forEach(listener -> listener.onJoin(handler, handler, server));
        return connection;
    }

    /** The player of that connection leaves; for the local client the world closes. */
    public static void disconnect(class_634 connection) {
        class_3244 handler = connection.server;
        UUID uuid = handler.field_14140.method_5667();
        server.method_3760().method_14571().remove(handler.field_14140);
        ServerPlayConnectionEvents.DISCONNECT.listeners().forEach(listener -> listener.onDisconnect(handler, server));
        if (client.field_1687 != null) {
            client.field_1687.method_18456().removeIf(player -> player.method_5667().equals(uuid));
        }
        if (connection == client.connection) {
            ClientPlayConnectionEvents.DISCONNECT.listeners().forEach(listener -> listener.onDisconnect(connection, client));
            client.connection = null;
            client.field_1724 = null;
            client.field_1687 = null;
        }
    }

    /** One game tick: queued client work, client tick, a frame while in a world, queued server work. */
    public static void tick() {
        client.runTasks();
        ClientTickEvents.END_CLIENT_TICK.listeners().forEach(listener -> listener.onEndTick(client));
        if (client.field_1687 != null) {
            WorldRenderEvents.END_MAIN.listeners().forEach(WorldRenderEvents.EndMain::onEndMain);
        }
        server.tick();
    }

    /** Runs "/..." through the registered client commands; returns the command result, 0 when refused. */
    public static int command(String input) {
        if (commands == null) {
            print("[Host] Sem mundo aberto.");
            return 0;
        }
        try {
            return commands.execute(input.startsWith("/") ? input.substring(1) : input, client);
        } catch (IllegalArgumentException exception) {
            print("[Host] " + exception.getMessage());
            return 0;
        }
    }

    /** Presses every registered key with that code; the client tick reads the press. */
    public static void pressKey(int code) {
        KeyBindingHelper.KEYS.stream().filter(key -> key.code == code).forEach(class_304::press);
    }

    /** Clicks the centre of the open screen's button with that label, then prints the screen again. */
    public static void click(String label) {
        class_437 screen = client.field_1755;
        for (class_364 child : List.copyOf(screen.method_25396())) {
            if (child instanceof class_339 button && button.method_25369().getString().equalsIgnoreCase(label)) {
                screen.method_25402(new class_11909(button.method_46426() + button.method_25368() / 2.0, button.method_46427() + button.method_25364() / 2.0, 0), false);
                if (client.field_1755 == screen) {
                    printScreen(screen);
                }
                return;
            }
        }
        print("[Host] Botao nao encontrado: " + label);
    }

    /** Prints the screen set: its class, title and button labels. */
    public static void printScreen(class_437 screen) {
        if (screen == null) {
            print("[Tela] nenhuma");
            return;
        }
        StringBuilder line = new StringBuilder("[Tela] " + screen.getClass().getSimpleName() + ": " + screen.getTitle().getString());
        for (class_364 child : screen.method_25396()) {
            if (child instanceof class_339 button) {
                line.append(" [").append(button.method_25369().getString()).append(']');
            }
        }
        print(line.toString());
    }

    /** Fires client stopping. */
    public static void stop() {
        ClientLifecycleEvents.CLIENT_STOPPING.listeners().forEach(listener -> listener.onClientStopping(client));
    }

    public static void print(String line) {
        System.out.println(line);
        LINES.add(line);
    }
}
