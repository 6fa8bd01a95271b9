/*
 * Wraps TextureCompat calls in catch-all Throwable handlers so failures in image conversion,
 * texture creation and registration come back as an empty Optional or false rather than as
 * exceptions. createTexture chains conversion into creation, so creation is only attempted when
 * conversion produced an image. These handlers catch what TextureCompat lets through.
 */
package com.zenvevio.compat;

import java.awt.image.BufferedImage;
import java.util.Optional;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1044;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.slf4j.Logger;

public final class SafeTextureLoader {
    private SafeTextureLoader() {
    }

    public static Optional<class_1043> createTexture(String debugPrefix, BufferedImage image, Logger logger) {
        try {
            // The size is logged only for a non-null image; a null image is still passed on, and
            // the conversion step decides what to return for it.
            if (image != null) {
                logger.debug("[ZenveVio Capes] Criando textura {} a partir de BufferedImage {}x{}.", debugPrefix, image.getWidth(), image.getHeight());
            }
            return TextureCompat.toNativeImage(image, logger).flatMap(nativeImage -> TextureCompat.createNativeTexture(debugPrefix, nativeImage, logger));
        } catch (Throwable throwable) {
            logger.warn("[ZenveVio Capes] Texture load failed: {}.", debugPrefix, throwable);
            return Optional.empty();
        }
    }

    public static Optional<class_1011> createNativeImage(BufferedImage image, Logger logger) {
        try {
            if (image != null) {
                logger.debug("[ZenveVio Capes] Criando NativeImage {}x{}.", image.getWidth(), image.getHeight());
            }
            return TextureCompat.toNativeImage(image, logger);
        } catch (Throwable throwable) {
            logger.warn("[ZenveVio Capes] Texture load failed.", throwable);
            return Optional.empty();
        }
    }

    /**
     * Returns true only when TextureCompat reports success; any Throwable, including Errors such
     * as linkage failures, is logged and gives false.
     */
    public static boolean register(class_310 client, class_2960 identifier, class_1044 texture, Logger logger) {
        try {
            return TextureCompat.registerTexture(client, identifier, texture, logger);
        } catch (Throwable throwable) {
            logger.warn("[ZenveVio Capes] Texture load failed: {}.", identifier, throwable);
            return false;
        }
    }
}
