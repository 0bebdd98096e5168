/*
 * Runs a damped spring model of body heave and tail pitch, one step per simulation tick, for an
 * eight-leg body. Landing and action-impact events push the body down and queue a tail sag that
 * reaches the tail a tick later. Callers keep the immutable State and pass it to advance with a
 * later tick. advance replays the elapsed ticks, up to a cap, and returns a new State. The ForMask
 * helpers give the landing amounts that advance applies for a given leg mask.
 */
package com.quarevik.client.massmotion;

import java.util.Objects;

public final class MassMotionMath {
    public static final int LEG_COUNT = 8;
    /**
     * A queued tail sag is added to tail velocity only after this many ticks have passed, and this
     * value is also the upper bound for tailDelayTicksRemaining.
     */
    public static final int TAIL_DELAY_TICKS = 1;
    public static final double MIN_LANDING_COMPRESSION_BLOCKS = 0.04D;
    public static final double MAX_BODY_HEAVE_BLOCKS = 0.08D;
    public static final double MAX_BODY_HEAVE_VELOCITY = 0.12D;
    public static final double MAX_TAIL_PITCH_RADIANS = 0.14D;
    public static final double MAX_TAIL_PITCH_VELOCITY = 0.2D;
    public static final double MAX_ACTION_IMPACT_COMPRESSION_BLOCKS = 0.045D;
    public static final double MAX_ACTION_IMPACT_TAIL_SAG_RADIANS = 0.075D;

    private static final double LANDING_COMPRESSION_PER_EXTRA_FOOT = 0.006D;
    private static final double LANDING_HEAVE_VELOCITY_RATIO = 0.25D;
    private static final double LANDING_TAIL_SAG_RADIANS = 0.04D;
    private static final double LANDING_TAIL_PER_EXTRA_FOOT = 0.005D;
    private static final double HEAVE_SPRING = 0.38D;
    private static final double HEAVE_DAMPING = 0.62D;
    private static final double TAIL_SPRING = 0.32D;
    private static final double TAIL_DAMPING = 0.55D;
    /**
     * Caps the replay loop so that a long gap between calls costs at most this many iterations.
     */
    private static final long MAX_CATCH_UP_TICKS = 200L;

    private MassMotionMath() {
    }

    public record State(
            long simulationTick,
            double bodyHeaveBlocks,
            double bodyHeaveVelocity,
            double tailPitchRadians,
            double tailPitchVelocity,
            double queuedTailSagRadians,
            int tailDelayTicksRemaining) {
        /**
         * queuedTailSagRadians is checked against the tail pitch bound because advance clamps it
         * to MAX_TAIL_PITCH_RADIANS. A negative simulationTick is allowed.
         */
        public State {
            if (!Double.isFinite(bodyHeaveBlocks)
                    || !Double.isFinite(bodyHeaveVelocity)
                    || !Double.isFinite(tailPitchRadians)
                    || !Double.isFinite(tailPitchVelocity)
                    || !Double.isFinite(queuedTailSagRadians)
                    || tailDelayTicksRemaining < 0
                    || tailDelayTicksRemaining > TAIL_DELAY_TICKS) {
                throw new IllegalArgumentException("mass-motion state must be finite and bounded");
            }
            // Bounds carry a tiny tolerance above the clamp limits.
            if (Math.abs(bodyHeaveBlocks) > 0.080000001D
                    || Math.abs(bodyHeaveVelocity) > 0.120000001D
                    || Math.abs(tailPitchRadians) > 0.140000001D
                    || Math.abs(tailPitchVelocity) > 0.200000001D
                    || Math.abs(queuedTailSagRadians) > 0.140000001D) {
                throw new IllegalArgumentException("mass-motion state exceeds bounds");
            }
        }

        public static State neutral(long simulationTick) {
            return new State(simulationTick, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0);
        }

        /**
         * Uses exact equality, so a state that has decayed to tiny nonzero values does not count
         * as neutral.
         */
        public boolean isNeutral() {
            return bodyHeaveBlocks == 0.0D
                    && bodyHeaveVelocity == 0.0D
                    && tailPitchRadians == 0.0D
                    && tailPitchVelocity == 0.0D
                    && queuedTailSagRadians == 0.0D
                    && tailDelayTicksRemaining == 0;
        }
    }

