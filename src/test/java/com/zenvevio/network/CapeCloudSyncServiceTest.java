/*
 * Exercises cloud sync and copy by nick between clients started one after another in separate
 * temporary config directories, all against one HTTP test server that records each request as a
 * "METHOD path status" line. Host.start replaces the mod's services, so each client's objects are
 * captured right after its start or fetched again through service(); an earlier client keeps
 * working only through the client object and tick listeners copied before the switch. Player UUIDs
 * are derived from names, so the same nick maps to the same UUID in every client and on the
 * server. Waiting uses this file's own tickUntil with a per-call timeout.
 */
package com.zenvevio.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvevio.AdaptiveCapesMod;
import com.zenvevio.cape.CapeTextureManager;
import com.zenvevio.config.CapeConfig;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.StubServer;

/** Cloud sync and copy by nick, each client started by the host against the stand-in cloud. */
class CapeCloudSyncServiceTest {
	/**
	 * Shared by all three tests; started once with port 0 and stopped after all of them.
	 */
	private static StubServer cloud;

	@TempDir
	Path dir;

	@BeforeAll
	static void startCloud() throws IOException {
		cloud = StubServer.start(0);
	}

	@AfterAll
	static void stopCloud() {
		cloud.stop();
	}

	@Test
	void secondClientsPollShowsThenHidesTheFirstClientsCape() throws Exception {
		// The name-based UUID lets the second client look up the same key the first one uploaded
		// under.
		UUID alice = uuid("Alice");
		startClient("a", cloud.baseUrl(), "");
		Host.join("Alice", alice);
		class_310 clientA = Host.client;
		CapeConfig configA = AdaptiveCapesMod.config();
		CapeTextureManager texturesA = AdaptiveCapesMod.capeTextureManager();
		// Client A's end-tick listeners are copied before client B starts, so A can still be
		// ticked by hand later with this list.
		List<ClientTickEvents.EndTick> tickA = List.copyOf(ClientTickEvents.END_CLIENT_TICK.listeners());
		// Waits until nothing is left to send and the last upload answered OK.
		tickUntil(() -> uploaded(texturesA), 5_000);
		assertTrue(served("POST /api/v1/capes/" + alice + " 200") >= 1);
		assertTrue(service().secondsSinceLastSync() >= 0);

		startClient("b", cloud.baseUrl(), "");
		Host.join("Bob", uuid("Bob"));
		CapeTextureManager texturesB = AdaptiveCapesMod.capeTextureManager();
		CapeCloudSyncService cloudB = service();
		// Zero before the first player is added to B's world, so the later count of 1 comes from
		// the poll.
		assertEquals(0, cloudB.detectedCapePlayers());
		Host.addPlayer("Alice", alice, true);
		tickUntil(() -> texturesB.hasVisibleCape(alice), 5_000);
		assertNotNull(texturesB.textureFor(alice));
		assertEquals(1, cloudB.detectedCapePlayers());

		// Alice hides her cape on her own client; Bob's next poll (cloudPollIntervalSeconds=20) hides it.
		configA.setCapeVisible(false);
		texturesA.setLocalVisible(false);
		// The POST count before hiding lets the later check prove that a new upload was made.
		long posts = served("POST /api/v1/capes/" + alice + " 200");
		// Each pass drives both clients: A runs its queued tasks and copied listeners to upload
		// the hidden state, while tickUntil's Host.tick drives B until its poll drops the cape.
		tickUntil(() -> {
			clientA.runTasks();
			tickA.forEach(listener -> listener.onEndTick(clientA));
			return !texturesB.hasVisibleCape(alice);
		}, 25_000);
		assertTrue(served("POST /api/v1/capes/" + alice + " 200") > posts);
		assertEquals(0, cloudB.detectedCapePlayers());
		// Hiding removes the visible cape and the detected count, but B still records that the
		// player uses the mod.
		assertTrue(texturesB.usesMod(alice));
	}

