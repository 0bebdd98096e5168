package com.quarevik.gear;

/**
 * Vaelrime Scythe tuning constants.
 */
public final class VaelrimeScytheTuning {
    private VaelrimeScytheTuning() {
    }

    public static final int DAMAGE_BONUS = 4;

    /** Attack-speed modifier, in points. */
    public static final float SPEED_MODIFIER = -2.6F;

    /** Ticks the veil lasts before it fades on its own. */
    public static final int VEIL_TICKS = 600;

    /** Ultimate cooldown, in ticks. */
    public static final int COOLDOWN = 1000;

    public static final int SPREAD_TICKS = 40;

    public static final double RADIUS = 20.0;

    public static final double START_RADIUS = 3.0;

    public static final double BELOW = 6.0;

    public static final double CEILING = 12.0;

    public static final double ATTACK_SPEED_BONUS = 0.3;
    public static final double MOVE_SPEED_BONUS = 0.2;

    public static final double AGGRO_SHARE = 0.8;

    public static final int FADE_TICKS = 60;
}
