// Stand-in for Minecraft's title screen (class_442), written from the mod's calls.
package net.minecraft;

public class class_442 extends class_437 {
    public class_442() {
        super(class_2561.method_43470("Minecraft"));
    }

    @Override
    protected void method_25426() {
    }
}
