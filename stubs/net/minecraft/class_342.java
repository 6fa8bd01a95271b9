// Stand-in for Minecraft's text field widget (class_342), written from the mod's calls: text, max length,
// focus, change listener, typed characters and backspace.
package net.minecraft;

import java.util.function.Consumer;

public class class_342 extends class_339 {
    private static final int KEY_BACKSPACE = 259;

    private String text = "";
    private int maxLength = 32;
    private Consumer<String> changedListener;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) {
            setTextAndNotify(text.substring(0, maxLength));
        }
    }

    public void method_1852(String text) {
        String value = text == null ? "" : text;
        setTextAndNotify(value.length() > maxLength ? value.substring(0, maxLength) : value);
    }

    public String method_1882() {
        return text;
    }

    public void method_1863(Consumer<String> changedListener) {
        this.changedListener = changedListener;
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        boolean inside = click.method_74245() == 0 && contains(click.comp_4798(), click.comp_4799());
        setFocused(inside);
        return inside;
    }

    @Override
    public boolean method_25400(class_11905 input) {
        if (!method_25370() || Character.isISOControl(input.codepoint()) || !Character.isValidCodePoint(input.codepoint())) {
            return false;
        }
        String typed = new String(Character.toChars(input.codepoint()));
        // Typing always appends, since this stub keeps no cursor.
        if (text.length() + typed.length() <= maxLength) {
            setTextAndNotify(text + typed);
        }
        return true;
    }

    @Override
    public boolean method_25404(class_11908 input) {
        // Only backspace (GLFW key 259) is handled here, and it removes the last code point; the
        // real widget edits at a cursor and also handles delete, arrows and clipboard keys.
        if (!method_25370() || input.key() != KEY_BACKSPACE) {
            return false;
        }
        if (!text.isEmpty()) {
            setTextAndNotify(text.substring(0, text.offsetByCodePoints(text.length(), -1)));
        }
        return true;
    }

    private void setTextAndNotify(String value) {
        if (value.equals(text)) {
            return;
        }
        text = value;
        if (changedListener != null) {
            changedListener.accept(value);
        }
    }
}
