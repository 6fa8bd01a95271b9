/*
 * Exposes the mod's config screen to Mod Menu by handing it AdaptiveCapesMod::createConfigScreen
 * as the screen factory.
 */
package com.zenvevio.compat;

import com.zenvevio.AdaptiveCapesMod;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public final class AdaptiveCapesModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return AdaptiveCapesMod::createConfigScreen;
    }
}