    public static State reset(long simulationTick) {
        return State.neutral(simulationTick);
    }

    /**
     * Same as the full overload with no action impact.
     */
    public static State advance(State previous, long simulationTick, int landingMask) {
        return advance(previous, simulationTick, landingMask, 0.0D, false);
    }

    public static State advance(
            State previous,
            long simulationTick,
            int landingMask,
            double actionImpactLoad,
            boolean actionImpactEvent) {
        Objects.requireNonNull(previous, "previous mass-motion state");
        validateLandingMask(landingMask);
        if (!Double.isFinite(actionImpactLoad) || actionImpactLoad < 0.0D || actionImpactLoad > 1.0D) {
            throw new IllegalArgumentException("action impact load must be in [0, 1]");
        }
        // A tick that is equal to or earlier than the stored tick returns the same instance, and
        // the landing mask and impact given with it are dropped.
        if (simulationTick <= previous.simulationTick()) {
            return previous;
        }

        // Subtracting from Long.MIN_VALUE can overflow, so a state stamped with that tick advances
        // exactly one tick. For example, for tick 0, 0 - MIN_VALUE wraps to a negative number.
        long elapsed = previous.simulationTick() == Long.MIN_VALUE
                ? 1L
                : simulationTick - previous.simulationTick();
        long simulatedTicks = Math.min(elapsed, MAX_CATCH_UP_TICKS);
        double body = previous.bodyHeaveBlocks();
        double bodyVelocity = previous.bodyHeaveVelocity();
        double tail = previous.tailPitchRadians();
        double tailVelocity = previous.tailPitchVelocity();
        double queuedTail = previous.queuedTailSagRadians();
        int tailDelay = previous.tailDelayTicksRemaining();

        for (long tick = 0L; tick < simulatedTicks; tick++) {
            // The countdown runs before integration, so a sag queued on the last tick of one call
            // is released on the first tick of the next call.
            if (tailDelay > 0) {
                tailDelay--;
                if (tailDelay == 0) {
                    tailVelocity = clamp(tailVelocity + queuedTail, -MAX_TAIL_PITCH_VELOCITY, MAX_TAIL_PITCH_VELOCITY);
                    queuedTail = 0.0D;
                }
            }
            // Velocity is updated first and position then uses the new velocity. For example, with
            // body -0.04 and velocity 0, velocity becomes 0.38*0.04 = 0.0152 and body becomes
            // -0.0248.
            bodyVelocity = clamp(
                    bodyVelocity - HEAVE_SPRING * body - HEAVE_DAMPING * bodyVelocity,
                    -MAX_BODY_HEAVE_VELOCITY,
                    MAX_BODY_HEAVE_VELOCITY);
            body = clamp(body + bodyVelocity, -MAX_BODY_HEAVE_BLOCKS, MAX_BODY_HEAVE_BLOCKS);
            tailVelocity = clamp(
                    tailVelocity - TAIL_SPRING * tail - TAIL_DAMPING * tailVelocity,
                    -MAX_TAIL_PITCH_VELOCITY,
                    MAX_TAIL_PITCH_VELOCITY);
            tail = clamp(tail + tailVelocity, -MAX_TAIL_PITCH_RADIANS, MAX_TAIL_PITCH_RADIANS);

            // Events apply only on the final replayed tick, after integration, so the returned
            // state shows the raw push. With 4 legs, compression is 0.04+0.006*3 = 0.058, velocity
            // drops by 0.0145 and the sag is 0.04+0.005*3 = 0.055. With 8 legs the compression of
            // 0.082 is capped to 0.08.
            if (tick == simulatedTicks - 1L && landingMask != 0) {
                int contacts = Integer.bitCount(landingMask);
                double compression = Math.min(
                        MAX_BODY_HEAVE_BLOCKS,
                        MIN_LANDING_COMPRESSION_BLOCKS + LANDING_COMPRESSION_PER_EXTRA_FOOT * (contacts - 1));
                body = clamp(body - compression, -MAX_BODY_HEAVE_BLOCKS, MAX_BODY_HEAVE_BLOCKS);
                bodyVelocity = clamp(
                        bodyVelocity - compression * LANDING_HEAVE_VELOCITY_RATIO,
                        -MAX_BODY_HEAVE_VELOCITY,
                        MAX_BODY_HEAVE_VELOCITY);
                double sag = Math.min(
                        MAX_TAIL_PITCH_RADIANS,
                        LANDING_TAIL_SAG_RADIANS + LANDING_TAIL_PER_EXTRA_FOOT * (contacts - 1));
                queuedTail = clamp(queuedTail - sag, -MAX_TAIL_PITCH_RADIANS, MAX_TAIL_PITCH_RADIANS);
                tailDelay = TAIL_DELAY_TICKS;
            }
            // Stacks on top of any landing in the same tick. A load of 0.5 gives a compression of
            // 0.0225 and a sag of 0.0375. Math.max keeps a delay that a landing already set.
            if (tick == simulatedTicks - 1L && actionImpactEvent && actionImpactLoad > 0.0D) {
                double compression = MAX_ACTION_IMPACT_COMPRESSION_BLOCKS * actionImpactLoad;
                body = clamp(body - compression, -MAX_BODY_HEAVE_BLOCKS, MAX_BODY_HEAVE_BLOCKS);
                bodyVelocity = clamp(
                        bodyVelocity - compression * LANDING_HEAVE_VELOCITY_RATIO,
                        -MAX_BODY_HEAVE_VELOCITY,
                        MAX_BODY_HEAVE_VELOCITY);
                double sag = MAX_ACTION_IMPACT_TAIL_SAG_RADIANS * actionImpactLoad;
                queuedTail = clamp(queuedTail - sag, -MAX_TAIL_PITCH_RADIANS, MAX_TAIL_PITCH_RADIANS);
                tailDelay = Math.max(tailDelay, TAIL_DELAY_TICKS);
            }
        }
        // Every field was clamped to its limit, so the constructor's bounds check passes.
        return new State(simulationTick, body, bodyVelocity, tail, tailVelocity, queuedTail, tailDelay);
    }

