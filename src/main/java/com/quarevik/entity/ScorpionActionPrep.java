package com.quarevik.entity;

import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Small testable state machine for the action-preparation window in the server-owned
 * scorpion update.
 *
 * <p>At most one preparation is pending at a time. Each has a target, a source, a
 * deadline tick and a nonce, and the reason the last one ended is kept.</p>
 */
public final class ScorpionActionPrep {
    public static final int DEFAULT_TIMEOUT_TICKS = 20;

    public enum Source { SCHEDULER, MANUAL, GOAL }

    public enum CancelReason {
        NONE,
        PROMOTED,
        TIMEOUT,
        TARGET_LOST,
        SUPPORT_LOST,
        MEDIUM_UNSUPPORTED,
        PHASE_TRANSITION,
        REPLACED,
        STOPPED
    }

    public record Pending(ScorpionAnim action, @Nullable UUID targetId, Source source,
                          long startTick, long deadlineTick, long nonce) {
        public Pending {
            Objects.requireNonNull(action, "action");
            Objects.requireNonNull(source, "source");
            if (startTick < 0L || deadlineTick < startTick || nonce <= 0L) {
                throw new IllegalArgumentException("invalid action preparation clock");
            }
        }

        public boolean targetMatches(@Nullable UUID current) {
            return Objects.equals(targetId, current);
        }
    }

    @Nullable
    private Pending pending;
    private long nextNonce;
    private CancelReason lastCancelReason = CancelReason.NONE;
    private long lastCompletedNonce;

    /**
     * Start a preparation only when nothing else is pending and the arguments are valid.
     * The nonce restarts at 1 if the counter would overflow.
     */
    public boolean begin(ScorpionAnim action, @Nullable UUID targetId, Source source,
                         long tick, int timeoutTicks) {
        if (pending != null || action == null || !action.isEpochAction()
                || source == null
                || tick < 0L || timeoutTicks < 0) return false;
        final long deadline;
        try {
            deadline = Math.addExact(tick, timeoutTicks);
        } catch (ArithmeticException overflow) {
            return false;
        }
        long nonce;
        try {
            nonce = Math.addExact(nextNonce, 1L);
        } catch (ArithmeticException overflow) {
            nextNonce = 1L;
            nonce = 1L;
        }
        nextNonce = nonce;
        pending = new Pending(action, targetId, source, tick, deadline, nonce);
        lastCancelReason = CancelReason.NONE;
        return true;
    }

    public boolean isPending() { return pending != null; }

    /** Alias for {@link #isPending()}. */
    public boolean active() { return isPending(); }

    @Nullable
    public Pending pending() { return pending; }

    public ScorpionAnim pendingAction() { return pending == null ? ScorpionAnim.IDLE : pending.action(); }
    @Nullable public UUID pendingTargetId() { return pending == null ? null : pending.targetId(); }
    @Nullable public Source pendingSource() { return pending == null ? null : pending.source(); }
    public long nonce() { return pending == null ? 0L : pending.nonce(); }
    public long lastCompletedNonce() { return lastCompletedNonce; }
    /**
     * Reason the most recent preparation ended. It is reset to NONE by {@link #begin}
     * and by {@link #reset}.
     */
    public CancelReason lastCancelReason() { return lastCancelReason; }

    /**
     * True when the pending action and target match; a null target matches only a
     * pending preparation without a target.
     */
    public boolean matches(ScorpionAnim action, @Nullable UUID currentTargetId) {
        return pending != null && pending.action() == action
                && pending.targetMatches(currentTargetId);
    }

    /**
     * Re-resolve a target immediately before use. The stored identity must be present;
     * null therefore does not act as a wildcard.
     */
    public static boolean currentTargetMatches(@Nullable UUID expectedId,
                                               @Nullable UUID currentId,
                                               boolean currentAlive) {
        return currentAlive && expectedId != null && expectedId.equals(currentId);
    }

    /** Only goal- and scheduler-started preparations spend the scheduler cooldown. */
    public static boolean spendsSchedulerCooldown(Source source) {
        return source == Source.GOAL || source == Source.SCHEDULER;
    }

    public boolean expired(long tick) {
        return pending != null && tick > pending.deadlineTick();
    }

    public Pending cancel(CancelReason reason) {
        Objects.requireNonNull(reason, "reason");
        Pending old = pending;
        if (old != null) {
            pending = null;
            lastCompletedNonce = old.nonce();
        }
        lastCancelReason = reason;
        return old;
    }

    public Pending promote() { return cancel(CancelReason.PROMOTED); }

    public void reset() {
        pending = null;
        lastCancelReason = CancelReason.NONE;
        lastCompletedNonce = 0L;
    }
}
