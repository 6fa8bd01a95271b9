/*
 * After the title screen's init, adds a 160-by-20 button with a tooltip to the top-right corner, 8
 * pixels in from the right and top edges. The button opens the mod's config screen from the title
 * screen.
 */
package com.zenvevio.mixin;

import com.zenvevio.AdaptiveCapesMod;

import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_7919;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_442.class)
public abstract class TitleScreenMixin extends class_437 {

    private static final int ADAPTIVECAPS_BUTTON_WIDTH = 160;
    private static final int ADAPTIVECAPS_BUTTON_HEIGHT = 20;

    protected TitleScreenMixin(class_2561 title) {
        super(title);
    }

    @Inject(method = "method_25426", at = @At("TAIL"))
    private void adaptivecapes$addTitleButton(CallbackInfo callbackInfo) {
        // On a 427-wide screen, x = 427-160-8 = 259, so the button spans 259 to 419.
        int x = field_22789 - ADAPTIVECAPS_BUTTON_WIDTH - 8;
        int y = 8;
        method_37063(class_4185.method_46430(
                        class_2561.method_43471("button.adaptivecapes.open_config"),
                        button -> AdaptiveCapesMod.openConfigFromScreen(this))
                .method_46434(x, y, ADAPTIVECAPS_BUTTON_WIDTH, ADAPTIVECAPS_BUTTON_HEIGHT)
                .method_46436(class_7919.method_47407(class_2561.method_43471("tooltip.adaptivecapes.open_config")))
                .method_46431());
    }
}
