// Stand-in for Minecraft's inventory screen helpers (class_490), written from the mod's calls: the entity
// preview draws nothing. CapeConfigScreen.findStateMethod looks up the static state factory by reflection.
package net.minecraft;

public final class class_490 {
    private class_490() {
    }

    public static void method_2486(class_332 context, int x1, int y1, int x2, int y2, int size, float scale, float mouseX, float mouseY, class_11890 player) {
    }

    static class_10055 renderStateOf(class_11890 player) {
        class_10055 state = new class_10055();
        state.field_53329 = 0.6F;
        state.field_53330 = 1.8F;
        return state;
    }
}
