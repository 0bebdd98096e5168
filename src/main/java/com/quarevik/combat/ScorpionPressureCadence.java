/*
 * Paces a scorpion's attacks within one encounter, holding all bookkeeping in an immutable
 * Snapshot that each call replaces. beginCombat opens an encounter keyed by a positive nonce, tick
 * refreshes recovery expiry and the frenzied due flags, and recordScheduledStart accepts an
 * attack, counts it and may close the burst with a recovery gap. Armored and transitioning fights
 * use bursts of four with an 8 tick gap. Frenzied fights use bursts of five with a 4 tick gap,
 * plus combo and ultimate quotas that come due by action count or by deadline. A phase change
 * within the same encounter resets burst and phase counters through rephase.
 */
package com.quarevik.combat;

import com.quarevik.entity.ScorpionAnim;

/**
 * Attack pacer for a scorpion encounter.
 *
 * <p>The cadence owns the burst/recovery epoch for ordinary actions and the
 * mandatory frenzied combo/ultimate floor, alternating due combos with grab
 * pressure.</p>
 */
public final class ScorpionPressureCadence {
    public static final int P1_BURST_ACTIONS = 4;
    public static final int P2_BURST_ACTIONS = 5;
    public static final int P1_RECOVERY_GAP_TICKS = 8;
    public static final int P2_RECOVERY_GAP_TICKS = 4;
    public static final int P2_COMBO_ACTION_INTERVAL = 4;
    public static final int P2_ULTIMATE_ACTION_INTERVAL = 12;
    /**
     * 320 ticks, which is 16 seconds at 20 per second, counted from frenzy start or from the end
     * of the action that last discharged the combo; the ultimate deadline below is 840 ticks.
     */
    public static final int P2_COMBO_DEADLINE_TICKS = 16 * 20;
    public static final int P2_ULTIMATE_DEADLINE_TICKS = 42 * 20;

    public enum Stage { QUIET, BURST, RECOVERY }

    public record Snapshot(
            boolean active,
            Stage stage,
            ScorpionPhaseState.Phase phase,
            long encounterNonce,
            long combatStartTick,
            long recoveryUntilTick,
            int burstActions,
            int successfulActions,
            int phaseActions,
            int nextComboAction,
            int nextUltimateAction,
            long comboDeadlineTick,
            long ultimateDeadlineTick,
            boolean comboDue,
            boolean ultimateDue,
            boolean grabPressureNext) {
        /**
         * Shorter form that starts with grab pressure off, so the next due combo is met by a combo
         * action rather than a grab.
         */
        public Snapshot(
                boolean active,
                Stage stage,
                ScorpionPhaseState.Phase phase,
                long encounterNonce,
                long combatStartTick,
                long recoveryUntilTick,
                int burstActions,
                int successfulActions,
                int phaseActions,
                int nextComboAction,
                int nextUltimateAction,
                long comboDeadlineTick,
                long ultimateDeadlineTick,
                boolean comboDue,
                boolean ultimateDue) {
            this(active, stage, phase, encounterNonce, combatStartTick, recoveryUntilTick,
                    burstActions, successfulActions, phaseActions, nextComboAction,
                    nextUltimateAction, comboDeadlineTick, ultimateDeadlineTick,
                    comboDue, ultimateDue, false);
        }
        /**
         * Rejects only null enums, a negative nonce and negative counters; ticks and deadlines may
         * take any value, including the MIN and MAX markers used for unset and never.
         */
        public Snapshot {
            if (stage == null || phase == null || encounterNonce < 0L
                    || burstActions < 0 || successfulActions < 0 || phaseActions < 0
                    || nextComboAction < 0 || nextUltimateAction < 0) {
                throw new IllegalArgumentException("invalid pressure cadence snapshot");
            }
        }

        /**
         * Inactive, so canStart always passes, and tick and recordScheduledStart return without
         * changing it.
         */
        public static Snapshot quiet() {
            return new Snapshot(false, Stage.QUIET, ScorpionPhaseState.Phase.ARMORED,
                    0L, Long.MIN_VALUE, Long.MIN_VALUE, 0, 0, 0, 0, 0,
                    Long.MIN_VALUE, Long.MIN_VALUE, false, false, false);
        }

        /**
         * Inactive like quiet, but with action thresholds and deadlines at their maximums.
         */
        public static Snapshot unbounded() {
            return new Snapshot(false, Stage.BURST, ScorpionPhaseState.Phase.ARMORED,
                    0L, Long.MIN_VALUE, Long.MIN_VALUE, 0, 0, 0,
                    Integer.MAX_VALUE, Integer.MAX_VALUE,
                    Long.MAX_VALUE, Long.MAX_VALUE, false, false, false);
        }

        public boolean inRecovery() { return active && stage == Stage.RECOVERY; }

        /**
         * Blocks only an active encounter in recovery before recoveryUntilTick; the bound is
         * inclusive, so an attack may start on that exact tick.
         */
        public boolean canStart(long tick) {
            return !active || stage != Stage.RECOVERY || tick >= recoveryUntilTick;
        }
    }

