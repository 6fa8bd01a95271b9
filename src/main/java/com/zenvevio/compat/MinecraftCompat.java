/*
 * Builds a class_2960 identifier by passing the namespace and path straight to method_60655.
 */
package com.zenvevio.compat;

import net.minecraft.class_2960;

import org.slf4j.Logger;

public final class MinecraftCompat {
    private MinecraftCompat() {
    }

    public static class_2960 identifier(String namespace, String path, Logger logger) {
        return class_2960.method_60655(namespace, path);
    }
}
