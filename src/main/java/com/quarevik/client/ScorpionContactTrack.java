/*
 * Tracks one foot's ground contact across game ticks as a small state machine, and produces a
 * blended foot target and IK weight. update advances the machine at most once per tick. It plants
 * the foot on a floor point, ramping through ENTER over 4 ticks into SUPPORT. It releases the foot
 * when contact is disallowed or the anchor goes invalid, fading through RELEASE over 5 ticks to
 * FREE, and it completes steps. While supporting, callers check needsStep and call startStep to
 * move the foot over 8 ticks, optionally nudging the landing with adjustLanding. target and weight
 * interpolate between phases with a smoothstep, using partial-tick time.
 */
package com.quarevik.client;

import java.util.ArrayList;
import java.util.List;

final class ScorpionContactTrack {
    /**
     * Phase durations are counted in ticks.
     */
    private static final int ENTER_TICKS = 4;

    private static final int STEP_TICKS = 8;
    private static final int RELEASE_TICKS = 5;
    /**
     * Starting at Long.MIN_VALUE lets the first update through for any tick except Long.MIN_VALUE
     * itself.
     */
    private long lastTick = Long.MIN_VALUE;
    private long transitionTick;
    /**
     * The planted world point, or null while the foot is not planted.
     */
    private ScorpionLegMath.Vec3 anchor;
    private ScorpionLegMath.Vec3 from;
    private ScorpionLegMath.Vec3 to;
    /**
     * The animated foot position when support began, which strain measures against.
     */
    private ScorpionLegMath.Vec3 reference;
    /**
     * The target offset and weight captured at a transition, so ENTER and RELEASE can fade from
     * wherever the foot was.
     */
    private ScorpionLegMath.Vec3 fromOffset = ScorpionLegMath.Vec3.ZERO;
    private double fromWeight;
    private Phase phase = Phase.FREE;
    /**
     * Counts started steps and is never reset in this class.
     */
    private int attempts;
    /**
     * Ticks left before another step may start. update lowers it by one per tick; release sets it
     * to 4 and a finished step to 3.
     */
    private int cooldown;
    private boolean lowFoot;

    /**
     * The landing chosen at step start. The step path eases toward it, and later nudges are added
     * through corrections.
     */
    private ScorpionLegMath.Vec3 initialLanding;
    private final List<LandingCorrection> corrections = new ArrayList<>();

    /**
     * Contact begins below a clearance of 0.24 and ends at 0.38 or above. At 0.30 the result
     * depends on the previous call. attackSupport forces contact regardless of clearance.
     */
    boolean wantsContact(double groundClearance, boolean attackSupport) {
        // hysteresis: once low, the foot stays in contact until it rises higher
        lowFoot = attackSupport || groundClearance < (lowFoot ? 0.38 : 0.24);
        return lowFoot;
    }

    void update(long tick, ScorpionLegMath.Vec3 animated, ScorpionLegMath.Vec3 floor, boolean allowed, boolean anchorValid) {
        // Repeated or older ticks are ignored, so several calls in one tick cannot lower the
        // cooldown twice or advance a phase twice.
        if (tick <= lastTick) {
            return;
        }
        lastTick = tick;
        cooldown = Math.max(0, cooldown - 1);
        // && binds tighter than ||, so this branch runs when contact is disallowed, or when there
        // is neither a floor nor an anchor.
        if (!allowed || floor == null && anchor == null) {
            if (phase != Phase.FREE && phase != Phase.RELEASE) {
                release(animated, tick);
            }
            // RELEASE only times out to FREE inside this branch. If contact is allowed again with
            // a floor, the code below enters ENTER straight from RELEASE.
            if (phase == Phase.RELEASE && tick - transitionTick >= RELEASE_TICKS) {
                phase = Phase.FREE;
            }
            return;
        }
        // A step always runs to its end; finishStep returns false until 8 ticks have passed, even
        // if the anchor became invalid.
        if (phase == Phase.STEP) {
            finishStep(tick, animated);
            return;
        }
        // Releasing clears the anchor, so the block below can plant on the new floor within the
        // same tick.
        if (anchor != null && !anchorValid) {
            release(animated, tick);
        }
        if (anchor == null && floor != null) {
            // The offset and weight are read from the current phase before it changes, so the
            // blend starts where the foot is now. From FREE the offset is zero and the weight is
            // 0; from RELEASE at progress 0 the offset carries over unchanged.
            ScorpionLegMath.Vec3 offset = target(animated, tick, 0) .subtract(animated);
            double strength = weight(tick, 0);
            anchor = floor;
            reference = animated;
            fromOffset = offset;
            fromWeight = strength;
            transitionTick = tick;
            phase = Phase.ENTER;
        }
        // In the tick that started ENTER, the elapsed time is 0, so ENTER always lasts its full 4
        // ticks.
        if (phase == Phase.ENTER && tick - transitionTick >= ENTER_TICKS) {
            phase = Phase.SUPPORT;
            // Resetting the reference makes strain start at zero when support begins.
            reference = animated;
        }
    }

