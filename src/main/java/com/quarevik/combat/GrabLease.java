package com.quarevik.combat;

import java.util.Collection;
import java.util.Objects;
import java.util.UUID;

/**
 * Resource-safe lifecycle for the shared Dunereaver hunt-grab strike.
 */
public final class GrabLease {
    /** First elapsed tick for acquiring a strike lease. */
    public static final int ACQUIRE_START_TICK = 21;
    /** Inclusive last tick for acquiring a strike lease. */
    public static final int ACQUIRE_END_TICK = 21;
    public static final int SLAM_PHYSICAL_START_TICK = 25;
    public static final int SLAM_PHYSICAL_END_TICK = 27;
    public static final int SLAM_CONSUME_START_TICK = 48;
    public static final int SLAM_CONSUME_END_TICK = 50;
    public static final int THROW_RELEASE_START_TICK = 21;
    public static final int THROW_RELEASE_END_TICK = 21;
    /** Longest hold counted from acquisition or the last rebind. */
    public static final int MAX_HOLD_TICKS = 128;
    /** Authoritative elapsed-game-time grab expiry. */
    public static final int MAX_TOTAL_TICKS = 140;

    /** Three states make duplicated and cross-target mutations impossible by construction. */
    public enum State { EMPTY, HOLDING, RELEASED }
    public enum ReleaseReason {
        NONE, SLAM_CONSUME, THROW_RELEASE,
        TARGET_LOST, CANCEL, DEATH, DIMENSION_CHANGE,
        UNLOAD, RELOAD, NO_CLEARANCE, TIMEOUT
    }
    /** Explicit tick outcome; {@code released} is true only for the tick that ended custody. */
    public record TickResult(State state, ReleaseReason releaseReason, boolean released) {}

    private State state = State.EMPTY;
    private UUID bossId;
    private UUID targetId;
    private UUID actionEpoch;
    private int acquiredAt = -1;
    private long acquiredGameTime = -1, captureGameTime = -1;
    private ReleaseReason releaseReason =
            ReleaseReason.NONE;
    private boolean firstSlamRecorded;
    private boolean secondSlamRecorded;

    /** Acquires exactly one boss-to-player lease; two slam phases are then decided separately. */
    public boolean tryAcquire(UUID boss, UUID target, UUID epoch, int tick, boolean clearance) {
        return tryAcquire(boss, target, epoch, tick, tick, clearance);
    }

    /** Primary timing overload: windows open on elapsed active ticks and expire on game time. */
    public boolean tryAcquire(UUID boss, UUID target, UUID epoch, int tick, long gameTime,
                              boolean clearance) {
        if (state == State.HOLDING || boss == null || target == null || epoch == null
                || tick < ACQUIRE_START_TICK || tick > ACQUIRE_END_TICK || gameTime < 0
                || !clearance) return false;
        state = State.HOLDING; bossId = boss; targetId = target; actionEpoch = epoch;
        acquiredAt = tick; acquiredGameTime = gameTime; captureGameTime = gameTime; releaseReason = ReleaseReason.NONE;
        firstSlamRecorded = false; secondSlamRecorded = false;
        return true;
    }

    /** Timeout check counted in elapsed ticks since acquisition. */
    public TickResult tick(int tick, boolean targetAlive,
                           boolean clearance) {
        if (state != State.HOLDING) return new TickResult(state, releaseReason, false);
        if (!targetAlive) return release(ReleaseReason.TARGET_LOST);
        if (!clearance) return release(ReleaseReason.NO_CLEARANCE);
        if (tick - acquiredAt > MAX_HOLD_TICKS) return release(ReleaseReason.TIMEOUT);
        return new TickResult(state, ReleaseReason.NONE, false);
    }

