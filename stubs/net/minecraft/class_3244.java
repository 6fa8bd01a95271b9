// Stand-in for Minecraft's server play network handler (class_3244): the server end of one player's connection.
package net.minecraft;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

public class class_3244 {
    public final class_3222 field_14140;
    public final class_634 client;

    public class_3244(class_3222 player, class_634 client) {
        this.field_14140 = player;
        this.client = client;
        player.connection = this;
        client.server = this;
    }

    /** Hands a decoded client payload to the server receiver registered for its type, if any. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void receive(class_8710 payload) {
        ServerPlayNetworking.PlayPayloadHandler handler = ServerPlayNetworking.RECEIVERS.get(payload.method_56479());
        if (handler != null) {
            handler.receive(payload, new ServerPlayNetworking.Context(field_14140.server, field_14140));
        }
    }
}
