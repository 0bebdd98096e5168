/*
 * Holds one armed follow-up after a roar, bound to that roar's target and expiring 100 ticks
 * later. arm sets it, decide picks the animation for the current tick without using it up, and
 * consume or clear drops it. decide returns the IDLE decision whenever nothing should fire.
 */
package com.quarevik.combat;

import com.quarevik.entity.ScorpionAnim;

import java.util.UUID;

/**
 * Five-second follow-up armed by one completed roar.
 *
 * <p>The follow-up is bound to the roar's target: a crystal beam when the
 * target is within the beam band, otherwise a claw charge.</p>
 */
public final class ScorpionRoarFollowUp {
    public static final int WINDOW_TICKS = 100;
    private static final double MELEE_RANGE_BLOCKS = 14.0D;
    private static final double BEAM_RANGE_BLOCKS = 40.0D;
    private static final double BEAM_VERTICAL_RANGE = 24.0D;

    public record Snapshot(boolean armed, UUID targetId, long expiresTick) {
        public static Snapshot quiet() {
            return new Snapshot(false, null, Long.MIN_VALUE);
        }
    }

    public record Decision(ScorpionAnim animation, UUID targetId) {
        public Decision {
            if (animation == null) {
                throw new NullPointerException("animation");
            }
        }

        /**
         * IDLE with no target stands for no follow-up.
         */
        public static Decision none() {
            return new Decision(ScorpionAnim.IDLE, null);
        }
    }

    private Snapshot state = Snapshot.quiet();

    public Snapshot snapshot() { return state; }

    /**
     * A null target or a negative tick disarms instead of arming; arming again replaces any
     * earlier target and restarts the window.
     */
    public void arm(UUID targetId, long completedTick) {
        if (targetId == null || completedTick < 0L) {
            clear();
            return;
        }
        state = new Snapshot(
                true, targetId, safeAdd(completedTick, WINDOW_TICKS));
    }

    public void clear() { state = Snapshot.quiet(); }

    public Decision decide(
            long now,
            UUID currentTargetId,
            boolean targetAlive,
            boolean lineOfSight,
            double distance,
            double verticalDistance,
            ScorpionPhaseState.Phase phase) {
        // Expiry is inclusive: armed at tick 200, the follow-up is still usable at tick 300.
        if (!state.armed() || now < 0L || now > state.expiresTick()
                || currentTargetId == null
                || !currentTargetId.equals(state.targetId())
                || !targetAlive
                || phase == null
                || phase == ScorpionPhaseState.Phase.TRANSITIONING) {
            // Only expiry, a target change or a dead target disarm it; a transitioning or null
            // phase, or a negative tick, just withholds the follow-up for this call.
            if (state.armed() && (now > state.expiresTick()
                    || currentTargetId == null
                    || !state.targetId().equals(currentTargetId)
                    || !targetAlive)) {
                clear();
            }
            return Decision.none();
        }
        // Missing sight or an invalid distance withholds the follow-up but keeps it armed for a
        // later tick.
        if (!lineOfSight
                || !Double.isFinite(distance)
                || !Double.isFinite(verticalDistance)
                || distance < 0.0D
                || verticalDistance < 0.0D) {
            return Decision.none();
        }
        // Under 14 blocks a claw charge is chosen. From 14 to 40 blocks with a vertical gap of at
        // most 24, a beam is chosen, with the frenzied variant used only in the frenzied phase.
        if (distance < MELEE_RANGE_BLOCKS) {
            return new Decision(ScorpionAnim.CLAW_CHARGE, state.targetId());
        }
        if (distance <= BEAM_RANGE_BLOCKS
                && verticalDistance <= BEAM_VERTICAL_RANGE) {
            return new Decision(
                    phase == ScorpionPhaseState.Phase.FRENZIED
                            ? ScorpionAnim.CRYSTAL_BEAM_FRENZIED
                            : ScorpionAnim.CRYSTAL_BEAM,
                    state.targetId());
        }
        // Outside the beam band the follow-up falls back to a claw charge.
        return new Decision(ScorpionAnim.CLAW_CHARGE, state.targetId());
    }

    /** Clears the armed follow-up if it belongs to the given target. */
    public boolean consume(UUID targetId) {
        // Returns whether anything was cleared; a different target id leaves the follow-up armed.
        if (state.armed() && targetId != null && targetId.equals(state.targetId())) {
            clear();
            return true;
        }
        return false;
    }

    /**
     * Caps at Long.MAX_VALUE for non-negative amounts, so a late completion tick cannot wrap the
     * expiry to a negative value.
     */
    private static long safeAdd(long value, long amount) {
        return value >= Long.MAX_VALUE - amount
                ? Long.MAX_VALUE : value + amount;
    }
}
