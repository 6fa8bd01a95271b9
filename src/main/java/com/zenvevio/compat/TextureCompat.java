/*
 * Forwards texture operations to their implementations: image conversion goes to
 * NativeImageCompat, and creation, registration, upload, validation, destruction and closing go to
 * TextureUploadService. It adds no checks or error handling of its own, so exceptions from those
 * delegates reach the caller unchanged, which is why SafeTextureLoader catches around it.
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

public final class TextureCompat {
    private TextureCompat() {
    }

    /**
     * Conversion is separate from texture creation so a caller can get the image alone, as
     * SafeTextureLoader.createNativeImage does, and so createTexture can chain the two with
     * flatMap.
     */
    public static Optional<class_1011> toNativeImage(BufferedImage image, Logger logger) {
        return NativeImageCompat.fromBufferedImage(image, logger);
    }

    public static Optional<class_1043> createNativeTexture(String debugPrefix, class_1011 image, Logger logger) {
        return TextureUploadService.createTexture(debugPrefix, image, logger);
    }

    public static boolean registerTexture(class_310 client, class_2960 identifier, class_1044 texture, Logger logger) {
        return TextureUploadService.register(client, identifier, texture, logger);
    }

    public static boolean upload(class_1043 texture, Logger logger) {
        return TextureUploadService.upload(texture, logger);
    }

    public static boolean hasBackingImage(class_1043 texture, Logger logger) {
        return TextureUploadService.hasBackingImage(texture, logger);
    }

    public static void destroyTexture(class_310 client, class_2960 identifier, Logger logger) {
        TextureUploadService.destroyTexture(client, identifier, logger);
    }

    public static void close(class_1043 texture) {
        TextureUploadService.close(texture);
    }
}