    double strain(ScorpionLegMath.Vec3 animated) {
        // Only horizontal movement counts. Moving 0.3 in x and 0.4 in z gives a strain of 0.5, and
        // height changes are ignored.
        return anchor == null || reference == null
                ? 0.0
                : Math.hypot(animated.x() - reference.x(), animated.z() - reference.z());
    }

    boolean needsStep(ScorpionLegMath.Vec3 animated) {
        // A step is wanted only in SUPPORT, with no cooldown left, and once the foot has drifted
        // more than 0.30 horizontally from its reference.
        return supporting() && cooldown == 0 && strain(animated) > 0.30;
    }

    boolean startStep(long tick, ScorpionLegMath.Vec3 animated, ScorpionLegMath.Vec3 destination) {
        // SUPPORT is not required here; any phase except STEP can start a step once the cooldown
        // is zero.
        if (phase == Phase.STEP || destination == null || cooldown > 0) {
            return false;
        }
        // The start point is read before the phase changes, so the step begins at the foot's
        // current target.
        from = target(animated, tick, 0);
        to = destination;
        initialLanding = destination;
        corrections.clear();
        transitionTick = tick;
        phase = Phase.STEP;
        attempts++;
        return true;
    }

    void release(ScorpionLegMath.Vec3 animated, long tick) {
        // Calling this again while FREE or RELEASE does not restart the fade or the cooldown.
        if (phase == Phase.FREE || phase == Phase.RELEASE) {
            return;
        }
        ScorpionLegMath.Vec3 offset = target(animated, tick, 0) .subtract(animated);
        double strength = weight(tick, 0);
        fromOffset = offset;
        fromWeight = strength;
        anchor = null;
        transitionTick = tick;
        phase = Phase.RELEASE;
        cooldown = 4;
    }

    ScorpionLegMath.Vec3 target(ScorpionLegMath.Vec3 animated, long tick, double partial) {
        if (phase == Phase.STEP) {
            // At t = 0.5 the smoothstep is 0.5, so the foot is midway and lifted by 0.14 *
            // sin²(π/2) = 0.14. At t = 1 the lift is 0 and every correction is fully applied, so
            // the result equals to.
            double t = progress(tick, partial, STEP_TICKS);
            // eased path to the landing point plus a lift arc
            ScorpionLegMath.Vec3 result = from.multiply(1.0 - smooth(t)).add(initialLanding.multiply(smooth(t)))
                    .add(new ScorpionLegMath.Vec3(0, 0.14 * Math.pow(Math.sin(Math.PI * t), 2.0), 0));
            for (LandingCorrection correction : corrections) {
                // Each correction fades in from its own tick to the step's end. For a step started
                // at tick 100, a correction at tick 104 has duration 4, and at tick 106 half of
                // its delta applies.
                double duration = transitionTick + STEP_TICKS - correction.tick;
                double u = Math.max(0.0, Math.min(1.0, (tick + partial - correction.tick) / duration));
                result = result.add(correction.delta.multiply(smooth(u)));
            }
            return result;
        }
        if (phase == Phase.RELEASE) {
            // The captured offset shrinks to zero over 5 ticks, handing the foot back to the
            // animated position.
            return animated.add(fromOffset.multiply(1.0 - smooth(progress(tick, partial, RELEASE_TICKS))));
        }
        if (phase == Phase.ENTER) {
            double t = smooth(progress(tick, partial, ENTER_TICKS));
            // Blends from the animated position plus the captured offset toward the anchor.
            return animated.add(fromOffset).multiply(1.0 - t).add(anchor.multiply(t));
        }
        // SUPPORT holds the anchor; with no anchor the animated position is used.
        return anchor == null ? animated : anchor;
    }

