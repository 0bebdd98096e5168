/*
 * Sorts each tick's terrain sample into a movement medium, and commits a new medium only after
 * that same classification has held for HYSTERESIS_TICKS observations in a row. The first
 * observation after construction or reset, and any authored-airborne sample, commit at once.
 * observe(long, Observation) turns repeat calls within one game tick into observation-only
 * refreshes, then hands the rest to observe(Observation). snapshot() and the accessors report
 * AIRBORNE while nothing has been observed. generation counts committed changes, and reset()
 * returns all state to unobserved.
 */
package com.quarevik.entity;

import java.util.Objects;

/** Movement-medium classification with hysteresis against single-tick terrain flicker. */
public final class ScorpionMediumRuntime {

  public static final int HYSTERESIS_TICKS = 5;

  public enum Medium {
    GROUNDED,
    WADING,
    SUBMERGED_UNSUPPORTED,
    AIRBORNE
  }

  /** Terrain facts sampled for one tick. */
  public record Observation(boolean solidSupport, boolean fluidOccupied, boolean authoredAirborne) {
    public Medium classify() {
      // Fluid without support is tested before the authored flag, so (false, true, true) is
      // SUBMERGED_UNSUPPORTED even when flagged airborne.
      if (fluidOccupied && !solidSupport) return Medium.SUBMERGED_UNSUPPORTED;
      if (authoredAirborne) return Medium.AIRBORNE;
      if (solidSupport) return fluidOccupied ? Medium.WADING : Medium.GROUNDED;
      return fluidOccupied ? Medium.SUBMERGED_UNSUPPORTED : Medium.AIRBORNE;
    }
  }

  public record Snapshot(
      Medium medium,
      Medium candidate,
      int candidateTicks,
      long generation,
      boolean changed,
      Observation observation) {
    public Snapshot {
      Objects.requireNonNull(medium, "medium");
      Objects.requireNonNull(candidate, "candidate");
      Objects.requireNonNull(observation, "observation");
      if (candidateTicks < 0 || generation < 0L) {
        throw new IllegalArgumentException("invalid medium snapshot");
      }
    }
  }

  private Medium medium;
  private Medium candidate;
  private int candidateTicks;
  private long generation;
  private Observation observation = new Observation(false, false, false);
  private long lastObservedGameTime = Long.MIN_VALUE;

  public Snapshot observe(Observation next) {
    Objects.requireNonNull(next, "medium observation");
    observation = next;
    Medium raw = next.classify();
    boolean changed = false;
    // A null medium means unobserved, so the raw class is committed directly and generation starts
    // at 1.
    if (medium == null) {
      medium = raw;
      candidate = raw;
      candidateTicks = 0;
      generation = 1L;
      changed = true;
    } else if (next.authoredAirborne() && raw != Medium.SUBMERGED_UNSUPPORTED) {
      candidate = raw;
      candidateTicks = 0;
      if (medium != raw) {
        medium = raw;
        // Wrapping to 1 instead of overflowing keeps generation non-negative, which the Snapshot
        // constructor requires.
        generation = generation == Long.MAX_VALUE ? 1L : generation + 1L;
        changed = true;
      }
    } else if (raw == medium) {
      candidate = medium;
      candidateTicks = 0;
    } else {
      // With GROUNDED committed, five WADING samples count 1 to 5 and the fifth commits; one
      // GROUNDED sample in between resets the count.
      if (candidate != raw) {
        candidate = raw;
        candidateTicks = 1;
      } else {
        candidateTicks = Math.min(HYSTERESIS_TICKS, candidateTicks + 1);
      }
      if (candidateTicks >= HYSTERESIS_TICKS) {
        medium = raw;
        candidate = raw;
        candidateTicks = 0;
        generation = generation == Long.MAX_VALUE ? 1L : generation + 1L;
        changed = true;
      }
    }
    return snapshot(changed);
  }

  /** Idempotent same-tick observation: repeated calls within one game tick only refresh the observation. */
  public Snapshot observe(long gameTime, Observation next) {
    if (gameTime < 0L)
      throw new IllegalArgumentException("medium game time must be non-negative");
    Objects.requireNonNull(next, "medium observation");
    // A repeat within the same tick replaces only the stored observation; counters stay put and
    // changed is false.
    if (gameTime == lastObservedGameTime) {
      observation = next;
      return snapshot(false);
    }
    // The initial Long.MIN_VALUE can never equal a checked non-negative time, so the first timed
    // call always classifies.
    lastObservedGameTime = gameTime;
    return observe(next);
  }

  public Snapshot snapshot() {
    // Before any observation this reports AIRBORNE with generation 0 and the default all-false
    // observation.
    Medium current = medium == null ? Medium.AIRBORNE : medium;
    Medium next = candidate == null ? current : candidate;
    return new Snapshot(current, next, candidateTicks, generation, false, observation);
  }

  private Snapshot snapshot(boolean changed) {
    Snapshot current = snapshot();
    return new Snapshot(
        current.medium(),
        current.candidate(),
        current.candidateTicks(),
        current.generation(),
        changed,
        current.observation());
  }

  public Medium medium() {
    return medium == null ? Medium.AIRBORNE : medium;
  }

  public Medium candidate() {
    return candidate == null ? medium() : candidate;
  }

  public int candidateTicks() {
    return candidateTicks;
  }

  public long generation() {
    return generation;
  }

  public void reset() {
    medium = null;
    candidate = null;
    candidateTicks = 0;
    generation = 0L;
    observation = new Observation(false, false, false);
    lastObservedGameTime = Long.MIN_VALUE;
  }
}
