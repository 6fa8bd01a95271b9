// Stand-in for Minecraft's server player (class_3222), written from the mod's calls; ServerCapeNetworkHandler.serverFor reads the public "server" field.
package net.minecraft;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public class class_3222 {
    public final MinecraftServer server;
    private final UUID uuid;
    /** The server end of this player's connection, set when it connects. */
    public class_3244 connection;

    public class_3222(MinecraftServer server, UUID uuid) {
        this.server = server;
        this.uuid = uuid;
    }

    public UUID method_5667() {
        return uuid;
    }
}
