/*
 * Runs one frame task and catches any Throwable, logging a warning so a failing frame is skipped
 * instead of propagating.
 */
package com.zenvevio.compat;

import org.slf4j.Logger;

public final class SafeGifRenderer {
    private SafeGifRenderer() {
    }

    public static void runFrame(Logger logger, Runnable task) {
        try {
            task.run();
        } catch (Throwable throwable) {
            logger.warn("[ZenveVio Capes] GIF frame skipped.", throwable);
        }
    }
}
