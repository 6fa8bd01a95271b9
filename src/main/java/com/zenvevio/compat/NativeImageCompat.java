/*
 * Converts AWT BufferedImages into class_1011 images, which the logs call NativeImage, while
 * tolerating different method names and pixel channel orders across runtimes. fromBufferedImage
 * first re-encodes the image to PNG and tries any static decoder found by reflection. If that
 * fails, it allocates an image and writes every pixel through a PixelWriter; copyFromBufferedImage
 * instead overwrites an existing image of the same size. Pixel access is found by trying readable
 * and intermediary method names, and the chosen writer is probed against a reader to settle ARGB
 * versus ABGR order. The writer is cached in static volatile fields keyed by the image's runtime
 * class name, so discovery normally runs once per class.
 */
package com.zenvevio.compat;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Optional;

import javax.imageio.ImageIO;

import net.minecraft.class_1011;

import org.slf4j.Logger;

public final class NativeImageCompat {
    /**
     * The writer last chosen by pixelWriter. It is reused only while pixelWriterRuntimeKey matches
     * the image's class name.
     */
    private static volatile PixelWriter pixelWriter;
    /**
     * Class name of the image type that the cached writer was resolved for.
     */
    private static volatile String pixelWriterRuntimeKey = "";
    /**
     * Limits the missing-writer warning to one per run of failures. It is reset whenever a writer
     * is found.
     */
    private static volatile boolean pixelWriterMissingLogged;

    private NativeImageCompat() {
    }

    /**
     * Returns an image that the caller then owns and closes, or empty. Null input gives empty
     * silently; a zero or negative size logs a warning first.
     */
    public static Optional<class_1011> fromBufferedImage(BufferedImage bufferedImage, Logger logger) {
        if (bufferedImage == null) {
            return Optional.empty();
        }
        if (bufferedImage.getWidth() <= 0 || bufferedImage.getHeight() <= 0) {
            logger.warn("[ZenveVio Capes] BufferedImage invalida para NativeImage: {}x{}.", bufferedImage.getWidth(), bufferedImage.getHeight());
            return Optional.empty();
        }
        // Fast path: a decoded image is accepted only if validateImage confirms its size and
        // center pixel. Otherwise it is closed before the manual path allocates a second image.
        Optional<class_1011> decoded = readViaNativeDecoder(bufferedImage, logger);
        if (decoded.isPresent()) {
            class_1011 image = decoded.get();
            if (validateImage(image, bufferedImage, logger)) {
                return decoded;
            }
            close(image);
        }
        // Declared outside the try so the catch can close a partially built image.
        class_1011 image = null;
        try {
            logger.debug("[ZenveVio Capes] Criando NativeImage manual {}x{}.", bufferedImage.getWidth(), bufferedImage.getHeight());
            image = new class_1011(bufferedImage.getWidth(), bufferedImage.getHeight(), true);
            // A missing writer is turned into an exception so the shared catch both closes the
            // image and logs the failure.
            PixelWriter writer = pixelWriter(image, logger);
            if (writer == null) {
                throw new IllegalStateException("NativeImage pixel writer indisponivel");
            }
            for (int y = 0; y < bufferedImage.getHeight(); y++) {
                for (int x = 0; x < bufferedImage.getWidth(); x++) {
                    // getRGB yields ARGB, which is what PixelWriter takes; if probing chose ABGR,
                    // the writer converts internally.
                    writer.set(image, x, y, bufferedImage.getRGB(x, y));
                }
            }
            if (!validateImage(image, bufferedImage, logger)) {
                throw new IllegalStateException("NativeImage criada com dimensoes invalidas");
            }
            return Optional.of(image);
        } catch (RuntimeException | LinkageError | OutOfMemoryError exception) {
            close(image);
            logger.warn("[ZenveVio Capes] Falha ao criar NativeImage {}x{}. Usando fallback visual quando possivel.", bufferedImage.getWidth(), bufferedImage.getHeight(), exception);
            return Optional.empty();
        }
    }