	@Test
	void refusingCloudSuspendsAndUnreachableCloudIsOffline() throws Exception {
		// The finally block restores normal answers so the next section and later tests see a
		// working server.
		cloud.refuse(true);
		try {
			startClient("refused", cloud.baseUrl(), "cloudRetryAttempts=2\n");
			// The status reaches ERROR before any join; SUSPENDED is reached only after joining
			// with another player present.
			tickUntil(() -> service().syncStatus() == CapeCloudSyncService.SyncStatus.ERROR, 5_000);
			UUID carl = uuid("Carl");
			Host.join("Carl", carl);
			Host.addPlayer("Dana", uuid("Dana"), true);
			tickUntil(() -> service().syncStatus() == CapeCloudSyncService.SyncStatus.SUSPENDED, 5_000);
			long capeRequests = cloud.requests().stream().filter(line -> line.contains("/capes/")).count();
			// Ticks 2.5 s while suspended; the /capes/ request count must not grow.
			tickFor(2_500);
			assertEquals(capeRequests, cloud.requests().stream().filter(line -> line.contains("/capes/")).count(), "no automatic traffic while suspended");
		} finally {
			cloud.refuse(false);
		}

		int closedPort;
		// Binding port 0 yields a port number that is released when the socket closes, so the
		// client connects to a port with nothing listening.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		startClient("unreachable", "http://127.0.0.1:" + closedPort, "cloudRetryAttempts=5\n");
		List<String> statuses = new ArrayList<>();
		// The preview callback would add "preview"; only the copy error is expected.
		service().previewCapeByPlayerName("Alice", Host.client, preview -> statuses.add("preview"), statuses::add);
		tickUntil(() -> statuses.contains(tr("message.adaptivecapes.copy_error", "Alice")), 5_000);
		assertTrue(AdaptiveCapesMod.config().hasCloudConfigured());
		assertEquals(CapeCloudSyncService.SyncStatus.OFFLINE, service().syncStatus());
		// Cloud is still configured, yet the status is OFFLINE and the seconds since the last sync
		// stay negative because no sync succeeded.
		assertTrue(service().secondsSinceLastSync() < 0);
	}

	@Test
	void copyByNickPreviewsStaticAndGifCapesAndAppliesOne() throws Exception {
		// Each upload starts its own client; the copier starts afterwards, so service() then
		// returns the copier's service.
		uploadCape("Fred", "fred.png", png());
		uploadCape("Gina", "gina.gif", gif(3));

		startClient("copier", cloud.baseUrl(), "");
		Host.join("Hugo", uuid("Hugo"));
		// Refreshes the known nicks on each pass until "Gina", the last uploader, is listed.
		tickUntil(() -> { service().refreshKnownUsernamesIfNeeded(); return service().knownUsernames().contains("Gina"); }, 5_000);
		List<CapeCloudSyncService.CopyCapePreview> previews = new ArrayList<>();
		List<String> statuses = new ArrayList<>();

		// Spaces around the nick are accepted and the status names the trimmed nick; the preview
		// itself arrives later through the callback.
		assertEquals(tr("message.adaptivecapes.copy_searching", "Fred"), service().previewCapeByPlayerName(" Fred ", Host.client, previews::add, statuses::add));
		tickUntil(() -> previews.size() == 1, 5_000);
		CapeCloudSyncService.CopyCapePreview fred = previews.get(0);
		assertEquals("Fred", fred.username());
		assertFalse(fred.animated());
		assertTrue(fred.renderBytes().length > 0);

		// A lowercase nick still finds the stored "Gina", which is the name the found message
		// reports.
		service().previewCapeByPlayerName("gina", Host.client, previews::add, statuses::add);
		tickUntil(() -> previews.size() == 2, 5_000);
		CapeCloudSyncService.CopyCapePreview gina = previews.get(1);
		assertTrue(gina.animated());
		assertEquals(3, gina.frameCount());
		assertTrue(gina.originalFileName().endsWith(".gif"), gina.originalFileName());
		assertEquals(tr("message.adaptivecapes.copy_found", "Gina"), statuses.get(statuses.size() - 1));

		CapeTextureManager textures = AdaptiveCapesMod.capeTextureManager();
		// Applying the preview makes the local cape animated with 3 frames and queues a network
		// sync.
		service().applyCopyCapePreview(gina, Host.client);
		assertTrue(textures.localCapeInfo().animated());
		assertEquals(3, textures.localCapeInfo().frameCount());
		assertTrue(textures.hasNetworkSyncPending());

		service().previewCapeByPlayerName("Nobody", Host.client, previews::add, statuses::add);
		tickUntil(() -> statuses.contains(tr("message.adaptivecapes.copy_not_found", "Nobody")), 5_000);
		// A blank nick is refused at once; the preview count stays at 2 because neither failed
		// lookup produced one.
		assertEquals(tr("message.adaptivecapes.copy_nick_empty"), service().previewCapeByPlayerName("  ", Host.client, previews::add, statuses::add));
		assertEquals(2, previews.size());
	}

