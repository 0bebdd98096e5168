/*
 * Converts between packed ARGB ints and float channels from 0 to 1, with alpha in the top byte and
 * blue in the bottom.
 */
package com.quarevik.legacy.client;

/** Splits ARGB colour integers into float channels and packs them back. */
public final class LegacyRenderColor {
    private LegacyRenderColor() {}

    public static float red(int argb) {
        return ((argb >> 16) & 255) / 255f;
    }

    public static float green(int argb) {
        return ((argb >> 8) & 255) / 255f;
    }

    public static float blue(int argb) {
        return (argb & 255) / 255f;
    }

    public static float alpha(int argb) {
        // The unsigned shift keeps alpha non-negative: 0xFF000000 gives 255, which is 1.0.
        return (argb >>> 24) / 255f;
    }

    public static int pack(float red, float green, float blue, float alpha) {
        // Each channel is rounded, so a green of 0.5 becomes 128.
        return (Math.round(alpha * 255) << 24) | (Math.round(red * 255) << 16)
                | (Math.round(green * 255) << 8) | Math.round(blue * 255);
    }
}
