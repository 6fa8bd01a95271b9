// Stand-in for Minecraft's client player as handed to the player renderer (class_11890), written from the mod's calls.
package net.minecraft;

import java.util.UUID;

public class class_11890 {
    private final UUID uuid;
    private final String name;

    public class_11890(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID method_5667() {
        return uuid;
    }

    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }
}
