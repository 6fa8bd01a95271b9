// Stand-in for Fabric API's world render events; RenderFrameCompat finds END_MAIN by reflection, the host fires it each frame.
package net.fabricmc.fabric.api.client.rendering.v1.world;

import net.fabricmc.fabric.api.event.Event;

public final class WorldRenderEvents {
    public static final Event<EndMain> END_MAIN = new Event<>();

    private WorldRenderEvents() {
    }

    public interface EndMain {
        void onEndMain();
    }
}
