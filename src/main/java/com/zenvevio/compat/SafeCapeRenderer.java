/*
 * Rewrites a class_10055 render state so a player with a visible adaptive cape uses that cape's
 * texture. The case where field_53418 holds class_1802.field_8833 is handed to SafeElytraRenderer
 * instead. Any throwable is logged through RenderCompat, and the state is left as it was when the
 * error occurred.
 */
package com.zenvevio.compat;

import com.zenvevio.AdaptiveCapes;
import com.zenvevio.AdaptiveCapesMod;
import com.zenvevio.cape.AdaptiveCapeRenderState;
import com.zenvevio.cape.CapeTextureManager;

import java.util.UUID;

import net.minecraft.class_10055;
import net.minecraft.class_11890;
import net.minecraft.class_12079;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_8685;

public final class SafeCapeRenderer {
    private SafeCapeRenderer() {
    }

    public static void apply(class_11890 player, class_10055 state) {
        try {
            if (player == null || state == null || !RenderCompat.capeRenderingEnabled()) {
                return;
            }
            UUID uuid = player.method_5667();
            if (uuid == null) {
                return;
            }
            if (state instanceof AdaptiveCapeRenderState capeState) {
                // The UUID is stored on the state before any cape check, so it is set even when no
                // cape is applied.
                capeState.zenvevio$setCapeUuid(uuid);
            }
            CapeTextureManager textureManager = AdaptiveCapesMod.capeTextureManager();
            // Without a manager, a visible cape or field_53520, nothing is rewritten. field_53532
            // is cleared only when field_53418 holds that item.
            if (textureManager == null || !textureManager.hasVisibleCape(uuid) || state.field_53520 == null) {
                if (state.field_53418 != null && state.field_53418.method_31574(class_1802.field_8833)) {
                    state.field_53532 = false;
                }
                return;
            }
            // This item check comes before the texture lookup, so the cape texture is never
            // applied in that case.
            if (state.field_53418 != null && state.field_53418.method_31574(class_1802.field_8833)) {
                SafeElytraRenderer.apply(uuid, state, textureManager);
                return;
            }
            class_2960 texture = textureManager.textureFor(uuid);
            if (texture == null) {
                return;
            }
            // field_53520 is rebuilt with its other components copied. Only the second becomes a
            // class_12079.class_10726 with the cape texture in both slots.
            state.field_53520 = new class_8685(
                state.field_53520.comp_1626(),
                new class_12079.class_10726(texture, texture),
                state.field_53520.comp_1628(),
                state.field_53520.comp_1629(),
                state.field_53520.comp_1630()
            );
            // field_53532 is set to true only on this successful path.
            state.field_53532 = true;
        } catch (Throwable throwable) {
            RenderCompat.logCapeRenderFailure(AdaptiveCapes.LOGGER, throwable);
            AdaptiveCapes.LOGGER.warn("[ZenveVio Capes] Renderer fallback activated.");
        }
    }
}
