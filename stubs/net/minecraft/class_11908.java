// Stand-in for Minecraft's key input event (class_11908), written from the mod's calls. CapeEditorScreen
// reads key and modifiers by reflection under these names.
package net.minecraft;

public record class_11908(int key, int scancode, int modifiers) {
}