    private Snapshot state = Snapshot.quiet();

    public Snapshot snapshot() { return state; }

    /**
     * Ignores a non-positive nonce, a negative tick or a null phase. A repeat call with the active
     * nonce keeps the running counters and only rephases if the phase differs. A new nonce
     * replaces everything: frenzied makes the combo due after 4 actions or at tick+320 and the
     * ultimate after 12 actions or at tick+840, while other phases get zero thresholds and
     * never-due deadlines.
     */
    public void beginCombat(
            long encounterNonce,
            long tick,
            ScorpionPhaseState.Phase phase) {
        if (encounterNonce <= 0L || tick < 0L || phase == null) {
            return;
        }
        if (state.active() && state.encounterNonce() == encounterNonce) {
            if (state.phase() != phase) {
                rephase(phase, tick);
            }
            return;
        }
        state = new Snapshot(
                true, Stage.BURST, phase, encounterNonce,
                tick, Long.MIN_VALUE, 0, 0, 0,
                phase == ScorpionPhaseState.Phase.FRENZIED ? P2_COMBO_ACTION_INTERVAL : 0,
                phase == ScorpionPhaseState.Phase.FRENZIED ? P2_ULTIMATE_ACTION_INTERVAL : 0,
                phase == ScorpionPhaseState.Phase.FRENZIED
                        ? safeAdd(tick, P2_COMBO_DEADLINE_TICKS) : Long.MAX_VALUE,
                phase == ScorpionPhaseState.Phase.FRENZIED
                        ? safeAdd(tick, P2_ULTIMATE_DEADLINE_TICKS) : Long.MAX_VALUE,
                false,
                false,
                false);
    }

    public void reset() { state = Snapshot.quiet(); }

    /**
     * Drops the encounter entirely, so the next beginCombat starts fresh even with the same nonce.
     */
    public void onTargetLost() { reset(); }

    /**
     * Advances recovery expiry and the frenzied due flags for the supplied tick.
     */
    public Snapshot tick(long tick, ScorpionPhaseState.Phase phase) {
        // Inactive state and ticks before the combat start are returned unchanged.
        if (!state.active() || tick < 0L || phase == null || tick < state.combatStartTick()) {
            return state;
        }
        if (state.phase() != phase) {
            rephase(phase, tick);
        }
        // Recovery ends on the first tick at or after its bound and restarts the burst count at
        // zero.
        if (state.stage() == Stage.RECOVERY && tick >= state.recoveryUntilTick()) {
            state = copy(state, Stage.BURST, Long.MIN_VALUE, 0,
                    state.comboDue(), state.ultimateDue());
        }
        // Due flags latch: once set, they stay set until recordScheduledStart clears them, and
        // either the action count or the deadline alone sets them. For example, after entering
        // frenzy at tick 1000 with no attacks, the combo becomes due at tick 1320.
        if (phase == ScorpionPhaseState.Phase.FRENZIED) {
            boolean comboDue = state.comboDue()
                    || state.phaseActions() >= state.nextComboAction()
                    || tick >= state.comboDeadlineTick();
            boolean ultimateDue = state.ultimateDue()
                    || state.phaseActions() >= state.nextUltimateAction()
                    || tick >= state.ultimateDeadlineTick();
            if (comboDue != state.comboDue() || ultimateDue != state.ultimateDue()) {
                state = copy(state, state.stage(), state.recoveryUntilTick(),
                        state.burstActions(), comboDue, ultimateDue);
            }
        }
        return state;
    }

