package com.zenvevio.mixin;

import com.zenvevio.AdaptiveCapesMod;
import com.zenvevio.cape.CapeTextureManager;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_355;
import net.minecraft.class_5250;
import net.minecraft.class_640;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Decorates the Tab player list with a small {@code ★} prefix for any
 * player whose UUID matches a known AdaptiveCapes mod user.
 *
 * <p>This is client-only and cosmetic — it does NOT change how
 * the player renders, just adds a star in the tab list.
 */
@Mixin(class_355.class)
public abstract class PlayerTabOverlayMixin {

    /**
     * Wraps the returned display name after vanilla builds it, prefixing an aqua star. Players
     * with no profile UUID, or not known to the texture manager, keep the original name.
     */
    @Inject(method = "method_1918", at = @At("RETURN"), cancellable = true)
    private void adaptivecapes$markModUsers(class_640 playerInfo, CallbackInfoReturnable<class_2561> cir) {
        CapeTextureManager textureManager = AdaptiveCapesMod.capeTextureManager();
        if (textureManager == null || playerInfo == null) return;

        UUID uuid = profileId(playerInfo.method_2966());
        if (uuid == null || !textureManager.usesMod(uuid)) return;

        class_5250 star = class_2561.method_43470("★ ")
                .method_27692(class_124.field_1075);
        cir.setReturnValue(class_2561.method_43473().method_10852(star)
                .method_10852(cir.getReturnValue()));
    }

    private static UUID profileId(GameProfile profile) {
        if (profile == null) return null;
        // The accessor is looked up by reflection under both "id" and "getId", so either
        // GameProfile accessor form works. A missing method or a non-UUID result yields null.
        for (String methodName : new String[]{"id", "getId"}) {
            try {
                Object value = profile.getClass().getMethod(methodName).invoke(profile);
                if (value instanceof UUID uuid) return uuid;
            } catch (ReflectiveOperationException ignored) {
                // Try the next accessor name.
            }
        }
        return null;
    }
}
