// Stand-in for Minecraft's item registry constants (class_1802), written from the mod's calls.
package net.minecraft;

public final class class_1802 {
    public static final class_1792 field_8833 = new class_1792();

    private class_1802() {
    }
}
