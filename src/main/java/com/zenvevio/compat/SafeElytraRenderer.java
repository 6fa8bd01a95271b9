/*
 * Applies the adaptive elytra texture to a class_10055 state, and derives a thickness scale for
 * states that already carry such a texture. apply is reached from SafeCapeRenderer.
 * thicknessScaleFor relies on hasAdaptiveElytraTexture to recognise that texture from its
 * identifier.
 */
package com.zenvevio.compat;

import com.zenvevio.AdaptiveCapes;
import com.zenvevio.AdaptiveCapesMod;
import com.zenvevio.cape.CapeTextureManager;
import com.zenvevio.config.CapeConfig;

import java.util.UUID;

import net.minecraft.class_10034;
import net.minecraft.class_10055;
import net.minecraft.class_12079;
import net.minecraft.class_2960;
import net.minecraft.class_8685;

public final class SafeElytraRenderer {
    private SafeElytraRenderer() {
    }

    public static void apply(UUID uuid, class_10055 state, CapeTextureManager textureManager) {
        try {
            if (uuid == null || state == null || textureManager == null || state.field_53520 == null || !RenderCompat.elytraRenderingEnabled()) {
                return;
            }
            class_2960 elytraTexture = textureManager.elytraTextureFor(uuid);
            // With no elytra texture, field_53520 keeps all its components, but field_53532 is
            // still cleared below.
            if (elytraTexture != null) {
                // Only the third component changes, which is the one comp_1628 reads back in
                // hasAdaptiveElytraTexture.
                state.field_53520 = new class_8685(
                    state.field_53520.comp_1626(),
                    state.field_53520.comp_1627(),
                    new class_12079.class_10726(elytraTexture, elytraTexture),
                    state.field_53520.comp_1629(),
                    state.field_53520.comp_1630()
                );
            }
            state.field_53532 = false;
        } catch (Throwable throwable) {
            RenderCompat.logElytraRenderFailure(AdaptiveCapes.LOGGER, throwable);
            AdaptiveCapes.LOGGER.warn("[ZenveVio Capes] Elytra fallback enabled.");
        }
    }

    /**
     * Returns 1.0 for other states or on any error, 0.08 when no config exists, and otherwise the
     * configured elytraThicknessScale.
     */
    public static float thicknessScaleFor(class_10034 state) {
        try {
            if (!hasAdaptiveElytraTexture(state)) {
                return 1.0f;
            }
            CapeConfig config = AdaptiveCapesMod.config();
            return config == null ? 0.08f : config.elytraThicknessScale();
        } catch (Throwable throwable) {
            AdaptiveCapes.LOGGER.warn("[ZenveVio Capes] Falha ao calcular espessura da Elytra custom.", throwable);
            return 1.0f;
        }
    }

    /**
     * True only for a class_10055 whose comp_1628 texture has method_12836 equal to adaptivecapes
     * and a method_12832 that starts with dynamic_elytra/. Any other state type, or a missing
     * state or texture, gives false.
     */
    public static boolean hasAdaptiveElytraTexture(class_10034 state) {
        if (state instanceof class_10055 playerState && playerState.field_53520 != null) {
            class_12079.class_12081 elytra = playerState.field_53520.comp_1628();
            if (elytra == null) {
                return false;
            }
            class_2960 texture = elytra.comp_3627();
            return texture != null
                && "adaptivecapes".equals(texture.method_12836())
                && texture.method_12832().startsWith("dynamic_elytra/");
        }
        return false;
    }
}
