/*
 * Maps one texture pixel, packed ABGR as NativeImage stores it, to its glow colour. Excluded and
 * pale pixels become fully transparent black, and the rest keep their alpha while being darkened
 * more the brighter they are.
 */
package com.quarevik.client;

public final class HalberdCrystalPalette {
    private HalberdCrystalPalette() {
    }

    public static int glowPixel(int abgr) {
        int r = abgr & 0xFF;
        int g = abgr >>> 8 & 0xFF;
        int b = abgr >>> 16 & 0xFF;
        int a = abgr >>> 24 & 0xFF;
        int rgb = r << 16 | g << 8 | b;
        // Transparent pixels and these specific dark colours never glow.
        if (a == 0 || rgb == 0x0A1116 || rgb == 0x10171C
                || rgb == 0x202A30 || rgb == 0x303C44 || rgb == 0x49565E) {
            return 0;
        }
        // A brightest channel of 255 gives 0.5 * 0.55, about 0.275, and black gives 0.55.
        float strength = (1.0F - Math.max(r, Math.max(g, b)) / 510.0F) * 0.55F;
        if (Math.min(r, Math.min(g, b)) > 195) {
            return 0;
        }
        return a << 24
                | Math.round(b * strength) << 16
                | Math.round(g * strength) << 8
                | Math.round(r * strength);
    }
}
