/*
 * Builds and registers the key binding that opens the config screen. It returns the binding in an
 * Optional that is empty when any step throws, so the mod keeps loading without the key.
 */
package com.zenvevio.compat;

import java.util.Optional;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_3675;

import org.slf4j.Logger;

public final class KeyBindingCompat {
    private static final String OPEN_CONFIG_TRANSLATION_KEY = "key.adaptivecapes.open_config";

    private KeyBindingCompat() {
    }

    public static Optional<class_304> registerOpenConfigKeyBinding(Logger logger) {
        try {
            // The category comes from an identifier whose namespace and path are both
            // adaptivecapes. A failure here is caught below like any other.
            class_304.class_11900 category = class_304.class_11900.method_74698(class_2960.method_60655("adaptivecapes", "adaptivecapes"));
            class_304 keyBinding = new class_304(OPEN_CONFIG_TRANSLATION_KEY, class_3675.class_307.field_1668, 298, category);
            return Optional.of(KeyBindingHelper.registerKeyBinding(keyBinding));
        } catch (Throwable throwable) {
            logger.warn("[ZenveVio Capes] Nao foi possivel registrar a tecla de configuracao. O mod continuara carregando.", throwable);
            return Optional.empty();
        }
    }
}
