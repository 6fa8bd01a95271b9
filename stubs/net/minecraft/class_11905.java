// Stand-in for Minecraft's typed character event (class_11905), written from the mod's calls.
package net.minecraft;

public record class_11905(int codepoint, int modifiers) {
}
