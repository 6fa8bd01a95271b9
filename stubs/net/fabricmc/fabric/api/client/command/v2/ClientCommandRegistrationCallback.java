// Stand-in for Fabric API's client command registration callback, fired by the host on join.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;

public interface ClientCommandRegistrationCallback {
    Event<ClientCommandRegistrationCallback> EVENT = new Event<>();

    /** The registry access is not used by the mod; the host passes null. */
    void register(CommandDispatcher<Object> dispatcher, Object registryAccess);
}
