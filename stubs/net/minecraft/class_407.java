// Stand-in for Minecraft's link confirmation screen (class_407), written from the mod's calls: opening a
// link shows this screen, titled with the link; closing it returns to the parent.
package net.minecraft;

import java.net.URI;

public class class_407 extends class_437 {
    private final class_437 parent;

    private class_407(class_437 parent, URI uri) {
        super(class_2561.method_43470(uri.toString()));
        this.parent = parent;
    }

    public static void method_61033(class_437 parent, URI uri) {
        class_310.method_1551().method_1507(new class_407(parent, uri));
    }

    @Override
    public void method_25419() {
        class_310.method_1551().method_1507(parent);
    }
}
