/*
 * Shows a four-step tutorial in a centred panel with Back and Next/Finish buttons, and homepage
 * and sponsor link buttons on the last step. The step index is the only mutable state. goToStep
 * clamps it and rebuilds the buttons by re-running init. The render pass reads it to choose
 * translation keys for the step title and for up to six body lines. Finishing, by the Finish
 * button or by closing, marks the tutorial as seen and saves when a config is loaded, then
 * switches to the config screen built with the original parent.
 */
package com.zenvevio.gui;

import com.zenvevio.AdaptiveCapesMod;
import com.zenvevio.config.CapeConfig;

import java.net.URI;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_407;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class TutorialScreen extends class_437 {

    /**
     * Steps are indexed 0 to 3. The value step + 1 forms the key suffixes step1 to step4 and the
     * "n/4" counter.
     */
    private static final int TOTAL_STEPS = 4;
    private static final int PANEL_WIDTH = 440;
    private static final int PANEL_HEIGHT = 260;
    private static final int CYAN = 0xFF25D8FF;
    /**
     * Caps the wrapped body lines of one step across all of its line keys combined, not per key.
     */
    private static final int MAX_LINES_PER_STEP = 8;

    private static final String ADAPTIVECAPS_HOMEPAGE_URL = "https://homepage.example/";

    private final class_437 parent;
    /**
     * Current step index, kept within 0..TOTAL_STEPS-1 by goToStep.
     */
    private int step;

    public TutorialScreen(class_437 parent) {
        super(class_2561.method_43471("screen.adaptivecapes.tutorial.title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // goToStep calls this method again on each step change, so the previous step's widgets are
        // cleared first. Otherwise each change would stack another set of buttons.
        method_37067();

        int centerX = field_22789 / 2;
        // The panel is vertically centred and buttons sit 30 pixels above its bottom edge. For
        // example, a 480-high screen gives panelY 240-130=110 and buttonY 110+260-30=340.
        int panelY = (field_22790 / 2) - (PANEL_HEIGHT / 2);
        int buttonY = panelY + PANEL_HEIGHT - 30;
        // Captured per build and read by the Next callback. Every step change rebuilds the
        // buttons, so it always matches the step the button was made for.
        boolean lastStep = step == TOTAL_STEPS - 1;

        if (step > 0) {
            method_37063(class_4185.method_46430(class_2561.method_43471("button.adaptivecapes.tutorial_back"), button -> goToStep(step - 1))
                    .method_46434(centerX - PANEL_WIDTH / 2 + 10, buttonY, 90, 20)
                    .method_46431());
        }

        // Two 100-wide link buttons span centerX-105..centerX-5 and centerX+5..centerX+105. That
        // keeps them clear of Back at centerX-210..-120 and Finish at centerX+120..+210.
        if (lastStep) {
            method_37063(class_4185.method_46430(
                            class_2561.method_43471("text.adaptivecapes.homepage_title"),
                            button -> openLink(ADAPTIVECAPS_HOMEPAGE_URL))
                    .method_46434(centerX - 105, buttonY, 100, 20)
                    .method_46431());

            // The config is read once when the buttons are built. With no config, the sponsor
            // button falls back to the homepage URL.
            CapeConfig config = AdaptiveCapesMod.config();
            method_37063(class_4185.method_46430(
                            class_2561.method_43471("text.adaptivecapes.sponsor_short"),
                            button -> openLink(config != null ? config.sponsorCreditUrl() : ADAPTIVECAPS_HOMEPAGE_URL))
                    .method_46434(centerX + 5, buttonY, 100, 20)
                    .method_46431());
        }

        class_2561 nextLabel = class_2561.method_43471(lastStep
                ? "button.adaptivecapes.tutorial_finish"
                : "button.adaptivecapes.tutorial_next");
        method_37063(class_4185.method_46430(nextLabel, button -> {
                    if (lastStep) {
                        finish();
                    } else {
                        goToStep(step + 1);
                    }
                })
                .method_46434(centerX + PANEL_WIDTH / 2 - 100, buttonY, 90, 20)
                .method_46431());
    }

    /**
     * URI.create throws IllegalArgumentException if the string is not a valid URI.
     */
    private void openLink(String url) {
        class_407.method_61033(this, URI.create(url));
    }

    /**
     * Clamps before rebuilding, so goToStep(4) gives 3 and goToStep(-1) gives 0.
     */
    private void goToStep(int newStep) {
        step = Math.max(0, Math.min(TOTAL_STEPS - 1, newStep));
        method_25426();
    }

    /**
     * Saving happens only when a config is loaded, but the screen switch happens either way.
     */
    private void finish() {
        CapeConfig config = AdaptiveCapesMod.config();
        if (config != null) {
            config.setHasSeenTutorial(true);
            config.save();
        }
        class_310.method_1551().method_1507(AdaptiveCapesMod.createConfigScreen(parent));
    }

    /**
     * Any close path is redirected to finish(), so the tutorial-seen flag is also set when the
     * screen is left without pressing Finish.
     */
    @Override
    public void method_25419() {
        finish();
    }

    /**
     * Escape closes the screen, and close is routed through finish().
     */
    @Override
    public boolean method_25422() {
        return true;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25296(0, 0, field_22789, field_22790, 0xE0070B10, 0xF00E1820);

        int centerX = field_22789 / 2;
        int panelX = centerX - PANEL_WIDTH / 2;
        int panelY = (field_22790 / 2) - (PANEL_HEIGHT / 2);

        drawRoundedRect(context, panelX, panelY, PANEL_WIDTH, PANEL_HEIGHT, 8, 0xE8070C11);
        drawBorder(context, panelX, panelY, PANEL_WIDTH, PANEL_HEIGHT, 0xAA19C7EA);

        context.method_27534(field_22793, class_2561.method_43471("screen.adaptivecapes.tutorial.title"), centerX, panelY + 14, CYAN);

        // Step 0 yields "screen.adaptivecapes.tutorial.step1", with its title key "..._title" and
        // body keys "..._line1" to "..._line6".
        String stepKey = "screen.adaptivecapes.tutorial.step" + (step + 1);
        String titleKey = stepKey + "_title";
        String stepTitle = class_2561.method_43471(titleKey).getString();

        // An untranslated key comes back unchanged, so the title is only drawn when it exists
        if (!stepTitle.equals(titleKey)) {
            context.method_27534(field_22793, class_2561.method_43470(stepTitle), centerX, panelY + 34, 0xFFFFFFFF);
        }

        int bodyX = panelX + 26;
        int bodyWidth = PANEL_WIDTH - 52;
        int lineY = panelY + 54;
        int linesUsed = 0;

        // At most six line keys are tried, and the loop also stops once eight lines are used.
        // Missing or blank keys are skipped without taking space. Each drawn key advances lineY by
        // 11 pixels per wrapped line.
        for (int i = 1; i <= 6 && linesUsed < MAX_LINES_PER_STEP; i++) {
            String lineKey = stepKey + "_line" + i;
            String raw = class_2561.method_43471(lineKey).getString();

            if (raw.isBlank() || raw.equals(lineKey)) {
                continue;
            }

            // Passes only the remaining line budget, so the last key may be cut short.
            int drawn = drawWrappedLine(context, raw, bodyX, lineY, bodyWidth, 0xFFCCCCCC, MAX_LINES_PER_STEP - linesUsed);
            linesUsed += drawn;
            lineY += drawn * 11;
        }

        context.method_27534(field_22793, class_2561.method_43470((step + 1) + "/" + TOTAL_STEPS), centerX, panelY + PANEL_HEIGHT - 46, 0xFF888888);
        // Called after the panel is painted, so the buttons appear on top of it.
        super.method_25394(context, mouseX, mouseY, delta);
    }

    /**
     * Greedy word wrap. Words join the current line while it fits maxWidth. When adding a word
     * overflows a non-empty line, that line is drawn and the word starts the next one. A single
     * word wider than maxWidth still gets its own line. The return value counts drawn lines, with
     * a minimum of 1.
     */
    private int drawWrappedLine(class_332 context, String text, int x, int y, int maxWidth, int color, int maxLines) {
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        int lineIndex = 0;

        for (String word : words) {
            String candidate = line.isEmpty() ? word : line + " " + word;

            if (field_22793.method_1727(candidate) > maxWidth && !line.isEmpty()) {
                context.method_27535(field_22793, class_2561.method_43470(line.toString()), x, y + lineIndex * 11, color);
                line.setLength(0);
                line.append(word);
                lineIndex++;

                // Once the budget is reached, the remaining words are dropped.
                if (lineIndex >= maxLines) {
                    return lineIndex;
                }
            } else {
                line.setLength(0);
                line.append(candidate);
            }
        }

        if (!line.isEmpty() && lineIndex < maxLines) {
            context.method_27535(field_22793, class_2561.method_43470(line.toString()), x, y + lineIndex * 11, color);
            lineIndex++;
        }

        // Never returns 0, so even a text that draws nothing advances the caller by one 11-pixel
        // row.
        return Math.max(1, lineIndex);
    }

    /**
     * Builds the shape from a full-height band inset by r, a full-width band inset by r, and four
     * corner fills inset 2 pixels. With r=8, each 8x8 corner gets a 6x6 fill, leaving its outer
     * 2-pixel edge uncovered.
     */
    private void drawRoundedRect(class_332 ctx, int x, int y, int w, int h, int r, int color) {
        ctx.method_25294(x + r, y, x + w - r, y + h, color);
        ctx.method_25294(x, y + r, x + w, y + h - r, color);
        ctx.method_25294(x + 2, y + 2, x + r, y + r, color);
        ctx.method_25294(x + w - r, y + 2, x + w - 2, y + r, color);
        ctx.method_25294(x + 2, y + h - r, x + r, y + h - 2, color);
        ctx.method_25294(x + w - r, y + h - r, x + w - 2, y + h - 2, color);
    }

    /**
     * Four 1-pixel fills along the top, bottom, left and right edges. The corner pixels are filled
     * twice.
     */
    private static void drawBorder(class_332 context, int x, int y, int w, int h, int color) {
        context.method_25294(x, y, x + w, y + 1, color);
        context.method_25294(x, y + h - 1, x + w, y + h, color);
        context.method_25294(x, y, x + 1, y + h, color);
        context.method_25294(x + w - 1, y, x + w, y + h, color);
    }
}
