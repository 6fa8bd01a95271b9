// Stand-in for Fabric API's server play connection events, fired by the host.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

public final class ServerPlayConnectionEvents {
    public static final Event<Join> JOIN = new Event<>();
    public static final Event<Disconnect> DISCONNECT = new Event<>();

    private ServerPlayConnectionEvents() {
    }

    public interface Join {
        /** The sender is the handler itself: it is what sends to that player. */
        void onJoin(class_3244 handler, class_3244 sender, MinecraftServer server);
    }

    public interface Disconnect {
        void onDisconnect(class_3244 handler, MinecraftServer server);
    }
}
