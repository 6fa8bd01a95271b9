// Stand-in for Minecraft's window (class_1041), written from the mod's calls: a 1920x1080 framebuffer at GUI scale 2.
package net.minecraft;

public class class_1041 {
    public double method_4495() {
        return 2.0;
    }

    public int method_4489() {
        return 1920;
    }

    public int method_4506() {
        return 1080;
    }
}
