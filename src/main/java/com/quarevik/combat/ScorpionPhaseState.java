/*
 * Tracks one scorpion's fight phase (armored, a timed transition, then frenzied), along with the
 * combat stats that follow from the phase and the health rescaling applied to old saves. Callers
 * feed health through observeHealth to arm the transition and call beginTransition to start it.
 * They then drive atElapsed with rising tick counts until it reaches 124 and the phase flips to
 * FRENZIED. The phase, pending flag, elapsed ticks, burst flag and epoch are read by every query,
 * and save and load copy all five through a Persisted record whose constructor rejects
 * combinations the state machine does not produce. migrateHealth is a separate static step for
 * loaded health values.
 */
package com.quarevik.combat;

import java.util.Objects;

/**
 * Normalized Scorpion phase, shell transition, and defense timeline.
 *
 * <p>All authored counts use 20 TPS gameplay ticks. The authored shell burst is
 * active at transition ticks 79..89 inclusive; the frenzied phase begins at
 * tick 124, producing a total 6.2 second transition.</p>
 */
public final class ScorpionPhaseState {
    public static final int DEFENSE_PROFILE_VERSION = 1;
    public static final String DEFENSE_PROFILE_TAG = "CodexDefenseProfileVersion";

    public static final double MAX_HEALTH = 700.0D;
    public static final double LEGACY_MAX_HEALTH = 600.0D;
    /**
     * Equals 350 with the current maximum; observeHealth applies the same half-health rule against
     * whatever maximum it is given.
     */
    public static final double TRANSITION_THRESHOLD = MAX_HEALTH * 0.5D;

    /**
     * At 20 ticks per second, 124 ticks is the 6.2 second transition; atElapsed accepts 0 through
     * this value.
     */
    public static final int TRANSITION_LENGTH_TICKS = 124;
    public static final int SHELL_BURST_START = 79;
    public static final int SHELL_BURST_END = 89;

    /**
     * Returned by damageMultiplier only while transitioning; every other phase uses 1.0.
     */
    public static final double TRANSITION_DAMAGE_MULTIPLIER = 0.20D;

    public static final double P1_ARMOR = 18.0D;
    public static final double P2_ARMOR = 9.0D;
    public static final double P1_MOVEMENT_SPEED = 0.18D;
    public static final double P2_MOVEMENT_SPEED = 0.22D;
    public static final double P2_RECOVERY_MULTIPLIER = 0.70D;
    public static final float P1_MAX_TURN_PER_TICK = 2.0F;
    public static final float P2_MAX_TURN_PER_TICK = 2.5F;

    public enum Phase { ARMORED, TRANSITIONING, FRENZIED }

    public enum DamageResult { NORMAL, TRANSITION_REDUCED, DEAD }

    public record Persisted(
            Phase phase,
            boolean transitionPending,
            int transitionElapsed,
            boolean shellBurstEmitted,
            long phaseEpoch) {
        /**
         * Rejects elapsed outside 0..124, a negative epoch, a frenzied record that is still
         * pending or not at 124, and an armored record with elapsed ticks. A TRANSITIONING record
         * may hold any elapsed value in range, with or without the pending flag.
         */
        public Persisted {
            Objects.requireNonNull(phase, "phase");
            if (transitionElapsed < 0 || transitionElapsed > TRANSITION_LENGTH_TICKS
                    || phaseEpoch < 0L) {
                throw new IllegalArgumentException("invalid phase persistence");
            }
            if (phase == Phase.FRENZIED
                    && (transitionPending || transitionElapsed != TRANSITION_LENGTH_TICKS)) {
                throw new IllegalArgumentException("frenzied phase cannot retain transition state");
            }
            if (phase == Phase.ARMORED && transitionElapsed != 0) {
                throw new IllegalArgumentException("armored phase cannot have transition elapsed");
            }
        }
    }

    public record TransitionFrame(
            Phase phase,
            int elapsed,
            int remaining,
            boolean active,
            boolean completed,
            boolean emitShellBurst) { }

    private Phase phase = Phase.ARMORED;
    private boolean transitionPending;
    private int transitionElapsed;
    private boolean shellBurstEmitted;
    /**
     * Counts transitions started; beginTransition raises it by one each time.
     */
    private long phaseEpoch;

