package com.quarevik.entity;

/** Pure policy seams for the companion AI's decisions. */
public final class ResonanceCompanionPolicy {
    public static final double COMBAT_LEASH = 24.0;
    public static final double EXCURSION_LEASH = 32.0;
    public static final double SCOUT_DISTANCE = 16.0;
    public static final double SCOUT_LISTEN = 16.0;
    public static final int EXCURSION_TICKS = 600;
    public static final int LOST_TRACK_TICKS = 100;
    public static final int DEFENSE_TICKS = 200;
    // --- Owner-recall movement tuning. ---
    public static final double RECALL_SPEED = 1.8;
    public static final double RECALL_HOME = 3.5;
    public static final double RECALL_ARRIVAL = 11.0;
    public static final int RECALL_TICKS = 400;
    public static final double ERRAND_SPEED = 1.5;
    public static final double TRACK_SPEED = 1.35;
    public static final double TRACK_LEG = 7.0;
    public static final double TRACK_FOUND = 5.0;
    public static final double TRACK_OWNER_ARRIVED = 8.0;
    public static final double TRACK_WAIT = 14.0;
    public static final int TRACK_CALL_GAP = 50;
    public static final int TRACK_LOST = 300;
    public static final int REPING_GAP = 80;
    public static final int TRACK_WAIT_LIMIT = 1200;

    /**
     * Length of the glance cycle in ticks; the bird looks back at its owner for
     * the last GLANCE_BACK ticks of each cycle.
     */
    public static final int GLANCE_CYCLE = 52;
    public static final int GLANCE_BACK = 14;

    public static final int GUARD_RELAX_TICKS = 40;

    private ResonanceCompanionPolicy() {}

    /**
     * The mode round-trips through NBT. An absent or unknown name is Follow.
     */
    public static ResonanceCompanion.Mode readMode(String saved) {
        try {
            return ResonanceCompanion.Mode.valueOf(saved);
        } catch (IllegalArgumentException | NullPointerException ignored) {
            return ResonanceCompanion.Mode.FOLLOW;
        }
    }

    /**
     * An absent stance reads as DEFEND_OWNER; an unknown one reads as PASSIVE.
     */
    public static ResonanceCompanion.Stance readStance(String saved) {
        if (saved == null || saved.isEmpty()) return ResonanceCompanion.Stance.DEFEND_OWNER;
        try {
            return ResonanceCompanion.Stance.valueOf(saved);
        } catch (IllegalArgumentException ignored) {
            return ResonanceCompanion.Stance.PASSIVE;
        }
    }

    /**
     * Whether the bird may attack at all: only a living adult that is not
     * targeting an ally, within the combat leash, and only when its stance
     * answers the situation (damage when defending, a sensed hostile when
     * aggressive, never when passive).
     */
    public static boolean canAttack(
        ResonanceCompanion.Stance stance, boolean adult, boolean dead, boolean ally, boolean sensedHostile, boolean recentDamage, double leashDistance) {
        if (!adult || dead || ally || !Double.isFinite(leashDistance) || leashDistance < 0)
            return false;
        return (!(leashDistance > COMBAT_LEASH)) && switch (stance) {
            case PASSIVE -> false;
            case DEFEND_OWNER -> recentDamage;
            case AGGRESSIVE -> sensedHostile;
        };
    }

    /**
     * Whether an idle bird is in the look-back part of its glance cycle.
     */
    public static boolean glanceAtOwner(long alertAge) {
        return alertAge >= 0 && Math.floorMod(alertAge, GLANCE_CYCLE) >= GLANCE_CYCLE - GLANCE_BACK;
    }

    /**
     * Stop and wait for the owner when they have fallen behind and are farther
     * from the quarry than the bird is.
     */
    public static boolean trackWaits(double ownerGap, double ownerToQuarry, double birdToQuarry) {
        return ownerGap > TRACK_WAIT && ownerToQuarry > birdToQuarry;
    }

    /**
     * One leg of a hunt: stops short of the quarry and is capped at TRACK_LEG,
     * but is never shorter than one block.
     */
    public static double trackLeg(double toQuarry) {
        return Math.max(1.0, Math.min(TRACK_LEG, toQuarry - TRACK_FOUND + 0.5));
    }

    /**
     * Whether a serverbound parameter is one of values this build sends.
     *
     * <p>
     * These payloads arrive from the client and every field must expect
     * corrupted data.
     */
    public static boolean validRequest(int action, int value) {
        return switch (action) {
            case 0 -> value >= 0 && (value & ~ResonanceDetection.ALL) == 0;
            case 1 -> value >= 0 && value < ResonanceCompanion.Mode.values().length;
            case 2 -> value == 0;
            case 3 -> value >= 0 && value < ResonanceCompanion.Stance.values().length;
            case 4 -> value == 0 || value == 1;
            default -> false;
        };
    }
}
