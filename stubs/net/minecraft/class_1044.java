// Stand-in for Minecraft's abstract texture (class_1044), written from the mod's calls.
package net.minecraft;

public abstract class class_1044 implements AutoCloseable {
    @Override
    public void close() {
    }
}