    public Phase phase() { return phase; }
    public boolean transitionPending() { return transitionPending; }
    public int transitionElapsed() { return transitionElapsed; }
    public int remainingTransitionTicks() {
        // Zero outside the transition, so a frenzied state reports no time left even though its
        // elapsed count stays at 124.
        return phase == Phase.TRANSITIONING ? TRANSITION_LENGTH_TICKS - transitionElapsed : 0;
    }
    public boolean shellBurstEmitted() { return shellBurstEmitted; }
    public long phaseEpoch() { return phaseEpoch; }
    /**
     * The shell counts as attached through the transition as well and drops only once frenzied.
     */
    public boolean shellAttached() { return phase != Phase.FRENZIED; }

    public boolean observeHealth(double health) {
        return observeHealth(health, MAX_HEALTH);
    }

    /**
     * Arms the transition once health is at or below half of maxHealth while still armored; zero
     * or negative health never arms it. Returns true only on the call that first sets the pending
     * flag, so repeated low readings return false. With a maximum of 700, health 350 arms it and
     * 350.5 does not.
     */
    public boolean observeHealth(double health, double maxHealth) {
        if (!Double.isFinite(health)) {
            throw new IllegalArgumentException("health must be finite");
        }
        if (!Double.isFinite(maxHealth) || maxHealth <= 0.0D) {
            throw new IllegalArgumentException("max health must be finite and positive");
        }
        if (phase != Phase.ARMORED || health <= 0.0D || health > maxHealth * 0.5D) {
            return false;
        }
        boolean changed = !transitionPending;
        transitionPending = true;
        return changed;
    }

    /**
     * Starts only if observeHealth armed it while armored. It resets elapsed and the burst flag
     * and raises the epoch; Math.addExact throws rather than wraps if the epoch is already at
     * Long.MAX_VALUE.
     */
    public boolean beginTransition() {
        if (phase != Phase.ARMORED || !transitionPending) {
            return false;
        }
        phase = Phase.TRANSITIONING;
        transitionPending = false;
        transitionElapsed = 0;
        shellBurstEmitted = false;
        phaseEpoch = Math.addExact(phaseEpoch, 1L);
        return true;
    }

    /**
     * Advances the transition to one absolute authored tick.
     *
     * <p>Elapsed never moves backwards, and the shell burst is emitted at most
     * once per transition.</p>
     */
    public TransitionFrame atElapsed(int elapsed) {
        if (elapsed < 0 || elapsed > TRANSITION_LENGTH_TICKS) {
            throw new IllegalArgumentException("transition elapsed outside 0.." + TRANSITION_LENGTH_TICKS);
        }
        // Outside the transition the call changes nothing and reports a fixed frame: frenzied
        // shows elapsed 124 and completed, armored shows elapsed 0 and not completed.
        if (phase != Phase.TRANSITIONING) {
            return new TransitionFrame(
                    phase, phase == Phase.FRENZIED ? TRANSITION_LENGTH_TICKS : 0,
                    0, false, phase == Phase.FRENZIED, false);
        }
        // A request earlier than the recorded tick is raised to it, so earlier ticks are never
        // replayed; for example, after 90, a request for 80 is handled as 90.
        if (elapsed < transitionElapsed) {
            elapsed = transitionElapsed;
        }
        transitionElapsed = elapsed;
        // Reaching 124 ends the transition on this call and reports completed with no burst,
        // whatever the burst flag holds.
        if (elapsed >= TRANSITION_LENGTH_TICKS) {
            transitionElapsed = TRANSITION_LENGTH_TICKS;
            phase = Phase.FRENZIED;
            transitionPending = false;
            return new TransitionFrame(phase, transitionElapsed, 0, false, true, false);
        }
        // The burst is reported on the first call whose elapsed lands in 79..89; once the flag is
        // set, later calls in that range report false. A caller stepping from 78 straight to 90
        // gets no burst in that transition.
        boolean emit = !shellBurstEmitted
                && elapsed >= SHELL_BURST_START && elapsed <= SHELL_BURST_END;
        if (emit) {
            shellBurstEmitted = true;
        }
        return new TransitionFrame(
                phase, elapsed, TRANSITION_LENGTH_TICKS - elapsed, true, false, emit);
    }

