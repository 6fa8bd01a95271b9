/*
 * Runs inside class_979's method_17161 after each call to class_4587.method_46416. When
 * SafeElytraRenderer reports a thickness scale below 0.999 for the render state, it scales only
 * the z axis of the same matrix stack. The scale therefore affects whatever the method draws after
 * that point.
 */
package com.zenvevio.mixin;

import com.zenvevio.compat.SafeElytraRenderer;

import net.minecraft.class_10034;
import net.minecraft.class_11659;
import net.minecraft.class_4587;
import net.minecraft.class_979;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Scales the elytra along its depth axis by the thickness factor that
 * {@link SafeElytraRenderer} reports for the current render state.
 */
@Mixin(class_979.class)
public abstract class ElytraFeatureRendererMixin {

    @Inject(
            method = "method_17161(Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;ILnet/minecraft/class_10034;FF)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_4587;method_46416(FFF)V",
                    shift = At.Shift.AFTER
            )
    )
    private void zenvevio$thinCustomElytra(class_4587 matrices,
                                              class_11659 queue,
                                              int light,
                                              class_10034 state,
                                              float limbAngle,
                                              float tickDelta,
                                              CallbackInfo callbackInfo) {
        float thicknessScale = SafeElytraRenderer.thicknessScaleFor(state);
        // Scales of 0.999 and above, including 1.0, leave the matrices untouched; x and y always
        // stay at 1.
        if (thicknessScale < 0.999f) {
            matrices.method_22905(1.0f, 1.0f, thicknessScale);
        }
    }
}
