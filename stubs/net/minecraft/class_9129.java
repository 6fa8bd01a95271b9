// Stand-in for Minecraft's packet buffer (class_9129): wraps a Netty ByteBuf, written from the mod's calls.
package net.minecraft;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

public class class_9129 {
    private final ByteBuf buffer;

    public class_9129(ByteBuf buffer) {
        this.buffer = buffer;
    }

    public void method_52964(boolean value) {
        buffer.writeBoolean(value);
    }

    public boolean readBoolean() {
        return buffer.readBoolean();
    }

    public void method_10797(UUID uuid) {
        buffer.writeLong(uuid.getMostSignificantBits());
        buffer.writeLong(uuid.getLeastSignificantBits());
    }

    public UUID method_10790() {
        return new UUID(buffer.readLong(), buffer.readLong());
    }

    /** Writes a VarInt length, then the bytes. */
    public void method_10813(byte[] bytes) {
        int value = bytes.length;
        while ((value & ~0x7F) != 0) {
            buffer.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buffer.writeByte(value);
        buffer.writeBytes(bytes);
    }

    /** Reads a VarInt length and the bytes; a length over maxLength or past the end is refused. */
    public byte[] method_10803(int maxLength) {
        int length = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) {
                throw new IllegalArgumentException("VarInt too big");
            }
            byte next = buffer.readByte();
            length |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) {
                break;
            }
        }
        if (length < 0 || length > maxLength || length > buffer.readableBytes()) {
            throw new IllegalArgumentException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        }
        byte[] bytes = new byte[length];
        buffer.readBytes(bytes);
        return bytes;
    }

    public int readableBytes() {
        return buffer.readableBytes();
    }
}
