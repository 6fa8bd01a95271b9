// Stand-in for Minecraft's texture asset holder (class_12079), written from the mod's calls.
package net.minecraft;

public final class class_12079 {
    private class_12079() {
    }

    public interface class_12081 {
        class_2960 comp_3627();
    }

    public record class_10726(class_2960 comp_3627, class_2960 texturePath) implements class_12081 {
    }
}
