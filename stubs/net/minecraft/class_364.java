// Stand-in for Minecraft's GUI element (class_364), written from the mod's calls.
package net.minecraft;

public interface class_364 {
    default boolean method_25402(class_11909 click, boolean doubled) {
        return false;
    }

    default boolean method_25403(class_11909 click, double offsetX, double offsetY) {
        return false;
    }

    default boolean method_25406(class_11909 click) {
        return false;
    }

    default boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return false;
    }

    default boolean method_25404(class_11908 input) {
        return false;
    }

    default boolean method_25400(class_11905 input) {
        return false;
    }

    /**
     * Defaulted here to false, with setFocused a no-op; the real element interface leaves both
     * abstract.
     */
    default boolean method_25370() {
        return false;
    }

    default void setFocused(boolean focused) {
    }
}
