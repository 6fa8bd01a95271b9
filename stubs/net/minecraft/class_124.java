// Stand-in for Minecraft's text formatting (class_124), written from the mod's calls.
package net.minecraft;

public enum class_124 {
    field_1075
}
