// Stand-in for Minecraft's text renderer (class_327), written from the mod's calls: 6 pixels a character.
package net.minecraft;

public class class_327 {
    public int method_1727(String text) {
        return text == null ? 0 : text.length() * 6;
    }
}
