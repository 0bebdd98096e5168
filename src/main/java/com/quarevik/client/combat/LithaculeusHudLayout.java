package com.quarevik.client.combat;

/** Pure geometry for the three-stage Lithaculeus boss bar, drawn one texel per GUI pixel. */
final class LithaculeusHudLayout {
    /** Widths of the three texture variants, widest first; the heights belong to them. */
    private static final int[] WIDTHS = {300, 240, 192};
    private static final int[] HEIGHTS = {44, 35, 28};

    record Layout(int variant, int x, int y, int width, int height,
                  int wellX, int wellY, int wellWidth, int wellHeight,
                  int titleY, int beamY, int increment, boolean shortName) {
    }

    /** The boss bar's progress as a health fraction; anything not finite reads as empty. */
    static float progress(float raw) {
        return Float.isFinite(raw) ? Math.clamp(raw, 0.0F, 1.0F) : 0.0F;
    }

    /** Frame stage by health: whole above two thirds, cracked above one third, broken below. */
    static int frame(float health) {
        return health > 2.0F / 3.0F ? 0 : health > 1.0F / 3.0F ? 1 : 2;
    }

    static Layout at(int guiWidth, int vanillaY, int stage) {
        int max = Math.min(guiWidth - 40, (int) (guiWidth * 0.62D));
        int variant = max >= WIDTHS[0] ? 0 : max >= WIDTHS[1] ? 1 : 2;
        int width = WIDTHS[variant];
        int height = HEIGHTS[variant];
        int x = (guiWidth - width) / 2;
        int y = vanillaY - 3;
        // The well spans the frame's middle 84% and its middle third in height.
        int wellX = x + Math.round(width * 0.08F);
        int wellWidth = width - 2 * Math.round(width * 0.08F);
        int wellY = y + height / 3;
        int wellHeight = Math.max(1, height / 3);
        // Later stages grow taller crystals over the frame, so the title sits higher.
        int titleY = Math.max(0, y - 9 - 2 * Math.clamp(stage, 0, 2));
        int beamY = wellY + wellHeight / 2;
        return new Layout(variant, x, y, width, height, wellX, wellY, wellWidth, wellHeight,
                titleY, beamY, height + 12, variant == 2);
    }

    static int filledWidth(float fraction, int wellWidth) {
        return (int) Math.floor(progress(fraction) * Math.max(0, wellWidth));
    }
}
