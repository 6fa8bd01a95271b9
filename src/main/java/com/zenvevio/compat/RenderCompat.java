/*
 * Holds the switches and failure logging used by the cape and elytra render hooks. The log methods
 * accept a null logger and then do nothing.
 */
package com.zenvevio.compat;

import org.slf4j.Logger;

public final class RenderCompat {
    private RenderCompat() {
    }

    /**
     * Both checks currently always return true; the failure methods only log and never change
     * them.
     */
    public static boolean capeRenderingEnabled() {
        return true;
    }

    public static boolean elytraRenderingEnabled() {
        return true;
    }

    /**
     * Called from the renderers' catch blocks; the warning carries the throwable's stack trace.
     */
    public static void logCapeRenderFailure(Logger logger, Throwable throwable) {
        if (logger != null) {
            logger.warn("[ZenveVio Capes] Falha no render da capa. Renderer mantido ativo com fallback vanilla.", throwable);
        }
    }

    public static void logElytraRenderFailure(Logger logger, Throwable throwable) {
        if (logger != null) {
            logger.warn("[ZenveVio Capes] Falha no render da Elytra. Renderer mantido ativo com fallback vanilla.", throwable);
        }
    }
}