    /**
     * Records the start of one scheduled attack action; returns false if it may
     * not start now.
     */
    public boolean recordScheduledStart(
            ScorpionAnim animation, long tick, ScorpionPhaseState.Phase phase) {
        // Refuses non-attack animations, ticks before combat start, starts during recovery and
        // animations the scheduler rules out for this phase; a refused start changes nothing.
        if (!state.active() || animation == null || !animation.isAttackAction()
                || tick < 0L || phase == null || tick < state.combatStartTick()
                || !state.canStart(tick)
                || !ScorpionActionScheduler.usableInCombatPhase(animation, phase)) {
            return false;
        }
        // Refreshing first ends an expired recovery and latches deadline-driven due flags, so the
        // bookkeeping below works from current values.
        tick(tick, phase);
        // All three counters include this accepted start before deciding whether it meets a quota.
        int burstActions = state.burstActions() + 1;
        int successfulActions = state.successfulActions() + 1;
        int phaseActions = state.phaseActions() + 1;
        boolean comboDue = state.comboDue();
        boolean ultimateDue = state.ultimateDue();
        boolean grabPressureNext = state.grabPressureNext();
        int nextComboAction = state.nextComboAction();
        int nextUltimateAction = state.nextUltimateAction();
        long comboDeadline = state.comboDeadlineTick();
        long ultimateDeadline = state.ultimateDeadlineTick();
        if (phase == ScorpionPhaseState.Phase.FRENZIED) {
            boolean comboDueBefore = state.comboDue();
            // True when a combo was already due with grab pressure on, meaning the owed special
            // was a grab.
            boolean grabLeaseBefore = comboDueBefore && state.grabPressureNext();
            // New deadlines run from the end of this animation, not its start; for example, a 40
            // tick combo started at 500 puts the next combo deadline at 500 + 40 + 320 = 860.
            long authoredEnd = safeAdd(tick, animation.lengthTicks());
            // The ultimate resets its own quota and also discharges a combo that was due. In that
            // case grab pressure is turned on unless it already was, so the next due combo must be
            // met by a grab.
            if (animation == ScorpionAnim.ULTIMATE_CRYSTAL_CATACLYSM) {
                ultimateDue = false;
                nextUltimateAction = safeAdd(
                        phaseActions, P2_ULTIMATE_ACTION_INTERVAL);
                ultimateDeadline = safeAdd(
                        authoredEnd, P2_ULTIMATE_DEADLINE_TICKS);
                if (comboDueBefore) {
                    comboDue = false;
                    nextComboAction = safeAdd(
                            phaseActions, P2_COMBO_ACTION_INTERVAL);
                    comboDeadline = safeAdd(
                            authoredEnd, P2_COMBO_DEADLINE_TICKS);
                    if (!grabLeaseBefore) {
                        grabPressureNext = true;
                    }
                }
            } else if (animation.group() == ScorpionAnim.Group.COMBO
                    || animation == ScorpionAnim.GRAB_ATTEMPT) {
                // Grab pressure decides what discharges a due combo. With it off, a combo action
                // does so and turns it on; with it on, only a grab attempt does so and turns it
                // off. A combo while a grab is owed, or either action while nothing is due, leaves
                // the quota as it was.
                boolean comboAction = animation.group() == ScorpionAnim.Group.COMBO;
                boolean dueGrab = animation == ScorpionAnim.GRAB_ATTEMPT
                        && state.comboDue() && state.grabPressureNext();
                boolean preserveGrabOpportunity = animation.group()
                        == ScorpionAnim.Group.COMBO
                        && state.comboDue() && state.grabPressureNext();
                if (state.comboDue() && (dueGrab || comboAction && !preserveGrabOpportunity)) {
                    boolean acceptedDueSpecial = state.comboDue()
                            && (dueGrab
                            || comboAction && !state.grabPressureNext());
                    comboDue = false;
                    nextComboAction = safeAdd(
                            phaseActions, P2_COMBO_ACTION_INTERVAL);
                    comboDeadline = safeAdd(authoredEnd, P2_COMBO_DEADLINE_TICKS);
                    if (acceptedDueSpecial) {
                        grabPressureNext = !grabPressureNext;
                    }
                }
            }
            // Re-latches from the new action count only; deadlines are rechecked on the next tick
            // call. Right after a reset the threshold is phaseActions + 4, so this cannot fire
            // again at once.
            comboDue = comboDue || phaseActions >= nextComboAction;
            ultimateDue = ultimateDue || phaseActions >= nextUltimateAction;
        }
        // Armored and transitioning phases share the phase-one burst size and gap.
        int burstLimit = phase == ScorpionPhaseState.Phase.FRENZIED
                ? P2_BURST_ACTIONS : P1_BURST_ACTIONS;
        // The burst closes on the action that reaches the limit, and recovery lasts until that
        // animation's authored end plus the gap. For example, a fourth armored action of 30 ticks
        // at tick 100 blocks new starts until 138. burstActions keeps its count until tick ends
        // the recovery.
        if (burstActions >= burstLimit) {
            int gap = phase == ScorpionPhaseState.Phase.FRENZIED
                    ? P2_RECOVERY_GAP_TICKS : P1_RECOVERY_GAP_TICKS;
            long recoveryUntil = safeAdd(
                    safeAdd(tick, animation.lengthTicks()), gap);
            state = new Snapshot(true, Stage.RECOVERY, phase,
                    state.encounterNonce(),
                    state.combatStartTick(), recoveryUntil, burstActions,
                    successfulActions, phaseActions, nextComboAction,
                    nextUltimateAction, comboDeadline, ultimateDeadline, comboDue,
                    ultimateDue, grabPressureNext);
        } else {
            // Still inside the burst, so no recovery bound is kept.
            state = new Snapshot(true, Stage.BURST, phase, state.encounterNonce(),
                    state.combatStartTick(), Long.MIN_VALUE,
                    burstActions, successfulActions, phaseActions, nextComboAction,
                    nextUltimateAction, comboDeadline, ultimateDeadline, comboDue,
                    ultimateDue, grabPressureNext);
        }
        return true;
    }

