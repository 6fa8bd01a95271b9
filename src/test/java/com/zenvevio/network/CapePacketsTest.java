package com.zenvevio.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.buffer.Unpooled;

import java.util.UUID;

import net.minecraft.class_9129;

import org.junit.jupiter.api.Test;

class CapePacketsTest {
    @Test
    void codecsRoundTrip() {
        UUID uuid = UUID.randomUUID();
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

        class_9129 buffer = new class_9129(Unpooled.buffer());
        CapePackets.UploadCapePacket.CODEC.encode(buffer, new CapePackets.UploadCapePacket(true, png));
        CapePackets.RequestCapePacket.CODEC.encode(buffer, new CapePackets.RequestCapePacket(uuid));
        CapePackets.SyncCapePacket.CODEC.encode(buffer, new CapePackets.SyncCapePacket(uuid, false, png));

        CapePackets.UploadCapePacket upload = CapePackets.UploadCapePacket.CODEC.decode(buffer);
        assertEquals(true, upload.visible());
        assertArrayEquals(png, upload.compressedPng());
        assertEquals(uuid, CapePackets.RequestCapePacket.CODEC.decode(buffer).playerUuid());
        CapePackets.SyncCapePacket sync = CapePackets.SyncCapePacket.CODEC.decode(buffer);
        assertEquals(uuid, sync.playerUuid());
        assertEquals(false, sync.visible());
        assertArrayEquals(png, sync.compressedPng());
        assertEquals(0, buffer.readableBytes());
    }

    @Test
    void oversizedByteArrayIsRefused() {
        class_9129 buffer = new class_9129(Unpooled.buffer());
        byte[] tooBig = new byte[CapePackets.MAX_COMPRESSED_CAPE_BYTES + 1];
        CapePackets.UploadCapePacket.CODEC.encode(buffer, new CapePackets.UploadCapePacket(true, tooBig));
        assertThrows(IllegalArgumentException.class, () -> CapePackets.UploadCapePacket.CODEC.decode(buffer));
    }
}