	/** A client whose cape, made from the given file, has reached the cloud. */
	private void uploadCape(String name, String fileName, byte[] bytes) throws Exception {
		UUID uuid = uuid(name);
		startClient(name, cloud.baseUrl(), "");
		Host.join(name, uuid);
		Path file = Files.write(dir.resolve(fileName), bytes);
		CapeTextureManager textures = AdaptiveCapesMod.capeTextureManager();
		textures.applyLibrarySnapshot(file, Host.client, "TEST");
		tickUntil(() -> uploaded(textures), 5_000);
		// At least two POSTs are expected: one from joining and one for the applied file.
		assertTrue(served("POST /api/v1/capes/" + uuid + " 200") >= 2);
	}

	/**
	 * extra is appended after the fixed lines, so each entry it carries must end with a newline.
	 */
	private void startClient(String name, String cloudUrl, String extra) throws IOException {
		Path configDir = Files.createDirectories(dir.resolve(name));
		Files.writeString(configDir.resolve("adaptivecapes.properties"), "cloudBaseUrl=" + cloudUrl
				+ "\ncloudPollIntervalSeconds=20\nhasSeenTutorial=true\n" + extra, StandardCharsets.ISO_8859_1);
		Host.start(configDir);
	}

	private static CapeCloudSyncService service() throws ReflectiveOperationException {
		Field field = AdaptiveCapesMod.class.getDeclaredField("capeCloudSyncService");
		field.setAccessible(true);
		return (CapeCloudSyncService) field.get(null);
	}

	/** Nothing left to send and the last upload answered. */
	private static boolean uploaded(CapeTextureManager textures) throws ReflectiveOperationException {
		// Both parts are needed: no pending sync alone does not show that the last request
		// succeeded.
		return !textures.hasNetworkSyncPending() && service().syncStatus() == CapeCloudSyncService.SyncStatus.OK;
	}

	private static long served(String line) {
		// Counts exact matches, so method, path and status must all agree.
		return cloud.requests().stream().filter(line::equals).count();
	}

	private static UUID uuid(String name) {
		// nameUUIDFromBytes gives a name-based (version 3) UUID, the same for the same input
		// string.
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
	}

	private static String tr(String key, Object... args) {
		return class_2561.method_43469(key, args).getString();
	}

	/**
	 * Unlike BooleanSupplier, this lets a check throw, e.g. ReflectiveOperationException from
	 * service().
	 */
	private interface Condition {
		boolean test() throws Exception;
	}

	/**
	 * The condition is tested before any tick, so one already true returns without ticking; 20 ms
	 * separates ticks.
	 */
	private static void tickUntil(Condition condition, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.test()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Host.tick();
			Thread.sleep(20);
		}
	}

	private static void tickFor(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// The timeout is padded by 1 s so the inner wait never fails before the end time is
		// reached.
		tickUntil(() -> System.currentTimeMillis() >= end, millis + 1_000);
	}

	private static byte[] png() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(frame(0xFF2060C0), "png", out);
		return out.toByteArray();
	}

	/** An animated GIF: frames of different colours, 100 ms each. */
	private static byte[] gif(int frames) throws IOException {
		// The first available GIF writer is used in sequence mode so each frame is appended with
		// its own metadata.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
			writer.setOutput(stream);
			writer.prepareWriteSequence(null);
			for (int i = 0; i < frames; i++) {
				// The green channel is 0x50 times the frame number: frames 1 to 3 give 0x50, 0xA0
				// and 0xF0, shifted 8 bits into green.
				BufferedImage image = frame(0xFF000000 | (0x50 * (i + 1)) << 8);
				IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
				String format = metadata.getNativeMetadataFormatName();
				IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
				IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
				// GIF delay times are in hundredths of a second, so 10 means 100 ms.
				control.setAttribute("delayTime", "10");
				metadata.setFromTree(format, root);
				writer.writeToSequence(new IIOImage(image, null, metadata), null);
			}
			writer.endWriteSequence();
		}
		return out.toByteArray();
	}

	private static BufferedImage frame(int argb) {
		BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 32; y++) {
			for (int x = 0; x < 64; x++) {
				// The left 32 columns take the given colour and the rest white; TYPE_INT_RGB
				// ignores the alpha byte.
				image.setRGB(x, y, x < 32 ? argb : 0xFFFFFFFF);
			}
		}
		return image;
	}
}
