/*
 * Pure geometry for a vertical cylinder whose radius grows from 3 to 20 blocks over 40 ticks and
 * whose column spans 6 blocks below to 12 blocks above a foot height. `growth` feeds `radius`,
 * which `contains` and `density` use for the horizontal test, while `within` and `column` handle
 * height. `density` and `column` give 0-to-1 fade factors for the edge and the column ends, and
 * `presence` fades a value out over 60 ticks of absence.
 */
package com.quarevik.gear;

/** Pure 3-D maths for the finite White Veil cylinder; no client state is touched. */
public final class WhiteVeilMath {
    private WhiteVeilMath() {
    }

    /**
     * Cubic ease-out over the first 40 ticks, so growth is fast early and slow late; at age 20 the
     * progress is 0.5 and the result is 1 - 0.125 = 0.875.
     */
    public static double growth(long ageTicks) {
        var progress = Math.clamp(ageTicks / 40.0D, 0.0D, 1.0D);
        return 1.0D - (1.0D - progress) * (1.0D - progress) * (1.0D - progress);
    }

    /**
     * Gives 3 blocks at age 0 and 20 blocks from age 40 on.
     */
    public static double radius(long ageTicks) {
        if (ageTicks < 0L) {
            return 0.0D;
        }
        return 3.0D + 17.0D * growth(ageTicks);
    }

    public static boolean within(double footY, double y) {
        return y >= footY - 6.0D && y <= footY + 12.0D;
    }

    public static boolean contains(double centreX, double footY, double centreZ,
            double x, double y, double z, long ageTicks) {
        return ageTicks >= 0L
                && within(footY, y)
                && Math.hypot(x - centreX, z - centreZ) <= radius(ageTicks) + 1.0E-8D;
    }

    /** Linear field-edge alpha. */
    public static double density(double centreX, double centreZ, double x, double z, long ageTicks) {
        if (ageTicks < 0L) {
            return 0.0D;
        }
        // The alpha ramps over the outer 2.5 blocks; with radius 20 and a point 18.75 away, (20 -
        // 18.75) / 2.5 = 0.5.
        return Math.clamp((radius(ageTicks) - Math.hypot(x - centreX, z - centreZ)) / 2.5D,
                0.0D, 1.0D);
    }

    /** Fades the veil out towards the top and bottom of its column. */
    public static double column(double footY, double y) {
        if (!within(footY, y)) {
            return 0.0D;
        }
        // Each end fades over 1.5 blocks, so a point 0.75 blocks below the top gives 0.5.
        double fromTop = (footY + 12.0D - y) / 1.5D;
        double fromBottom = (y - (footY - 6.0D)) / 1.5D;
        return Math.clamp(Math.min(fromTop, fromBottom), 0.0D, 1.0D);
    }

    public static float presence(long ticksAbsent) {
        if (ticksAbsent <= 0L) {
            return 1.0F;
        }
        // A linear fade over 60 ticks: 30 ticks absent gives 0.5, and 60 or more gives 0.
        return (float) Math.clamp(1.0D - ticksAbsent / 60.0D, 0.0D, 1.0D);
    }
}
