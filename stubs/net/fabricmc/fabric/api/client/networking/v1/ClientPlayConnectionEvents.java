// Stand-in for Fabric API's client play connection events, fired by the host.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;
import net.minecraft.class_634;

public final class ClientPlayConnectionEvents {
    public static final Event<Join> JOIN = new Event<>();
    public static final Event<Disconnect> DISCONNECT = new Event<>();

    private ClientPlayConnectionEvents() {
    }

    public interface Join {
        /** The sender is the handler itself: it is what sends to the server. */
        void onJoin(class_634 handler, class_634 sender, class_310 client);
    }

    public interface Disconnect {
        void onDisconnect(class_634 handler, class_310 client);
    }
}
