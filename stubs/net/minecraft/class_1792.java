// Stand-in for Minecraft's item (class_1792), written from the mod's calls.
package net.minecraft;

public class class_1792 {
}