    /** Timeout check counted in game time since capture and since the last rebind. */
    public TickResult tickAt(long gameTime, boolean targetAlive, boolean clearance) {
        if (state != State.HOLDING) return new TickResult(state, releaseReason, false);
        if (gameTime < 0) throw new IllegalArgumentException("game time must be non-negative");
        if (!targetAlive) return release(ReleaseReason.TARGET_LOST);
        if (!clearance) return release(ReleaseReason.NO_CLEARANCE);
        if (gameTime - captureGameTime >= MAX_TOTAL_TICKS
                || gameTime - acquiredGameTime > MAX_HOLD_TICKS)
            return release(ReleaseReason.TIMEOUT);
        return new TickResult(state, ReleaseReason.NONE, false);
    }

    /** Records the second slam once while its window is open. */
    public boolean slamConsume(int tick) {
        if (state != State.HOLDING || tick < SLAM_CONSUME_START_TICK
                || tick > SLAM_CONSUME_END_TICK || secondSlamRecorded) return false;
        secondSlamRecorded = true;
        return true;
    }

    /** Records the first physical slam once while its window is open. */
    public boolean recordPhysicalSlam(int tick) {
        if (state != State.HOLDING || tick < SLAM_PHYSICAL_START_TICK
                || tick > SLAM_PHYSICAL_END_TICK || firstSlamRecorded) return false;
        firstSlamRecorded = true;
        return true;
    }

    /** Whether the tick lies in the second slam window while holding. */
    public boolean isSlamConsumeTick(int tick) {
        return state == State.HOLDING && tick >= SLAM_CONSUME_START_TICK
                && tick <= SLAM_CONSUME_END_TICK;
    }
    /** Releases the active lease only on its absolute throw tick. */
    public boolean throwRelease(int tick) {
        if (state != State.HOLDING || tick < THROW_RELEASE_START_TICK
                || tick > THROW_RELEASE_END_TICK) return false;
        release(ReleaseReason.THROW_RELEASE); return true;
    }
    public boolean isHolding() { return state == State.HOLDING; }
    public State state() { return state; }
    public UUID bossId() { return bossId; }
    public UUID targetId() { return targetId; }
    public UUID actionEpoch() { return actionEpoch; }
    /** Rebinds the held lease to a new action epoch and restarts its hold clock. */
    public boolean rebindAction(UUID epoch, long gameTime) {
        if (state != State.HOLDING || epoch == null || gameTime < 0) return false;
        actionEpoch = epoch; acquiredAt = 0; acquiredGameTime = gameTime; return true;
    }
    public int acquiredAt() { return acquiredAt; }
    public ReleaseReason releaseReason() { return releaseReason; }
    /** Whether the tick lies in the physical slam window while holding. */
    public boolean isSlamPhysicalTick(int tick) {
        return isHolding() && tick >= SLAM_PHYSICAL_START_TICK
                && tick <= SLAM_PHYSICAL_END_TICK;
    }

    /** Releases every path idempotently and reports the state observed for this exact call. */
    public TickResult release(ReleaseReason reason) {
        Objects.requireNonNull(reason, "release reason");
        if (state != State.HOLDING) return new TickResult(state, releaseReason, false);
        state = State.RELEASED; releaseReason = reason;
        return new TickResult(state, reason, true);
    }

    public TickResult onReload() { return release(ReleaseReason.RELOAD); }
    public TickResult onCancel() { return release(ReleaseReason.CANCEL); }
    public TickResult onDeath() { return release(ReleaseReason.DEATH); }
    public TickResult onDimensionChange() {
        return release(ReleaseReason.DIMENSION_CHANGE);
    }
    public TickResult onUnload() { return release(ReleaseReason.UNLOAD); }

    /** Releases every lease; already released and null entries are harmless. */
    public static void releaseAll(Collection<GrabLease> leases, ReleaseReason reason) {
        Objects.requireNonNull(leases, "leases");
        Objects.requireNonNull(reason, "reason");
        for (GrabLease lease : leases) if (lease != null) lease.release(reason);
    }
}
