// Stand-in for Minecraft's client play network handler (class_634): the client end of one player's connection.
package net.minecraft;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

public class class_634 {
    /** The receivers of this client: the local client's are ClientPlayNetworking's; a player without the mod has none. */
    public final Map<class_8710.class_9154<?>, ClientPlayNetworking.PlayPayloadHandler<?>> receivers;
    /** Every payload this client received, decoded, in order. */
    public final List<class_8710> received = new CopyOnWriteArrayList<>();
    public class_3244 server;

    public class_634(Map<class_8710.class_9154<?>, ClientPlayNetworking.PlayPayloadHandler<?>> receivers) {
        this.receivers = receivers;
    }

    /** Encodes the payload with its C2S codec and hands the decoded copy to the server. */
    public void send(class_8710 payload) {
        server.receive(PayloadTypeRegistry.playC2S().transfer(payload));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void receive(class_8710 payload) {
        received.add(payload);
        ClientPlayNetworking.PlayPayloadHandler handler = receivers.get(payload.method_56479());
        if (handler != null) {
            handler.receive(payload, new ClientPlayNetworking.Context(class_310.method_1551()));
        }
    }
}
