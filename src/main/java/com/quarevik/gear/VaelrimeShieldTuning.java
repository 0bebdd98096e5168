/*
 * Holds fixed numbers for the Vaelrime Shield as public static constants: durability, wall
 * offsets, timings, reach, damage values, hurl speeds and the size limits for carrying. The
 * private constructor means the class is never instantiated.
 */
package com.quarevik.gear;

/**
 * Vaelrime Shield tuning constants.
 */
public final class VaelrimeShieldTuning {
    private VaelrimeShieldTuning() {
    }

    public static final int DURABILITY = 1200;

    public static final double[] WALL_OFFSETS = {2.6, 3.2, 2.1, 3.8};

    public static final int RISE_DELAY = 3;
    public static final int WALL_LIFE = 200;
    public static final int COOLDOWN = 240;

    public static final double LAUNCH_REACH = 6.0;
    public static final int BASH_GAP = 5;
    public static final double HURL_SPEED = 1.25;
    public static final double HURL_KEEP = 0.9;
    public static final float ERUPT_DAMAGE = 4.0F;
    public static final float IMPACT_DAMAGE = 6.0F;
    public static final float BURST_DAMAGE = 9.0F;
    public static final float SHARD_DAMAGE = 4.0F;
    public static final int ROOT_TICKS = 40;          // 2s
    public static final double SHARD_REACH = 5.0;
    public static final double SHARD_HALF_ANGLE = 55.0;

    // Size gate for the carry.
    public static final double CARRY_MAX_WIDTH = 2.2;
    public static final double CARRY_MAX_HEIGHT = 3.2;
    /**
     * Knockback resistance is a 0-to-1 attribute in Minecraft, so 0.95 sits just below full
     * resistance.
     */
    public static final double CARRY_MAX_KNOCKBACK_RESISTANCE = 0.95;
}