    /**
     * Overwrites target in place from source and returns true only when both exist, their sizes
     * match exactly and every pixel was written. The target is never closed here, so ownership
     * stays with the caller.
     */
    public static boolean copyFromBufferedImage(class_1011 target, BufferedImage source, Logger logger) {
        if (target == null || source == null) {
            return false;
        }
        // readDimension gives -1 when neither name resolves, which never equals a real source
        // size, so the copy is refused.
        int width = readDimension(target, "getWidth", intermediary('4', '3', '0', '7'));
        int height = readDimension(target, "getHeight", intermediary('4', '3', '2', '3'));
        if (width != source.getWidth() || height != source.getHeight()) {
            return false;
        }
        try {
            PixelWriter writer = pixelWriter(target, logger);
            if (writer == null) {
                return false;
            }
            // A bulk read with scan size width lays rows end to end, so index = y*width + x. For
            // width 4, pixel (1,2) sits at index 9, matching the row-major loop below.
            int[] pixels = source.getRGB(0, 0, width, height, null, 0, width);
            int index = 0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    writer.set(target, x, y, pixels[index++]);
                }
            }
            return true;
        } catch (RuntimeException | LinkageError exception) {
            // A failure partway through can leave target partly overwritten; the false result
            // tells the caller the frame was not copied.
            logger.debug("[ZenveVio Capes] Falha ao reutilizar NativeImage para quadro GIF.", exception);
            return false;
        }
    }

    // Encodes the image as PNG and tries any static NativeImage factory taking a stream or byte array.
    private static Optional<class_1011> readViaNativeDecoder(BufferedImage bufferedImage, Logger logger) {
        try {
            // The initial buffer capacity is width*height bytes with a floor of 1024; for example,
            // 64x32 starts at 2048. The stream grows if the PNG is larger.
            ByteArrayOutputStream output = new ByteArrayOutputStream(Math.max(1024, bufferedImage.getWidth() * bufferedImage.getHeight()));
            // ImageIO.write returns false when no PNG writer accepts the image, and decoding is
            // then skipped entirely.
            if (!ImageIO.write(bufferedImage, "PNG", output)) {
                return Optional.empty();
            }
            byte[] pngBytes = output.toByteArray();
            // getMethods returns methods in no set order, so the first static method that accepts
            // a matching single parameter and returns a class_1011 instance wins.
            for (Method method : class_1011.class.getMethods()) {
                if (!Modifier.isStatic(method.getModifiers()) || !class_1011.class.isAssignableFrom(method.getReturnType())) {
                    continue;
                }
                Class<?>[] params = method.getParameterTypes();
                // Each candidate gets a fresh ByteArrayInputStream, and any reflective or runtime
                // failure skips only that candidate.
                try {
                    if (params.length == 1 && InputStream.class.isAssignableFrom(params[0])) {
                        Object image = method.invoke(null, new ByteArrayInputStream(pngBytes));
                        if (image instanceof class_1011 nativeImage) {
                            return Optional.of(nativeImage);
                        }
                    } else if (params.length == 1 && params[0] == byte[].class) {
                        Object image = method.invoke(null, pngBytes);
                        if (image instanceof class_1011 nativeImage) {
                            return Optional.of(nativeImage);
                        }
                    }
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                }
            }
        } catch (RuntimeException | IOException exception) {
            // Encoding failures end here and yield empty, so fromBufferedImage falls through to
            // manual writing.
            logger.debug("[ZenveVio Capes] NativeImage decoder PNG indisponivel; tentando escrita manual.", exception);
        }
        return Optional.empty();
    }

    /**
     * Returns the cached writer for this image class, or tries the candidate setter names in order
     * and keeps the first whose probe passes. Null means none works, and the warning is then
     * logged at most once until a writer is found again.
     */
    private static PixelWriter pixelWriter(class_1011 image, Logger logger) {
        String runtimeKey = runtimeKey(image);
        PixelWriter cached = pixelWriter;
        // A cache hit needs both a writer and the same class name, so a different runtime class of
        // class_1011 triggers a fresh search.
        if (cached != null && runtimeKey.equals(pixelWriterRuntimeKey)) {
            return cached;
        }
        // The reader is looked up once and shared by every candidate's probe.
        PixelReader reader = pixelReader(image);
        for (String methodName : new String[] {
            "setColorArgb",
            intermediary('6', '1', '9', '4', '1'),
            "setPixelColor",
            "setColor",
            intermediary('4', '3', '0', '5'),
            intermediary('4', '3', '1', '2'),
            "setPixel",
            "setPixelABGR"
        }) {
            try {
                // Each name must take (int, int, int). Public and inherited methods are tried
                // before ones declared directly on the class.
                Method method = method(image.getClass(), methodName, int.class, int.class, int.class);
                // setAccessible lets non-public declared methods be invoked; if it throws, the
                // runtime catch moves on to the next name.
                method.setAccessible(true);
                // Reflective failures inside the writer surface as IllegalStateException, which
                // the callers' RuntimeException handlers catch.
                PixelWriter directWriter = (nativeImage, x, y, argb) -> {
                    try {
                        method.invoke(nativeImage, x, y, argb);
                    } catch (ReflectiveOperationException exception) {
                        throw new IllegalStateException("Falha ao escrever pixel no NativeImage", exception);
                    }
                };
                // A candidate whose read-back matches neither ARGB nor ABGR order is skipped.
                PixelWriter writer = validatedWriter(image, directWriter, reader);
                if (writer == null) {
                    continue;
                }
                // The cache fields are written only after validation, so a writer that failed its
                // probe is never reused.
                pixelWriter = writer;
                pixelWriterRuntimeKey = runtimeKey;
                pixelWriterMissingLogged = false;
                logger.debug("[ZenveVio Capes] NativeImage pixel writer selecionado: {} para {}.", methodName, runtimeKey);
                return writer;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        if (!pixelWriterMissingLogged) {
            pixelWriterMissingLogged = true;
            logger.warn("[ZenveVio Capes] NativeImage sem writer de pixel compativel. Classe={}", image.getClass().getName());
        }
        return null;
    }

    // Probes the writer with a test color and falls back to ABGR channel order if the read-back differs.
    private static PixelWriter validatedWriter(class_1011 image, PixelWriter directWriter, PixelReader reader) {
        // Without a reader nothing can be checked, so the writer is accepted unprobed in its given
        // channel order.
        if (reader == null) {
            return directWriter;
        }
        // The probe color has four distinct channel bytes, so a red/blue swap is detectable; its
        // ABGR form is 0xFFC17B3A.
        int expected = 0xFF3A7BC1;
        // Probing writes pixel (0,0). Both callers then write every pixel, so the probe color is
        // overwritten.
        if (writerMatches(image, directWriter, reader, expected, expected)) {
            return directWriter;
        }
        // This wrapper succeeds when the setter stores channels red/blue-swapped relative to what
        // the reader reports.
        PixelWriter abgrWriter = (nativeImage, x, y, argb) -> directWriter.set(nativeImage, x, y, argbToAbgr(argb));
        if (writerMatches(image, abgrWriter, reader, expected, expected)) {
            return abgrWriter;
        }
        return null;
    }

    /**
     * Any runtime failure during the write or read counts as a mismatch rather than propagating.
     */
    private static boolean writerMatches(class_1011 image, PixelWriter writer, PixelReader reader, int writeArgb, int expectedArgb) {
        try {
            writer.set(image, 0, 0, writeArgb);
            return reader.get(image, 0, 0) == expectedArgb;
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * Checks the size first, then compares the center pixel with the source. It returns true only
     * if the size matches and the pixel either matches or cannot be read.
     */
    private static boolean validateImage(class_1011 image, BufferedImage source, Logger logger) {
        if (image == null) {
            return false;
        }
        int expectedWidth = source.getWidth();
        int expectedHeight = source.getHeight();
        int width = readDimension(image, "getWidth", intermediary('4', '3', '0', '7'));
        int height = readDimension(image, "getHeight", intermediary('4', '3', '2', '3'));
        // The width > 0 and height > 0 terms also reject the -1 that readDimension returns on
        // failure.
        boolean valid = width == expectedWidth && height == expectedHeight && width > 0 && height > 0;
        if (!valid) {
            logger.warn(
                "[ZenveVio Capes] NativeImage invalida apos criacao: esperado={}x{}, obtido={}x{}, classe={}.",
                expectedWidth,
                expectedHeight,
                width,
                height,
                image.getClass().getName()
            );
        }
        PixelReader reader = pixelReader(image);
        if (!valid || reader == null) {
            return valid;
        }
        // Center sample: for example, 64x32 checks (32,16). For width 1 this gives x = 0, which is
        // still in range.
        int x = Math.max(0, expectedWidth / 2);
        int y = Math.max(0, expectedHeight / 2);
        int expected = source.getRGB(x, y);
        try {
            int actual = reader.get(image, x, y);
            if (actual == expected) {
                return valid;
            }
            logger.warn(
                "[ZenveVio Capes] NativeImage falhou na validacao de pixel: esperado=#{}, obtido=#{}, ponto={}x{}, classe={}.",
                Integer.toHexString(expected),
                Integer.toHexString(actual),
                x,
                y,
                image.getClass().getName()
            );
        } catch (RuntimeException exception) {
            // A reader that throws leaves the result to the size check alone.
            logger.debug("[ZenveVio Capes] Validacao de pixel NativeImage indisponivel.", exception);
            return valid;
        }
        // Reached only after a logged pixel mismatch.
        return false;
    }

    /**
     * Tries the readable name first, then the intermediary one, and takes the first public method
     * that returns a Number; -1 signals that neither worked.
     */
    private static int readDimension(class_1011 image, String yarnName, String intermediaryName) {
        for (String methodName : new String[] {yarnName, intermediaryName}) {
            try {
                Method method = image.getClass().getMethod(methodName);
                method.setAccessible(true);
                Object value = method.invoke(image);
                if (value instanceof Number number) {
                    return number.intValue();
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return -1;
    }

    /**
     * Unlike pixelWriter, this takes the first name that resolves to an (int, int) method without
     * test-calling it, and caches nothing. A non-Number return reads as 0.
     */
    private static PixelReader pixelReader(class_1011 image) {
        for (String methodName : new String[] {
            "getColorArgb",
            intermediary('6', '1', '9', '4', '0'),
            "getPixelColor",
            "getColor",
            intermediary('4', '3', '0', '6'),
            intermediary('4', '3', '1', '5'),
            "getPixel",
            "getPixelABGR"
        }) {
            try {
                Method method = method(image.getClass(), methodName, int.class, int.class);
                method.setAccessible(true);
                return (nativeImage, x, y) -> {
                    try {
                        Object value = method.invoke(nativeImage, x, y);
                        return value instanceof Number number ? number.intValue() : 0;
                    } catch (ReflectiveOperationException exception) {
                        throw new IllegalStateException("Falha ao ler pixel no NativeImage", exception);
                    }
                };
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return null;
    }

    /**
     * Finds public methods, including inherited ones, first. It then falls back to any method
     * declared directly on the type, whatever its access.
     */
    private static Method method(Class<?> type, String name, Class<?>... params) throws NoSuchMethodException {
        try {
            return type.getMethod(name, params);
        } catch (NoSuchMethodException ignored) {
            return type.getDeclaredMethod(name, params);
        }
    }

    /**
     * Swaps the red and blue bytes while keeping alpha and green: 0xFF3A7BC1 becomes 0xFFC17B3A.
     */
    private static int argbToAbgr(int argb) {
        return argb & 0xFF00FF00
            | ((argb >>> 16) & 0xFF)
            | ((argb << 16) & 0x00FF0000);
    }

    /**
     * Writes one pixel given as ARGB; an implementation may convert the channel order before
     * storing.
     */
    @FunctionalInterface
    private interface PixelWriter {
        void set(class_1011 image, int x, int y, int argb);
    }

    /**
     * Reads one pixel; the returned int is compared directly with ARGB values.
     */
    @FunctionalInterface
    private interface PixelReader {
        int get(class_1011 image, int x, int y);
    }

    // Builds an intermediary method name such as "method_4307" from its digits.
    private static String intermediary(char... digits) {
        return "method_" + new String(digits);
    }

    /**
     * Cache key: the concrete runtime class name of the image.
     */
    private static String runtimeKey(class_1011 image) {
        return image.getClass().getName();
    }

    /**
     * Null-tolerant close that swallows runtime exceptions, so it can run inside failure handlers
     * without masking their own error.
     */
    public static void close(class_1011 image) {
        if (image == null) {
            return;
        }
        try {
            image.close();
        } catch (RuntimeException ignored) {
        }
    }
}
