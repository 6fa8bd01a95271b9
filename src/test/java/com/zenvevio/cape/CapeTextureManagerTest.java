/*
 * Starts the mod through the test host with a fixed config, joins a local player, and checks the
 * cape texture manager against real images. The tests import PNG, JPEG and animated GIF files,
 * refuse an oversized one, paint and save in the cape editor through mouse and key events,
 * register, hide and reload a synced cape from cache, and check the relay decoding limits. Work
 * queued on the client runs only when a test calls client.runTasks or Host.tick, so each assertion
 * comes after one of these. The helpers build the images in memory and read back a pixel from the
 * front face of a registered texture.
 */
package com.zenvevio.cape;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvevio.AdaptiveCapesMod;
import com.zenvevio.gui.CapeEditorScreen;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import net.minecraft.class_1043;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/**
 * The cape texture manager as the client wires it: the host starts the mod, the local player joins,
 * and queued client work runs on each host tick.
 */
class CapeTextureManagerTest {
    /**
     * LOCAL is the player who joins in start; OTHER only ever appears as a synced remote cape.
     */
    private static final UUID LOCAL = UUID.fromString("00000000-0000-0000-0000-00000000000a");
    private static final UUID OTHER = UUID.fromString("00000000-0000-0000-0000-00000000000b");
    /**
     * Both colours are opaque ARGB, so they can be compared with getColorArgb results.
     */
    private static final int RED = 0xFFDD2211;
    private static final int BLUE = 0xFF1133CC;

    /**
     * A fresh directory for each test keeps the config and the saved capes from leaking between
     * tests.
     */
    @TempDir
    Path dir;
    private CapeTextureManager manager;
    private class_310 client;
    /**
     * Collects the feedback messages from each import.
     */
    private final List<String> messages = new ArrayList<>();

    @BeforeEach
    void start() throws IOException {
        Path config = Files.createDirectories(dir.resolve("config"));
        // Written before Host.start so the mod reads it. Cloud sync and AI generation are off, and
        // the 1080x2160 quality is why the local texture is sampled at size 1080.
        Files.writeString(config.resolve("adaptivecapes.properties"), String.join("\n",
            "cloudSyncEnabled=false", "aiGenerationEnabled=false", "syncMode=LOCAL_ONLY",
            "hasSeenTutorial=true", "capeQualityResolution=1080x2160"));
        Host.start(config);
        Host.join("Tester", LOCAL);
        client = Host.client;
        manager = AdaptiveCapesMod.capeTextureManager();
        // Drops any flag raised during startup, so each test sees only the pending uploads it
        // causes.
        manager.clearNetworkSyncPending();
    }

    @Test
    void importedPngAndJpgBecomeTheLocalCapeTexture() throws IOException {
        importFile(write("cape.png", solid(100, 200, RED), "png"));
        assertTrue(messages.get(0).contains("imported"), messages.get(0));
        // A static PNG gives one frame, 0 fps and its source size as the quality.
        assertEquals(new CapeTextureManager.CapeInfo(false, 1, 0, "100x200"), manager.localCapeInfo());
        assertEquals("png", manager.localOriginalAssetFormat());
        assertEquals(RED, manager.data().getPixel(64, 32));
        assertEquals(RED, facePixel(manager.textureFor(LOCAL), 1080));
        // A successful import flags the cape for upload.
        assertTrue(manager.hasNetworkSyncPending());

        importFile(write("cape.jpg", solid(120, 240, BLUE), "jpg"));
        assertEquals("120x240", manager.localCapeInfo().quality());
        assertEquals("jpg", manager.localOriginalAssetFormat());
        // JPEG is lossy, so the blue is compared within a tolerance rather than exactly.
        assertClose(BLUE, facePixel(manager.textureFor(LOCAL), 1080));
    }

    @Test
    void animatedGifImportsAndRenderTickMovesToTheNextFrame() throws Exception {
        Path gif = dir.resolve("anim.gif");
        Files.write(gif, gif(RED, BLUE));
        importFile(gif);
        // Two frames of 100 ms each are reported as 10 fps at the GIF's 64x128 size.
        assertEquals(new CapeTextureManager.CapeInfo(true, 2, 10, "64x128"), manager.localCapeInfo());
        class_2960 id = manager.textureFor(LOCAL);
        assertEquals(RED, facePixel(id, 1080));

        // 150 ms is past the first frame's 100 ms, so the next renderTick moves to the blue frame
        // in the same texture.
        Thread.sleep(150);
        manager.renderTick(client);
        assertEquals(BLUE, facePixel(id, 1080));
    }

