/*
 * Drives the cape library through a full client, with one HTTP test server answering both the
 * cloud backup and AI generation. Each test writes a properties file into its own temporary config
 * directory, starts the host, joins a player, then reaches the library service through a private
 * static field of the mod. Every startClient call replaces the service and texture manager that
 * later lookups return, so references are fetched again after each start. Background work is
 * awaited with HttpRelayTest.tickUntil, which fails after ten seconds.
 */
package com.zenvevio.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.zenvevio.AdaptiveCapesMod;
import com.zenvevio.cape.CapeTextureManager;
import com.zenvevio.network.HttpRelayTest;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.class_2561;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.StubServer;

/** Library slots with their cloud backup, and AI capes, each client started by the host against the stand-in server. */
class CapeLibraryServiceTest {
    /**
     * Started once for both tests with port 0 and stopped only after all of them; each client's
     * config takes its address from baseUrl().
     */
    private static StubServer server;

    /**
     * A fresh temporary directory per test; each client gets a named subdirectory, so a new name
     * means an empty config.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void startServer() throws IOException {
        server = StubServer.start(0);
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @Test
    void slotBacksUpToCloudAndRestoresInNewConfigDir() throws Exception {
        // A random UUID keeps this player's cloud library apart from anything else stored on the
        // shared server.
        UUID lia = UUID.randomUUID();
        startClient("first");
        Host.join("Lia", lia);
        CapeTextureManager textures = AdaptiveCapesMod.capeTextureManager();
        CapeLibraryService library = library();
        textures.applyLibrarySnapshot(image("blue.png", 64, 32, 0x2050D0), Host.client, "TEST");
        // The payload hash identifies the active cape, so later steps can tell which image is
        // applied without reading pixels.
        String blue = textures.localSyncPayload(true).hash();

        assertEquals("Capa salva nos favoritos.", library.favoriteCurrent(Host.client));
        assertEquals(1, library.favorites().size());
        // Saving only marks a backup as pending; the upload happens on later ticks, which is why
        // the flag is checked before ticking.
        assertEquals("Slot 2 atualizado.", library.saveCurrentToSlot(2, Host.client));
        assertTrue(library.backupPending());
        HttpRelayTest.tickUntil(() -> !library.backupPending());
        assertEquals(tr("value.adaptivecapes.cloud_synced"), library.backupStatus());
        // Exactly one slot entry, numbered 2, shows that the favourite saved above is not part of
        // the backed-up slots array.
        JsonArray slots = JsonParser.parseString(server.library(lia.toString())).getAsJsonObject().getAsJsonArray("slots");
        assertEquals(1, slots.size());
        assertEquals(2, slots.get(0).getAsJsonObject().get("slot").getAsInt());

        textures.applyLibrarySnapshot(image("red.png", 64, 32, 0xD02020), Host.client, "TEST");
        // The red image must change the hash first, or restoring slot 2 below would prove nothing.
        assertFalse(blue.equals(textures.localSyncPayload(true).hash()));
        assertEquals(tr("message.adaptivecapes.cape_applied"), library.applySlot(2, Host.client));
        assertEquals(blue, textures.localSyncPayload(true).hash());

        // A cape file over 6 MiB stays local: the backup keeps slot 2 only.
        textures.applyLibrarySnapshot(noise("huge.png"), Host.client, "TEST");
        assertEquals("Slot 3 atualizado.", library.saveCurrentToSlot(3, Host.client));
        // quickSlots() is indexed from 0: slot 2 is get(1) and slot 3 is get(2), so the oversized
        // cape is still kept locally.
        assertNotNull(library.quickSlots().get(2).entry);
        HttpRelayTest.tickUntil(() -> !library.backupPending());
        // The chat line carries the slot number 3; the printed lines are passed as the failure
        // message so a miss shows what was said.
        assertTrue(Host.LINES.contains("[Chat] [ZenveVio Capes] " + tr("message.adaptivecapes.slot_too_large_for_cloud", 3)), Host.LINES.toString());
        assertEquals(1, JsonParser.parseString(server.library(lia.toString())).getAsJsonObject().getAsJsonArray("slots").size());

        // A new config dir: joining restores the empty slot 2 from the cloud.
        startClient("second");
        // Read after startClient, since the old reference would still be the first client's
        // service.
        CapeLibraryService restored = library();
        // Before joining, the new directory holds nothing; the restore only starts once the player
        // joins.
        assertEquals(null, restored.quickSlots().get(1).entry);
        Host.join("Lia", lia);
        HttpRelayTest.tickUntil(() -> restored.quickSlots().get(1).entry != null);
        // Slot 3 never reached the cloud, so it stays empty after the restore.
        assertEquals(null, restored.quickSlots().get(2).entry);
        assertEquals(tr("message.adaptivecapes.cape_applied"), restored.applySlot(2, Host.client));
        assertEquals(blue, AdaptiveCapesMod.capeTextureManager().localSyncPayload(true).hash());
    }

    @Test
    void promptGeneratesAiCapeIntoHistoryAndRefusesShortOrTooSoon() throws Exception {
        startClient("ai");
        Host.join("Ivo", UUID.randomUUID());
        CapeLibraryService library = library();
        List<String> results = new ArrayList<>();
        // A prompt that is too short is refused at once with a status string; the callback is not
        // called, as the single result checked later shows.
        assertEquals(tr("message.adaptivecapes.ai_prompt_short"), library.generateAiCape(" ab ", "anime", "red", "high", Host.client, results::add));

        // A valid prompt returns the generating message immediately; the outcome arrives later
        // through results::add.
        assertEquals(tr("message.adaptivecapes.ai_generating"), library.generateAiCape("dragao de fogo", "pixel_art", "purple", "high", Host.client, results::add));
        // A second request right after is refused with a wait message; its seconds may read 5 or 6
        // depending on elapsed time, so both are accepted.
        String wait = library.generateAiCape("outra capa", Host.client, results::add);
        assertTrue(wait.equals(tr("message.adaptivecapes.ai_wait", 5)) || wait.equals(tr("message.adaptivecapes.ai_wait", 6)), wait);
        HttpRelayTest.tickUntil(() -> !results.isEmpty());

        assertEquals(List.of(tr("message.adaptivecapes.cape_applied")), results);
        // Exactly one generation POST proves that neither refused call sent a request.
        assertEquals(1, server.requests().stream().filter("POST /api/v1/ai/generate-cape 200"::equals).count());
        assertEquals(1, library.aiHistory().size());
        CapeLibraryService.LibraryEntry entry = library.aiHistory().get(0);
        assertEquals("AI", entry.source);
        // The history prompt joins the text with style, colour and quality in parentheses.
        assertEquals("dragao de fogo (pixel_art, purple, high)", entry.prompt);
        // "high" is drawn at 256x128, so the cape keeps it as its original.
        assertEquals("256x128", AdaptiveCapesMod.capeTextureManager().localCapeInfo().quality());
    }

    private void startClient(String name) throws IOException {
        Path configDir = Files.createDirectories(dir.resolve(name));
        // Both the cloud and AI base URLs point at the same server; the file is written in
        // ISO-8859-1.
        Files.writeString(configDir.resolve("adaptivecapes.properties"), "cloudBaseUrl=" + server.baseUrl() + "\naiGenerationBaseUrl="
                + server.baseUrl() + "\ncloudPollIntervalSeconds=20\nhasSeenTutorial=true\n", StandardCharsets.ISO_8859_1);
        Host.start(configDir);
    }

    /**
     * The field is private and static, hence setAccessible and get(null).
     */
    private static CapeLibraryService library() throws ReflectiveOperationException {
        Field field = AdaptiveCapesMod.class.getDeclaredField("capeLibraryService");
        field.setAccessible(true);
        return (CapeLibraryService) field.get(null);
    }

