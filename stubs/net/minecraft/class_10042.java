// Stand-in for Minecraft's living entity render state (class_10042), written from the mod's calls.
package net.minecraft;

public class class_10042 extends class_10017 {
    public float field_53446;
    public float field_53447;
    public float field_53448;
    public float field_53453 = 1.0F;
}