    double weight(long tick, double partial) {
        return switch (phase) {
            case FREE -> 0.0;
            // ENTER ramps the weight from its captured value up to 1, and RELEASE fades it to 0.
            // Starting from 0, ENTER gives a weight of 0.5 halfway through.
            case ENTER -> fromWeight + (1.0 - fromWeight) * smooth(progress(tick, partial, ENTER_TICKS));
            case SUPPORT, STEP -> 1.0;
            case RELEASE -> fromWeight * (1.0 - smooth(progress(tick, partial, RELEASE_TICKS)));
        };
    }

    double weight() {
        // Evaluated at the last processed tick with no partial time.
        return weight(lastTick, 0);
    }

    private double progress(long tick, double partial, int duration) {
        // partial is the fraction of a tick elapsed, and the result is clamped to [0, 1].
        return Math.max(0.0, Math.min(1.0, (tick - transitionTick + partial) / duration));
    }

    double phaseProgress(long tick, double partial) {
        // SUPPORT and FREE fall back to the RELEASE duration.
        return progress(tick, partial,
                phase == Phase.STEP ? STEP_TICKS : phase == Phase.ENTER ? ENTER_TICKS : RELEASE_TICKS);
    }

    private static double smooth(double t) {
        // Smoothstep maps 0 to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends.
        return t * t * (3.0 - 2.0 * t);
    }

    ScorpionLegMath.Vec3 anchor() {
        return anchor;
    }

    void slideAnchor(ScorpionLegMath.Vec3 point) {
        // Ignored outside SUPPORT, so a step or a fade is never moved mid-way.
        if (supporting()) {
            anchor = point;
        }
    }

    double remainingTicks(long tick) {
        // Uses the step length whatever the phase, and never drops below 0.
        return Math.max(0L, STEP_TICKS - (tick - transitionTick));
    }

    void adjustLanding(ScorpionLegMath.Vec3 point) {
        // Ignored unless stepping with more than 3 ticks left, measured at the last processed
        // tick.
        if (!stepping() || remainingTicks(lastTick) <= 3.0) {
            return;
        }
        ScorpionLegMath.Vec3 delta = point.subtract(to);
        // The nudge is scaled by min(0.35, 0.15 / length). A gap of 1.0 moves the landing 0.15,
        // and a gap of 0.2 moves it 0.07 (35%). The switch between the two happens at a gap of
        // about 0.43.
        delta = delta.multiply(Math.min(0.35, 0.15 / Math.max(0.001, delta.length())));
        corrections.add(new LandingCorrection(lastTick, delta));
        // to accumulates the nudges, so the next correction is measured from the adjusted landing.
        to = to.add(delta);
    }

    Phase phase() {
        return phase;
    }

    int attempts() {
        return attempts;
    }

    boolean supporting() {
        return phase == Phase.SUPPORT;
    }

    boolean finishStep(long tick, ScorpionLegMath.Vec3 animated) {
        // transitionTick is left at the step's start, so supportAge after a step counts from when
        // the step began.
        if (!stepping() || tick - transitionTick < STEP_TICKS) {
            return false;
        }
        anchor = to;
        reference = animated;
        phase = Phase.SUPPORT;
        cooldown = 3;
        return true;
    }

    long supportAge(long tick) {
        // Returns 0 in every phase except SUPPORT.
        return supporting() ? Math.max(0L, tick - transitionTick) : 0L;
    }

    boolean stepping() {
        return phase == Phase.STEP;
    }

    enum Phase {
        FREE, ENTER, SUPPORT, STEP, RELEASE
    }

    /**
     * Records the tick a landing nudge was made and its clamped offset, so target can fade that
     * nudge in over the rest of the step.
     */
    private record LandingCorrection(long tick, ScorpionLegMath.Vec3 delta) {
    }
}
