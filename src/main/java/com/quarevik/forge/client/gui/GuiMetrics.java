package com.quarevik.forge.client.gui;

/**
 * Tracks the height taken by right-side HUD elements during the current frame.
 */
public final class GuiMetrics {
    private static int rightHeight = 39;

    private GuiMetrics() {
    }

    public static void beginFrame() {
        rightHeight = 39;
    }

    public static int rightHeight() {
        return rightHeight;
    }

    public static void addRightHeight(int height) {
        rightHeight += height;
    }
}