    private Path image(String name, int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // One flat index walks every pixel: i % width is the column and i / width the row, e.g.
        // width 64 and i = 65 gives (1, 1).
        for (int i = 0; i < width * height; i++) {
            image.setRGB(i % width, i / width, rgb);
        }
        Path file = dir.resolve(name);
        ImageIO.write(image, "png", file.toFile());
        return file;
    }

    /** Random pixels do not compress: a PNG over the 6 MiB slot backup limit. */
    private Path noise(String name) throws IOException {
        BufferedImage image = new BufferedImage(1500, 1500, BufferedImage.TYPE_INT_RGB);
        // A fixed seed makes the image identical on every run, so its size check is repeatable.
        Random random = new Random(7);
        for (int i = 0; i < 1500 * 1500; i++) {
            image.setRGB(i % 1500, i / 1500, random.nextInt());
        }
        Path file = dir.resolve(name);
        ImageIO.write(image, "png", file.toFile());
        // Guards the premise: a PNG under 6 MiB would not exercise the too-large backup path.
        assertTrue(Files.size(file) > 6 * 1024 * 1024);
        return file;
    }

    /**
     * Expected texts are built from the same keys and arguments, so assertions do not depend on
     * literal wording.
     */
    private static String tr(String key, Object... args) {
        return class_2561.method_43469(key, args).getString();
    }
}
