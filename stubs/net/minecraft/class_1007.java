// Stand-in for Minecraft's player entity renderer (class_1007), written from the mod's calls.
package net.minecraft;

public class class_1007 {
    public void method_62604(class_11890 player, class_10055 state, float tickDelta) {
    }
}