    @Test
    void fileOverTheSizeLimitIsRefusedWithAMessage() throws IOException {
        class_2960 before = manager.textureFor(LOCAL);
        // A 9000x1 image is refused before it replaces anything.
        importFile(write("wide.png", solid(9000, 1, RED), "png"));
        assertEquals(class_2561.method_43469("message.adaptivecapes.cape_image_too_large", 9000, 1).getString(), messages.get(0));
        // A refused file leaves both the texture and the upload flag as they were.
        assertEquals(before, manager.textureFor(LOCAL));
        assertFalse(manager.hasNetworkSyncPending());
    }

    @Test
    void paintingInTheEditorAndSavingRebuildsTextureAndRequestsUpload() {
        class_2960 before = manager.textureFor(LOCAL);
        CapeEditorScreen editor = new CapeEditorScreen(null, manager);
        // The screen is opened so its widgets are laid out at the host's size before the clicks
        // below.
        client.method_1507(editor);
        // At the host's 960x540 the tool buttons are at x 60 and a canvas cell (x, y) at 342 + 5x, 111 + 5y.
        editor.method_25402(new class_11909(60, 327, 0), false); // clear to white
        editor.method_25402(new class_11909(800, 159, 0), false); // the hex field
        for (int i = 0; i < 9; i++) {
            editor.method_25404(new class_11908(259, 0, 0));
        }
        // Each character is sent both as a key press and as a typed character.
        for (char c : "#1133CC".toCharArray()) {
            editor.method_25404(new class_11908(c == '#' ? 51 : c, 0, 0));
            editor.method_25400(new class_11905(c, 0));
        }
        editor.method_25402(new class_11909(60, 102, 0), false); // pencil
        // By the layout comment, this is cell (5, 10), which maps to portrait pixel (10, 20), so
        // one cell covers 2x2 portrait pixels.
        editor.method_25402(new class_11909(342 + 25, 111 + 50, 0), false);
        editor.method_25406(new class_11909(342 + 25, 111 + 50, 0));
        CapeData data = manager.data();
        assertEquals(BLUE, data.getPortraitPixel(10, 20));
        // The pixel at row 22 belongs to cell row 11, which was not painted.
        assertEquals(0xFFFFFFFF, data.getPortraitPixel(10, 22), "the cell below stays");
        editor.method_25402(new class_11909(800, 294, 0), false); // favorite 3, then favorite 1: still the typed blue
        editor.method_25402(new class_11909(736, 294, 0), false);
        // Cell (5, 20) maps to portrait pixel (10, 40).
        editor.method_25402(new class_11909(342 + 25, 111 + 100, 0), false);
        editor.method_25406(new class_11909(342 + 25, 111 + 100, 0));
        assertEquals(BLUE, data.getPortraitPixel(10, 40));

        editor.method_25402(new class_11909(60, 164, 0), false); // fill
        // Filling from cell (20, 30) on the white canvas must reach row 126, near the bottom edge.
        editor.method_25402(new class_11909(342 + 100, 111 + 150, 0), false);
        editor.method_25406(new class_11909(342 + 100, 111 + 150, 0));
        assertEquals(BLUE, data.getPortraitPixel(40, 126), "the fill reaches the last row");
        editor.method_25402(new class_11909(60, 400, 0), false); // save

        class_2960 after = manager.textureFor(LOCAL);
        // Saving registers a new texture id instead of reusing the old one.
        assertNotEquals(before, after);
        assertEquals(BLUE, facePixel(after, CapeData.VANILLA_CAPE_TEXTURE_SIZE));
        assertEquals("Pixel Art", manager.localCapeInfo().quality());
        assertTrue(manager.hasNetworkSyncPending());
        // The save also writes the cape image into the config directory.
        assertTrue(Files.exists(dir.resolve("config/adaptivecapes/cape.png")));
    }