    /**
     * Keeps the nonce, combat start and lifetime successful count. It zeroes the burst and phase
     * counts, drops recovery and due flags, and restarts grab pressure off; frenzy rearms both
     * quotas from the change tick.
     */
    private void rephase(
            ScorpionPhaseState.Phase phase,
            long tick) {
        if (phase == ScorpionPhaseState.Phase.FRENZIED) {
            state = new Snapshot(true, Stage.BURST, phase,
                    state.encounterNonce(), state.combatStartTick(),
                    Long.MIN_VALUE, 0, state.successfulActions(), 0,
                    P2_COMBO_ACTION_INTERVAL, P2_ULTIMATE_ACTION_INTERVAL,
                    safeAdd(tick, P2_COMBO_DEADLINE_TICKS),
                    safeAdd(tick, P2_ULTIMATE_DEADLINE_TICKS),
                    false, false, false);
        } else {
            state = new Snapshot(true, Stage.BURST, phase,
                    state.encounterNonce(), state.combatStartTick(),
                    Long.MIN_VALUE, 0, state.successfulActions(), 0,
                    0, 0, Long.MAX_VALUE, Long.MAX_VALUE, false, false, false);
        }
    }

    /**
     * Replaces only stage, recovery bound, burst count and due flags; phase counters, thresholds,
     * deadlines and grab pressure carry over.
     */
    private static Snapshot copy(
            Snapshot old,
            Stage stage,
            long recoveryUntil,
            int burstActions,
            boolean comboDue,
            boolean ultimateDue) {
        return new Snapshot(
                old.active(), stage, old.phase(), old.encounterNonce(),
                old.combatStartTick(), recoveryUntil, burstActions,
                old.successfulActions(), old.phaseActions(), old.nextComboAction(),
                old.nextUltimateAction(), old.comboDeadlineTick(),
                old.ultimateDeadlineTick(), comboDue, ultimateDue,
                old.grabPressureNext());
    }

    /**
     * Adds in long and caps at Integer.MAX_VALUE, so a threshold cannot wrap to a negative value
     * that the Snapshot check would reject.
     */
    private static int safeAdd(int value, int amount) {
        long result = (long) value + amount;
        return result >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) result;
    }

    /**
     * Clamps to the long range in either direction instead of overflowing, so a Long.MAX_VALUE
     * deadline stays at never.
     */
    private static long safeAdd(long value, long amount) {
        if (amount > 0L && value > Long.MAX_VALUE - amount) {
            return Long.MAX_VALUE;
        }
        if (amount < 0L && value < Long.MIN_VALUE - amount) {
            return Long.MIN_VALUE;
        }
        return value + amount;
    }

    private static ScorpionAnim.Phase toAnimationPhase(ScorpionPhaseState.Phase phase) {
        return phase == ScorpionPhaseState.Phase.FRENZIED
                ? ScorpionAnim.Phase.P2 : ScorpionAnim.Phase.P1;
    }
}
