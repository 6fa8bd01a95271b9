// Stand-in for Minecraft's in-game HUD (class_329), written from the mod's calls: overlay messages are printed by the host.
package net.minecraft;

public class class_329 {
    public void method_1758(class_2561 message, boolean tinted) {
        standin.Host.print("[HUD] " + message.getString());
    }
}
