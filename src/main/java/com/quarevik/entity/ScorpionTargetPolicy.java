/*
 * Pure decision rules, with no entity access, for when a scorpion may pick, keep or retaliate
 * against a target. ScorpionTargetGoal builds an Observation and passes it with the current Lock
 * to evaluate. That returns KEEP or CLEAR and, when the target is in sight, a Lock stamped with
 * the current time. The records validate their fields on construction, so bad distances or
 * negative times throw instead of being judged.
 */
package com.quarevik.entity;

import java.util.Objects;
import java.util.UUID;

public final class ScorpionTargetPolicy {
    /**
     * Picking a target needs 48 blocks (2304 squared), but keeping one allows 96 (9216 squared),
     * so a target can retreat past the pickup range without being dropped.
     */
    public static final double INITIAL_ACQUISITION_RANGE = 48.0D;
    public static final double RETENTION_RANGE = 96.0D;
    /**
     * Ticks a held target may stay out of sight before the lock is cleared.
     */
    public static final long LINE_OF_SIGHT_GRACE_TICKS = 120L;
    public static final long RETALIATION_TICKS = 100L;

    /**
     * Allows retaliation only within RETALIATION_TICKS of being hurt and inside
     * the initial acquisition range.
     */
    public static boolean isRetaliationAllowed(long ticksSinceHurt, double distanceSquared) {
        // Negative elapsed ticks are refused, e.g. when the hurt timestamp is ahead of the tick
        // count; at 30 blocks, 900 is within 2304 and passes.
        return ticksSinceHurt >= 0L
            && ticksSinceHurt <= RETALIATION_TICKS
            && Double.isFinite(distanceSquared)
            && distanceSquared >= 0.0D
            && distanceSquared <= INITIAL_ACQUISITION_RANGE * INITIAL_ACQUISITION_RANGE;
    }

    public enum Decision {
        KEEP,
        CLEAR
    }

    /**
     * The time must be non-negative, so a Long.MIN_VALUE placeholder cannot be stored here.
     */
    public record Lock(UUID targetId, long lastLineOfSightGameTime) {
        public Lock {
            Objects.requireNonNull(targetId, "targetId");
            if (lastLineOfSightGameTime < 0L) {
                throw new IllegalArgumentException("last LOS game time must be non-negative");
            }
        }
    }

    public record Observation(
        UUID targetId,
        double distanceSquared,
        boolean alive,
        boolean removed,
        boolean differentWorld,
        boolean creative,
        boolean spectator,
        boolean allied,
        boolean lineOfSight
    ) {
        /**
         * Infinite distance is rejected, so a target in another level must be handled before an
         * Observation is built.
         */
        public Observation {
            Objects.requireNonNull(targetId, "targetId");
            if (!Double.isFinite(distanceSquared) || distanceSquared < 0.0D) {
                throw new IllegalArgumentException(
                    "distanceSquared must be finite and non-negative"
                );
            }
        }
    }

    public record Evaluation(Decision decision, Lock lock) {
        public Evaluation {
            Objects.requireNonNull(decision, "decision");
            Objects.requireNonNull(lock, "lock");
        }
    }

    private ScorpionTargetPolicy() {
    }

    public static Lock lock(UUID targetId, long gameTime) {
        return new Lock(targetId, requireGameTime(gameTime));
    }

    /**
     * Checks that a candidate lies within the initial acquisition range and is retainable.
     */
    public static boolean isInitialAcquisitionAllowed(
        UUID targetId,
        double distanceSquared,
        boolean alive,
        boolean removed,
        boolean differentWorld,
        boolean creative,
        boolean spectator,
        boolean allied
    ) {
        // Example: 40 blocks gives 1600 and passes; 50 blocks gives 2500 and fails even when the
        // flags allow retention.
        return targetId != null
            && Double.isFinite(distanceSquared)
            && distanceSquared >= 0.0D
            && distanceSquared <= INITIAL_ACQUISITION_RANGE * INITIAL_ACQUISITION_RANGE
            && isRetainable(alive, removed, differentWorld, creative, spectator, allied);
    }

    public static Evaluation evaluate(Lock lock, Observation observation, long gameTime) {
        Objects.requireNonNull(lock, "lock");
        Objects.requireNonNull(observation, "observation");
        long now = requireGameTime(gameTime);

        // A different UUID, a distance past 9216 or any failing flag clears the lock, whatever the
        // line of sight.
        boolean retainable = observation.targetId().equals(lock.targetId())
            && observation.distanceSquared() <= RETENTION_RANGE * RETENTION_RANGE
            && isRetainable(
                observation.alive(),
                observation.removed(),
                observation.differentWorld(),
                observation.creative(),
                observation.spectator(),
                observation.allied()
            );
        if (!retainable) {
            return new Evaluation(Decision.CLEAR, lock);
        }
        // Seeing the target restarts the grace window from now.
        if (observation.lineOfSight()) {
            return new Evaluation(Decision.KEEP, new Lock(lock.targetId(), now));
        }
        // Example: last seen at 1000, the lock is kept through 1120 (elapsed 120) and cleared at
        // 1121; a negative elapsed, from a lock stamped in the future, also clears.
        long elapsed = now - lock.lastLineOfSightGameTime();
        if (elapsed >= 0L && elapsed <= LINE_OF_SIGHT_GRACE_TICKS) {
            return new Evaluation(Decision.KEEP, lock);
        }
        return new Evaluation(Decision.CLEAR, lock);
    }

    /**
     * Parameter names differ from the Observation fields they receive; the first takes the alive
     * flag, which the goal fills from its full validity check.
     */
    private static boolean isRetainable(
        boolean stableOpponent,
        boolean eliminated,
        boolean differentWorld,
        boolean creativePlayer,
        boolean spectator,
        boolean allied
    ) {
        return stableOpponent && !eliminated && !differentWorld && !creativePlayer && !spectator && !allied;
    }

    private static long requireGameTime(long gameTime) {
        // Shared by lock and evaluate, so a negative game time fails fast with
        // IllegalArgumentException.
        if (gameTime < 0L) {
            throw new IllegalArgumentException("game time must be non-negative");
        }
        return gameTime;
    }
}
