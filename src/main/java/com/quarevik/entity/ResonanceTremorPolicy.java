package com.quarevik.entity;

/**
 * Pure tremor model.  Callers collect server-side facts; this class keeps every scale
 * in one place and has no Minecraft classes on its calculation path.
 */
public final class ResonanceTremorPolicy {
    public static final double BASE_RANGE = 12.0;
    public static final double AWAKE_CAP = 20.0;
    public static final double ASLEEP_CAP = 6.0;
    public static final double WALK = 1.0;
    public static final double SPRINT = 1.5;
    public static final double JUMP = 1.3;
    public static final double SNEAK = 0.25;
    public static final double BREAK = 1.2;
    public static final double PLACE = 0.8;
    public static final double DROP = 0.3;
    public static final double HEAVY_FALL = 2.0;
    public static final double HEAVY_LANDING = 10.0;
    public static final double SOFT = 0.5;
    public static final double STILL_SPEED = 0.02;
    public static final double MIN_MASS = 0.2;
    public static final double MAX_MASS = 2.5;

    // Vanilla Player width * width * height.  Dividing by it makes the player's reference mass 1.0.
    private static final double PLAYER_VOLUME = 0.648;
    /**
     * Sneaking is below this; walking, sprinting and landing are not.  Weaker motion is
     * not felt while asleep.
     */
    static final double ASLEEP_MIN_MOTION = 0.5;

    private ResonanceTremorPolicy() {}

    public static double mass(double width, double height) {
        return Math.clamp(width * width * height / PLAYER_VOLUME, MIN_MASS, MAX_MASS);
    }

    public static double weight(double mass, double armorPoints, double knockbackResistance) {
        return mass + Math.max(0.0, armorPoints) * 0.03
                + Math.max(0.0, knockbackResistance);
    }

    public static double motion(double horizontalSpeed, boolean sneaking,
                                boolean sprinting, boolean landed,
                                double fallDistance) {
        if (landed) return fallDistance > HEAVY_FALL ? HEAVY_LANDING : JUMP;
        if (horizontalSpeed < STILL_SPEED) return 0.0;
        if (sneaking) return SNEAK;
        return sprinting ? SPRINT : WALK;
    }

    public static double range(double weight, double motion, double surfaceTransmission,
                               boolean sleeping) {
        if (weight <= 0.0 || motion <= 0.0 || surfaceTransmission <= 0.0) return 0.0;
        // While asleep, only motion at or above ASLEEP_MIN_MOTION is felt.
        if (sleeping && motion < ASLEEP_MIN_MOTION) return 0.0;
        double range = BASE_RANGE * weight * motion * surfaceTransmission;
        return Math.min(sleeping ? ASLEEP_CAP : AWAKE_CAP, range);
    }

    public static boolean felt(double distance, double weight, double motion,
                               double surfaceTransmission, boolean sleeping) {
        double range = range(weight, motion, surfaceTransmission, sleeping);
        return range > 0.0 && distance <= range;
    }
}
