// Stand-in for Minecraft's screen (class_437), written from the mod's calls: keeps children, routes clicks,
// keys and typed characters to them, runs init when opened. Draws nothing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 implements class_364 {
    private static final int KEY_ESCAPE = 256;

    private final class_2561 title;
    public int field_22789;
    public int field_22790;
    protected final class_327 field_22793 = new class_327();
    private final List<class_364> children = new ArrayList<>();
    private class_364 focused;

    protected class_437(class_2561 title) {
        this.title = title;
    }

    public class_2561 getTitle() {
        return title;
    }

    /** Opening entry: the client calls it when the screen is set, with the scaled window size. */
    public void method_25423(class_310 client, int width, int height) {
        this.field_22789 = width;
        this.field_22790 = height;
        method_37067();
        method_25426();
    }

    protected void method_25426() {
    }

    protected <T extends class_364> T method_37063(T child) {
        children.add(child);
        return child;
    }

    protected void method_37067() {
        children.clear();
        focused = null;
    }

    public List<? extends class_364> method_25396() {
        return children;
    }

    /**
     * Draws nothing here; the real screen draws its background and each drawable child.
     */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
    }

    public void method_25419() {
        class_310.method_1551().method_1507(null);
    }

    public boolean method_25422() {
        return true;
    }

    private void focus(class_364 child) {
        for (class_364 element : children) {
            element.setFocused(element == child);
        }
        focused = child;
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        for (class_364 child : new ArrayList<>(children)) {
            if (child.method_25402(click, doubled)) {
                focus(child);
                return true;
            }
        }
        focus(null);
        return false;
    }

    @Override
    public boolean method_25403(class_11909 click, double offsetX, double offsetY) {
        return focused != null && focused.method_25403(click, offsetX, offsetY);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        return focused != null && focused.method_25406(click);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        for (class_364 child : new ArrayList<>(children)) {
            if (child.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25404(class_11908 input) {
        // The focused child sees each key first here, so it could swallow escape; the real screen
        // checks escape before routing keys, and it also moves focus with tab and the arrow keys.
        if (focused != null && focused.method_25404(input)) {
            return true;
        }
        if (input.key() == KEY_ESCAPE && method_25422()) {
            method_25419();
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25400(class_11905 input) {
        return focused != null && focused.method_25400(input);
    }
}
