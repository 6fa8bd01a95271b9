// Stand-in for Minecraft's biped entity render state (class_10034), written from the mod's calls.
package net.minecraft;

public class class_10034 extends class_10042 {
    public class_1799 field_53418;
}
