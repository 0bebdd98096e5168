/*
 * Computes per-tick root-motion displacement for the scorpion action animations and applies it
 * through a caller-supplied collision callback. `profile` maps each animation to a `Plan`. A plan
 * with samples follows its keyframe `Trajectory`, which is linearly interpolated and rotated onto
 * the scorpion's horizontal heading. A plan without samples uses a formula chosen by `Kind`:
 * straight-line progress for charge, side ram and backstep, and a smooth-step height curve for
 * body slam. `Controller` holds one plan and owner between `begin` and `release`. Each `tick`
 * turns cumulative displacement into a bounded delta, passes it to the collision callback and
 * accumulates what was actually applied.
 */
package com.quarevik.combat;

import com.quarevik.entity.ScorpionAnim;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/** Deterministic authored root-motion solver for the scorpion action animations. */
public final class ScorpionRootMotion {

    /** Converts model units (1/32 block) into the combat runtime's blocks. */
    private static final double MODEL_UNITS_TO_BLOCKS = 1D / 32D;

    /**
     * Only static members and nested types are used, so the class is never instantiated.
     */
    private ScorpionRootMotion() {}

    public enum Kind { CHARGE, BODY_SLAM, SIDE_RAM, BACKSTEP, AERIAL_SCISSOR, DRAG_RAKE, ULTIMATE }

    public enum Owner { NONE, ROOT_MOTION, ATTACK, GRAB }

