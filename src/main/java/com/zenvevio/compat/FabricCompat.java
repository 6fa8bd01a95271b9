/*
 * Registers play-phase payload types and their codecs with Fabric's client-to-server or
 * server-to-client registry. Any failure becomes a logged warning and a false result, so loading
 * continues with degraded networking instead of aborting.
 */
package com.zenvevio.compat;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import org.slf4j.Logger;

public final class FabricCompat {
    private FabricCompat() {
    }

    public static <T extends class_8710> boolean registerPlayC2S(class_8710.class_9154<T> id, class_9139<class_9129, T> codec, Logger logger) {
        // Throwable is caught rather than only exceptions, so linkage errors from a mismatched
        // Fabric API also return false. The warning names the payload through id.comp_2242().
        try {
            PayloadTypeRegistry.playC2S().register(id, codec);
            return true;
        } catch (Throwable throwable) {
            logger.warn("[ZenveVio Capes] Nao foi possivel registrar payload C2S {}. Networking do mod sera degradado.", id.comp_2242(), throwable);
            return false;
        }
    }

    public static <T extends class_8710> boolean registerPlayS2C(class_8710.class_9154<T> id, class_9139<class_9129, T> codec, Logger logger) {
        try {
            PayloadTypeRegistry.playS2C().register(id, codec);
            return true;
        } catch (Throwable throwable) {
            logger.warn("[ZenveVio Capes] Nao foi possivel registrar payload S2C {}. Networking do mod sera degradado.", id.comp_2242(), throwable);
            return false;
        }
    }
}