    /**
     * Gives the compression that advance subtracts for this mask, before the body clamp. An empty
     * mask gives 0.
     */
    public static double landingCompressionForMask(int landingMask) {
        validateLandingMask(landingMask);
        if (landingMask == 0) {
            return 0.0D;
        }
        return Math.min(
                MAX_BODY_HEAVE_BLOCKS,
                MIN_LANDING_COMPRESSION_BLOCKS + LANDING_COMPRESSION_PER_EXTRA_FOOT
                        * (Integer.bitCount(landingMask) - 1));
    }

    /**
     * Gives the tail sag that advance queues for this mask, before the queue clamp. An empty mask
     * gives 0.
     */
    public static double landingTailSagForMask(int landingMask) {
        validateLandingMask(landingMask);
        if (landingMask == 0) {
            return 0.0D;
        }
        return Math.min(
                MAX_TAIL_PITCH_RADIANS,
                LANDING_TAIL_SAG_RADIANS + LANDING_TAIL_PER_EXTRA_FOOT * (Integer.bitCount(landingMask) - 1));
    }

    private static void validateLandingMask(int landingMask) {
        // Only bits 0 to 7 may be set, one per leg, and any negative mask fails because its high
        // bits are set.
        if ((landingMask & ~0xFF) != 0) {
            throw new IllegalArgumentException("landing mask must contain at most eight legs");
        }
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
