package com.quarevik.client.vfx;

import java.util.Objects;

/**
 * ### FIRING A VISUAL ON AN ANIMATION BEAT
 *
 * Tracks an animation's playback clock between two readings, so a visual can fire
 * exactly when the clock crosses a beat. {@link #at} and {@link #crossed} only report
 * beats that fall between the previous and the current reading, so a beat fires once.
 */
public final class ActionBeats {

    private Object key;
    private double previous = Double.NEGATIVE_INFINITY;
    private double current  = Double.NEGATIVE_INFINITY;

    /**
     * Record where the playback clock now stands.
     *
     * @param key  the current clip's identity; when it changes the window resets
     * @param age  the new playback reading
     */
    public void advance(Object key, double age) {
        if (!Objects.equals(key, this.key)) {
            this.key = key;
            this.previous = age - 1;      // a new clip opens a one-unit window ending at its first reading
        } else {
            this.previous = this.current;
        }
        this.current = age;
    }

    /** Whether the playback clock crossed {@code beat} since the previous reading. */
    public boolean at(double beat) {
        return previous < beat && beat <= current;
    }

    /** Beats crossed of {@code from, from + step, …, to}. Same window as {@link #at}. */
    public int crossed(double from, double to, double step) {
        int fired = 0;
        for (double beat = from; beat <= to + 1e-9; beat += step) {
            if (at(beat)) {
                fired++;
            }
        }
        return fired;
    }

    /** Whether the clock currently sits inside {@code [from, to]}. */
    public boolean within(double from, double to) {
        return current >= from && current <= to;
    }

    public double age() {
        return current;
    }
}
