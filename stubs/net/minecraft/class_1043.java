// Stand-in for Minecraft's texture backed by a native image (class_1043), written from the mod's calls.
// Uploading does nothing; closing closes the image.
package net.minecraft;

import java.util.function.Supplier;

public class class_1043 extends class_1044 {
    private class_1011 image;
    private final Supplier<String> name;

    public class_1043(Supplier<String> name, class_1011 image) {
        this.name = name;
        this.image = image;
    }

    public void method_4524() {
        if (image == null) {
            throw new IllegalStateException("Texture " + name.get() + " has no image");
        }
    }

    public class_1011 getImage() {
        return image;
    }

    @Override
    public void close() {
        if (image != null) {
            image.close();
            image = null;
        }
    }
}
