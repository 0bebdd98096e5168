/*
 * Tracks one scorpion's encounter through IDLE, COMBAT, LOST_GRACE and RETURN, and gates its
 * roars, guards and power-ups on that state. The owner calls refresh with the game time and the
 * current target. From IDLE or RETURN that opens a new encounter, from LOST_GRACE it resumes the
 * current one, and with no target it moves through the grace period. The mark methods record what
 * the scorpion actually did, and the can methods read those records against cooldowns, so each
 * mark follows its matching check. Long.MIN_VALUE in a tick field means the event has not happened
 * yet.
 */
package com.quarevik.entity;

import com.quarevik.combat.ScorpionPhaseState;

import java.util.UUID;

/**
 * Encounter state machine of one scorpion: a live target starts (or resumes) combat, a lost target keeps the
 * encounter for a grace period, then the scorpion returns home. Owns the entrance and combat roar, guard and
 * power-up gates. All times are game ticks.
 */
public final class ScorpionEncounterCoordinator {
    /** How long a lost target keeps the encounter before the scorpion walks home. */
    public static final long LOST_GRACE_TICKS = 100L;
    public static final long P1_COMBAT_ROAR_INTERVAL_TICKS = 600L;
    public static final long P2_COMBAT_ROAR_INTERVAL_TICKS = 400L;
    public static final long GUARD_COOLDOWN_TICKS = 100L;
    /** Attacks the scorpion completes between two automatic guards. */
    public static final int AUTOMATIC_GUARD_ATTACK_SPACING = 2;

    public enum State { IDLE, COMBAT, LOST_GRACE, RETURN }

    public record Snapshot(State state, UUID targetId, long encounterNonce, boolean entranceRoarConsumed) {}

    private State state = State.IDLE;
    private UUID targetId;
    /**
     * Raised on each new encounter and kept through reset, so snapshots of separate encounters
     * carry different values.
     */
    private long encounterNonce;
    private boolean entranceRoarConsumed;
    private long combatStartedTick = Long.MIN_VALUE;
    private long lostSinceTick = Long.MIN_VALUE;
    private long lastCombatRoarTick = Long.MIN_VALUE;
    private boolean combatRoarActive;
    private boolean guardActive;
    private long lastGuardExitTick = Long.MIN_VALUE;
    /**
     * Starts at the spacing, so the first automatic guard is ready before any attack has been
     * made.
     */
    private int attacksSinceGuard = AUTOMATIC_GUARD_ATTACK_SPACING;
    /**
     * -1 marks that no power-up has been taken, so any other epoch passed in allows one.
     */
    private long powerUpEpoch = -1L;
    private boolean closeCombatAfterCharge;

    public Snapshot refresh(long gameTime, UUID target, boolean targetAlive) {
        if (target != null && targetAlive) {
            // Re-acquiring a target during LOST_GRACE keeps the encounter, its nonce and its
            // consumed entrance roar; only IDLE or RETURN start a new one.
            if (state == State.IDLE || state == State.RETURN) {
                encounterNonce++;
                entranceRoarConsumed = false;
                combatStartedTick = gameTime;
                lastCombatRoarTick = Long.MIN_VALUE;
                combatRoarActive = false;
                closeCombatAfterCharge = false;
            }
            state = State.COMBAT;
            targetId = target;
            lostSinceTick = Long.MIN_VALUE;
        } else if (state == State.COMBAT) {
            state = State.LOST_GRACE;
            lostSinceTick = gameTime;
            combatRoarActive = false;
            guardActive = false;
        } else if (state == State.LOST_GRACE && gameTime - lostSinceTick >= LOST_GRACE_TICKS) {
            state = State.RETURN;
            targetId = null;
        }
        return snapshot();
    }

    public Snapshot snapshot() {
        return new Snapshot(state, targetId, encounterNonce, entranceRoarConsumed);
    }

    public State state() {
        return state;
    }

    public boolean inCombat() {
        return state == State.COMBAT || state == State.LOST_GRACE;
    }

    public long encounterNonce() {
        return encounterNonce;
    }

    public long combatStartedTick() {
        return combatStartedTick;
    }

    public long lastCombatRoarTick() {
        return lastCombatRoarTick;
    }

    public boolean shouldEmitEntranceRoar() {
        return state == State.COMBAT && !entranceRoarConsumed;
    }

    public boolean markEntranceRoar(long gameTime) {
        if (!shouldEmitEntranceRoar()) {
            return false;
        }
        entranceRoarConsumed = true;
        lastCombatRoarTick = gameTime;
        return true;
    }

