// Stand-in for Minecraft's local player (class_746), written from the mod's calls: chat messages are printed by the host.
package net.minecraft;

import java.util.UUID;

public class class_746 extends class_11890 {
    public class_746(UUID uuid, String name) {
        super(uuid, name);
    }

    public void method_7353(class_2561 message, boolean overlay) {
        standin.Host.print((overlay ? "[HUD] " : "[Chat] ") + message.getString());
    }
}