    @Test
    void syncedCapeRegistersHidesAndReloadsFromCache() throws IOException {
        // The render PNG is built at size 64, which is why facePixel samples at 64 below.
        byte[] png = png(CapeData.toVanillaCapeTexture(solid(64, 128, BLUE), 64));
        manager.registerSyncedCape(OTHER, true, png, client);
        // Registration is queued on the client, so it only shows after the tick.
        Host.tick();
        assertTrue(manager.hasVisibleCape(OTHER));
        assertTrue(manager.usesMod(OTHER));
        String hash = manager.remoteHash(OTHER);
        // The hash is 64 characters long.
        assertEquals(64, hash.length());
        assertEquals(BLUE, facePixel(manager.textureFor(OTHER), 64));

        // Turning other capes off hides the remote cape without removing it, and turning them back
        // on restores it.
        manager.config().setOtherCapesVisible(false);
        assertFalse(manager.hasVisibleCape(OTHER));
        manager.config().setOtherCapesVisible(true);

        // A hidden registration still counts the player as using the mod.
        manager.registerSyncedCape(OTHER, false, new byte[0], client);
        Host.tick();
        assertFalse(manager.hasVisibleCape(OTHER));
        assertTrue(manager.usesMod(OTHER));

        assertTrue(manager.hasCachedCape(OTHER, hash));
        // Reloading by the earlier hash brings the cape back with the same hash.
        assertTrue(manager.loadCachedCape(OTHER, hash, client));
        Host.tick();
        assertTrue(manager.hasVisibleCape(OTHER));
        assertEquals(hash, manager.remoteHash(OTHER));
    }

    @Test
    void relayPayloadMustBeAPngWithinTheLimit() throws IOException {
        byte[] png = png(solid(4, 4, RED));
        assertArrayEquals(png, CapeTextureManager.decodeRelayPayload(Base64.getEncoder().encodeToString(png)));
        assertThrows(IllegalArgumentException.class,
            () -> CapeTextureManager.decodeRelayPayload(Base64.getEncoder().encodeToString("not a png".getBytes())));
        // One byte over 1 MiB, beginning with a valid PNG, so the size alone causes the refusal.
        byte[] big = new byte[1024 * 1024 + 1];
        System.arraycopy(png, 0, big, 0, png.length);
        assertThrows(IOException.class, () -> CapeTextureManager.decodeRelayPayload(Base64.getEncoder().encodeToString(big)));
    }

    private void importFile(Path file) {
        messages.clear();
        manager.importFile(file, client, messages::add);
        // Runs the queued client work so the import finishes and reports exactly one message.
        client.runTasks();
        assertEquals(1, messages.size(), messages.toString());
    }

    /**
     * A pixel well inside the front face of a cape texture of that size.
     */
    private int facePixel(class_2960 id, int size) {
        assertNotNull(id);
        class_1043 texture = (class_1043) client.method_1531().getTexture(id);
        // At size 1080 this reads (97, 302), and at size 64 it reads (5, 17).
        return texture.getImage().getColorArgb(size * 9 / 100, size * 28 / 100);
    }

    private Path write(String name, BufferedImage image, String format) throws IOException {
        Path file = dir.resolve(name);
        // ImageIO.write returns false when it has no writer for the format.
        assertTrue(ImageIO.write(image, format, file.toFile()));
        return file;
    }

    private static BufferedImage solid(int width, int height, int argb) {
        // RGB images carry no alpha, and the opaque colours lose nothing by that.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(argb, true));
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        return image;
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(image, "png", output);
        return output.toByteArray();
    }

    /**
     * A 64x128 GIF showing each colour for 100 ms.
     */
    private static byte[] gif(int... colors) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(output)) {
            writer.setOutput(stream);
            writer.prepareWriteSequence(null);
            for (int color : colors) {
                BufferedImage frame = solid(64, 128, color);
                IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frame), null);
                String format = metadata.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
                IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
                control.setAttribute("disposalMethod", "none");
                control.setAttribute("userInputFlag", "FALSE");
                control.setAttribute("transparentColorFlag", "FALSE");
                // The GIF delay is in hundredths of a second, so 10 gives the 100 ms per frame the
                // import test relies on.
                control.setAttribute("delayTime", "10");
                control.setAttribute("transparentColorIndex", "0");
                root.appendChild(control);
                metadata.setFromTree(format, root);
                writer.writeToSequence(new IIOImage(frame, null, metadata), null);
            }
            writer.endWriteSequence();
        }
        return output.toByteArray();
    }

    private static void assertClose(int expected, int actual) {
        // Checks all four 8-bit channels, allowing each to differ by up to 8.
        for (int shift = 0; shift <= 24; shift += 8) {
            assertTrue(Math.abs(((expected >> shift) & 0xFF) - ((actual >> shift) & 0xFF)) <= 8,
                Integer.toHexString(expected) + " vs " + Integer.toHexString(actual));
        }
    }
}
