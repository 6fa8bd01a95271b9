/*
 * Checks the HTTP relay path with cloud sync off: one client uploads its cape with a POST, then a
 * second client in a new config directory fetches it with GET once the uploader is added to its
 * world. The request lines the server records are the evidence, and the second client's stored
 * hash must equal the uploader's. tickUntil is public and static so other test classes reuse the
 * same ten-second ticking wait.
 */
package com.zenvevio.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvevio.AdaptiveCapesMod;
import com.zenvevio.cape.CapeTextureManager;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.StubServer;

/** CapeSyncService in HTTP_RELAY mode, cloud off: two clients started by the host in turn against the stand-in relay. */
public class HttpRelayTest {
	@TempDir
	Path dir;

	@Test
	void uploadedCapeReachesSecondClientAndSameHashAnswers304() throws Exception {
		// A relay per test, stopped in the finally block even when an assertion fails.
		StubServer relay = StubServer.start(0);
		try {
			UUID alice = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8));
			startClient("alice", relay);
			Host.join("Alice", alice);
			CapeTextureManager texturesA = AdaptiveCapesMod.capeTextureManager();
			BufferedImage art = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
			// A single coloured pixel on an otherwise black 64x32 image.
			art.setRGB(3, 4, 0xC02060);
			Path file = dir.resolve("alice.png");
			ImageIO.write(art, "png", file.toFile());
			texturesA.applyLibrarySnapshot(file, Host.client, "TEST");
			tickUntil(() -> relay.requests().contains("POST /capes/" + alice + " 200"));
			// Read once the POST is seen, so the hash is the one the relay received.
			String hash = texturesA.localSyncPayload(true).hash();

			startClient("bob", relay);
			Host.join("Bob", UUID.randomUUID());
			CapeTextureManager texturesB = AdaptiveCapesMod.capeTextureManager();
			Host.addPlayer("Alice", alice, true);
			tickUntil(() -> texturesB.hasVisibleCape(alice));
			assertTrue(relay.requests().contains("GET /capes/" + alice + " 200"), relay.requests().toString());
			assertEquals(hash, texturesB.remoteHash(alice));

			// The next request (5 s per-player cooldown) sends knownHash and the relay answers 304.
			tickUntil(() -> relay.requests().contains("GET /capes/" + alice + " 304"));
			assertTrue(texturesB.hasVisibleCape(alice));
			assertEquals(hash, texturesB.remoteHash(alice));
			// After the 304 nothing changes: the cape stays visible and is cached under the same
			// hash.
			assertTrue(texturesB.hasCachedCape(alice, hash));
		} finally {
			relay.stop();
		}
	}

	private void startClient(String name, StubServer relay) throws Exception {
		Path configDir = Files.createDirectories(dir.resolve(name));
		// Cloud sync is off and syncMode selects the relay, so only relay requests reach this
		// server.
		Files.writeString(configDir.resolve("adaptivecapes.properties"), "cloudSyncEnabled=false\nsyncMode=HTTP_RELAY\nsyncBaseUrl="
				+ relay.baseUrl() + "\nhasSeenTutorial=true\n", StandardCharsets.ISO_8859_1);
		Host.start(configDir);
	}

	/** Ticks the host until the condition holds; fails after 10 s. */
	public static void tickUntil(BooleanSupplier condition) throws InterruptedException {
		// The 10 s limit is fixed; callers needing longer waits must use their own loop.
		long end = System.currentTimeMillis() + 10_000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Host.tick();
			Thread.sleep(20);
		}
	}
}