    /**
     * The amount is only checked for being finite and non-negative. The verdict depends on the
     * dead flag first and then on the phase.
     */
    public DamageResult damageResult(double rawAmount, boolean dead) {
        if (!Double.isFinite(rawAmount) || rawAmount < 0.0D) {
            throw new IllegalArgumentException("damage must be finite and non-negative");
        }
        if (dead) {
            return DamageResult.DEAD;
        }
        return phase == Phase.TRANSITIONING
                ? DamageResult.TRANSITION_REDUCED
                : DamageResult.NORMAL;
    }

    public double damageMultiplier() {
        return phase == Phase.TRANSITIONING ? TRANSITION_DAMAGE_MULTIPLIER : 1.0D;
    }
    /**
     * Knockback immunity holds in exactly the phase that gets the reduced damage multiplier.
     */
    public boolean knockbackImmune() { return phase == Phase.TRANSITIONING; }
    /**
     * Armor, speed and recovery keep their armored values during the transition and switch only
     * once frenzied.
     */
    public double armor() { return phase == Phase.FRENZIED ? P2_ARMOR : P1_ARMOR; }
    public double movementSpeed() {
        return phase == Phase.FRENZIED ? P2_MOVEMENT_SPEED : P1_MOVEMENT_SPEED;
    }
    public double recoveryMultiplier() {
        return phase == Phase.FRENZIED ? P2_RECOVERY_MULTIPLIER : 1.0D;
    }

    /**
     * Passes all five live fields through the Persisted checks.
     */
    public Persisted save() {
        return new Persisted(
                phase, transitionPending, transitionElapsed,
                shellBurstEmitted, phaseEpoch);
    }

    /**
     * Builds a fresh state from a record that has already passed the Persisted checks, restoring
     * the epoch and burst flag so a reloaded transition does not report a burst that was already
     * emitted.
     */
    public static ScorpionPhaseState load(Persisted saved) {
        Objects.requireNonNull(saved, "saved phase");
        ScorpionPhaseState state = new ScorpionPhaseState();
        state.phase = saved.phase();
        state.transitionPending = saved.transitionPending();
        state.transitionElapsed = saved.transitionElapsed();
        state.shellBurstEmitted = saved.shellBurstEmitted();
        state.phaseEpoch = saved.phaseEpoch();
        return state;
    }

    public record HealthMigration(double maxHealth, double health, boolean migrated) {
        /**
         * Rejects a non-finite or non-positive maximum, non-finite or negative health, and health
         * above the maximum.
         */
        public HealthMigration {
            if (!Double.isFinite(maxHealth) || maxHealth <= 0.0D
                    || !Double.isFinite(health) || health < 0.0D) {
                throw new IllegalArgumentException("invalid health migration");
            }
            if (health > maxHealth) {
                throw new IllegalArgumentException("health exceeds migrated maximum");
            }
        }
    }

    /**
     * Migrates legacy saves without the current defense profile from the legacy
     * maximum to the current one, keeping the health ratio. Other saves retain
     * their maximum and only clamp health to it.
     */
    public static HealthMigration migrateHealth(
            double loadedMaxHealth, double loadedHealth, boolean currentProfileSaved) {
        if (!Double.isFinite(loadedMaxHealth) || loadedMaxHealth <= 0.0D
                || !Double.isFinite(loadedHealth) || loadedHealth < 0.0D) {
            throw new IllegalArgumentException("invalid loaded health");
        }
        // Health above the stored maximum is cut down first, so a legacy 650 of 600 migrates as
        // 600 of 600, which becomes 700 of 700.
        double clampedHealth = Math.min(loadedHealth, loadedMaxHealth);
        // Only saves without the profile whose maximum is exactly 600.0 are rescaled. For example,
        // 300 of 600 gives ratio 0.5 and becomes 350 of 700, flagged as migrated. The min keeps
        // rounding from exceeding 700.
        if (!currentProfileSaved && loadedMaxHealth == LEGACY_MAX_HEALTH) {
            double ratio = clampedHealth / LEGACY_MAX_HEALTH;
            return new HealthMigration(
                    MAX_HEALTH, Math.min(MAX_HEALTH, ratio * MAX_HEALTH), true);
        }
        // Current-profile saves, and saves with any other maximum, keep that maximum unchanged.
        return new HealthMigration(loadedMaxHealth, clampedHealth, false);
    }
}
