/*
 * Adds a button to the pause menu, after its own buttons are set up, that opens the mod's config
 * screen. The position search scans the widget children, tracking the lowest widget bottom and the
 * y of the widget whose label equals the translated options text. If one more row does not fit, no
 * button is added. Otherwise the button goes one row under the options button, with lower widgets
 * moved down by 24. Without an options button, it goes 8 pixels above the screen bottom.
 */
package com.zenvevio.mixin;

import com.zenvevio.AdaptiveCapesMod;

import net.minecraft.class_2561;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_433;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_433.class)
public abstract class GameMenuScreenMixin extends class_437 {

    private static final int ADAPTIVECAPS_BUTTON_WIDTH = 204;
    private static final int ADAPTIVECAPS_BUTTON_HEIGHT = 20;
    private static final int ADAPTIVECAPS_ROW_GAP = 4;

    protected GameMenuScreenMixin(class_2561 title) {
        super(title);
    }

    @Inject(method = "method_20543", at = @At("TAIL"))
    private void adaptivecapes$addPauseMenuButton(CallbackInfo callbackInfo) {
        int x = field_22789 / 2 - ADAPTIVECAPS_BUTTON_WIDTH / 2;
        int y = adaptivecapes$findAdaptiveButtonY();
        // A negative y is the search's signal that there is no room.
        if (y < 0) {
            return;
        }

        method_37063(class_4185.method_46430(
                        class_2561.method_43471("button.adaptivecapes.pause_menu"),
                        button -> AdaptiveCapesMod.openConfigFromScreen(this))
                .method_46434(x, y, ADAPTIVECAPS_BUTTON_WIDTH, ADAPTIVECAPS_BUTTON_HEIGHT)
                .method_46431());
    }

    private int adaptivecapes$findAdaptiveButtonY() {
        int optionsY = Integer.MIN_VALUE;
        int maxBottom = 0;
        String optionsText = class_2561.method_43471("menu.options").getString();

        for (class_364 child : method_25396()) {
            if (!(child instanceof class_339 widget)) {
                continue;
            }
            maxBottom = Math.max(maxBottom, widget.method_46427() + widget.method_25364());
            if (widget.method_25369().getString().equals(optionsText)) {
                optionsY = widget.method_46427();
            }
        }

        // Requires room for one 20-pixel row, a 4-pixel gap and an 8-pixel margin. A lowest bottom
        // of 200 on a 240-high screen needs 232 and fits, while 210 needs 242 and is skipped.
        boolean hasSpace = maxBottom + ADAPTIVECAPS_BUTTON_HEIGHT + ADAPTIVECAPS_ROW_GAP + 8 <= field_22790;
        if (!hasSpace) {
            return -1;
        }

        // Insert the button below the options row and push everything under it down one row
        if (optionsY != Integer.MIN_VALUE) {
            int targetY = optionsY + ADAPTIVECAPS_BUTTON_HEIGHT + ADAPTIVECAPS_ROW_GAP;
            for (class_364 child : method_25396()) {
                if (child instanceof class_339 widget && widget.method_46427() >= targetY) {
                    widget.method_48229(widget.method_46426(), widget.method_46427() + ADAPTIVECAPS_BUTTON_HEIGHT + ADAPTIVECAPS_ROW_GAP);
                }
            }
            return targetY;
        }

        // Clamped to at least 8 for very short screens.
        return Math.max(8, field_22790 - ADAPTIVECAPS_BUTTON_HEIGHT - 8);
    }
}
