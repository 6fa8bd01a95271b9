// Stand-in for Fabric API's client play networking: the local client's receivers, canSend and send to the server.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {
    public static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> id, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(id, handler) == null;
    }

    /** True when the server registered a receiver for that type; throws with no play connection. */
    public static boolean canSend(class_8710.class_9154<?> id) {
        connection();
        return ServerPlayNetworking.RECEIVERS.containsKey(id);
    }

    public static void send(class_8710 payload) {
        connection().send(payload);
    }

    private static class_634 connection() {
        class_634 connection = class_310.method_1551().connection;
        if (connection == null) {
            throw new IllegalStateException("Cannot send packets when not in game!");
        }
        return connection;
    }

    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public record Context(class_310 client) {
    }
}
