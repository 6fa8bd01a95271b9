package com.zenvevio.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvevio.AdaptiveCapesMod;
import com.zenvevio.gui.CapeConfigScreen;
import com.zenvevio.gui.CapeConfigScreenTest;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import net.minecraft.class_1043;
import net.minecraft.class_634;
import net.minecraft.class_8710;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** The server relay (ServerCapeNetworkHandler with ClientCapeNetworkHandler) on the host's integrated server. */
class ServerRelayTest {
    private static final UUID ALICE = UUID.randomUUID();
    private static final UUID BOB = UUID.randomUUID();

    @TempDir
    Path configDir;

    private static Map<UUID, CapePackets.SyncCapePacket> syncs(class_634 connection) {
        return connection.received.stream().map(CapePackets.SyncCapePacket.class::cast)
                .collect(Collectors.toMap(CapePackets.SyncCapePacket::playerUuid, packet -> packet, (first, last) -> last));
    }

    @Test
    void uploadBroadcastRequestJoinAndDisconnect() throws Exception {
        Files.writeString(configDir.resolve("adaptivecapes.properties"), "cloudSyncEnabled=false\nsyncEnabled=true\nsyncMode=SERVER_RELAY\nhasSeenTutorial=true\n");
        Host.start(configDir);
        Host.join("Alice", ALICE);
        class_634 bob = Host.addPlayer("Bob", BOB, true);
        class_634 vanilla = Host.addPlayer("Carl", UUID.randomUUID(), false);

        // Joining uploads Alice's cape; the server caches it and broadcasts it to clients with the mod.
        Host.tick();
        CapePackets.SyncCapePacket aliceCape = syncs(bob).get(ALICE);
        assertTrue(aliceCape.visible() && aliceCape.compressedPng().length > 0);
        assertEquals(List.of(), vanilla.received, "a player without the mod gets no payload");

        // Bob uploads; Alice's client registers his cape.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB), "png", png);
        bob.send(new CapePackets.UploadCapePacket(true, png.toByteArray()));
        Host.tick();
        Host.tick(); // the texture is made on the client thread, in the next tick
        assertTrue(AdaptiveCapesMod.capeTextureManager().usesMod(BOB));

        // Bob asks for Alice's cape and gets the cached one.
        bob.received.clear();
        bob.send(new CapePackets.RequestCapePacket(ALICE));
        Host.tick();
        assertArrayEquals(aliceCape.compressedPng(), syncs(bob).get(ALICE).compressedPng());

        // A joiner gets the whole cache.
        class_634 dan = Host.addPlayer("Dan", UUID.randomUUID(), true);
        Host.tick();
        assertEquals(Set.of(ALICE, BOB), syncs(dan).keySet());

        // Bob leaves: his cape is dropped, a request for it gets nothing and the next joiner sees only Alice.
        Host.disconnect(bob);
        dan.received.clear();
        dan.send(new CapePackets.RequestCapePacket(BOB));
        class_634 eve = Host.addPlayer("Eve", UUID.randomUUID(), true);
        Host.tick();
        assertEquals(List.<class_8710>of(), dan.received);
        assertEquals(Set.of(ALICE), syncs(eve).keySet());

        // Alice hides her cape with the panel's button: once the upload cooldown has passed, Eve is told.
        eve.received.clear();
        Host.command("/capas");
        CapeConfigScreenTest.click((CapeConfigScreen) Host.client.field_1755, "TOGGLE_VISIBILITY");
        HttpRelayTest.tickUntil(() -> syncs(eve).containsKey(ALICE));
        assertFalse(syncs(eve).get(ALICE).visible());
    }

    @Test
    void clientStopSavesConfigFlushesUploadsAndClosesTextures() throws Exception {
        Files.writeString(configDir.resolve("adaptivecapes.properties"), "cloudSyncEnabled=false\nsyncEnabled=true\nsyncMode=SERVER_RELAY\n");
        Host.start(configDir);
        Host.join("Alice", ALICE);
        class_634 bob = Host.addPlayer("Bob", BOB, true);
        var textures = AdaptiveCapesMod.capeTextureManager();
        AdaptiveCapesMod.config().setOtherCapesVisible(false);
        textures.data().clear(0xFF123456);
        textures.markEditorDirty(Host.client);
        class_1043 texture = (class_1043) Host.client.method_1531().getTexture(textures.textureFor(ALICE));

        Host.stop();
        Host.server.tick();
        assertTrue(Files.readString(configDir.resolve("adaptivecapes.properties")).contains("otherCapesVisible=false"));
        assertEquals(0xFF123456, ImageIO.read(configDir.resolve("adaptivecapes/cape.png").toFile()).getRGB(0, 0));
        assertTrue(syncs(bob).containsKey(ALICE), "the final upload reaches the server");
        assertNull(texture.getImage(), "textures are closed");
    }
}
