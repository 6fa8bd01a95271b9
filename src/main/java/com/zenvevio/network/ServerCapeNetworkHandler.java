/*
 * Server-side relay for capes. Upload packets are rate-limited per player, size-capped and cached
 * as the latest visibility and PNG bytes per UUID, then broadcast to every connected player that
 * can receive SyncCapePacket. Request packets are answered from that cache. A joining player gets
 * every cached cape replayed. Disconnecting drops that player's cache and cooldown entries. Packet
 * work is handed to the server through execute, and both maps are ConcurrentHashMaps.
 */
package com.zenvevio.network;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

public final class ServerCapeNetworkHandler {
    private static final long UPLOAD_COOLDOWN_MILLIS = 2_000L;

    private final Logger logger;
    /**
     * Hidden or empty uploads are stored as invisible with an empty array, so later requests and
     * joins still receive an explicit "no cape" entry.
     */
    private final Map<UUID, CapeCacheEntry> capeCache = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastUploadAtMillis = new ConcurrentHashMap<>();

    public ServerCapeNetworkHandler(Logger logger) {
        this.logger = logger;
    }

    public void register() {
        // Handling runs inside server.execute, not directly in the receiver callback.
        ServerPlayNetworking.registerGlobalReceiver(CapePackets.UploadCapePacket.ID, (packet, context) ->
            context.server().execute(() -> handleUpload(context.player(), packet)));

        ServerPlayNetworking.registerGlobalReceiver(CapePackets.RequestCapePacket.ID, (packet, context) ->
            context.server().execute(() -> handleRequest(context.player(), packet.playerUuid())));

        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
            sendCachedCapes(handler.field_14140, server));

        // Only the cache entry is dropped. Clients that already received this cape keep it, but
        // later joiners no longer get it.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            capeCache.remove(handler.field_14140.method_5667());
            lastUploadAtMillis.remove(handler.field_14140.method_5667());
        });
    }

    private void handleUpload(class_3222 player, CapePackets.UploadCapePacket packet) {
        UUID uuid = player.method_5667();
        long now = System.currentTimeMillis();
        Long lastUpload = lastUploadAtMillis.get(uuid);
        // Example: accepted at 1000 and another upload at 2500 gives 1500 < 2000, so it is
        // ignored. Ignored uploads are not recorded, so the window always counts from the last
        // accepted one.
        if (lastUpload != null && now - lastUpload < UPLOAD_COOLDOWN_MILLIS) {
            logger.debug("[ZenveVio Capes] Upload de capa ignorado para {}: cooldown ativo.", uuid);
            return;
        }

        lastUploadAtMillis.put(uuid, now);
        byte[] data = sanitize(packet.compressedPng());
        // A null or oversized payload becomes empty after sanitize, so it ends up cached and
        // broadcast as hidden even if the client asked to show it.
        boolean visible = packet.visible() && data.length > 0;
        if (!visible) {
            capeCache.put(uuid, new CapeCacheEntry(false, new byte[0]));
        } else {
            capeCache.put(uuid, new CapeCacheEntry(true, data));
        }

        // The uploader is included in the broadcast. If serverFor finds no server, the cache is
        // still updated but nobody is notified.
        broadcast(serverFor(player), new CapePackets.SyncCapePacket(uuid, visible, data));
        logger.debug("[ZenveVio Capes] Capa sincronizada para {} ({} bytes).", uuid, data.length);
    }

    private void handleRequest(class_3222 requester, UUID requestedUuid) {
        CapeCacheEntry entry = capeCache.get(requestedUuid);
        // Unknown UUIDs get no reply at all, not a hidden entry.
        if (entry == null) {
            return;
        }

        if (ServerPlayNetworking.canSend(requester, CapePackets.SyncCapePacket.ID)) {
            ServerPlayNetworking.send(requester,
                new CapePackets.SyncCapePacket(requestedUuid, entry.visible(), entry.compressedPng()));
        }
    }

    private void sendCachedCapes(class_3222 joiningPlayer, MinecraftServer server) {
        server.execute(() -> {
            // Players whose client did not register the sync channel get nothing replayed.
            if (!ServerPlayNetworking.canSend(joiningPlayer, CapePackets.SyncCapePacket.ID)) {
                return;
            }

            for (Map.Entry<UUID, CapeCacheEntry> cacheEntry : capeCache.entrySet()) {
                CapeCacheEntry entry = cacheEntry.getValue();
                ServerPlayNetworking.send(joiningPlayer,
                    new CapePackets.SyncCapePacket(cacheEntry.getKey(), entry.visible(), entry.compressedPng()));
            }
        });
    }

    private void broadcast(MinecraftServer server, CapePackets.SyncCapePacket packet) {
        if (server == null) {
            return;
        }

        for (class_3222 player : server.method_3760().method_14571()) {
            if (ServerPlayNetworking.canSend(player, CapePackets.SyncCapePacket.ID)) {
                ServerPlayNetworking.send(player, packet);
            }
        }
    }

    /**
     * Null and over-limit payloads both collapse to an empty array; anything else is returned as
     * the same array.
     */
    private static byte[] sanitize(byte[] data) {
        // Payloads over MAX_COMPRESSED_CAPE_BYTES (1 MiB) are replaced by an empty array.
        if (data == null || data.length > CapePackets.MAX_COMPRESSED_CAPE_BYTES) {
            return new byte[0];
        }
        return data;
    }

    // Procura o servidor por nomes de metodo conhecidos e, por fim, pelo campo publico "server".
    private static MinecraftServer serverFor(class_3222 player) {
        // Only public methods are found by getMethod. The first world whose getServer returns a
        // MinecraftServer wins, and reflection failures just move on to the next name.
        for (String methodName : new String[] {"getEntityWorld", "getWorld", "getServerWorld"}) {
            try {
                Method worldMethod = player.getClass().getMethod(methodName);
                Object world = worldMethod.invoke(player);
                if (world == null) {
                    continue;
                }

                Method serverMethod = world.getClass().getMethod("getServer");
                Object server = serverMethod.invoke(world);
                if (server instanceof MinecraftServer minecraftServer) {
                    return minecraftServer;
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }

        // This is the last resort. A missing, inaccessible or wrongly typed field yields null.
        try {
            Field serverField = player.getClass().getField("server");
            Object server = serverField.get(player);
            return server instanceof MinecraftServer minecraftServer ? minecraftServer : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * The stored array is the one received, and it is sent unchanged to every recipient.
     */
    private record CapeCacheEntry(boolean visible, byte[] compressedPng) {
    }
}
