package com.zenvevio.mixin;

import com.zenvevio.compat.SafeCapeRenderer;

import net.minecraft.class_1007;
import net.minecraft.class_10055;
import net.minecraft.class_11890;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands each player's render state to {@link SafeCapeRenderer} once vanilla has filled it, so
 * the custom cape or elytra texture replaces the vanilla one.
 */
@Mixin(class_1007.class)
public abstract class PlayerEntityRendererMixin {

    @Inject(
            method = "method_62604(Lnet/minecraft/class_11890;Lnet/minecraft/class_10055;F)V",
            at = @At("TAIL")
    )
    private void zenvevio$applyAdaptiveCape(class_11890 player,
                                            class_10055 state,
                                            float tickDelta,
                                            CallbackInfo callbackInfo) {
        // Runs after vanilla has set the skin textures and the cape flag, so the override wins.
        SafeCapeRenderer.apply(player, state);
    }
}
