/*
 * Creates, validates, registers, uploads and disposes class_1043 textures built from class_1011
 * images, returning false or an empty Optional instead of throwing on runtime failures.
 * createTexture, register and upload share one validation path: hasBackingImage reads the
 * texture's image field by reflection, and isUsableImage requires positive width and height.
 * Dimensions are read reflectively by name, first with a named accessor and then with a
 * method_-prefixed fallback.
 */
package com.zenvevio.compat;

import java.lang.reflect.Field;
import java.util.Optional;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1044;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.slf4j.Logger;

public final class TextureUploadService {
    private TextureUploadService() {
    }

    /**
     * Treat image as consumed once passed in: on every failure path either image itself or the
     * texture built around it is closed here.
     */
    public static Optional<class_1043> createTexture(String debugPrefix, class_1011 image, Logger logger) {
        if (!isUsableImage(image, logger)) {
            NativeImageCompat.close(image);
            logger.warn("[ZenveVio Capes] Textura dinamica {} ignorada: NativeImage nulo.", debugPrefix);
            return Optional.empty();
        }
        try {
            class_1043 texture = new class_1043(() -> debugPrefix, image);
            // Validates the image as the texture actually stores it, found by reflection; a
            // texture failing this check is closed rather than returned.
            if (!hasBackingImage(texture, logger)) {
                close(texture);
                logger.warn("[ZenveVio Capes] Textura dinamica {} ignorada: NativeImage interno invalido.", debugPrefix);
                return Optional.empty();
            }
            return Optional.of(texture);
        } catch (RuntimeException exception) {
            NativeImageCompat.close(image);
            logger.warn("[ZenveVio Capes] Falha ao criar textura dinamica {}. Mantendo renderer ativo.", debugPrefix, exception);
            return Optional.empty();
        }
    }

    public static boolean register(class_310 client, class_2960 identifier, class_1044 texture, Logger logger) {
        if (client == null || identifier == null || texture == null) {
            return false;
        }
        // Textures that are not class_1043 skip the backing-image check and go straight to
        // registration.
        if (texture instanceof class_1043 nativeTexture && !hasBackingImage(nativeTexture, logger)) {
            logger.warn("[ZenveVio Capes] Registro ignorado para {}: textura dinamica sem NativeImage valido.", identifier);
            return false;
        }
        try {
            client.method_1531().method_4616(identifier, texture);
            return true;
        } catch (RuntimeException exception) {
            logger.warn("[ZenveVio Capes] Falha ao registrar textura dinamica. Mantendo fallback ativo.", exception);
            return false;
        }
    }

    public static boolean upload(class_1043 texture, Logger logger) {
        if (texture == null) {
            return false;
        }
        // Checking first keeps method_4524 from running on a texture without a usable image; both
        // a failed check and a runtime exception return false without touching renderer state.
        if (!hasBackingImage(texture, logger)) {
            logger.warn("[ZenveVio Capes] Upload ignorado: textura dinamica sem NativeImage valido.");
            return false;
        }
        try {
            texture.method_4524();
            return true;
        } catch (RuntimeException exception) {
            logger.warn("[ZenveVio Capes] Falha ao enviar textura para GPU. Frame ignorado sem desativar o renderer.", exception);
            return false;
        }
    }

    public static void destroyTexture(class_310 client, class_2960 identifier, Logger logger) {
        if (client == null || identifier == null) {
            return;
        }
        try {
            // Failures are logged at debug level and otherwise ignored; the caller gets no signal
            // either way.
            client.method_1531().method_4615(identifier);
        } catch (RuntimeException exception) {
            logger.debug("[ZenveVio Capes] Falha ao destruir textura antiga.", exception);
        }
    }

    /**
     * Exceptions from close are swallowed so the cleanup paths in createTexture cannot throw on
     * top of an earlier failure.
     */
    public static void close(class_1043 texture) {
        if (texture == null) {
            return;
        }
        try {
            texture.close();
        } catch (RuntimeException ignored) {
        }
    }

    public static boolean hasBackingImage(class_1043 texture, Logger logger) {
        if (texture == null) {
            return false;
        }
        try {
            // Inspects the first image-typed field of the texture via reflection.
            for (Field field : class_1043.class.getDeclaredFields()) {
                if (class_1011.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    Object value = field.get(texture);
                    return value instanceof class_1011 image && isUsableImage(image, logger);
                }
            }
            // Reached only when class_1043 declares no field whose type is assignable to
            // class_1011.
            return false;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // setAccessible being refused surfaces as a RuntimeException and is treated like a
            // missing image.
            logger.debug("[ZenveVio Capes] Nao foi possivel validar NativeImage interno da textura dinamica.", exception);
            return false;
        }
    }

    private static boolean isUsableImage(class_1011 image, Logger logger) {
        if (image == null) {
            return false;
        }
        // Each dimension falls back to -1 when neither accessor resolves, so an image whose size
        // cannot be read is rejected and logged as -1x-1.
        int width = intAccessor(image, "getWidth", intermediary('4', '3', '0', '7'));
        int height = intAccessor(image, "getHeight", intermediary('4', '3', '2', '3'));
        if (width <= 0 || height <= 0) {
            logger.warn("[ZenveVio Capes] NativeImage invalido: {}x{}.", width, height);
            return false;
        }
        return true;
    }

    // Tries the named accessor first, then the intermediary one; -1 if neither resolves.
    private static int intAccessor(class_1011 image, String namedMethod, String intermediaryMethod) {
        try {
            // Casting through Number accepts any numeric return type; a non-numeric result throws
            // ClassCastException, a RuntimeException, and falls through to the next lookup.
            return ((Number) image.getClass().getMethod(namedMethod).invoke(image)).intValue();
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        try {
            return ((Number) image.getClass().getMethod(intermediaryMethod).invoke(image)).intValue();
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return -1;
        }
    }

    private static String intermediary(char... id) {
        return "method_" + new String(id);
    }
}
