/*
 * Supplies fixed placements for items shown on a platter. visiblePieces turns deposited and
 * required counts into how many pieces to draw. piece returns each slot's preset offset and its
 * yaw, pitch and roll, and slots are used in table order.
 */
package com.quarevik.client;

/**
 * Presentation-only arrangement for up to twelve pieces inside the visible
 * platter basin.
 */
public final class DunereaverPlatterLayout {
    public static final int MAX_PIECES = 12;
    public static final float INNER_HALF_WIDTH = 0.625F;
    public static final float INNER_HALF_DEPTH = 0.46F;

    /**
     * Six bottom slots sit near y 0.1, four slots near y 0.3 and two top slots near y 0.5. Drawing
     * the first n slots therefore builds the pile upward.
     */
    private static final Piece[] PIECES = {
            new Piece(-0.280F, 0.100F, -0.140F, -18.0F, 3.0F, 4.0F),
            new Piece(0.025F, 0.110F, -0.180F, 17.0F, -3.0F, -4.0F),
            new Piece(0.280F, 0.120F, -0.100F, 58.0F, 2.0F, 3.0F),
            new Piece(-0.290F, 0.110F, 0.150F, 32.0F, -4.0F, -5.0F),
            new Piece(0.015F, 0.135F, 0.140F, -26.0F, 4.0F, 5.0F),
            new Piece(0.280F, 0.130F, 0.150F, -68.0F, 2.0F, -4.0F),
            new Piece(-0.170F, 0.280F, -0.055F, -48.0F, 5.0F, 9.0F),
            new Piece(0.150F, 0.295F, -0.065F, 24.0F, -5.0F, -7.0F),
            new Piece(-0.130F, 0.300F, 0.155F, 67.0F, 3.0F, 6.0F),
            new Piece(0.190F, 0.315F, 0.140F, -17.0F, -3.0F, -4.0F),
            new Piece(-0.130F, 0.480F, 0.015F, -18.0F, 4.0F, 9.0F),
            new Piece(0.130F, 0.505F, 0.055F, 58.0F, -4.0F, -7.0F)
    };

    public record Piece(float x, float y, float z,
                        float yawDegrees, float pitchDegrees, float rollDegrees) {}

    public static int visiblePieces(int deposited, int required) {
        // Uses the smaller of deposited and required, turns negatives into 0 and never exceeds 12.
        // For example, 20 deposited of 15 required shows 12.
        return Math.min(MAX_PIECES, Math.max(0, Math.min(deposited, required)));
    }

    /**
     * The index must be 0 to 11, or the array access throws.
     */
    public static Piece piece(int index) { return PIECES[index]; }

    private DunereaverPlatterLayout() {}
}