    public boolean canEmitCombatRoar(ScorpionPhaseState.Phase phase, long gameTime) {
        // Combat roars wait for the entrance roar and for any running roar to end, and none start
        // while the phase is transitioning.
        if (state != State.COMBAT || !entranceRoarConsumed || combatRoarActive
                || phase == ScorpionPhaseState.Phase.TRANSITIONING) {
            return false;
        }
        long interval = phase == ScorpionPhaseState.Phase.FRENZIED
                ? P2_COMBAT_ROAR_INTERVAL_TICKS : P1_COMBAT_ROAR_INTERVAL_TICKS;
        // The sentinel is tested on its own because subtracting Long.MIN_VALUE from a positive
        // tick overflows. Otherwise a roar ending at tick 1000 allows the next at tick 1400 when
        // FRENZIED and at tick 1600 in other phases.
        return lastCombatRoarTick == Long.MIN_VALUE || gameTime - lastCombatRoarTick >= interval;
    }

    public void markCombatRoar(ScorpionPhaseState.Phase phase, long gameTime) {
        combatRoarActive = true;
        lastCombatRoarTick = gameTime;
    }

    /**
     * The cooldown counts from the end of the roar, replacing the start tick that markCombatRoar
     * stored.
     */
    public void completeCombatRoar(long gameTime) {
        combatRoarActive = false;
        lastCombatRoarTick = gameTime;
    }

    /**
     * Leaves lastCombatRoarTick at the roar's start, so a cancelled roar's cooldown runs from when
     * it began.
     */
    public void cancelCombatRoar() {
        combatRoarActive = false;
    }

    /**
     * True once two attacks have completed since the last guard, since markGuard zeroes the count
     * and recordCombatAttackCompleted adds one.
     */
    public boolean automaticGuardReady() {
        return attacksSinceGuard >= AUTOMATIC_GUARD_ATTACK_SPACING;
    }

    /** Guarding belongs to the armored phase, answers a threat in front, and waits out its cooldown. */
    public boolean canEnterGuard(ScorpionPhaseState.Phase phase, long gameTime, boolean threatened,
                                 boolean frontal) {
        // The cooldown counts from the last recorded guard exit, and cancelGuard records none, so
        // a cancelled guard leaves the earlier cooldown in place.
        return state == State.COMBAT
                && phase == ScorpionPhaseState.Phase.ARMORED
                && !guardActive
                && threatened && frontal
                && (lastGuardExitTick == Long.MIN_VALUE || gameTime - lastGuardExitTick >= GUARD_COOLDOWN_TICKS);
    }

    public void markGuard(long gameTime) {
        guardActive = true;
        attacksSinceGuard = 0;
    }

    public void markGuardExit(long gameTime) {
        guardActive = false;
        lastGuardExitTick = gameTime;
    }

    public void cancelGuard() {
        guardActive = false;
    }

    /** One power-up per phase epoch, in combat. */
    public boolean canPowerUp(long phaseEpoch, long gameTime) {
        return state == State.COMBAT && powerUpEpoch != phaseEpoch;
    }

    public void markPowerUp(long phaseEpoch, long gameTime) {
        powerUpEpoch = phaseEpoch;
    }

    /**
     * Only a scorpion walking home goes idle; in any other state the call does nothing.
     */
    public void markReturnedHome(long gameTime) {
        if (state == State.RETURN) {
            state = State.IDLE;
        }
    }

    /**
     * Attack selection waits for the entrance roar and pauses while a combat roar plays.
     */
    public boolean canSelectActions() {
        return state == State.COMBAT && entranceRoarConsumed && !combatRoarActive;
    }

    /** After a claw charge lands, the next attack has to be a close one. */
    public boolean requiresCloseCombatAfterCharge() {
        return closeCombatAfterCharge;
    }

    public void recordCombatAttackCompleted(ScorpionAnim animation) {
        // Overwritten by every completed attack, so the close-combat requirement lasts for the
        // next attack only.
        closeCombatAfterCharge = animation == ScorpionAnim.CLAW_CHARGE;
        attacksSinceGuard++;
    }

    /**
     * encounterNonce is left as it is, so the encounter after a reset still gets a nonce not used
     * before.
     */
    public void reset() {
        state = State.IDLE;
        targetId = null;
        entranceRoarConsumed = false;
        combatStartedTick = Long.MIN_VALUE;
        lostSinceTick = Long.MIN_VALUE;
        lastCombatRoarTick = Long.MIN_VALUE;
        combatRoarActive = false;
        guardActive = false;
        lastGuardExitTick = Long.MIN_VALUE;
        attacksSinceGuard = AUTOMATIC_GUARD_ATTACK_SPACING;
        powerUpEpoch = -1L;
        closeCombatAfterCharge = false;
    }
}
