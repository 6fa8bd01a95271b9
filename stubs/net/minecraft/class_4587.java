// Stand-in for Minecraft's matrix stack (class_4587), written from the mod's calls. Draws nothing.
package net.minecraft;

public class class_4587 {
    public void method_46416(float x, float y, float z) {
    }

    public void method_22905(float x, float y, float z) {
    }
}
