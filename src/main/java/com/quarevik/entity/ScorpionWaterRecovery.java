/*
 * Tracks one attempt to get a Scorpion back onto solid support, failing it after 100 ticks and
 * refusing a new attempt for 40 ticks after that. Callers start with begin and then call tick with
 * the current tick and whether solid support was found; each Step reports the resulting status and
 * echoes moved. A timed-out attempt can be restarted by begin once the cooldown passes, and reset
 * returns to idle at any time.
 */
package com.quarevik.entity;

import java.util.Objects;

/** Bounded Scorpion recovery attempt without solid support, with a retry cooldown after timeout. */
public final class ScorpionWaterRecovery {
    public static final int MAX_RECOVERY_TICKS = 100;
    public static final int RETRY_COOLDOWN_TICKS = 40;

    public enum Status {
        IDLE,
        SEEKING,
        RECOVERED,
        TERMINAL_TIMEOUT
    }

    public record Step(
            Status status,
            long startTick,
            int elapsedTicks,
            boolean active,
            boolean terminal,
            boolean moved) {
        public Step {
            Objects.requireNonNull(status, "recovery status");
        }
    }

    private Status status = Status.IDLE;
    /**
     * -1 marks an unset start or retry tick.
     */
    private long startTick = -1L;
    private long retryAtTick = -1L;
    private int elapsedTicks;

    /**
     * Refuses negative ticks, a running attempt and a timed-out one still in cooldown; from IDLE
     * or RECOVERED it always starts.
     */
    public boolean begin(long tick) {
        if (tick < 0L || status == Status.SEEKING
                || status == Status.TERMINAL_TIMEOUT && (retryAtTick < 0L || tick < retryAtTick)) {
            return false;
        }
        this.status = Status.SEEKING;
        this.startTick = tick;
        this.retryAtTick = -1L;
        this.elapsedTicks = 0;
        return true;
    }

    public Step tick(long tick, boolean solidSupport, boolean fluidOccupied, boolean moved) {
        if (status != Status.SEEKING) {
            // Outside an attempt nothing changes; the step only reports the status, with terminal
            // set for a timeout.
            return new Step(status, startTick, elapsedTicks, false, status == Status.TERMINAL_TIMEOUT, moved);
        }
        if (tick < startTick) {
            throw new IllegalArgumentException("recovery tick precedes start");
        }
        long elapsed = tick - startTick;
        // Elapsed time is clamped to fit an int.
        elapsedTicks = (int)Math.min(Integer.MAX_VALUE, elapsed);
        if (solidSupport) {
            status = Status.RECOVERED;
            return new Step(status, startTick, elapsedTicks, false, false, moved);
        }
        // Example: an attempt begun at tick 1000 times out at tick 1100 and may restart from tick
        // 1140.
        if (elapsed >= MAX_RECOVERY_TICKS) {
            status = Status.TERMINAL_TIMEOUT;
            retryAtTick = tick > Long.MAX_VALUE
                    ? Long.MAX_VALUE
                    : tick + RETRY_COOLDOWN_TICKS;
            return new Step(status, startTick, elapsedTicks, false, true, moved);
        }
        return new Step(status, startTick, elapsedTicks, true, false, moved);
    }

    public Status status() {
        return status;
    }

    public long startTick() {
        return startTick;
    }

    public int elapsedTicks() {
        return elapsedTicks;
    }

    public long retryAtTick() {
        return retryAtTick;
    }

    /**
     * False for any status but TERMINAL_TIMEOUT, though begin also accepts IDLE and RECOVERED.
     */
    public boolean canRetry(long tick) {
        return status == Status.TERMINAL_TIMEOUT && tick >= retryAtTick;
    }

    public boolean active() {
        return status == Status.SEEKING;
    }

    public boolean terminal() {
        return status == Status.TERMINAL_TIMEOUT;
    }

    public void reset() {
        status = Status.IDLE;
        startTick = -1L;
        retryAtTick = -1L;
        elapsedTicks = 0;
    }
}
