// Stand-in for Minecraft's player entity render state (class_10055), written from the mod's calls.
package net.minecraft;

public class class_10055 extends class_10034 {
    public class_8685 field_53520;
    public boolean field_53532;
}
