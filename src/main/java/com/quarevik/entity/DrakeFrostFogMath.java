/*
 * Pure geometry of a mist area: a disc around the origin eases out from 6 blocks over 900 ticks,
 * cut to the arena disc and a vertical band, with fade factors for edges, column height and
 * camera.
 */
package com.quarevik.entity;

/** Pure frost-mist geometry. */
public final class DrakeFrostFogMath {
    public static final double ARENA_RADIUS = 26.0;
    public static final double INITIAL_RADIUS = 6.0;
    public static final long EXPAND_TICKS = 45L * 20L;
    public static final double BELOW = 1.0;
    public static final double CEILING = 12.0;
    public static final double CAMERA_FULL = 14.0;
    public static final double CAMERA_CLEAR = 20.0;

    private DrakeFrostFogMath() {
    }

    /**
     * Inclusive band from 1 below to 12 above the floor.
     */
    public static boolean within(double floorY, double y) {
        return y >= floorY - BELOW && y <= floorY + CEILING;
    }

    public static double column(double floorY, double y) {
        if (y < floorY - BELOW || y > floorY + CEILING) {
            return 0.0;
        }
        // Full up to 1.5 below the top, fading to 0 at floor + 12; floor + 11.25 gives 0.5.
        return Math.clamp((floorY + CEILING - y) / 1.5, 0.0, 1.0);
    }

    public static double cameraColumn(double floorY, double y) {
        double lift = y - floorY;
        if (lift < -2.0) {
            return 0.0;
        }
        // Full up to 14 above the floor, 0 from 20; lift 17 gives 0.5.
        return Math.clamp((CAMERA_CLEAR - lift) / (CAMERA_CLEAR - CAMERA_FULL), 0.0, 1.0);
    }

    public static double growth(long age) {
        double u = Math.clamp((double) age / EXPAND_TICKS, 0.0, 1.0);
        // Ease-out: u = 0.5 (450 ticks) gives 0.75.
        return 1.0 - (1.0 - u) * (1.0 - u);
    }

    public static double radius(double originDistance, double arenaRadius, long age) {
        // End reaches the far arena edge; origin 10 from center gives 6 + 30 * 0.75 = 28.5 at 450
        // ticks.
        double end = Math.max(0.0, originDistance) + arenaRadius;
        double start = Math.min(INITIAL_RADIUS, end);
        return start + (end - start) * growth(age);
    }

    public static boolean contains(
            double ox,
            double oz,
            double cx,
            double cz,
            double arenaRadius,
            double x,
            double z,
            long age) {
        if (age < 0) {
            return false;
        }
        double r = radius(Math.hypot(ox - cx, oz - cz), arenaRadius, age);
        return Math.hypot(x - cx, z - cz) <= arenaRadius + 1.0e-8
                && Math.hypot(x - ox, z - oz) <= r + 1.0e-8;
    }

    public static double density(
            double ox,
            double oz,
            double cx,
            double cz,
            double arenaRadius,
            double x,
            double z,
            long age) {
        if (age < 0) {
            return 0.0;
        }
        double r = radius(Math.hypot(ox - cx, oz - cz), arenaRadius, age);
        // Depth inside the nearer edge; fade reaches 1 two blocks in.
        double distance = Math.min(
                arenaRadius - Math.hypot(x - cx, z - cz),
                r - Math.hypot(x - ox, z - oz));
        return Math.clamp(distance / 2.0, 0.0, 1.0);
    }
}
