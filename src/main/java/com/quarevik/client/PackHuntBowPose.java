/*
 * Turns use time into bow geometry and a holding-arm pose. hand maps elapsed ticks to an eased
 * raise, a draw fraction and a tremor that builds after full draw. at maps a draw fraction to limb
 * bend, nock position, limb tips rotated about pivots two units above and below the grip, and the
 * two string segments from the nock to each tip.
 */
package com.quarevik.client;

/** Bow limb, string and arrow geometry for a given draw amount, plus the matching hand pose. */
public record PackHuntBowPose(double bend,
                        double nockX,
                        Point upperTip,
                        Point lowerTip,
                        StringPose upperString,
                        StringPose lowerString) {
    public static final double GRIP_X = 0.0, REST_NOCK_X = 4.2, DRAW_TRAVEL = 7.0;
    public static final double UPPER_LIMB_TIP_X = 4.2, UPPER_LIMB_TIP_Y = 15.0;
    public static final double LOWER_LIMB_TIP_X = 4.123, LOWER_LIMB_TIP_Y = -14.240;
    /** Ticks taken to raise the bow into the aiming pose. */
    public static final double RAISE_TICKS = 4.0;

    /**
     * Fraction of the draw done, clamped to 0..1. Duration is floored at 1, so a zero or negative
     * duration cannot divide by zero; 10 ticks of 20 gives 0.5.
     */
    public static double progress(double ticks, int duration) {
        return Math.max(0.0, Math.min(1.0, ticks / Math.max(1, duration)));
    }

    /** Hand and arm pose while raising and drawing; a slight tremor builds up once fully drawn. */
    public static HandPose hand(double ticks, int duration, int arm) {
        double draw = progress(ticks, duration);
        double raise = raise(ticks);
        // Settle ramps from 0 to 1 over the ten ticks after the draw completes, so the tremor only
        // fades in once fully drawn; 25 ticks with duration 20 gives 0.5.
        double settle = Math.max(0.0, Math.min(1.0, (ticks - Math.max(1, duration)) / 10.0));
        double tremor = settle * 0.0035 * Math.sin(ticks * 1.3);
        return new HandPose(draw,
                arm * (-0.2785682 * raise + tremor * 0.7),
                0.1834438700 * raise + tremor,
                0.15731531 * raise,
                -13.9350 * raise,
                arm * 35.300 * raise,
                arm * -9.7850 * raise,
                0.04 * draw,
                1.0,
                -45 * arm * raise);
    }

    public static double raise(double ticks) {
        // Smoothstep over RAISE_TICKS, eased at both ends: 2 ticks gives t 0.5 and a result of
        // 0.5, while 1 tick gives 0.15625.
        double t = Math.max(0.0, Math.min(1.0, ticks / RAISE_TICKS));
        return t * t * (3.0 - 2.0 * t);
    }

    public double arrowRootX() { return -nockX; }
    public static PackHuntBowPose at(double draw) {
        // Draw is clamped to -0.10..1.0, so the bow can relax slightly past rest; full draw bends
        // the limbs 14 degrees and moves the nock from 4.2 to 11.2.
        double u = Math.max(-0.10, Math.min(1.0, draw)), a = Math.toRadians(14.0) * u;
        double nock = REST_NOCK_X + DRAW_TRAVEL * u;
        Point upper = rotate(UPPER_LIMB_TIP_X, UPPER_LIMB_TIP_Y, 2.0, -a);
        Point lower = rotate(LOWER_LIMB_TIP_X, LOWER_LIMB_TIP_Y, -2.0, a);
        return new PackHuntBowPose(a, nock, upper, lower, string(nock, upper), string(nock, lower));
    }

    private static Point rotate(double x, double y, double pivotY, double a) {
        return new Point(x * Math.cos(a) - (y - pivotY) * Math.sin(a), pivotY + x * Math.sin(a) + (y - pivotY) * Math.cos(a));
    }
    private static StringPose string(double nockX, Point tip) {
        // Angle and length of the segment from the nock at (nockX, 0) to the tip; at rest the
        // upper string has angle 0 and length 15.
        return new StringPose(Math.atan2(nockX - tip.x(), tip.y()), Math.hypot(tip.x() - nockX, tip.y()));
    }

    public record Point(double x, double y) {}
    public record StringPose(double angle, double length) {}
    public record HandPose(double progress,
                        double lateral,
                        double vertical,
                        double depth,
                        double pitchDegrees,
                        double aimYawDegrees,
                        double rollDegrees,
                        double forward,
                        double depthScale,
                        double yawDegrees) {}
}
