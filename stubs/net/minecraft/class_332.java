// Stand-in for Minecraft's GUI draw context (class_332), written from the mod's calls. Draws nothing; keeps
// each text it is asked to draw with its left GUI position after the pose stack, for the host to print.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;

public class class_332 {
    private final Matrix3x2fStack matrices = new Matrix3x2fStack(16);
    /** The texts drawn, in order. */
    public final List<Text> texts = new ArrayList<>();

    public record Text(String text, int x, int y) {
    }

    public Matrix3x2fStack method_51448() {
        return matrices;
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    public void method_25296(int x1, int y1, int x2, int y2, int colorTop, int colorBottom) {
    }

    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        method_27535(textRenderer, text, centerX - textRenderer.method_1727(text.getString()) / 2, y, color);
    }

    public void method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
        Vector2f at = matrices.transformPosition(new Vector2f(x, y));
        texts.add(new Text(text.getString(), Math.round(at.x), Math.round(at.y)));
    }

    public void method_51438(class_327 textRenderer, class_2561 text, int x, int y) {
    }

    public void method_70845(class_2960 texture, int x, int y, int width, int height, float u1, float v1, float u2, float v2) {
    }

    public void method_70856(class_10017 state, int size, Vector3f translation, Quaternionf rotation, Quaternionf overrideRotation, int x1, int y1, int x2, int y2) {
    }
}
