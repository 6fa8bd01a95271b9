/*
 * Holds a single fixed set of preview tuning values: scale multiplier, zero x and y offsets, base
 * inset and shadow multiplier. tuning() shares it.
 */
package com.zenvevio.gui;

final class PreviewCompatibility {

    private static final Tuning TUNING = new Tuning(
            0.94f,
            0,     // no horizontal drift
        0,     // no vertical drift
        32,
            0.92f
    );

    private PreviewCompatibility() {
    }

    static Tuning tuning() {
        return TUNING;
    }

    record Tuning(float scaleMultiplier, int offsetX, int offsetY, int baseInset, float shadowMultiplier) {
    }
}
