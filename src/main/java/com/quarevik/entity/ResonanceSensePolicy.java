package com.quarevik.entity;

/**
 * Shared predicates for the Resonance senses.  They are kept free of Minecraft state
 * so every observer and ability can use exactly the same policy.
 */
public final class ResonanceSensePolicy {
    public static final double SIGHT = 4.0;
    public static final double CONFIRM_BY_TREMOR = SIGHT + 2.0;
    public static final double PING_RADIUS = 12.0;
    public static final int PING_INTERVAL = 120;
    public static final double DECOY_REACH = 14.0;
    public static final int STALE_TREMOR = 20;
    public static final int FRESH_SOUND = 10;
    public static final double STOMP_REACH = 16.0;

    private ResonanceSensePolicy() {}

    public static boolean sees(double distance, boolean lineOfSight, boolean asleep) {
        return !asleep && lineOfSight && distance <= SIGHT;
    }

    public static boolean pingReveals(double distance, boolean head, boolean middle,
                                      boolean feet) {
        // Any one open sample (head, middle or feet) within the ping radius is enough.
        return distance <= PING_RADIUS && (head || middle || feet);
    }

    public static boolean takesDecoy(boolean hasSightTarget, long tremorAge,
                                     long soundAge, double soundDistance) {
        // A sight target always wins. Otherwise a fresh, nearby sound is followed once
        // the target's tremor has gone stale.
        return !hasSightTarget && tremorAge > STALE_TREMOR && soundAge <= FRESH_SOUND
                && soundDistance <= DECOY_REACH;
    }

    public static boolean stompReveals(double targetDistance, boolean targetOnGround,
                                       boolean moving) {
        return targetOnGround && moving && targetDistance <= STOMP_REACH;
    }

    private static long hour(long dayTime) { return Math.floorMod(dayTime, 24_000L); }

    public static boolean sleepingHours(long dayTime) {
        long hour = hour(dayTime);
        return hour >= 14_000L && hour < 22_000L;
    }

    public static boolean huntingHours(long dayTime) {
        long hour = hour(dayTime);
        return (hour >= 12_000L && hour < 14_000L) || hour >= 22_000L || hour < 1_000L;
    }

    public static boolean duskCall(long dayTime) {
        long hour = hour(dayTime);
        return hour >= 12_000L && hour < 12_600L;
    }
}
