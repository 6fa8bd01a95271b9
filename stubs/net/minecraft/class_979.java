// Stand-in for Minecraft's elytra feature renderer (class_979), written from the mod's calls. Draws nothing.
package net.minecraft;

public class class_979 {
    public void method_17161(class_4587 matrices, class_11659 queue, int light, class_10034 state, float limbAngle, float tickDelta) {
        matrices.method_46416(0.0F, 0.0F, 0.125F);
    }
}