    /** Immutable finite vector. */
    public record Vec3(double x, double y, double z) {
        /**
         * Rejects NaN and infinities, so any `add` or `scale` result that overflows to infinity
         * throws `IllegalArgumentException` instead of producing a non-finite vector.
         */
        public Vec3 {
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z))
                throw new IllegalArgumentException("root motion vector must be finite");
        }
        public static Vec3 zero() { return new Vec3(0D, 0D, 0D); }
        public Vec3 add(Vec3 other) { return new Vec3(x + other.x, y + other.y, z + other.z); }
        public Vec3 subtract(Vec3 other) { return new Vec3(x - other.x, y - other.y, z - other.z); }
        public Vec3 scale(double factor) { return new Vec3(x * factor, y * factor, z * factor); }
        public double length() { return Math.sqrt(x * x + y * y + z * z); }
        /**
         * Drops Y and scales X and Z to unit length, so (3, 5, 4) gives (0.6, 0, 0.8). A vector
         * with no usable horizontal length falls back to (0, 0, -1).
         */
        public Vec3 normalizedHorizontal() {
            double length = Math.sqrt(x * x + z * z);
            if (length < 1.0e-12D) return new Vec3(0D, 0D, -1D);
            return new Vec3(x / length, 0D, z / length);
        }
        /**
         * Builds the perpendicular as (-fz, 0, fx) from the normalized heading, so heading (0, 0,
         * 1) gives (-1, 0, 0) and the fallback heading (0, 0, -1) gives (1, 0, 0).
         */
        public Vec3 rightHorizontal() {
            Vec3 forward = normalizedHorizontal();
            return new Vec3(-forward.z, 0D, forward.x);
        }
    }

    /** Animation-local displacement keyed by a keyframe tick. */
    public record Sample(int tick, Vec3 localDisplacement) {
        /**
         * Ticks must be non-negative, and a displacement is required.
         */
        public Sample {
            if (tick < 0 || localDisplacement == null)
                throw new IllegalArgumentException("invalid root motion sample");
        }
    }

    /** Tick-sorted keyframes, linearly interpolated between neighbouring samples. */
    public record Trajectory(List<Sample> samples) {
        /**
         * Sorts by tick and stores an unmodifiable copy, so callers may pass samples in any order.
         * After sorting, equal ticks are adjacent, so one neighbour comparison finds every
         * duplicate. An empty list is accepted.
         */
        public Trajectory { samples = List.copyOf(Objects.requireNonNull(samples, "samples").stream().sorted(Comparator.comparingInt(Sample::tick)).toList());
            for (int index = 1; index < samples.size(); index++)
                if (samples.get(index - 1).tick() == samples.get(index).tick()) throw new IllegalArgumentException("duplicate root motion sample tick"); }
        public static Trajectory empty() { return new Trajectory(List.of()); }
        /**
         * Ticks before the first sample or after the last hold that endpoint's value. Between
         * samples the value is interpolated. With samples at 21 (zero) and 28 (1.8125, 0, 0), tick
         * 24 gives u = 3/7 and local X ≈ 0.777. The result is then mapped to world axes.
         */
        public Vec3 displacementAt(int tick, Vec3 forward) {
            Objects.requireNonNull(forward, "forward");
            if (samples.isEmpty()) return Vec3.zero();
            if (tick <= samples.get(0).tick()) return toWorld(samples.get(0).localDisplacement(), forward);
            Sample last = samples.get(samples.size() - 1);
            if (tick >= last.tick()) return toWorld(last.localDisplacement(), forward);
            for (int index = 1; index < samples.size(); index++) {
                Sample right = samples.get(index);
                if (tick <= right.tick()) {
                    Sample left = samples.get(index - 1);
                    double u = (double) (tick - left.tick()) / (right.tick() - left.tick());
                    Vec3 local = lerp(left.localDisplacement(), right.localDisplacement(), u);
                    return toWorld(local, forward);
                }
            }
            return toWorld(last.localDisplacement(), forward);
        }
        /**
         * Local X runs along the heading's right vector, Y stays vertical, and Z runs along the
         * heading. Only `forward`'s horizontal direction matters, not its Y or its length.
         */
        private static Vec3 toWorld(Vec3 local, Vec3 forward) {
            Vec3 heading = forward.normalizedHorizontal();
            Vec3 right = heading.rightHorizontal();
            return right.scale(local.x()).add(new Vec3(0D, local.y(), 0D)).add(heading.scale(local.z()));
        }
        private static Vec3 lerp(Vec3 left, Vec3 right, double u) {
            return new Vec3(left.x() + (right.x() - left.x()) * u, left.y() + (right.y() - left.y()) * u,
                left.z() + (right.z() - left.z()) * u);
        }
    }

    /** Animation identity, motion plan and authored model-space track kept together. */
    public record Profile(ScorpionAnim animation, Kind kind, Plan plan, int contactTick,
        int landingTick, List<Sample> authoredModelTrack) {
        /**
         * `contactTick` must be non-negative. `landingTick` may be -1, which is what the profiles
         * without a landing pass. The authored track is copied into an unmodifiable list.
         */
        public Profile {
            Objects.requireNonNull(animation, "animation"); Objects.requireNonNull(kind, "kind"); Objects.requireNonNull(plan, "plan");
            if (contactTick < 0 || landingTick < -1 || authoredModelTrack == null)
                throw new IllegalArgumentException("invalid root motion profile");
            authoredModelTrack = List.copyOf(authoredModelTrack);
        }
    }

    /**
     * Immutable motion parameters. Displacements are relative to the action start tick;
     * positive Z is scorpion-forward and X is scorpion-right.
     */
    public record Plan(Kind kind, int startTick, int endTick, double totalDistance,
        int apexTick, int landingStartTick, int landingEndTick, double peakHeight, Trajectory trajectory) {
        /**
         * Uses an empty trajectory, so `displacementAt` falls through to the formula chosen by
         * `kind`.
         */
        public Plan(Kind kind, int startTick, int endTick, double totalDistance, int apexTick,
            int landingStartTick, int landingEndTick, double peakHeight) {
            this(kind, startTick, endTick, totalDistance, apexTick, landingStartTick,
                landingEndTick, peakHeight, Trajectory.empty());
        }
        /**
         * Every plan needs an ordered, non-negative tick range and a finite, non-negative
         * distance. Only `BODY_SLAM` is checked for start ≤ apex ≤ landing start ≤ landing end and
         * a finite, non-negative peak. Other kinds may therefore pass -1 for those fields.
         */
        public Plan {
            Objects.requireNonNull(kind, "kind"); Objects.requireNonNull(trajectory, "trajectory");
            if (startTick < 0 || endTick < startTick || !Double.isFinite(totalDistance) || totalDistance < 0D)
                throw new IllegalArgumentException("invalid root motion plan");
            if (kind == Kind.BODY_SLAM && (apexTick < startTick || landingStartTick < apexTick
                    || landingEndTick < landingStartTick || !Double.isFinite(peakHeight) || peakHeight < 0D))
                throw new IllegalArgumentException("invalid body slam profile");
        }

        /**
         * Sampled trajectories take priority over every kind formula. For `charge()` (ticks 21 to
         * 26, 4 blocks), tick 21 yields 4/6 ≈ 0.667 blocks forward and tick 26 the full 4.
         */
        public Vec3 displacementAt(int elapsedTick, Vec3 forward) {
            if (!trajectory.samples().isEmpty()) return trajectory.displacementAt(elapsedTick, forward);
            if (kind == Kind.CHARGE) {
                double progress = inclusiveProgress(elapsedTick, startTick, endTick);
                return forward.normalizedHorizontal().scale(totalDistance * progress);
            }
            if (kind == Kind.SIDE_RAM) {
                double progress = inclusiveProgress(elapsedTick, startTick, endTick);
                return forward.rightHorizontal().scale(totalDistance * progress);
            }
            if (kind == Kind.BACKSTEP) {
                double progress = inclusiveProgress(elapsedTick, startTick, endTick);
                return forward.normalizedHorizontal().scale(-totalDistance * progress);
            }
            // Kinds with no formula branch end up here, and `bodyHeightAt` gives them zero, so
            // they only move when they carry samples.
            return new Vec3(0D, bodyHeightAt(elapsedTick), 0D);
        }

        /**
         * Difference between this tick's displacement and the previous tick's. It is zero at or
         * before `startTick - 1`.
         */
        public Vec3 deltaAt(int elapsedTick, Vec3 forward) {
            if (elapsedTick <= startTick - 1) return Vec3.zero();
            return displacementAt(elapsedTick, forward).subtract(displacementAt(elapsedTick - 1, forward));
        }

        /**
         * Height eases up from start to apex and back down to zero at `landingStartTick`, then
         * stays zero. For `bodySlam()`, tick 34 gives 7.1875. Tick 40 gives normalized 6/13 ≈
         * 0.4615, smooth step ≈ 0.4424, and height ≈ 7.1875 × 0.5576 ≈ 4.01.
         */
        public double bodyHeightAt(int elapsedTick) {
            if (kind != Kind.BODY_SLAM || elapsedTick < startTick || elapsedTick >= landingStartTick) return 0D;
            if (elapsedTick <= apexTick)
                return peakHeight * smoothStep(normalized(elapsedTick, startTick, apexTick));
            return peakHeight * (1D - smoothStep(normalized(elapsedTick, apexTick, landingStartTick)));
        }

        /**
         * Counts the start tick as the first step, so motion begins on `start` itself. Six ticks
         * from 21 to 26 give 1/6, 2/6 … 1. When start equals end, the result is 1 at that tick,
         * and the divisor is never below 1.
         */
        private static double inclusiveProgress(int elapsed, int start, int end) {
            if (elapsed < start) return 0D;
            if (elapsed >= end) return 1D;
            return (double) (elapsed - start + 1) / (end - start + 1);
        }
        /**
         * The boundary checks return 0 or 1 before dividing, so start equal to end never divides
         * by zero.
         */
        private static double normalized(int value, int start, int end) {
            if (value <= start) return 0D;
            if (value >= end) return 1D;
            return (double) (value - start) / (end - start);
        }
        /**
         * 3v² − 2v³ maps 0 → 0, 0.5 → 0.5 and 1 → 1, with zero slope at both ends.
         */
        private static double smoothStep(double value) { return value * value * (3D - 2D * value); }
    }

    /** The collision-resolved, owner-tagged displacement applied for one tick. */
    public record MotionStep(Owner owner, int elapsedTick, Vec3 requested, Vec3 applied, boolean blocked) {
        public MotionStep { Objects.requireNonNull(owner, "owner"); Objects.requireNonNull(requested, "requested"); Objects.requireNonNull(applied, "applied"); }
        /**
         * A no-op step with owner `NONE`, returned when the controller is inactive or the tick was
         * already handled.
         */
        public static MotionStep none(int tick) { return new MotionStep(Owner.NONE, tick, Vec3.zero(), Vec3.zero(), false); }
    }

    /**
     * Receives the requested displacement and returns the displacement actually moved, which may
     * be shorter. `Controller.tick` throws if it returns null. `identity` moves exactly as
     * requested.
     */
    @FunctionalInterface
    public interface CollisionAdapter { Vec3 move(Vec3 requested); static CollisionAdapter identity() { return requested -> requested; } }

    /** Forward charge of four blocks over ticks 21 to 26. */
    public static Plan charge() { return new Plan(Kind.CHARGE, 21, 26, 4D, -1, -1, -1, 0D); }

    /** Body slam from tick 21, apex at tick 34, landing over ticks 47 to 50. */
    public static Plan bodySlam() { return new Plan(Kind.BODY_SLAM, 21, 50, 0D, 34, 47, 50, 7.1875D); }

    /** Returns the root-motion profile for an animation. */
    public static Profile profile(ScorpionAnim animation) {
        Objects.requireNonNull(animation, "animation");
        return switch (animation) {
            // The plan is the formula-based `charge()`, and the authored track is only stored
            // alongside it. Passed through `worldTrack`, its −128 Z would become +4 blocks, the
            // same distance `charge()` uses.
            case CLAW_CHARGE -> new Profile(animation, Kind.CHARGE, charge(), 22, -1, List.of(
                new Sample(21, Vec3.zero()), new Sample(26, new Vec3(0D, 0D, -128D))));
            // The authored peak of 230 model units equals 230 / 32 = 7.1875 blocks, the
            // `peakHeight` in `bodySlam()`.
            case CRYSTAL_BODY_SLAM -> new Profile(animation, Kind.BODY_SLAM, bodySlam(), 48, 48,
                List.of(new Sample(21, Vec3.zero()), new Sample(34, new Vec3(0D, 230D, 0D)),
                    new Sample(50, Vec3.zero())));
            // Converted, the track moves 1.8125 blocks along local X by tick 28 and back to zero
            // by tick 30.
            case CRYSTAL_BROADSIDE_RAM -> new Profile(animation, Kind.SIDE_RAM,
                sampled(Kind.SIDE_RAM, 21, 30, worldTrack(List.of(new Sample(21, Vec3.zero()),
                    new Sample(28, new Vec3(58D, 0D, 0D)), new Sample(30, Vec3.zero())))), 28, -1,
                List.of(new Sample(21, Vec3.zero()), new Sample(28, new Vec3(58D, 0D, 0D)),
                    new Sample(30, Vec3.zero())));
            // Converted, the peak at tick 29 is about 1.406 blocks up and 1.8125 blocks against
            // the heading (Z −1.8125), returning to zero by tick 34.
            case BACKSTEP_COUNTER_STING -> new Profile(animation, Kind.BACKSTEP,
                sampled(Kind.BACKSTEP, 21, 34, worldTrack(List.of(new Sample(21, Vec3.zero()),
                    new Sample(29, new Vec3(0D, 44.99D, 58D)), new Sample(34, Vec3.zero())))), 33, -1,
                    List.of(new Sample(21, Vec3.zero()), new Sample(29, new Vec3(0D, 44.99D, 58D)), new Sample(34, Vec3.zero())));
            // Converted, the peak at tick 36 is 3.75 blocks up and 0.9375 blocks along the
            // heading.
            case AERIAL_SCISSOR_CRASH -> new Profile(animation, Kind.AERIAL_SCISSOR,
                sampled(Kind.AERIAL_SCISSOR, 21, 42, worldTrack(List.of(new Sample(21, Vec3.zero()),
                    new Sample(36, new Vec3(0D, 120D, -30D)), new Sample(42, Vec3.zero())))), 41, 41,
                    List.of(new Sample(21, Vec3.zero()), new Sample(36, new Vec3(0D, 120D, -30D)), new Sample(42, Vec3.zero())));
            // Converted, the track reaches 0.625 blocks against the heading at tick 38 and returns
            // over the 40 ticks to 78.
            case PINCER_DRAG_RAKE -> new Profile(animation, Kind.DRAG_RAKE,
                sampled(Kind.DRAG_RAKE, 21, 78, worldTrack(List.of(new Sample(21, Vec3.zero()),
                    new Sample(38, new Vec3(0D, 0D, 20D)), new Sample(78, Vec3.zero())))), 25, -1,
                    List.of(new Sample(21, Vec3.zero()), new Sample(38, new Vec3(0D, 0D, 20D)), new Sample(78, Vec3.zero())));
            // Starts at tick 80 instead of 21. Converted, the peak at tick 105 is about 9.374
            // blocks up and 1.875 blocks along the heading.
            case ULTIMATE_CRYSTAL_CATACLYSM -> new Profile(animation, Kind.ULTIMATE,
                sampled(Kind.ULTIMATE, 80, 115, worldTrack(List.of(new Sample(80, Vec3.zero()),
                    new Sample(105, new Vec3(0D, 299.97D, -60D)), new Sample(115, Vec3.zero())))), 114, 114,
                    List.of(new Sample(80, Vec3.zero()), new Sample(105, new Vec3(0D, 299.97D, -60D)), new Sample(115, Vec3.zero())));
            // A zero-distance charge on tick 0 with no samples, so every displacement it yields is
            // zero.
            default -> new Profile(animation, Kind.CHARGE, new Plan(Kind.CHARGE, 0, 0, 0D, -1, -1, -1, 0D), 0, -1, List.of());
        };
    }

    /**
     * Distance and the body-slam fields are neutral because the non-empty trajectory overrides
     * every kind formula.
     */
    public static Plan sampled(Kind kind, int startTick, int endTick, List<Sample> samples) {
        return new Plan(kind, startTick, endTick, 0D, -1, -1, -1, 0D, new Trajectory(samples));
    }
    /**
     * Formula-only plan: with no samples, displacement comes from `kind` and `distance`.
     */
    private static Plan linear(Kind kind, int startTick, int endTick, double distance) {
        return new Plan(kind, startTick, endTick, distance, -1, -1, -1, 0D);
    }
    /**
     * Negates Z and scales by 1/32, so model (0, 44.99, 58) becomes (0, 1.4059375, −1.8125) in
     * blocks.
     */
    private static List<Sample> worldTrack(List<Sample> authoredModelTrack) {
        return authoredModelTrack.stream().map(sample -> new Sample(sample.tick(),
            new Vec3(sample.localDisplacement().x(), sample.localDisplacement().y(),
                -sample.localDisplacement().z()).scale(MODEL_UNITS_TO_BLOCKS))).toList();
    }

    /** Event-tick application: each authored interval is allocated exactly once. */
    public static final class Controller {
        /**
         * Null while inactive. `active()` also requires a non-`NONE` owner.
         */
        private Plan plan;
        private Owner owner = Owner.NONE;
        /**
         * Last elapsed tick already applied. `begin` sets it to `startTick - 1`, so the first
         * tick's delta is measured from before the action.
         */
        private int previousElapsed;
        /**
         * Heading used for the whole action once set. It is fixed by the three-argument `begin`,
         * `reorientBeforeFirstTranslation`, or the first `tick`.
         */
        private Vec3 lockedForward;
        /**
         * `MAX_VALUE` and `MIN_VALUE` mark a plan with no horizontal motion, so the started and
         * active queries stay false.
         */
        private int firstHorizontalTranslationTick = Integer.MAX_VALUE;
        private int lastHorizontalTranslationTick = Integer.MIN_VALUE;
        /**
         * Set by the first `tick` at or after the window start. After that, reorientation is
         * refused.
         */
        private boolean horizontalTranslationCommitted;
        /**
         * Sum of collision-resolved moves. `tick` compares it with the plan to find the remaining
         * gap.
         */
        private Vec3 appliedCumulative = Vec3.zero();

        /**
         * Refuses to replace an active plan, so `release` must come first. The horizontal window
         * is computed once here from the plan alone.
         */
        public boolean begin(Plan requested, Owner requestedOwner) {
            if (requested == null || requestedOwner == null || requestedOwner == Owner.NONE || active()) return false;
            plan = requested; owner = requestedOwner; previousElapsed = requested.startTick() - 1;
            lockedForward = null;
            int[] horizontalWindow = findHorizontalTranslationWindow(requested);
            firstHorizontalTranslationTick = horizontalWindow[0]; lastHorizontalTranslationTick = horizontalWindow[1];
            horizontalTranslationCommitted = false; appliedCumulative = Vec3.zero(); return true;
        }

        /**
         * Throws on a null `forward` before checking anything else. The heading is locked only if
         * `begin` succeeded.
         */
        public boolean begin(Plan requested, Owner requestedOwner, Vec3 forward) {
            Objects.requireNonNull(forward, "forward");
            if (!begin(requested, requestedOwner)) return false;
            lockedForward = forward.normalizedHorizontal();
            return true;
        }

        /**
         * Allowed only while active, before the heading is committed, and on a tick earlier than
         * the first horizontal movement.
         */
        public boolean reorientBeforeFirstTranslation(int elapsedTick, Vec3 forward) {
            if (!active() || forward == null || horizontalTranslationCommitted || elapsedTick >= firstHorizontalTranslationTick) return false;
            lockedForward = forward.normalizedHorizontal();
            return true;
        }

        /**
         * Repeated or older ticks return a no-op. A skipped tick is not lost: the delta spans from
         * `previousElapsed`, so each authored interval is covered once.
         */
        public MotionStep tick(int elapsedTick, Vec3 forward, CollisionAdapter collision) {
            if (!active() || elapsedTick <= previousElapsed) return MotionStep.none(elapsedTick);
            Objects.requireNonNull(forward, "forward"); Objects.requireNonNull(collision, "collision");
            if (elapsedTick >= firstHorizontalTranslationTick) horizontalTranslationCommitted = true;
            // Without an earlier lock, the heading passed to the first processed tick is kept for
            // the rest of the action.
            if (lockedForward == null) lockedForward = forward.normalizedHorizontal();
            Vec3 desiredCumulative = plan.displacementAt(elapsedTick, lockedForward);
            Vec3 previousDesired = plan.displacementAt(previousElapsed, lockedForward);
            Vec3 authoredDelta = desiredCumulative.subtract(previousDesired);
            // Recovery toward the plan is bounded per axis by this tick's authored delta.
            Vec3 recovery = desiredCumulative.subtract(appliedCumulative);
            // Per axis, the request is the smaller of the gap and this tick's authored delta when
            // both share a sign, otherwise zero. With delta 0.5: gap 1.2 requests 0.5, gap 0.2
            // requests 0.2, and gap −0.3 requests 0.
            Vec3 requested = boundedRecovery(recovery, authoredDelta);
            Vec3 applied = collision.move(requested);
            if (applied == null) throw new IllegalArgumentException("collision adapter returned null");
            appliedCumulative = appliedCumulative.add(applied);
            // Flags the step as blocked when the applied length falls short of the requested
            // length by more than 1e-9.
            boolean blocked = applied.length() + 1.0e-9D < requested.length();
            previousElapsed = elapsedTick;
            return new MotionStep(owner, elapsedTick, requested, applied, blocked);
        }
        /**
         * Restores every field to its initial value, so a new `begin` is accepted.
         */
        public void release() { plan = null; owner = Owner.NONE; previousElapsed = 0; lockedForward = null; firstHorizontalTranslationTick = Integer.MAX_VALUE; lastHorizontalTranslationTick = Integer.MIN_VALUE; horizontalTranslationCommitted = false; appliedCumulative = Vec3.zero(); }
        public boolean active() { return plan != null && owner != Owner.NONE; }
        public Owner owner() { return owner; }
        public Plan plan() { return plan; }

        /** Translation starts at the first tick with authored horizontal displacement. */
        public boolean horizontalTranslationStarted(int elapsedTick) {
            return active() && elapsedTick >= firstHorizontalTranslationTick;
        }

        public boolean horizontalTranslationActive(int elapsedTick) {
            return active() && elapsedTick >= firstHorizontalTranslationTick && elapsedTick <= lastHorizontalTranslationTick;
        }

        /**
         * Evaluates the plan against the fixed heading (0, 0, 1) for each tick from start to end,
         * comparing each with the tick before. Any XZ change longer than 1e-6 counts. `charge()`
         * yields [21, 26], while `bodySlam()` moves only vertically and yields the sentinels.
         */
        private static int[] findHorizontalTranslationWindow(Plan plan) {
            Vec3 referenceForward = new Vec3(0D, 0D, 1D);
            int first = Integer.MAX_VALUE; int last = Integer.MIN_VALUE;
            for (int tick = plan.startTick(); tick <= plan.endTick(); tick++) {
                Vec3 previous = plan.displacementAt(tick - 1, referenceForward);
                Vec3 current = plan.displacementAt(tick, referenceForward);
                double dx = current.x() - previous.x(); double dz = current.z() - previous.z();
                if (dx * dx + dz * dz > 1.0e-12D) { if (first == Integer.MAX_VALUE) first = tick; last = tick; }
            }
            return new int[] { first, last };
        }

        private static Vec3 boundedRecovery(Vec3 recovery, Vec3 authoredDelta) {
            return new Vec3(boundedAxis(recovery.x(), authoredDelta.x()), boundedAxis(recovery.y(), authoredDelta.y()),
                boundedAxis(recovery.z(), authoredDelta.z()));
        }
        /**
         * Returns zero for non-finite input, near-zero values, or opposite signs, so recovery
         * never pushes against the authored direction or past this tick's authored step.
         */
        private static double boundedAxis(double recovery, double authoredDelta) {
            if (!Double.isFinite(recovery) || !Double.isFinite(authoredDelta) || Math.abs(authoredDelta) < 1.0e-12D || Math.abs(recovery) < 1.0e-12D
                || Math.copySign(1D, recovery) != Math.copySign(1D, authoredDelta)) return 0D;
            return Math.copySign(Math.min(Math.abs(recovery), Math.abs(authoredDelta)), recovery);
        }
    }

    /** Client bones are not moved twice when the server entity is already at the root-adjusted position. */
    public static Vec3 clientTranslation(Vec3 authored, boolean serverTracksRoot) {
        // When the server tracks the root, returns zero so the authored offset is not applied on
        // top of the server entity's position.
        Objects.requireNonNull(authored, "authored");
        return serverTracksRoot ? Vec3.zero() : authored;
    }
}
