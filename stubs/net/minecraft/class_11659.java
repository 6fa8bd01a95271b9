// Stand-in for Minecraft's render command queue (class_11659), written from the mod's calls.
package net.minecraft;

public interface class_11659 {
}
