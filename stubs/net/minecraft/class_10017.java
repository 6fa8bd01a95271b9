// Stand-in for Minecraft's entity render state (class_10017), written from the mod's calls.
package net.minecraft;

public class class_10017 {
    public float field_53329;
    public float field_53330;
}
