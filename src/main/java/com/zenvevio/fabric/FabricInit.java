/*
 * Common entry point: records the mod's version when its container is found, logs the environment
 * once, then registers payload types and, if CapeNetworking reports availability, the server
 * network handler. Each networking step has its own try, so a payload failure is logged and the
 * handler step is still attempted.
 */
package com.zenvevio.fabric;

import com.zenvevio.AdaptiveCapes;
import com.zenvevio.compat.VersionCompat;
import com.zenvevio.network.CapeNetworking;
import com.zenvevio.network.ServerCapeNetworkHandler;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

public final class FabricInit implements ModInitializer {
    @Override
    public void onInitialize() {
        // A missing container leaves the stored mod version unchanged.
        FabricLoader.getInstance().getModContainer("adaptivecapes")
                .ifPresent(container -> AdaptiveCapes.setModVersion(container.getMetadata().getVersion().getFriendlyString()));
        VersionCompat.logEnvironment(AdaptiveCapes.LOGGER);
        try {
            CapeNetworking.registerPayloadTypes(AdaptiveCapes.LOGGER);
        } catch (Throwable throwable) {
            AdaptiveCapes.LOGGER.warn("[ZenveVio Capes] Falha ao inicializar payloads. Sync via servidor sera desabilitado.", throwable);
        }
        try {
            if (CapeNetworking.available()) {
                new ServerCapeNetworkHandler(AdaptiveCapes.LOGGER).register();
            }
        } catch (Throwable throwable) {
            AdaptiveCapes.LOGGER.warn("[ZenveVio Capes] Falha ao registrar networking do servidor. O mod continuara carregado sem relay interno.", throwable);
        }
    }
}
