/*
 * Reads the Minecraft and Fabric Loader version strings from the loader's mod metadata and
 * compares the Minecraft version with a major.minor.patch triple. A missing mod yields "unknown",
 * which parses to 0.0.0, so isAtLeastMinecraft is false for any target above 0.0.0. The
 * environment line is logged at most once per JVM because its flag is static.
 */
package com.zenvevio.compat;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

import org.slf4j.Logger;

public final class VersionCompat {
    private static final String UNKNOWN = "unknown";
    /**
     * Shared by the client and common entry points, so the first call to logEnvironment writes the
     * line and later calls do nothing.
     */
    private static boolean logged;

    private VersionCompat() {
    }

    public static String minecraftVersion() {
        return versionOf("minecraft");
    }

    public static String fabricLoaderVersion() {
        return versionOf("fabricloader");
    }

    public static boolean isAtLeastMinecraft(int major, int minor, int patch) {
        return compareSemantic(minecraftVersion(), major, minor, patch) >= 0;
    }

    public static void logEnvironment(Logger logger) {
        if (!logged) {
            logged = true;
            logger.info("[ZenveVio Capes] Using compatibility layer for MC {} with Fabric Loader {}.", minecraftVersion(), fabricLoaderVersion());
        }
    }

    private static String versionOf(String modId) {
        return FabricLoader.getInstance()
                .getModContainer(modId)
                .map(ModContainer::getMetadata)
                .map(metadata -> metadata.getVersion().getFriendlyString())
                .orElse(UNKNOWN);
    }

    private static int compareSemantic(String version, int major, int minor, int patch) {
        int[] parsed = parseSemantic(version);
        if (parsed[0] != major) {
            return Integer.compare(parsed[0], major);
        }
        if (parsed[1] != minor) {
            return Integer.compare(parsed[1], minor);
        }
        return Integer.compare(parsed[2], patch);
    }

    private static int[] parseSemantic(String version) {
        int[] result = new int[] {0, 0, 0};
        if (version == null || version.isBlank()) {
            return result;
        }
        // Splitting on runs of non-digits turns "1.20.4" into 1, 20, 4 and "1.21" into 1, 21, with
        // patch left at 0; a leading non-digit yields an empty first part, which is skipped below.
        String[] parts = version.split("[^0-9]+");
        int index = 0;
        for (String part : parts) {
            if (part.isBlank()) {
                continue;
            }
            try {
                // A digit run too large for int stops parsing and keeps the components read so
                // far, e.g. leaving minor and patch at 0.
                result[index++] = Integer.parseInt(part);
            } catch (NumberFormatException ignored) {
                return result;
            }
            if (index == result.length) {
                return result;
            }
        }
        return result;
    }
}
