/*
 * Turns a screen width and the vanilla bar's y into pixel rectangles for the framed bar, its inner
 * fill well and its title, scaled from fixed source coordinates in the frame texture. The renderer
 * calls at once per bar, then uses filledWidth for the fill length and endInset for each well row.
 */
package com.quarevik.client.combat;

/** Pure geometry for the two-texture Vaelrime boss bar. */
final class VaelrimeHudLayout {
    static final int TEXTURE_WIDTH = 2_167;
    static final int TEXTURE_HEIGHT = 726;
    static final int SOURCE_X = 24;
    static final int SOURCE_Y = 196;
    static final int SOURCE_WIDTH = 2_124;
    static final int SOURCE_HEIGHT = 330;

    record Layout(int x, int y, int width, int height,
                  int wellX, int wellY, int wellWidth, int wellHeight,
                  int titleY, int increment) {
    }

    /**
     * Example on a 480-wide screen: max = min(440, 297) = 297, giving width 240, height
     * round(37.29) = 37, x 120, wellX 141, wellRight 338 and wellWidth 197.
     */
    static Layout at(int screenWidth, int vanillaY) {
        int max = Math.min(screenWidth - 40, (int) (screenWidth * 0.62D));
        // Width snaps to 300 or 240, otherwise to at most 192 and never below 1.
        int width = max >= 300 ? 300 : max >= 240 ? 240
                : Math.max(1, Math.min(192, max));
        int height = Math.max(1, Math.round(
                width * SOURCE_HEIGHT / (float) SOURCE_WIDTH));

        int x = (screenWidth - width) / 2;
        int y = vanillaY - 3;
        // Left and top edges round up while right and bottom round down, so the well never grows
        // past its scaled source opening.
        int wellX = x + (int) Math.ceil(178.0D * width / SOURCE_WIDTH);
        int wellRight = x + (int) Math.floor(1_936.0D * width / SOURCE_WIDTH);
        int wellY = y + (int) Math.ceil(139.0D * height / SOURCE_HEIGHT);
        int wellBottom = y + (int) Math.floor(
                189.0D * height / SOURCE_HEIGHT);
        int titleY = y + (int) Math.ceil(
                104.0D * height / SOURCE_HEIGHT) - 11;
        // The clamps keep wellWidth non-negative, wellHeight at least 1 and titleY no lower than
        // 0.
        return new Layout(x, y, width, height,
                wellX, wellY, Math.max(0, wellRight - wellX),
                Math.max(1, wellBottom - wellY),
                Math.max(0, titleY), height + 12);
    }

    static int filledWidth(float fraction, int wellWidth) {
        // NaN or infinite progress draws an empty bar; 0.5 over a 197-wide well gives floor(98.5)
        // = 98.
        float clamped = Float.isFinite(fraction)
                ? Math.clamp(fraction, 0.0F, 1.0F) : 0.0F;
        return (int) Math.floor(clamped * Math.max(0, wellWidth));
    }

    /**
     * Minimal inset of the authored capsule's two rounded ends. Inner rows
     * are deliberately unclipped.
     */
    static int endInset(int row, int wellHeight) {
        // Wells one or two rows high get no inset.
        if (wellHeight <= 2) {
            return 0;
        }
        // Distance of the row's centre from the well's middle, 0 at the middle and near 1 at the
        // edges; row 0 of 5 gives 0.8, so the inset is ceil(2.4) - 1 = 2.
        double centreDistance = Math.abs(
                (row + 0.5D) * 2.0D / wellHeight - 1.0D);
        return Math.max(0,
                (int) Math.ceil(centreDistance * 3.0D) - 1);
    }
}
