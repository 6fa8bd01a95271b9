// Stand-in for Fabric API's server play networking: global receivers, canSend and send to a player's client.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;

public final class ServerPlayNetworking {
    public static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> id, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(id, handler) == null;
    }

    /** True when the player's client registered a receiver for that type. */
    public static boolean canSend(class_3222 player, class_8710.class_9154<?> id) {
        return player.connection != null && player.connection.client.receivers.containsKey(id);
    }

    public static void send(class_3222 player, class_8710 payload) {
        if (player.connection == null) {
            throw new IllegalStateException("Player has no connection");
        }
        player.connection.client.receive(PayloadTypeRegistry.playS2C().transfer(payload));
    }

    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public record Context(MinecraftServer server, class_3222 player) {
    }
}
