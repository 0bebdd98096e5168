/*
 * Plans stepping for an eight-legged body that moves its legs in two alternating groups of four,
 * advancing one tick per MotionSample. tick() is the single driver. It handles resets, airborne
 * landings and support-epoch changes, lands due swings, then activates a group, opens each leg's
 * wave slot in rank order and launches swings toward ground-resolved targets, returning an
 * immutable Frame. Per-leg mutable state lives in RuntimeFoot objects that every step reads and
 * writes. IK callers report reach results with reportFootReach for the tick just returned.
 * consumeFootReach folds those reports into contact and recovery state, and it must run before the
 * next tick() because it matches reports against the last planned tick.
 */
package com.quarevik.client.locomotion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Instances are stateful and every call mutates shared fields without synchronization, so one
 * planner follows one body and its calls must not overlap.
 */
public final class AlternatingTetrapodGaitPlanner {
    /**
     * Eight, one per LegId constant; home arrays, runtime feet and frame foot lists are all sized
     * by it and indexed through LegId.ordinal().
     */
    public static final int LEG_COUNT = LegId.values().length;

    /**
     * A wave slot whose probe keeps returning MISS is given up on the fourth consecutive MISS.
     */
    private static final int MAX_WAVE_RETRY_TICKS = 4;
    /**
     * Cap for activeGroupRetryTicks; the active group may yield to an opposite group needing
     * recovery only after this many consecutive ticks have counted that need.
     */
    private static final int MAX_ACTIVE_GROUP_RECOVERY_RETRY_TICKS = 4;
    /**
     * Age in ticks since activation after which an active group that needs recovery, but has no
     * unserved recovery slot, yields to an opposite group needing a step.
     */
    private static final int MAX_RECOVERY_GROUP_AGE_TICKS = 12;
    /**
     * How long a yielded group that still needs recovery is held back from reselection, counted
     * from the yield tick.
     */
    private static final int RECOVERY_YIELD_TICKS = 8;
    /**
     * A recovery target this many ticks old, or set when the body stood at least
     * MAX_RECOVERY_TARGET_BODY_DRIFT_BLOCKS from where it is now, counts as stale.
     */
    private static final int MAX_RECOVERY_TARGET_AGE_TICKS = 16;
    /**
     * Midflight replans a recovery swing may take; the stale check after the third replan retires
     * the swing instead.
     */
    private static final int MAX_RECOVERY_TARGET_REPLANS = 3;
    private static final double MAX_RECOVERY_TARGET_BODY_DRIFT_BLOCKS = 0.65;
    /**
     * Concurrent swing caps chosen by swingBudget: two normally, three when any leg is urgent,
     * four when any swinging foot lands within two ticks.
     */
    private static final int NORMAL_SWING_BUDGET = 2;
    private static final int URGENT_SWING_BUDGET = 3;
    private static final int LANDING_SWING_BUDGET = 4;
    private static final int LANDING_EDGE_RECOVERY_TICKS = 8;
    /**
     * Driver speed in blocks per tick at or above which scheduleFor switches to short swings of
     * five or six ticks, sized to cover FAST_STEP_TRAVEL_BLOCKS.
     */
    private static final double FAST_DRIVER_SPEED = 0.14;
    private static final double FAST_STEP_TRAVEL_BLOCKS = 0.90;
    /**
     * Reach error above this demotes a planted foot in consumeFootReach, and a re-probed contact
     * that moved further than this restarts recovery in revalidateCurrentContacts.
     */
    private static final double CURRENT_CONTACT_POINT_TOLERANCE_BLOCKS = 0.08;
    /**
     * Vertical tolerance used only in revalidateCurrentContacts; it catches a height change even
     * when the total displacement stays within the point tolerance.
     */
    private static final double CURRENT_CONTACT_HEIGHT_TOLERANCE_BLOCKS = 0.05;

    /**
     * The two tetrapod groups; finishGroupIfComplete hands the turn to other(), so completed waves
     * alternate between A and B.
     */
    public enum Group {
        A,
        B;

        public Group other() {
            return this == A ? B : A;
        }
    }

    /**
     * Group A holds R1, R3, L2 and L4 and group B holds R2, R4, L1 and L3, two legs per side
     * letter in each. waveRank fixes launch order inside a group: rank 0 opens its slot when the
     * group starts and rank n opens n wave delays later.
     */
    public enum LegId {
        R1(Group.A, 3),
        R2(Group.B, 2),
        R3(Group.A, 1),
        R4(Group.B, 0),
        L1(Group.B, 3),
        L2(Group.A, 2),
        L3(Group.B, 1),
        L4(Group.A, 0);

        private final Group group;
        private final int waveRank;

        LegId(Group group, int waveRank) {
            this.group = group;
            this.waveRank = waveRank;
        }

        public Group group() {
            return group;
        }

        public int waveRank() {
            return waveRank;
        }
    }

    public enum FootPhase {
        PLANTED,
        SWINGING
    }

    /**
     * Recovery lifecycle: NEEDS_SWING waits for a wave slot, SWINGING is in flight, and
     * AWAITING_TERMINAL has landed and waits for a terminal contact report with its attempt id,
     * which returns it to NONE.
     */
    public enum RecoveryState {
        NONE,
        NEEDS_SWING,
        SWINGING,
        AWAITING_TERMINAL
    }

    /**
     * Immutable point in world blocks. The compact constructor rejects NaN and infinite
     * components, so any arithmetic result that overflows to infinity throws
     * IllegalArgumentException.
     */
    public record Vec3(double x, double y, double z) {
        public static final Vec3 ZERO = new Vec3(0.0, 0.0, 0.0);

        public Vec3 {
            if (!isFinite(x) || !isFinite(y) || !isFinite(z)) {
                throw new IllegalArgumentException("vector components must be finite");
            }
        }

        public Vec3 add(Vec3 other) {
            return new Vec3(x + other.x, y + other.y, z + other.z);
        }

        public Vec3 subtract(Vec3 other) {
            return new Vec3(x - other.x, y - other.y, z - other.z);
        }

        public Vec3 scale(double amount) {
            return new Vec3(x * amount, y * amount, z * amount);
        }

        /**
         * Drops height; step and trigger distances in the planner use full 3D distance, while
         * speeds and radii use the horizontal length.
         */
        public Vec3 horizontal() {
            return new Vec3(x, 0.0, z);
        }

        public double lengthSquared() {
            return x * x + y * y + z * z;
        }

        public double distanceTo(Vec3 other) {
            return subtract(other).length();
        }

        public double length() {
            return Math.sqrt(lengthSquared());
        }

        public double horizontalLength() {
            return Math.sqrt(x * x + z * z);
        }

        /**
         * Linear interpolation: amount 0 gives this point, 1 the other, and values outside [0, 1]
         * extrapolate. Swing curves pass a progress already clamped to [0, 1].
         */
        public Vec3 lerp(Vec3 other, double amount) {
            return new Vec3(
                x + (other.x - x) * amount,
                y + (other.y - y) * amount,
                z + (other.z - z) * amount
            );
        }

        /**
         * Below 1e-9 horizontal length the direction is undefined, so ZERO is returned instead of
         * dividing; e.g. (3, 5, 4) gives (0.6, 0, 0.8).
         */
        public Vec3 normalizedHorizontal() {
            double length = horizontalLength();
            return length < 1.0e-9 ? ZERO : new Vec3(x / length, 0.0, z / length);
        }

        public boolean isFinite() {
            return isFinite(x) && isFinite(y) && isFinite(z);
        }

        private static boolean isFinite(double value) {
            return Double.isFinite(value);
        }
    }

    /**
     * Planner tuning in blocks and ticks; scheduleFor draws its limits from here, and
     * scheduleWaveSlots draws its support floor.
     */
    public record PlannerConfig(
        double baseTriggerDistanceBlocks,
        double nominalStepDistanceBlocks,
        int minimumSwingTicks,
        int maximumSwingTicks,
        int baseWaveDelayTicks,
        int minimumWaveDelayTicks,
        int maximumWaveDelayTicks,
        double linearMotionEpsilonBlocksPerTick,
        double angularMotionEpsilonRadiansPerTick,
        int blendTicks,
        int minimumPlantedFeet,
        double teleportResetDistanceBlocks,
        double baseLiftBlocks,
        double maximumLiftBlocks,
        double speedTriggerGain,
        double minimumTriggerDistanceBlocks,
        double maximumTriggerDistanceBlocks,
        double minimumDriverSpeedBlocksPerTick
    ) {
        public PlannerConfig {
            if (!Double.isFinite(baseTriggerDistanceBlocks)
                || !Double.isFinite(nominalStepDistanceBlocks)
                || !Double.isFinite(linearMotionEpsilonBlocksPerTick)
                || !Double.isFinite(angularMotionEpsilonRadiansPerTick)
                || !Double.isFinite(teleportResetDistanceBlocks)
                || !Double.isFinite(baseLiftBlocks)
                || !Double.isFinite(maximumLiftBlocks)
                || !Double.isFinite(speedTriggerGain)
                || !Double.isFinite(minimumTriggerDistanceBlocks)
                || !Double.isFinite(maximumTriggerDistanceBlocks)
                || !Double.isFinite(minimumDriverSpeedBlocksPerTick)) {
                throw new IllegalArgumentException("planner config must be finite");
            }
            // Ranges must be non-empty with the base wave delay inside its range. blendTicks must
            // be at least one so updateBlend never divides by zero, and minimumPlantedFeet must
            // lie in [4, LEG_COUNT].
            if (baseTriggerDistanceBlocks <= 0.0 || nominalStepDistanceBlocks <= 0.0
                || minimumSwingTicks < 1 || maximumSwingTicks < minimumSwingTicks
                || minimumWaveDelayTicks < 0 || maximumWaveDelayTicks < minimumWaveDelayTicks
                || baseWaveDelayTicks < minimumWaveDelayTicks || baseWaveDelayTicks > maximumWaveDelayTicks
                || linearMotionEpsilonBlocksPerTick < 0.0 || angularMotionEpsilonRadiansPerTick < 0.0
                || blendTicks < 1 || minimumPlantedFeet < 4 || minimumPlantedFeet > LEG_COUNT
                || teleportResetDistanceBlocks <= 0.0 || baseLiftBlocks < 0.0
                || maximumLiftBlocks < baseLiftBlocks || minimumTriggerDistanceBlocks <= 0.0
                || maximumTriggerDistanceBlocks < minimumTriggerDistanceBlocks
                || minimumDriverSpeedBlocksPerTick <= 0.0) {
                throw new IllegalArgumentException("invalid planner config");
            }
        }

        /**
         * With these values ownership blends in over four one-tick samples. From full support only
         * two supported feet can be lifted at once, since a third lift would leave five of eight,
         * below the floor of six.
         */
        public static PlannerConfig defaults() {
            return new PlannerConfig(
                0.30,
                0.25,
                8,
                12,
                1,
                0,
                2,
                0.002,
                Math.toRadians(0.15),
                4,
                6,
                3.5,
                0.16,
                0.25,
                0.30,
                0.20,
                0.90,
                0.02
            );
        }
    }

    /**
     * One tick of body state fed to tick(); homeFeet holds one home point per leg, indexed by
     * LegId ordinal.
     */
    public record MotionSample(
        long tick,
        Vec3 bodyPosition,
        double bodyYawRadians,
        Vec3 linearVelocity,
        double angularVelocityRadiansPerTick,
        Vec3[] homeFeet,
        boolean teleport,
        boolean attackActive,
        ScorpionAttackFootProfile.ActionFrame actionFrame,
        ScorpionSupportMath.Medium medium,
        long supportGeneration,
        boolean actionPrep
    ) {
        /**
         * Legacy form: an active attack maps to an action frame from
         * ScorpionAttackFootProfile.frame, otherwise to idle(0). Medium is DRY, support generation
         * 0 and action prep off.
         */
        public MotionSample(
            long tick,
            Vec3 bodyPosition,
            double bodyYawRadians,
            Vec3 linearVelocity,
            double angularVelocityRadiansPerTick,
            Vec3[] homeFeet,
            boolean teleport,
            boolean attackActive
        ) {
            this(
                tick,
                bodyPosition,
                bodyYawRadians,
                linearVelocity,
                angularVelocityRadiansPerTick,
                homeFeet,
                teleport,
                attackActive,
                attackActive
                    ? ScorpionAttackFootProfile.frame("legacy_attack", 0, 1, 0L, true)
                    : ScorpionAttackFootProfile.idle(0L),
                ScorpionSupportMath.Medium.DRY,
                0L,
                false
            );
        }

        /**
         * Keeps the given action frame and medium but fixes support generation 0 and no action
         * prep, so for these samples only a medium change triggers revalidation.
         */
        public MotionSample(
            long tick,
            Vec3 bodyPosition,
            double bodyYawRadians,
            Vec3 linearVelocity,
            double angularVelocityRadiansPerTick,
            Vec3[] homeFeet,
            boolean teleport,
            boolean attackActive,
            ScorpionAttackFootProfile.ActionFrame actionFrame,
            ScorpionSupportMath.Medium medium
        ) {
            this(
                tick,
                bodyPosition,
                bodyYawRadians,
                linearVelocity,
                angularVelocityRadiansPerTick,
                homeFeet,
                teleport,
                attackActive,
                actionFrame,
                medium,
                0L,
                false
            );
        }

        public MotionSample {
            Objects.requireNonNull(bodyPosition, "bodyPosition");
            Objects.requireNonNull(linearVelocity, "linearVelocity");
            Objects.requireNonNull(homeFeet, "homeFeet");
            Objects.requireNonNull(actionFrame, "actionFrame");
            Objects.requireNonNull(medium, "medium");
            if (!Double.isFinite(bodyYawRadians)
                || !Double.isFinite(angularVelocityRadiansPerTick)
                || homeFeet.length != LEG_COUNT) {
                throw new IllegalArgumentException("invalid motion sample");
            }
            for (Vec3 home : homeFeet) {
                Objects.requireNonNull(home, "homeFeet cannot contain null");
            }
            // Copied on the way in, matching the clone in homeFeet(), so later writes to the
            // caller's array cannot alter a recorded sample; a shallow copy is enough because Vec3
            // is immutable.
            homeFeet = homeFeet.clone();
        }

        public Vec3 home(LegId leg) {
            return homeFeet[leg.ordinal()];
        }

        public Vec3[] homeFeet() {
            return homeFeet.clone();
        }
    }

    /**
     * Only SUPPORTED counts as contact; the other three mark a foot as needing recovery wherever
     * the planner stores them as contact status.
     */
    public enum GroundStatus {
        SUPPORTED,
        MISS,
        UNSUPPORTED,
        UNVERIFIED
    }

    /**
     * A SUPPORTED result must carry a finite foot. Other statuses may carry one, but the planner
     * reads the foot only from supported results.
     */
    public record GroundResult(GroundStatus status, Vec3 foot) {
        public GroundResult {
            Objects.requireNonNull(status, "status");
            if (status == GroundStatus.SUPPORTED) {
                Objects.requireNonNull(foot, "supported ground result requires a foot");
                if (!foot.isFinite()) {
                    throw new IllegalArgumentException("supported ground result must be finite");
                }
            } else if (foot != null && !foot.isFinite()) {
                throw new IllegalArgumentException("ground result foot must be finite when present");
            }
        }

        public static GroundResult supported(Vec3 foot) {
            return new GroundResult(GroundStatus.SUPPORTED, foot);
        }

        public static GroundResult miss() {
            return new GroundResult(GroundStatus.MISS, null);
        }

        public static GroundResult unsupported() {
            return new GroundResult(GroundStatus.UNSUPPORTED, null);
        }

        public static GroundResult unverified() {
            return new GroundResult(GroundStatus.UNVERIFIED, null);
        }

        public boolean supported() {
            return status == GroundStatus.SUPPORTED;
        }
    }

    /**
     * Snaps a requested foot point to terrain for a leg; resolveGround treats a null return as
     * MISS.
     */
    @FunctionalInterface
    public interface GroundResolver {
        GroundResult resolve(LegId leg, Vec3 requestedFoot, MotionSample sample);

        /**
         * Accepts every request unchanged, so contacts stay SUPPORTED and revalidation never finds
         * a moved point.
         */
        static GroundResolver identity() {
            return (leg, requestedFoot, sample) -> GroundResult.supported(requestedFoot);
        }
    }

    /**
     * Per-leg timing derived by scheduleFor from current speed: the distance from home that starts
     * a step, swing length, spacing between sibling slots, landing lookahead and peak lift.
     */
    public record StepSchedule(
        double driverSpeedBlocksPerTick,
        double triggerDistanceBlocks,
        int swingDurationTicks,
        int waveDelayTicks,
        int lookAheadTicks,
        double liftBlocks
    ) {
        public StepSchedule {
            if (!Double.isFinite(driverSpeedBlocksPerTick)
                || !Double.isFinite(triggerDistanceBlocks)
                || !Double.isFinite(liftBlocks)
                || driverSpeedBlocksPerTick <= 0.0 || triggerDistanceBlocks <= 0.0
                || swingDurationTicks < 1 || waveDelayTicks < 0 || lookAheadTicks < 1
                || liftBlocks < 0.0) {
                throw new IllegalArgumentException("invalid step schedule");
            }
        }
    }

    /**
     * Snapshot of one leg for a frame. For a planted foot, stepTo carries the staged recovery
     * target, or the planted point when none exists, and progress is 1.0. For a swinging foot,
     * desiredFoot is the lifted point on the current arc.
     */
    public record FootPlan(
        LegId leg,
        Group group,
        int waveRank,
        FootPhase phase,
        Vec3 plantedFoot,
        Vec3 stepFrom,
        Vec3 stepTo,
        Vec3 desiredFoot,
        double progress,
        int swingDurationTicks,
        double liftBlocks,
        GroundStatus currentContactStatus,
        GroundStatus landingProbeStatus,
        long stepAttemptId,
        boolean recoveryAttempt,
        RecoveryState recoveryState,
        Vec3 recoveryTarget,
        long recoveryTargetAgeTicks
    ) {
        /**
         * Short form for plans without recovery data: attempt id 0, no recovery attempt, state
         * NONE, no target and age 0.
         */
        public FootPlan(
            LegId leg,
            Group group,
            int waveRank,
            FootPhase phase,
            Vec3 plantedFoot,
            Vec3 stepFrom,
            Vec3 stepTo,
            Vec3 desiredFoot,
            double progress,
            int swingDurationTicks,
            double liftBlocks,
            GroundStatus currentContactStatus,
            GroundStatus landingProbeStatus
        ) {
            this(
                leg,
                group,
                waveRank,
                phase,
                plantedFoot,
                stepFrom,
                stepTo,
                desiredFoot,
                progress,
                swingDurationTicks,
                liftBlocks,
                currentContactStatus,
                landingProbeStatus,
                0L,
                false,
                RecoveryState.NONE,
                null,
                0L
            );
        }

        public FootPlan {
            Objects.requireNonNull(leg, "leg");
            Objects.requireNonNull(group, "group");
            Objects.requireNonNull(phase, "phase");
            Objects.requireNonNull(plantedFoot, "plantedFoot");
            Objects.requireNonNull(stepFrom, "stepFrom");
            Objects.requireNonNull(stepTo, "stepTo");
            Objects.requireNonNull(desiredFoot, "desiredFoot");
            Objects.requireNonNull(currentContactStatus, "currentContactStatus");
            Objects.requireNonNull(landingProbeStatus, "landingProbeStatus");
            Objects.requireNonNull(recoveryState, "recoveryState");
            // progress is the fraction of the swing done and must stay in [0, 1]; attempt ids and
            // target age are counters and cannot be negative.
            if (!Double.isFinite(progress) || progress < 0.0 || progress > 1.0
                || stepAttemptId < 0L || recoveryTargetAgeTicks < 0L) {
                throw new IllegalArgumentException("invalid step progress");
            }
            if (recoveryTarget != null && !recoveryTarget.isFinite()) {
                throw new IllegalArgumentException("recovery target must be finite");
            }
        }

        public boolean swinging() {
            return phase == FootPhase.SWINGING;
        }

        public boolean groundSupported() {
            return currentContactStatus == GroundStatus.SUPPORTED;
        }

        public boolean contactSupported() {
            return currentContactStatus == GroundStatus.SUPPORTED;
        }

        public boolean landingSupported() {
            return landingProbeStatus == GroundStatus.SUPPORTED;
        }

        public boolean awaitingTerminal() {
            return recoveryState == RecoveryState.AWAITING_TERMINAL;
        }

        @Deprecated
        public GroundStatus groundStatus() {
            return currentContactStatus;
        }
    }

    /**
     * Immutable planner output for one tick. plantedFeet counts every foot not swinging, whatever
     * its contact, while supportedPlantedFeet counts only those with SUPPORTED contact, hence the
     * bound between them.
     */
    public record Frame(
        long tick,
        Group activeGroup,
        Group nextGroup,
        double proceduralBlendWeight,
        boolean motionActive,
        double linearSpeedBlocksPerTick,
        double maximumAngularArcSpeedBlocksPerTick,
        int plantedFeet,
        int supportedPlantedFeet,
        boolean teleportReset,
        boolean ownershipRebased,
        boolean schedulingPaused,
        boolean attackActive,
        List<FootPlan> feet,
        ScorpionAttackFootProfile.ActionFrame actionFrame,
        ScorpionSupportMath.SupportState supportState,
        long activeGroupAgeTicks,
        int activeGroupRetryTicks
    ) {
        /**
         * Legacy form: idle action frame, zero diagnostics, and a support state rebuilt from the
         * given feet by legacySupportState.
         */
        public Frame(
            long tick,
            Group activeGroup,
            Group nextGroup,
            double proceduralBlendWeight,
            boolean motionActive,
            double linearSpeedBlocksPerTick,
            double maximumAngularArcSpeedBlocksPerTick,
            int plantedFeet,
            int supportedPlantedFeet,
            boolean teleportReset,
            boolean ownershipRebased,
            boolean schedulingPaused,
            boolean attackActive,
            List<FootPlan> feet
        ) {
            this(
                tick,
                activeGroup,
                nextGroup,
                proceduralBlendWeight,
                motionActive,
                linearSpeedBlocksPerTick,
                maximumAngularArcSpeedBlocksPerTick,
                plantedFeet,
                supportedPlantedFeet,
                teleportReset,
                ownershipRebased,
                schedulingPaused,
                attackActive,
                feet,
                ScorpionAttackFootProfile.idle(0L),
                legacySupportState(feet),
                0L,
                0
            );
        }

        public Frame {
            if (!Double.isFinite(proceduralBlendWeight) || proceduralBlendWeight < 0.0
                || proceduralBlendWeight > 1.0 || !Double.isFinite(linearSpeedBlocksPerTick)
                || !Double.isFinite(maximumAngularArcSpeedBlocksPerTick)) {
                throw new IllegalArgumentException("invalid planner frame");
            }
            if (activeGroupAgeTicks < 0L || activeGroupRetryTicks < 0) {
                throw new IllegalArgumentException("invalid active group diagnostics");
            }
            // List.copyOf stores an unmodifiable copy and rejects null entries, so later changes
            // to the caller's list do not reach the frame.
            feet = List.copyOf(feet);
            Objects.requireNonNull(actionFrame, "actionFrame");
            Objects.requireNonNull(supportState, "supportState");
            if (feet.size() != LEG_COUNT || plantedFeet < 0 || plantedFeet > LEG_COUNT
                || supportedPlantedFeet < 0 || supportedPlantedFeet > plantedFeet) {
                throw new IllegalArgumentException("invalid foot frame");
            }
        }

        /**
         * Relies on feet being ordered by LegId ordinal, which is how frame() builds the list.
         */
        public FootPlan foot(LegId leg) {
            return feet.get(leg.ordinal());
        }

        public List<LegId> swingingLegs() {
            List<LegId> result = new ArrayList<>();
            for (FootPlan foot : feet) {
                if (foot.swinging()) {
                    result.add(foot.leg());
                }
            }
            return Collections.unmodifiableList(result);
        }

        public ScorpionSupportMath.Environment environment() {
            return supportState.environment();
        }

        public boolean supportStable() {
            return supportState.stable();
        }

        /**
         * Classifies with DRY medium and the origin as body point; only non-swinging feet with
         * SUPPORTED contact become contacts.
         */
        private static ScorpionSupportMath.SupportState legacySupportState(List<FootPlan> feet) {
            List<ScorpionSupportMath.Vec3> contacts = new ArrayList<>();
            for (FootPlan foot : feet) {
                if (foot.currentContactStatus() == GroundStatus.SUPPORTED && !foot.swinging()) {
                    Vec3 point = foot.plantedFoot();
                    contacts.add(new ScorpionSupportMath.Vec3(point.x(), point.y(), point.z()));
                }
            }
            return ScorpionSupportMath.classify(
                ScorpionSupportMath.Medium.DRY,
                contacts,
                new ScorpionSupportMath.Vec3(0.0, 0.0, 0.0)
            );
        }
    }

    /**
     * Mutable per-leg state owned by the planner. planted is the resting point. stepFrom, stepTo,
     * schedule and stepStartTick describe the swing in flight and are collapsed by clearStep. The
     * observed fields buffer one tick of reach reports until consumeFootReach applies them.
     */
    private static final class RuntimeFoot {
        private Vec3 planted = Vec3.ZERO;
        private Vec3 stepFrom = Vec3.ZERO;
        private Vec3 stepTo = Vec3.ZERO;
        private StepSchedule schedule;
        private long stepStartTick;
        private boolean swinging;
        /**
         * Set once the leg has used its slot in the active group's wave; finishGroupIfComplete
         * needs it set on every leg of the group.
         */
        private boolean waveSlotConsumed;
        private int waveRetryTicks;
        /**
         * Requests a recovery step; group selection and slot scheduling treat it as a reason to
         * step even when the foot is close to home.
         */
        private boolean reachRecoveryRequired;
        private long observedReachTick = Long.MIN_VALUE;
        private double observedMaxReachError;
        private boolean observedReachClamped;
        private boolean observedInvalidSolve;
        private Vec3 observedAppliedFootWorld;
        // Applied foot point from an invalid solve; the next recovery swing or landing starts from it.
        private Vec3 recoveryVisualOrigin;
        /**
         * Incremented at each launch and each midflight replan. Reports quoting an older id are
         * ignored for swinging or recovering feet, and terminal reports must match it exactly.
         */
        private long activeAttemptId;
        /**
         * Attempt id of the latest invalid IK report, or -1 when none; a match with
         * activeAttemptId makes the current swing's landing invalid.
         */
        private long invalidAttemptId = -1L;
        private boolean recoveryAttempt;
        /**
         * Target staged by revalidation or an airborne landing before a swing exists;
         * scheduleWaveSlots prefers it over recoveryTarget and over a predicted point.
         */
        private Vec3 pendingRecoveryTarget;
        private Vec3 recoveryTarget;
        private long recoveryTargetStartTick = Long.MIN_VALUE;
        private Vec3 recoveryTargetBodyPosition;
        private int recoveryTargetReplans;
        private RecoveryState recoveryState = RecoveryState.NONE;
        /**
         * Tick at which a recovery swing landed; scheduleWaveSlots waits through that tick for a
         * terminal report and restarts the recovery on any later tick.
         */
        private long awaitingTerminalSinceTick = Long.MIN_VALUE;
        /**
         * Feet start UNVERIFIED until establishContactFromHome probes them on the first tick.
         */
        private GroundStatus currentContactStatus = GroundStatus.UNVERIFIED;
        private GroundStatus landingProbeStatus = GroundStatus.UNVERIFIED;
    }

    private final PlannerConfig config;
    private final GroundResolver groundResolver;
    /**
     * Both containers hold the same RuntimeFoot objects: the array for plain iteration, the map
     * for lookup by leg.
     */
    private final RuntimeFoot[] runtime = new RuntimeFoot[LEG_COUNT];
    private final Map<LegId, RuntimeFoot> runtimeByLeg = new EnumMap<>(LegId.class);

    private boolean initialized;
    private boolean suppressed;
    /**
     * True while the action forbids procedural planting; the first owned tick after it clears the
     * scheduling hold.
     */
    private boolean attackSuspended;
    /**
     * Blocks group scheduling until the blend weight reaches 1, after a rebase or an initial tick
     * without ownership.
     */
    private boolean holdSchedulingUntilBlend;
    private long lastTick = Long.MIN_VALUE;
    private Vec3 lastBodyPosition = Vec3.ZERO;
    /**
     * Tick and body position of the last reset, used by isSameResetObservation to recognise a
     * repeated teleport sample.
     */
    private long lastResetTick = Long.MIN_VALUE;
    private Vec3 lastResetBodyPosition = Vec3.ZERO;

    /**
     * Weight from 0 to 1 of procedural foot ownership, moved by updateBlend in steps of elapsed
     * ticks over blendTicks; slots open only at full weight.
     */
    private double proceduralBlendWeight;
    private Group activeGroup;
    /**
     * Group preferred by the next activation when no turn overrides it; finishGroupIfComplete
     * flips it after each completed wave.
     */
    private Group nextGroup = Group.A;
    /**
     * Turn direction, +1 or -1, whose danger-side group has already been started; 0 when no turn
     * priority is recorded.
     */
    private int turnPriorityDirection;
    private long groupStartTick = Long.MIN_VALUE;
    /**
     * Smallest wave delay among the active group's legs, captured at activation and multiplied by
     * wave rank to space slot openings.
     */
    private int groupWaveDelayTicks;
    private int activeGroupRetryTicks;
    private Group yieldedRecoveryGroup;
    private long recoveryYieldUntilTick = Long.MIN_VALUE;
    /**
     * Group that yielded with its consumed slots kept; reselecting it skips the slot reset in
     * activateGroup.
     */
    private Group pausedGroup;
    private boolean teleportResetThisFrame;
    private boolean ownershipRebasedThisFrame;
    private ScorpionSupportMath.Medium lastMedium;
    private long lastSupportGeneration = Long.MIN_VALUE;
    /**
     * Last tick on which revalidateCurrentContacts probed; it limits probing to one pass per tick.
     */
    private long lastCurrentValidationTick = Long.MIN_VALUE;
    /**
     * Airborne state of the previous sample; a change from true to false is the landing edge that
     * stages recovery for every foot.
     */
    private boolean lastActionAirborne;
    private long lastActionEpoch = Long.MIN_VALUE;
    private long lastAirborneLandingTick = Long.MIN_VALUE;

    /**
     * Default config with a ground resolver that accepts every requested point.
     */
    public AlternatingTetrapodGaitPlanner() {
        this(PlannerConfig.defaults(), GroundResolver.identity());
    }

    public AlternatingTetrapodGaitPlanner(PlannerConfig config, GroundResolver groundResolver) {
        this.config = Objects.requireNonNull(config, "config");
        this.groundResolver = Objects.requireNonNull(groundResolver, "groundResolver");
        for (LegId leg : LegId.values()) {
            RuntimeFoot foot = new RuntimeFoot();
            runtime[leg.ordinal()] = foot;
            runtimeByLeg.put(leg, foot);
        }
    }

    public PlannerConfig config() {
        return config;
    }

    public boolean reportFootReach(
        LegId leg,
        long simulationTick,
        double actualErrorBlocks,
        boolean clamped
    ) {
        return reportFootReach(leg, simulationTick, actualErrorBlocks, clamped, false, false, -1L);
    }

    /**
     * Accepts reach/IK information only for the tick of the latest planner frame. The planner owns
     * the later retarget or rollback decision.
     */
    public boolean reportFootReach(
        LegId leg,
        long simulationTick,
        double actualErrorBlocks,
        boolean clamped,
        boolean invalidSolution
    ) {
        return reportFootReach(
            leg,
            simulationTick,
            actualErrorBlocks,
            clamped,
            invalidSolution,
            false,
            -1L
        );
    }

    /**
     * With attemptId -1 an invalid report refers to the current attempt, while a terminal report
     * with -1 is rejected.
     */
    public boolean reportFootReach(
        LegId leg,
        long simulationTick,
        double actualErrorBlocks,
        boolean clamped,
        boolean invalidSolution,
        boolean terminalContact,
        long attemptId
    ) {
        return reportFootReach(
            leg,
            simulationTick,
            actualErrorBlocks,
            clamped,
            invalidSolution,
            terminalContact,
            attemptId,
            null
        );
    }

    /**
     * For invalid visual feedback, {@code appliedFootWorld} may be the physics-clamped origin, which
     * the fresh recovery begins from. Reports for another tick, for a stale attempt, or for a foot
     * without supported planted contact return false.
     */
    public boolean reportFootReach(
        LegId leg,
        long simulationTick,
        double actualErrorBlocks,
        boolean clamped,
        boolean invalidSolution,
        boolean terminalContact,
        long attemptId,
        Vec3 appliedFootWorld
    ) {
        // Reports only buffer reach error and clamping for consumeFootReach; invalid and terminal
        // reports change recovery state at once. Arguments are checked before the tick check, so a
        // malformed report throws even when it would have been ignored.
        Objects.requireNonNull(leg, "leg");
        if (!Double.isFinite(actualErrorBlocks) || actualErrorBlocks < 0.0) {
            throw new IllegalArgumentException("actual foot error must be finite and non-negative");
        }
        if (appliedFootWorld != null && !appliedFootWorld.isFinite()) {
            throw new IllegalArgumentException("applied foot point must be finite");
        }
        // Accepted only for the tick of the latest frame; e.g. after tick(41) a report for tick 40
        // or 42 returns false.
        if (!initialized || simulationTick != lastTick) {
            return false;
        }
        RuntimeFoot foot = runtimeByLeg.get(leg);
        // An invalid solve marks recovery at once, but a planted foot keeps its contact status
        // until consumeFootReach demotes it.
        if (invalidSolution) {
            long reportedAttempt = attemptId >= 0L ? attemptId : foot.activeAttemptId;
            // A mismatched id is rejected only while the foot swings or already recovers; an idle
            // foot accepts any id and records it.
            if (reportedAttempt != foot.activeAttemptId && (foot.swinging || foot.recoveryAttempt)) {
                return false;
            }
            foot.observedInvalidSolve = true;
            foot.invalidAttemptId = reportedAttempt;
            if (appliedFootWorld != null) {
                foot.observedAppliedFootWorld = appliedFootWorld;
            }
            foot.reachRecoveryRequired = true;
            foot.recoveryAttempt = true;
            foot.recoveryState = foot.swinging
                ? RecoveryState.SWINGING
                : RecoveryState.NEEDS_SWING;
            // A planted foot reopens its slot and drops staged targets so the recovery is
            // scheduled afresh. A swinging foot keeps both, and completeSwing judges its landing
            // invalid.
            if (!foot.swinging) {
                foot.waveSlotConsumed = false;
                foot.waveRetryTicks = 0;
                clearRecoveryTarget(foot);
            }
            return true;
        }
        // A terminal contact closes a landed recovery only for a planted foot in
        // AWAITING_TERMINAL, with a supported landing probe and the exact active attempt id.
        if (terminalContact) {
            if (foot.swinging
                || attemptId < 0L
                || attemptId != foot.activeAttemptId
                || !foot.recoveryAttempt
                || foot.recoveryState != RecoveryState.AWAITING_TERMINAL
                || foot.landingProbeStatus != GroundStatus.SUPPORTED) {
                return false;
            }
            // The landed recovery target becomes the planted point and contact becomes SUPPORTED;
            // the slot stays consumed so the group can complete.
            if (foot.recoveryTarget != null) {
                foot.planted = foot.recoveryTarget;
                foot.stepFrom = foot.planted;
                foot.stepTo = foot.planted;
            }
            foot.currentContactStatus = GroundStatus.SUPPORTED;
            foot.reachRecoveryRequired = false;
            foot.invalidAttemptId = -1L;
            foot.observedInvalidSolve = false;
            foot.recoveryAttempt = false;
            foot.recoveryState = RecoveryState.NONE;
            clearRecoveryTarget(foot);
            foot.awaitingTerminalSinceTick = Long.MIN_VALUE;
            foot.recoveryVisualOrigin = null;
            foot.waveRetryTicks = 0;
            foot.waveSlotConsumed = true;
        } else if (foot.swinging || foot.currentContactStatus != GroundStatus.SUPPORTED) {
            return false;
        }
        // Reports in one tick merge, keeping the largest error and any clamp; e.g. errors 0.03
        // then 0.11 keep 0.11, which consumeFootReach finds above the 0.08 tolerance.
        if (foot.observedReachTick != simulationTick) {
            foot.observedReachTick = simulationTick;
            foot.observedMaxReachError = actualErrorBlocks;
            foot.observedReachClamped = clamped;
        } else {
            foot.observedMaxReachError = Math.max(foot.observedMaxReachError, actualErrorBlocks);
            foot.observedReachClamped |= clamped;
        }
        return true;
    }

    /**
     * Applies the reports gathered for the last planner tick once a later tick is requested.
     * Error beyond the deadzone demotes support; latched clamp without distance error only requests
     * recovery scheduling and does not move the planted point to an unreachable target.
     */
    public int consumeFootReach(long nextSimulationTick) {
        // Only a strictly later tick may consume, and lastTick must still name the reported tick.
        // This has to run before tick() for the next sample; afterwards the buffered tick no
        // longer equals lastTick and its reach data is not applied.
        if (!initialized || nextSimulationTick <= lastTick) {
            return 0;
        }
        int changed = 0;
        for (RuntimeFoot foot : runtime) {
            // An invalid solve demotes a planted foot to UNSUPPORTED and moves it to the applied
            // point when one was reported. For a swinging foot only the state is marked, and the
            // applied point waits for its landing or a replan.
            if (foot.observedInvalidSolve) {
                foot.reachRecoveryRequired = true;
                foot.recoveryAttempt = true;
                if (foot.observedAppliedFootWorld != null) {
                    foot.recoveryVisualOrigin = foot.observedAppliedFootWorld;
                }
                if (foot.swinging) {
                    foot.recoveryState = RecoveryState.SWINGING;
                } else {
                    foot.recoveryState = RecoveryState.NEEDS_SWING;
                }
                if (!foot.swinging) {
                    if (foot.recoveryVisualOrigin != null) {
                        foot.planted = foot.recoveryVisualOrigin;
                        foot.stepFrom = foot.planted;
                        foot.stepTo = foot.planted;
                    }
                    foot.currentContactStatus = GroundStatus.UNSUPPORTED;
                    foot.waveSlotConsumed = false;
                    foot.waveRetryTicks = 0;
                    clearRecoveryTarget(foot);
                    changed++;
                }
                // Consume the invalid report even when it refers to a swinging foot. Its
                // recoveryVisualOrigin is left intact for the slot completion that follows.
                foot.observedInvalidSolve = false;
                foot.observedAppliedFootWorld = null;
            }
            // Reach data applies only to feet still planted on supported contact. Error above
            // tolerance demotes the foot; otherwise the clamp flag alone sets
            // reachRecoveryRequired, so a clean tick after a clamped one clears that flag.
            if (foot.observedReachTick == lastTick) {
                boolean unreachable = foot.observedMaxReachError > CURRENT_CONTACT_POINT_TOLERANCE_BLOCKS;
                boolean pressure = foot.observedReachClamped;
                if (!foot.swinging && foot.currentContactStatus == GroundStatus.SUPPORTED) {
                    if (unreachable) {
                        foot.currentContactStatus = GroundStatus.UNSUPPORTED;
                        foot.reachRecoveryRequired = true;
                        foot.recoveryAttempt = true;
                        foot.recoveryState = foot.swinging
                            ? RecoveryState.SWINGING
                            : RecoveryState.NEEDS_SWING;
                        foot.waveSlotConsumed = false;
                        foot.waveRetryTicks = 0;
                        clearRecoveryTarget(foot);
                        changed++;
                    } else if (foot.reachRecoveryRequired != pressure) {
                        foot.reachRecoveryRequired = pressure;
                        if (pressure) {
                            foot.recoveryAttempt = true;
                            foot.recoveryState = foot.swinging
                                ? RecoveryState.SWINGING
                                : RecoveryState.NEEDS_SWING;
                        }
                        changed++;
                    }
                }
                // Buffers are cleared whether or not the foot qualified, so each tick's reports
                // are applied at most once.
                foot.observedReachTick = Long.MIN_VALUE;
                foot.observedMaxReachError = 0.0;
                foot.observedReachClamped = false;
            }
        }
        return changed;
    }

    /**
     * Public view of a leg's schedule, computed at the leg's home point in this sample.
     */
    public StepSchedule scheduleFor(LegId leg, MotionSample sample) {
        Objects.requireNonNull(leg, "leg");
        Objects.requireNonNull(sample, "sample");
        return scheduleFor(leg, sample, sample.home(leg));
    }

    /**
     * Order within a tick: reset, airborne landing, duplicate handling, support revalidation,
     * ownership, blend, stale-recovery replanning, swing landing, then group scheduling. Landing
     * swings before scheduling frees budget and support for slots in the same tick.
     */
    public Frame tick(MotionSample sample) {
        Objects.requireNonNull(sample, "sample");
        teleportResetThisFrame = false;
        ownershipRebasedThisFrame = false;
        // The first sample seeds every foot from its home probe and returns without scheduling. An
        // active attack starts at full blend; otherwise the weight starts at 1/blendTicks, 0.25
        // with defaults.
        if (!initialized) {
            initialize(sample);
            boolean targetOwnsLegs = shouldOwnLegs(sample);
            updateBlend(true, sample.attackActive() ? config.blendTicks() : 1);
            lastTick = sample.tick();
            lastBodyPosition = sample.bodyPosition();
            suppressed = false;
            attackSuspended = !targetOwnsLegs;
            holdSchedulingUntilBlend = !targetOwnsLegs;
            return frame(sample, motion(sample));
        }

        long rawElapsed = sample.tick() - lastTick;
        boolean duplicateTick = rawElapsed == 0L;
        boolean outOfOrder = rawElapsed < 0L;
        boolean distanceJump = sample.bodyPosition().distanceTo(lastBodyPosition)
            > config.teleportResetDistanceBlocks();
        // Ticks since the last sample, clamped to [1, 10] for blending; e.g. a 25-tick gap
        // advances the blend as if 10 ticks passed, which with blendTicks 4 still reaches full
        // weight.
        int elapsed = (int) Math.min(Math.max(rawElapsed, 1L), 10L);
        boolean targetOwnsLegs = shouldOwnLegs(sample);
        MotionMetrics metrics = motion(sample);

        // A teleport flag, time running backwards, or a body jump beyond
        // teleportResetDistanceBlocks (3.5 with defaults) rebuilds contacts from homes. The same
        // reset sample repeated on its own tick is not reset again.
        boolean resetRequested = sample.teleport() || outOfOrder || distanceJump;
        boolean duplicateReset = duplicateTick && resetRequested && isSameResetObservation(sample);
        if (resetRequested && !duplicateReset) {
            resetToHomes(sample);
            updateBlend(true, duplicateTick ? 0 : elapsed);
            suppressed = false;
            attackSuspended = sample.attackActive();
            holdSchedulingUntilBlend = false;
            remember(sample);
            lastResetTick = sample.tick();
            lastResetBodyPosition = sample.bodyPosition();
            teleportResetThisFrame = true;
            return frame(sample, metrics);
        }

        // A landing is staged once per tick, on the first sample whose action is no longer
        // airborne after an airborne one.
        boolean actionAirborne = sample.attackActive() && sample.actionFrame().airborne();
        boolean airborneLandingEdge = lastActionAirborne && !actionAirborne;
        if (airborneLandingEdge && lastAirborneLandingTick != sample.tick()) {
            stageAirborneLanding(sample);
            lastAirborneLandingTick = sample.tick();
        }
        lastActionAirborne = actionAirborne;
        lastActionEpoch = sample.actionFrame().epoch();

        // A duplicate tick neither lands swings nor schedules; it only refreshes contacts when the
        // support epoch changed. Clearing lastCurrentValidationTick lets this second pass past the
        // once-per-tick guard.
        if (duplicateTick) {
            if (sample.medium() != lastMedium
                || sample.supportGeneration() != lastSupportGeneration) {
                lastCurrentValidationTick = Long.MIN_VALUE;
                revalidateCurrentContacts(sample);
                lastMedium = sample.medium();
                lastSupportGeneration = sample.supportGeneration();
            }
            return duplicateFrame(sample, metrics, targetOwnsLegs);
        }

        // Planted contacts are re-probed only when the medium or support generation changes.
        boolean mediumChanged = sample.medium() != lastMedium;
        boolean generationChanged = sample.supportGeneration() != lastSupportGeneration;
        // revalidateCurrentContacts compares the sample with lastMedium and lastSupportGeneration
        // to detect an epoch change, so both are updated only after the call.
        if (mediumChanged || generationChanged) {
            revalidateCurrentContacts(sample);
            lastMedium = sample.medium();
            lastSupportGeneration = sample.supportGeneration();
        }

        // Without ownership, swings already in flight still land but no group or slot is
        // scheduled.
        if (!targetOwnsLegs) {
            attackSuspended = true;
            suppressed = false;
            holdSchedulingUntilBlend = false;
            updateBlend(true, elapsed);
            advanceSwings(sample.tick());
            remember(sample);
            return frame(sample, metrics);
        }
        if (attackSuspended) {
            attackSuspended = false;
            holdSchedulingUntilBlend = false;
        }
        if (suppressed) {
            rebaseToHomes(sample);
            ownershipRebasedThisFrame = true;
            holdSchedulingUntilBlend = true;
        }
        suppressed = false;
        updateBlend(true, elapsed);
        // Replanning comes before landing so a stale recovery swing restarts from its current
        // point instead of landing on its old target this tick.
        replanStaleRecoverySwings(sample);
        advanceSwings(sample.tick());
        if (holdSchedulingUntilBlend && proceduralBlendWeight >= 1.0 - 1.0e-9) {
            // Scheduling resumes once the blend has fully reached procedural ownership.
            holdSchedulingUntilBlend = false;
        }
        // Scheduling needs full blend and either no attack or an action that allows locomotion. If
        // the group active at the start of this block yields or completes, a second pass lets the
        // next group begin in the same tick.
        if (!holdSchedulingUntilBlend
            && proceduralBlendWeight >= 1.0 - 1.0e-9
            && (!sample.attackActive() || actionAllowsLocomotion(sample))) {
            boolean hadActiveGroup = activeGroup != null;
            if (activeGroup != null) {
                preemptActiveGroupForRecovery(sample, metrics);
            }
            if (activeGroup == null) {
                beginGroupIfNeeded(sample, metrics);
            }
            scheduleWaveSlots(sample, metrics);
            finishGroupIfComplete();
            if (hadActiveGroup && activeGroup == null) {
                beginGroupIfNeeded(sample, metrics);
                scheduleWaveSlots(sample, metrics);
                finishGroupIfComplete();
            }
        }
        remember(sample);
        return frame(sample, metrics);
    }

    /**
     * Handles ownership changes for a repeated tick without moving any foot.
     */
    private Frame duplicateFrame(
        MotionSample sample,
        MotionMetrics metrics,
        boolean targetOwnsLegs
    ) {
        if (!targetOwnsLegs) {
            attackSuspended = true;
            suppressed = false;
            holdSchedulingUntilBlend = false;
            remember(sample);
            return frame(sample, metrics);
        }
        if (attackSuspended) {
            attackSuspended = false;
            holdSchedulingUntilBlend = false;
        } else if (suppressed) {
            rebaseToHomes(sample);
            ownershipRebasedThisFrame = true;
            holdSchedulingUntilBlend = true;
        }
        suppressed = false;
        remember(sample);
        return frame(sample, metrics);
    }

    /**
     * Full first-sample setup: probes every home, clears every step and all group state, and
     * starts the blend at zero.
     */
    private void initialize(MotionSample sample) {
        initialized = true;
        for (LegId leg : LegId.values()) {
            RuntimeFoot foot = runtimeByLeg.get(leg);
            establishContactFromHome(leg, foot, sample);
            clearStep(foot);
        }
        activeGroup = null;
        nextGroup = Group.A;
        turnPriorityDirection = 0;
        groupStartTick = Long.MIN_VALUE;
        activeGroupRetryTicks = 0;
        yieldedRecoveryGroup = null;
        recoveryYieldUntilTick = Long.MIN_VALUE;
        pausedGroup = null;
        proceduralBlendWeight = 0.0;
        lastTick = sample.tick();
        lastBodyPosition = sample.bodyPosition();
        lastMedium = sample.medium();
        lastSupportGeneration = sample.supportGeneration();
        lastCurrentValidationTick = Long.MIN_VALUE;
        lastActionAirborne = sample.attackActive() && sample.actionFrame().airborne();
        lastActionEpoch = sample.actionFrame().epoch();
        lastAirborneLandingTick = Long.MIN_VALUE;
    }

    /**
     * Teleport reset: like initialize but keeps the blend weight and resets nextGroup to A.
     * Recording this tick as the last landing stops a further sample for it from staging a
     * landing.
     */
    private void resetToHomes(MotionSample sample) {
        for (LegId leg : LegId.values()) {
            RuntimeFoot foot = runtimeByLeg.get(leg);
            establishContactFromHome(leg, foot, sample);
            clearStep(foot);
        }
        activeGroup = null;
        nextGroup = Group.A;
        turnPriorityDirection = 0;
        groupStartTick = Long.MIN_VALUE;
        groupWaveDelayTicks = 0;
        activeGroupRetryTicks = 0;
        yieldedRecoveryGroup = null;
        recoveryYieldUntilTick = Long.MIN_VALUE;
        pausedGroup = null;
        lastMedium = sample.medium();
        lastSupportGeneration = sample.supportGeneration();
        lastCurrentValidationTick = Long.MIN_VALUE;
        lastActionAirborne = sample.attackActive() && sample.actionFrame().airborne();
        lastActionEpoch = sample.actionFrame().epoch();
        lastAirborneLandingTick = sample.tick();
    }

    /**
     * Rebase on regained ownership: rebuilds contacts from homes but keeps nextGroup, so
     * alternation continues where it stopped.
     */
    private void rebaseToHomes(MotionSample sample) {
        for (LegId leg : LegId.values()) {
            RuntimeFoot foot = runtimeByLeg.get(leg);
            establishContactFromHome(leg, foot, sample);
            clearStep(foot);
        }
        activeGroup = null;
        turnPriorityDirection = 0;
        groupStartTick = Long.MIN_VALUE;
        activeGroupRetryTicks = 0;
        yieldedRecoveryGroup = null;
        recoveryYieldUntilTick = Long.MIN_VALUE;
        pausedGroup = null;
        lastMedium = sample.medium();
        lastSupportGeneration = sample.supportGeneration();
        lastCurrentValidationTick = Long.MIN_VALUE;
        lastActionAirborne = sample.attackActive() && sample.actionFrame().airborne();
        lastActionEpoch = sample.actionFrame().epoch();
        lastAirborneLandingTick = sample.tick();
    }

    private void captureAndStop(long tick) {
        for (RuntimeFoot foot : runtime) {
            if (foot.swinging) {
                foot.planted = currentFoot(foot, tick);
                foot.currentContactStatus = GroundStatus.UNVERIFIED;
            }
            clearStep(foot);
        }
        activeGroup = null;
        groupStartTick = Long.MIN_VALUE;
        activeGroupRetryTicks = 0;
        yieldedRecoveryGroup = null;
        recoveryYieldUntilTick = Long.MIN_VALUE;
        pausedGroup = null;
    }

    /**
     * Drops the step in flight and all recovery bookkeeping, collapsing the step onto the planted
     * point. Contact status, landing status and activeAttemptId are kept, so attempt ids keep
     * rising and reports for older attempts stay stale.
     */
    private void clearStep(RuntimeFoot foot) {
        foot.stepFrom = foot.planted;
        foot.stepTo = foot.planted;
        foot.schedule = null;
        foot.stepStartTick = Long.MIN_VALUE;
        foot.swinging = false;
        foot.waveSlotConsumed = false;
        foot.waveRetryTicks = 0;
        foot.reachRecoveryRequired = false;
        clearRecoveryTarget(foot);
        foot.awaitingTerminalSinceTick = Long.MIN_VALUE;
        foot.observedReachTick = Long.MIN_VALUE;
        foot.observedMaxReachError = 0.0;
        foot.observedReachClamped = false;
        foot.observedInvalidSolve = false;
        foot.observedAppliedFootWorld = null;
        foot.recoveryVisualOrigin = null;
        foot.invalidAttemptId = -1L;
        foot.recoveryAttempt = false;
        foot.recoveryState = RecoveryState.NONE;
    }

    /**
     * Removes both targets together with the age, drift and replan data that recoveryTargetStale
     * reads.
     */
    private static void clearRecoveryTarget(RuntimeFoot foot) {
        foot.pendingRecoveryTarget = null;
        foot.recoveryTarget = null;
        foot.recoveryTargetStartTick = Long.MIN_VALUE;
        foot.recoveryTargetBodyPosition = null;
        foot.recoveryTargetReplans = 0;
    }

    /**
     * Stages a target found before any swing, recording the tick and body position from which
     * recoveryTargetStale measures age and drift.
     */
    private static void stageRecoveryTarget(RuntimeFoot foot, Vec3 target, MotionSample sample) {
        foot.pendingRecoveryTarget = target;
        foot.recoveryTargetStartTick = sample.tick();
        foot.recoveryTargetBodyPosition = sample.bodyPosition();
        foot.recoveryTargetReplans = 0;
    }

    /**
     * Fills in age data only when absent, so a target carried across swings keeps its original
     * start tick and body position.
     */
    private static void ensureRecoveryTargetMetadata(RuntimeFoot foot, MotionSample sample) {
        if (foot.recoveryTargetStartTick == Long.MIN_VALUE) {
            foot.recoveryTargetStartTick = sample.tick();
            foot.recoveryTargetBodyPosition = sample.bodyPosition();
        }
    }

    /**
     * Tick-only form used at landing; the drift test is skipped while recoveryTargetBodyPosition
     * stays null.
     */
    private static void ensureRecoveryTargetMetadata(RuntimeFoot foot, long tick) {
        if (foot.recoveryTargetStartTick == Long.MIN_VALUE) {
            foot.recoveryTargetStartTick = tick;
        }
    }

    /**
     * Age reported in frames: 0 when no target has a start tick, and never negative.
     */
    private static long recoveryTargetAge(RuntimeFoot foot, long tick) {
        if (foot.recoveryTargetStartTick == Long.MIN_VALUE) {
            return 0L;
        }
        return Math.max(0L, tick - foot.recoveryTargetStartTick);
    }

    /**
     * A supported probe snaps the foot to the resolved point; otherwise it rests at the raw home
     * with the failed status, which later makes its group need recovery.
     */
    private void establishContactFromHome(LegId leg, RuntimeFoot foot, MotionSample sample) {
        Vec3 requested = sample.home(leg);
        GroundResult result = resolveGround(leg, requested, sample);
        foot.planted = result.supported() ? result.foot() : requested;
        foot.currentContactStatus = result.status();
        foot.landingProbeStatus = result.status();
    }

    private GroundResult resolveGround(LegId leg, Vec3 requested, MotionSample sample) {
        GroundResult result = groundResolver.resolve(leg, requested, sample);
        return result == null ? GroundResult.miss() : result;
    }

    /**
     * Re-probes every supported planted foot, at most once per tick. A changed medium or support
     * generation also restarts every pending recovery. Returns the number of probes made.
     */
    public int revalidateCurrentContacts(MotionSample sample) {
        Objects.requireNonNull(sample, "sample");
        // Not before the first tick, and once per tick: a call for the same or an earlier tick
        // returns 0 without probing.
        if (!initialized || sample.tick() <= lastCurrentValidationTick) {
            return 0;
        }
        lastCurrentValidationTick = sample.tick();
        // A support-epoch change invalidates the recovery evidence gathered for every foot.
        boolean supportEpochChanged = lastMedium != null && sample.medium() != lastMedium
            || lastSupportGeneration != Long.MIN_VALUE && sample.supportGeneration() != lastSupportGeneration;
        // Each foot with any recovery in progress restarts. Targets drop, the landing probe
        // becomes unverified, and a planted foot returns to NEEDS_SWING with its slot reopened. A
        // SUPPORTED contact keeps its status here and is probed below.
        if (supportEpochChanged) {
            for (RuntimeFoot foot : runtime) {
                if (foot.recoveryState != RecoveryState.NONE
                    || foot.recoveryAttempt
                    || foot.pendingRecoveryTarget != null
                    || foot.recoveryTarget != null) {
                    clearRecoveryTarget(foot);
                    foot.landingProbeStatus = GroundStatus.UNVERIFIED;
                    foot.recoveryAttempt = true;
                    foot.reachRecoveryRequired = true;
                    if (foot.currentContactStatus != GroundStatus.SUPPORTED) {
                        foot.currentContactStatus = GroundStatus.UNVERIFIED;
                    }
                    if (foot.swinging) {
                        foot.recoveryState = RecoveryState.SWINGING;
                    } else {
                        foot.recoveryState = RecoveryState.NEEDS_SWING;
                        foot.waveSlotConsumed = false;
                        foot.waveRetryTicks = 0;
                    }
                }
            }
        }
        int probes = 0;
        for (LegId leg : LegId.values()) {
            RuntimeFoot foot = runtimeByLeg.get(leg);
            // Swinging feet and feet without supported contact are not probed or counted.
            if (foot.swinging || foot.currentContactStatus != GroundStatus.SUPPORTED) {
                continue;
            }
            GroundResult result = resolveGround(leg, foot.planted, sample);
            probes++;
            // A failed probe copies the resolver's status into the contact, demoting the foot and
            // requesting a recovery swing.
            if (!result.supported()) {
                foot.currentContactStatus = result.status();
                foot.reachRecoveryRequired = true;
                foot.recoveryAttempt = true;
                foot.recoveryState = RecoveryState.NEEDS_SWING;
                foot.waveSlotConsumed = false;
                foot.waveRetryTicks = 0;
                clearRecoveryTarget(foot);
            } else if (foot.planted.distanceTo(result.foot()) > CURRENT_CONTACT_POINT_TOLERANCE_BLOCKS
                || Math.abs(foot.planted.y() - result.foot().y())
                > CURRENT_CONTACT_HEIGHT_TOLERANCE_BLOCKS) {
                // A contact counts as moved when displacement exceeds 0.08 or height changes by
                // more than 0.05; e.g. planted y 64.00 and probed y 64.07 trip the height test
                // though 0.07 is under 0.08. The foot becomes unverified and the probed point is
                // staged.
                foot.currentContactStatus = GroundStatus.UNVERIFIED;
                foot.reachRecoveryRequired = true;
                foot.recoveryAttempt = true;
                foot.recoveryState = RecoveryState.NEEDS_SWING;
                foot.waveSlotConsumed = false;
                foot.waveRetryTicks = 0;
                stageRecoveryTarget(foot, result.foot(), sample);
                foot.landingProbeStatus = GroundStatus.SUPPORTED;
                foot.recoveryAttempt = true;
                // The planted point is kept; the probed point becomes the staged recovery target.
            }
        }
        return probes;
    }

    private void stageAirborneLanding(MotionSample sample) {
        // First grounded sample after an airborne action: stop every swing, unverify every contact
        // and stage recovery targets from the home-point landing probes.
        for (LegId leg : LegId.values()) {
            RuntimeFoot foot = runtimeByLeg.get(leg);
            if (foot.swinging) {
                foot.planted = currentFoot(foot, sample.tick());
            }
            foot.stepFrom = foot.planted;
            foot.stepTo = foot.planted;
            foot.schedule = null;
            foot.stepStartTick = Long.MIN_VALUE;
            foot.swinging = false;
            foot.currentContactStatus = GroundStatus.UNVERIFIED;
            foot.landingProbeStatus = GroundStatus.UNVERIFIED;
            foot.reachRecoveryRequired = true;
            foot.waveSlotConsumed = false;
            foot.waveRetryTicks = 0;
            clearRecoveryTarget(foot);
            foot.observedReachTick = Long.MIN_VALUE;
            foot.observedMaxReachError = 0.0;
            foot.observedReachClamped = false;
            foot.observedInvalidSolve = false;
            foot.observedAppliedFootWorld = null;
            foot.recoveryVisualOrigin = null;
            foot.invalidAttemptId = -1L;
            foot.recoveryAttempt = true;
            foot.recoveryState = RecoveryState.NEEDS_SWING;
            // Targets come from probing each home point, not the old planted point; a failed probe
            // leaves no target and only its status is stored.
            GroundResult landing = resolveGround(leg, sample.home(leg), sample);
            foot.landingProbeStatus = landing.status();
            if (landing.supported()) {
                stageRecoveryTarget(foot, landing.foot(), sample);
            }
        }
        // Dropping the active group lets the next scheduling pass select afresh; pausedGroup and
        // any yield hold are left as they are.
        activeGroup = null;
        groupStartTick = Long.MIN_VALUE;
        groupWaveDelayTicks = 0;
    }

    /**
     * During action prep, ownership depends only on the action frame, even when attackActive is
     * false; with no attack and no prep the planner owns the legs.
     */
    private boolean shouldOwnLegs(MotionSample sample) {
        if (sample.actionPrep()) {
            return sample.actionFrame().known()
                && sample.actionFrame().profile().allowsProceduralPlanting(
                    sample.actionFrame().elapsedTicks()
                );
        }
        if (!sample.attackActive()) {
            return true;
        }
        ScorpionAttackFootProfile.ActionFrame action = sample.actionFrame();
        return action.known()
            && action.profile().allowsProceduralPlanting(action.elapsedTicks());
    }

    /**
     * Locomotion during an attack needs a known frame that allows it at the current elapsed tick,
     * plus the water support rule.
     */
    private boolean actionAllowsLocomotion(MotionSample sample) {
        if (!sample.attackActive()) {
            return true;
        }
        ScorpionAttackFootProfile.ActionFrame action = sample.actionFrame();
        return action.known()
            && action.profile().allowsLocomotion(action.elapsedTicks())
            && actionSupportAvailable(sample);
    }

    /**
     * A leg is asked to step when the profile has a step slot for it now or its intent requests a
     * step; unknown frames and water without support never ask.
     */
    private boolean actionRequestsStep(MotionSample sample, LegId leg) {
        if (!sample.attackActive() || !sample.actionFrame().known()
            || !actionSupportAvailable(sample)) {
            return false;
        }
        ScorpionAttackFootProfile.Profile profile = sample.actionFrame().profile();
        return profile.stepSlotFor(leg, sample.actionFrame().elapsedTicks()) != null
            || profile.intent(leg, sample.actionFrame().elapsedTicks()).requestsStep();
    }

    // In water, action steps and locomotion need at least one supported planted foot.
    private boolean actionSupportAvailable(MotionSample sample) {
        return sample.medium() != ScorpionSupportMath.Medium.WATER || supportedPlantedCount() > 0;
    }

    /**
     * Moves the weight toward the target by elapsedTicks/blendTicks and clamps at the target; e.g.
     * blendTicks 4 with one tick per sample goes 0.25, 0.5, 0.75, 1.0. An amount of 0 leaves it
     * unchanged.
     */
    private void updateBlend(boolean targetOwnsLegs, int elapsedTicks) {
        double target = targetOwnsLegs ? 1.0 : 0.0;
        double amount = (double) elapsedTicks / config.blendTicks();
        if (proceduralBlendWeight < target) {
            proceduralBlendWeight = Math.min(target, proceduralBlendWeight + amount);
        } else {
            proceduralBlendWeight = Math.max(target, proceduralBlendWeight - amount);
        }
    }

    /**
     * Motion is active when horizontal speed reaches linearMotionEpsilon or the absolute yaw rate
     * reaches angularMotionEpsilon. Arc speed is the yaw rate times the largest horizontal home
     * radius, the fastest any home point sweeps.
     */
    private MotionMetrics motion(MotionSample sample) {
        double linearSpeed = sample.linearVelocity().horizontalLength();
        double angularSpeed = Math.abs(sample.angularVelocityRadiansPerTick());
        double maximumAngularArcSpeed = 0.0;
        for (LegId leg : LegId.values()) {
            double radius = sample.home(leg).subtract(sample.bodyPosition()).horizontalLength();
            maximumAngularArcSpeed = Math.max(
                maximumAngularArcSpeed,
                angularSpeed * radius
            );
        }
        boolean active = linearSpeed >= config.linearMotionEpsilonBlocksPerTick()
            || angularSpeed >= config.angularMotionEpsilonRadiansPerTick();
        return new MotionMetrics(linearSpeed, maximumAngularArcSpeed, active);
    }

    /**
     * Example with defaults at 0.05 blocks per tick and no turn. Duration ceil(0.25/0.05)=5 is
     * raised to the 8-tick minimum. Travel is max(0.25, 0.4)=0.4 and the wave delay
     * round(0.625)=1. The deadline 0.05*(8+2+2)=0.6 beats 0.30+0.015, so the trigger is 0.6.
     * lookAhead is 8+(16-8)/2=12 and lift 0.1775.
     */
    private StepSchedule scheduleFor(LegId leg, MotionSample sample, Vec3 home) {
        // The radius is floored at 0.25 so legs homed near the body centre still get a turning
        // speed.
        double radius = Math.max(0.25, home.subtract(sample.bodyPosition()).horizontalLength());
        double linearSpeed = sample.linearVelocity().horizontalLength();
        double angularArcSpeed = Math.abs(sample.angularVelocityRadiansPerTick()) * radius;
        double driverSpeed = Math.max(linearSpeed, angularArcSpeed);
        // Duration uses a floored speed so a near-stationary driver still gets a bounded swing.
        double speedForDuration = Math.max(driverSpeed, config.minimumDriverSpeedBlocksPerTick());
        int lowSpeedSwingDuration = clampInt(
            (int) Math.ceil(config.nominalStepDistanceBlocks() / speedForDuration),
            config.minimumSwingTicks(),
            config.maximumSwingTicks()
        );
        // Fast example at 0.2: ceil(0.9/0.2)=5 ticks, travel 1.0, delay round(0.25)=0 raised to 1,
        // deadline 0.2*9=1.8 clamped to trigger 0.9, cycle 5+4+3=12, lookAhead 8, lift 0.23.
        boolean fastDriver = driverSpeed >= FAST_DRIVER_SPEED;
        int swingDuration = fastDriver
            ? clampInt((int) Math.ceil(FAST_STEP_TRAVEL_BLOCKS / speedForDuration), 5, 6)
            : lowSpeedSwingDuration;
        double travelDuringSwing = Math.max(
            config.nominalStepDistanceBlocks(),
            driverSpeed * swingDuration
        );
        // The delay shrinks as a swing covers more ground: the base delay is scaled by nominal
        // step over travel, rounded and clamped to the configured range.
        int waveDelay = clampInt(
            (int) Math.round(config.baseWaveDelayTicks() * config.nominalStepDistanceBlocks()
                / travelDuringSwing),
            config.minimumWaveDelayTicks(),
            config.maximumWaveDelayTicks()
        );
        boolean turnDominant = angularArcSpeed
            > Math.max(linearSpeed, config.minimumDriverSpeedBlocksPerTick());
        if (!turnDominant) {
            // Outside a dominant turn, siblings keep at least one tick between them.
            waveDelay = Math.max(1, waveDelay);
        }
        // The trigger must cover body travel over the swing, two wave delays and two extra ticks;
        // the larger of this and the speed-scaled base is clamped to the configured trigger range.
        double deadlineTrigger = driverSpeed
            * (swingDuration + waveDelay * 2.0 + 2.0);
        double trigger = clamp(
            Math.max(
                config.baseTriggerDistanceBlocks() + driverSpeed * config.speedTriggerGain(),
                deadlineTrigger
            ),
            config.minimumTriggerDistanceBlocks(),
            config.maximumTriggerDistanceBlocks()
        );
        // Lookahead is the swing length plus half of the settle-and-spacing remainder of the
        // cycle, capped at 12 ticks.
        int settleTicks = fastDriver ? 4 : 5;
        int cycleTicks = swingDuration + settleTicks + Math.max(2, waveDelay * 3);
        int lookAhead = clampInt(
            swingDuration + (cycleTicks - swingDuration) / 2,
            1,
            12
        );
        double lift = clamp(
            config.baseLiftBlocks() + driverSpeed * 0.35,
            0.12,
            config.maximumLiftBlocks()
        );
        // The stored driver speed is floored like the duration speed, which keeps it positive as
        // StepSchedule requires when the body is still.
        double scheduleDriverSpeed = Math.max(
            driverSpeed,
            config.minimumDriverSpeedBlocksPerTick()
        );
        // While an action allows procedural planting, swing length and lift follow the action
        // profile and leg intent. Lookahead is recomputed with settle 3 or 5, and the wave delay
        // is held to at most 1 when fast and to [1, 2] otherwise. The trigger is unchanged.
        if (sample.attackActive()
            && sample.actionFrame().known()
            && sample.actionFrame().profile().allowsProceduralPlanting(sample.actionFrame().elapsedTicks())) {
            ScorpionAttackFootProfile.LegIntent intent = sample.actionFrame()
                .profile()
                .intent(leg, sample.actionFrame().elapsedTicks());
            swingDuration = fastDriver
                ? clampInt((int) Math.ceil(FAST_STEP_TRAVEL_BLOCKS / speedForDuration), 5, 6)
                : clampInt(sample.actionFrame().profile().swingDurationTicks(), 8, 12);
            lift = clamp(intent.liftBlocks(), 0.12, 0.25);
            int actionCycle = swingDuration
                + (fastDriver ? 3 : 5)
                + Math.max(2, waveDelay * 3);
            lookAhead = clampInt(
                swingDuration + (actionCycle - swingDuration) / 2,
                1,
                12
            );
            waveDelay = fastDriver
                ? Math.min(1, waveDelay)
                : Math.max(1, Math.min(2, waveDelay));
        }
        return new StepSchedule(
            scheduleDriverSpeed,
            trigger,
            swingDuration,
            waveDelay,
            lookAhead,
            lift
        );
    }

    /**
     * A swing lands once its elapsed ticks reach its duration, with its end point as the planted
     * point; e.g. an 8-tick swing started at 100 lands on tick 108.
     */
    private void advanceSwings(long tick) {
        for (RuntimeFoot foot : runtime) {
            if (!foot.swinging || tick - foot.stepStartTick < foot.schedule.swingDurationTicks()) {
                continue;
            }
            foot.planted = foot.stepTo;
            completeSwing(foot, tick);
        }
    }

    // A recovery swing whose target has aged out or been left behind by the body is replanned from
    // the foot's current point; after too many replans the swing is retired instead.
    private void replanStaleRecoverySwings(MotionSample sample) {
        for (LegId leg : LegId.values()) {
            RuntimeFoot foot = runtimeByLeg.get(leg);
            if (!foot.swinging || !foot.recoveryAttempt
                || foot.recoveryState != RecoveryState.SWINGING
                || foot.recoveryTarget == null
                || !recoveryTargetStale(foot, sample.tick(), sample.bodyPosition())) {
                continue;
            }
            // A replan needs evidence against this flight: an invalid report for the current
            // attempt, a pending reach request, or a reported applied point.
            if (foot.invalidAttemptId != foot.activeAttemptId
                && !foot.reachRecoveryRequired
                && foot.recoveryVisualOrigin == null) {
                continue;
            }
            // The new flight starts from the reported applied point when present, else from the
            // foot's current arc point, so the foot does not jump.
            Vec3 currentOrigin = foot.recoveryVisualOrigin != null
                ? foot.recoveryVisualOrigin
                : currentFoot(foot, sample.tick());
            foot.recoveryVisualOrigin = null;
            // After three replans the next stale check retires the swing where the foot is.
            if (foot.recoveryTargetReplans >= MAX_RECOVERY_TARGET_REPLANS) {
                retireStaleRecovery(
                    foot,
                    currentOrigin,
                    GroundStatus.UNVERIFIED
                );
                continue;
            }
            // The new target is a fresh predicted point for this sample, probed like a slot
            // launch; a failed probe retires the swing instead.
            StepSchedule schedule = scheduleFor(leg, sample);
            GroundResult ground = resolveGround(
                leg,
                predictiveTarget(leg, sample, schedule),
                sample
            );
            foot.landingProbeStatus = ground.status();
            if (!ground.supported()) {
                retireStaleRecovery(
                    foot,
                    currentOrigin,
                    ground.status()
                );
                continue;
            }
            // Completion remains the only planted-terminal exposure; midflight replanning changes
            // only where the in-flight recovery lands.
            foot.stepFrom = currentOrigin;
            foot.stepTo = ground.foot();
            foot.schedule = schedule;
            foot.stepStartTick = sample.tick();
            // A new attempt id makes reports for the previous flight stale, and the restarted
            // stepStartTick gives the new flight its full duration.
            foot.activeAttemptId += 1L;
            foot.invalidAttemptId = -1L;
            foot.recoveryTarget = ground.foot();
            foot.pendingRecoveryTarget = null;
            foot.recoveryTargetStartTick = sample.tick();
            foot.recoveryTargetBodyPosition = sample.bodyPosition();
            foot.recoveryTargetReplans++;
            foot.currentContactStatus = GroundStatus.UNVERIFIED;
            foot.reachRecoveryRequired = false;
            foot.waveSlotConsumed = true;
            foot.waveRetryTicks = 0;
            foot.observedInvalidSolve = false;
            foot.awaitingTerminalSinceTick = Long.MIN_VALUE;
        }
    }

    /**
     * Stale when there is no target or no start tick, when the target is 16 or more ticks old, or
     * when the body moved 0.65 blocks or more since it was set; e.g. a target set at tick 200 is
     * stale from tick 216.
     */
    private static boolean recoveryTargetStale(
        RuntimeFoot foot,
        long tick,
        Vec3 bodyPosition
    ) {
        if ((foot.pendingRecoveryTarget == null && foot.recoveryTarget == null)
            || foot.recoveryTargetStartTick == Long.MIN_VALUE) {
            return true;
        }
        if (tick - foot.recoveryTargetStartTick >= MAX_RECOVERY_TARGET_AGE_TICKS) {
            return true;
        }
        return foot.recoveryTargetBodyPosition != null
            && foot.recoveryTargetBodyPosition.distanceTo(bodyPosition)
            >= MAX_RECOVERY_TARGET_BODY_DRIFT_BLOCKS;
    }

    private static void retireStaleRecovery(
        RuntimeFoot foot,
        Vec3 currentOrigin,
        GroundStatus probeStatus
    ) {
        // The foot is set down where it is, unverified, and waits for a new recovery swing.
        foot.planted = currentOrigin;
        foot.stepFrom = currentOrigin;
        foot.stepTo = currentOrigin;
        foot.schedule = null;
        foot.stepStartTick = Long.MIN_VALUE;
        foot.swinging = false;
        foot.currentContactStatus = GroundStatus.UNVERIFIED;
        foot.landingProbeStatus = probeStatus;
        foot.reachRecoveryRequired = true;
        foot.recoveryAttempt = true;
        foot.recoveryState = RecoveryState.NEEDS_SWING;
        foot.waveSlotConsumed = false;
        foot.waveRetryTicks = 0;
        clearRecoveryTarget(foot);
        foot.awaitingTerminalSinceTick = Long.MIN_VALUE;
    }

    /**
     * The landing is invalid when reach recovery is pending, an invalid report matches this
     * attempt, or a recovery landed after an unsupported probe. An invalid landing leaves contact
     * UNVERIFIED.
     */
    private void completeSwing(RuntimeFoot foot, long tick) {
        boolean recovery = foot.recoveryAttempt
            || foot.recoveryState == RecoveryState.SWINGING;
        boolean invalidLanding = foot.reachRecoveryRequired
            || foot.invalidAttemptId == foot.activeAttemptId
            || (recovery
                && foot.landingProbeStatus != GroundStatus.SUPPORTED);
        // Read before the step fields collapse, so a recovery keeps its intended target even when
        // the foot settles at an applied point.
        Vec3 collisionTarget = foot.recoveryTarget != null ? foot.recoveryTarget : foot.stepTo;
        if (invalidLanding && foot.recoveryVisualOrigin != null) {
            // An invalid landing settles at the reported applied foot point.
            foot.planted = foot.recoveryVisualOrigin;
        }
        foot.currentContactStatus = invalidLanding
            ? GroundStatus.UNVERIFIED
            : GroundStatus.SUPPORTED;
        if (foot.landingProbeStatus != GroundStatus.SUPPORTED) {
            foot.landingProbeStatus = GroundStatus.UNVERIFIED;
        }
        // A recovery landing waits in AWAITING_TERMINAL for a terminal contact report; an ordinary
        // landing clears all recovery data.
        if (recovery) {
            foot.recoveryTarget = collisionTarget == null ? foot.planted : collisionTarget;
            ensureRecoveryTargetMetadata(foot, tick);
            foot.recoveryState = RecoveryState.AWAITING_TERMINAL;
            foot.recoveryAttempt = true;
            foot.awaitingTerminalSinceTick = tick;
        } else {
            clearRecoveryTarget(foot);
            foot.recoveryState = RecoveryState.NONE;
            foot.recoveryAttempt = false;
            foot.awaitingTerminalSinceTick = Long.MIN_VALUE;
        }
        foot.stepFrom = foot.planted;
        foot.stepTo = foot.planted;
        foot.schedule = null;
        foot.stepStartTick = Long.MIN_VALUE;
        foot.swinging = false;
        // An invalid landing keeps reach recovery pending and leaves the slot unused, so the same
        // group can launch another attempt.
        foot.reachRecoveryRequired = invalidLanding;
        foot.waveSlotConsumed = !invalidLanding;
        foot.observedInvalidSolve = false;
        foot.observedAppliedFootWorld = null;
        foot.recoveryVisualOrigin = null;
    }

    /**
     * Activates a group when motion, a pending reach recovery or an action step calls for one.
     * When any planted foot lacks supported contact, a group needing recovery is tried first.
     * Otherwise a stationary body takes only recovery groups, and a moving one takes a group whose
     * legs need a step, preferred side first.
     */
    private void beginGroupIfNeeded(MotionSample sample, MotionMetrics metrics) {
        boolean actionStep = hasActionStepIntent(sample);
        // A reported IK failure is treated as a recovery request even when the driver has stopped.
        boolean stationaryRecovery = !metrics.motionActive() && hasReachRecoveryRequired();
        if (!metrics.motionActive() && !stationaryRecovery && !actionStep) {
            turnPriorityDirection = 0;
            return;
        }
        Group preferred = preferredTurnGroup(sample, metrics);
        // Unsupported planted contact outranks step geometry and the preferred turn side.
        boolean contactRecovery = hasUnsupportedPlantedContact();
        // Recovery selection needs at least one supported planted foot; without one it falls
        // through, and no group starts unless an action step asks for one.
        if (contactRecovery && supportedPlantedCount() > 0) {
            Group recoveryGroup = selectableRecoveryGroup(preferred, sample.tick());
            if (recoveryGroup == null) {
                recoveryGroup = selectableRecoveryGroup(preferred.other(), sample.tick());
            }
            if (recoveryGroup != null) {
                // Reselecting the group that yielded keeps its consumed slots, so completed
                // siblings do not step again.
                boolean preserveProgress = pausedGroup == recoveryGroup;
                if (preserveProgress) {
                    pausedGroup = null;
                }
                activateGroup(recoveryGroup, sample, !preserveProgress);
                return;
            }
        }
        if (!actionStep && supportedPlantedCount() == 0) {
            return;
        }
        Group candidate;
        if (stationaryRecovery) {
            // While stationary only a group that needs recovery is selected.
            candidate = selectableRecoveryGroup(preferred, sample.tick());
            if (candidate == null) {
                candidate = selectableRecoveryGroup(preferred.other(), sample.tick());
            }
        } else {
            candidate = groupNeedingStep(preferred, sample);
            // A group still held back after yielding is skipped while it needs recovery, letting
            // the opposite group take the turn.
            if (candidate != null
                && recoveryGroupYielded(candidate, sample.tick())
                && groupNeedingRecovery(candidate) != null) {
                candidate = null;
            }
            if (candidate == null) {
                candidate = groupNeedingStep(preferred.other(), sample);
                if (candidate != null
                    && recoveryGroupYielded(candidate, sample.tick())
                    && groupNeedingRecovery(candidate) != null) {
                    candidate = null;
                }
            }
        }
        if (candidate == null) {
            return;
        }
        // Starting the danger-side group of a new dominant turn records the direction, so
        // preferredTurnGroup returns to nextGroup for later activations in that turn.
        if (isTurnDominant(sample, metrics)
            && turnPriorityDirection != turnDirection(sample)
            && candidate == dangerGroup(sample)) {
            turnPriorityDirection = turnDirection(sample);
        }
        boolean preserveProgress = pausedGroup == candidate;
        if (preserveProgress) {
            pausedGroup = null;
        }
        if (yieldedRecoveryGroup == candidate) {
            yieldedRecoveryGroup = null;
            recoveryYieldUntilTick = Long.MIN_VALUE;
        }
        activateGroup(candidate, sample, !preserveProgress);
    }

    /**
     * resetSlots false resumes a paused group, keeping each leg's consumed flag and retry count;
     * the wave delay is recomputed from this sample either way.
     */
    private void activateGroup(Group group, MotionSample sample, boolean resetSlots) {
        activeGroup = group;
        groupStartTick = sample.tick();
        activeGroupRetryTicks = 0;
        // The group uses the shortest wave delay among its legs.
        groupWaveDelayTicks = Integer.MAX_VALUE;
        for (LegId leg : LegId.values()) {
            if (leg.group() == group) {
                RuntimeFoot foot = runtimeByLeg.get(leg);
                if (resetSlots) {
                    foot.waveSlotConsumed = false;
                    foot.waveRetryTicks = 0;
                }
                groupWaveDelayTicks = Math.min(
                    groupWaveDelayTicks,
                    scheduleFor(leg, sample).waveDelayTicks()
                );
            }
        }
        if (groupWaveDelayTicks == Integer.MAX_VALUE) {
            groupWaveDelayTicks = config.baseWaveDelayTicks();
        }
    }

    /**
     * This is a preemption, not a rollback. The current group has no swinging foot when it yields,
     * so a step in flight is never interrupted. Completed sibling slots are left consumed, so the
     * paused group resumes its progress when it is selected again.
     *
     * Two paths trigger yielding:
     *
     * 1. Retry budget path: the opposite group needs recovery. After
     *    {@code MAX_ACTIVE_GROUP_RECOVERY_RETRY_TICKS} ticks, once the current group has no
     *    unserved recovery slot, it yields.
     *
     * 2. Age path: the current group needs recovery but has no unserved recovery slot while the
     *    opposite group needs a step. After the current group has been active for at least
     *    {@code MAX_RECOVERY_GROUP_AGE_TICKS} ticks it yields regardless of the retry budget.
     */
    private void preemptActiveGroupForRecovery(MotionSample sample, MotionMetrics metrics) {
        if (activeGroup == null) {
            return;
        }
        Group current = activeGroup;
        Group opposite = current.other();
        boolean oppositeNeedsRecovery = groupNeedingRecovery(opposite) != null
            && supportedPlantedCount() > 0;
        boolean currentSwinging = groupHasSwinging(current);
        if (oppositeNeedsRecovery) {
            // Counts consecutive ticks in which the opposite group needs recovery, capped at 4;
            // any tick without that need resets the count.
            activeGroupRetryTicks = Math.min(
                MAX_ACTIVE_GROUP_RECOVERY_RETRY_TICKS,
                activeGroupRetryTicks + 1
            );
            if (!currentSwinging
                && !groupHasUnservedRecoverySlot(current)
                && activeGroupRetryTicks >= MAX_ACTIVE_GROUP_RECOVERY_RETRY_TICKS) {
                yieldActiveGroupForRecovery(current, sample.tick());
                return;
            }
        } else {
            activeGroupRetryTicks = 0;
        }
        boolean currentNeedsRecovery = groupNeedingRecovery(current) != null;
        boolean currentHasUnservedRecovery = groupHasUnservedRecoverySlot(current);
        boolean oppositeNeedsStep = groupNeedingStep(opposite, sample) != null;
        // Group age for the second yield path; e.g. a group activated at tick 300 may yield by age
        // from tick 312.
        long groupAge = groupStartTick == Long.MIN_VALUE
            ? 0L
            : Math.max(0L, sample.tick() - groupStartTick);
        if (currentNeedsRecovery
            && oppositeNeedsStep
            && !currentSwinging
            && !currentHasUnservedRecovery
            && groupAge >= MAX_RECOVERY_GROUP_AGE_TICKS) {
            yieldActiveGroupForRecovery(current, sample.tick());
        }
    }

    /**
     * The yielding group becomes both nextGroup and pausedGroup, so it is preferred again and
     * resumes its slots when reselected.
     */
    private void yieldActiveGroupForRecovery(Group group, long tick) {
        pausedGroup = group;
        activeGroup = null;
        groupStartTick = Long.MIN_VALUE;
        groupWaveDelayTicks = 0;
        activeGroupRetryTicks = 0;
        nextGroup = group;
        // A yielded group that still needs recovery is held back for a few ticks so the opposite
        // group gets a chance to run.
        if (groupNeedingRecovery(group) != null) {
            yieldedRecoveryGroup = group;
            recoveryYieldUntilTick = tick + RECOVERY_YIELD_TICKS;
        }
    }

    private boolean groupHasSwinging(Group group) {
        for (LegId leg : LegId.values()) {
            if (leg.group() == group && runtimeByLeg.get(leg).swinging) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike groupNeedingRecovery, this also counts recovery flags and state, but only for planted
     * legs that have not used their slot.
     */
    private boolean groupHasUnservedRecoverySlot(Group group) {
        for (LegId leg : waveOrder(group)) {
            RuntimeFoot foot = runtimeByLeg.get(leg);
            if (!foot.swinging
                && !foot.waveSlotConsumed
                && (foot.reachRecoveryRequired
                || foot.currentContactStatus != GroundStatus.SUPPORTED
                || foot.recoveryAttempt
                || foot.recoveryState != RecoveryState.NONE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears an expired hold as a side effect; e.g. a yield at tick 400 holds that group through
     * tick 407 and releases it at 408.
     */
    private boolean recoveryGroupYielded(Group group, long tick) {
        if (yieldedRecoveryGroup == null) {
            return false;
        }
        if (tick >= recoveryYieldUntilTick) {
            yieldedRecoveryGroup = null;
            recoveryYieldUntilTick = Long.MIN_VALUE;
            return false;
        }
        return yieldedRecoveryGroup == group;
    }

    private Group selectableRecoveryGroup(Group group, long tick) {
        return groupNeedingRecovery(group) != null && !recoveryGroupYielded(group, tick)
            ? group
            : null;
    }

    private boolean hasReachRecoveryRequired() {
        for (RuntimeFoot foot : runtime) {
            if (!foot.swinging && foot.reachRecoveryRequired) {
                return true;
            }
        }
        return false;
    }

    private boolean hasUnsupportedPlantedContact() {
        for (RuntimeFoot foot : runtime) {
            if (!foot.swinging && foot.currentContactStatus != GroundStatus.SUPPORTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the group itself when any planted leg of it has reach recovery pending or lacks
     * SUPPORTED contact, else null.
     */
    private Group groupNeedingRecovery(Group group) {
        for (LegId leg : LegId.values()) {
            if (leg.group() == group) {
                RuntimeFoot foot = runtimeByLeg.get(leg);
                if (!foot.swinging
                    && (foot.reachRecoveryRequired
                    || foot.currentContactStatus != GroundStatus.SUPPORTED)) {
                    return group;
                }
            }
        }
        return null;
    }

    /**
     * A planted leg needs a step when reach recovery is pending, the action asks for it, or it has
     * drifted from home by at least its trigger distance.
     */
    private Group groupNeedingStep(Group group, MotionSample sample) {
        for (LegId leg : LegId.values()) {
            if (leg.group() != group) {
                continue;
            }
            RuntimeFoot foot = runtimeByLeg.get(leg);
            StepSchedule schedule = scheduleFor(leg, sample);
            if (!foot.swinging
                && (foot.reachRecoveryRequired
                || actionRequestsStep(sample, leg)
                || foot.planted.distanceTo(sample.home(leg)) >= schedule.triggerDistanceBlocks())) {
                return group;
            }
        }
        return null;
    }

    private boolean hasActionStepIntent(MotionSample sample) {
        if (!sample.attackActive() || !sample.actionFrame().known()) {
            return false;
        }
        for (LegId leg : LegId.values()) {
            if (actionRequestsStep(sample, leg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the active group's legs in wave order and launches those whose slot is open and that
     * pass every gate. Legs stopped by a passing gate, such as the swing budget, a MISS, or a
     * needed step blocked by the support floor, keep their slot for the next tick; others spend
     * it.
     */
    private void scheduleWaveSlots(MotionSample sample, MotionMetrics metrics) {
        if (activeGroup == null) {
            return;
        }
        for (LegId leg : waveOrder(activeGroup)) {
            RuntimeFoot foot = runtimeByLeg.get(leg);
            // A landed recovery without supported contact gets only its landing tick to receive a
            // terminal report.
            if (foot.recoveryState == RecoveryState.AWAITING_TERMINAL
                && foot.currentContactStatus != GroundStatus.SUPPORTED) {
                if (sample.tick() <= foot.awaitingTerminalSinceTick) {
                    // Wait for the terminal contact report of the tick the swing completed.
                    continue;
                }
                // No terminal report arrived for the current attempt; restart the recovery.
                foot.recoveryState = RecoveryState.NEEDS_SWING;
                foot.awaitingTerminalSinceTick = Long.MIN_VALUE;
                foot.reachRecoveryRequired = true;
                foot.recoveryAttempt = true;
                foot.waveSlotConsumed = false;
                foot.waveRetryTicks = 0;
                clearRecoveryTarget(foot);
            }
            // Outside the terminal window, a planted foot's stale staged target is dropped so a
            // fresh target is chosen below.
            boolean terminalWindow = foot.recoveryState == RecoveryState.AWAITING_TERMINAL
                && sample.tick() <= foot.awaitingTerminalSinceTick;
            if (!foot.swinging && !terminalWindow
                && (foot.pendingRecoveryTarget != null || foot.recoveryTarget != null)
                && recoveryTargetStale(foot, sample.tick(), sample.bodyPosition())) {
                clearRecoveryTarget(foot);
            }
            // Slots open by wave rank; e.g. with a group started at tick 200 and delay 2, ranks 0
            // to 3 open at 200, 202, 204 and 206.
            if (foot.waveSlotConsumed
                || sample.tick() < groupStartTick + (long) leg.waveRank() * groupWaveDelayTicks) {
                continue;
            }
            if (proceduralBlendWeight < 1.0 - 1.0e-9) {
                continue;
            }
            boolean actionStep = actionRequestsStep(sample, leg);
            if (!metrics.motionActive()
                && !foot.reachRecoveryRequired
                && !actionStep) {
                // While stationary a slot is spent unless recovery or the action demands a step.
                foot.waveSlotConsumed = true;
                continue;
            }
            // Over budget, the slot stays open to retry on the next tick.
            if (swingingCount() >= swingBudget(sample)) {
                continue;
            }
            // With defaults, eight supported feet drop to seven after one lift and six after two;
            // a third supported foot would leave five, below the floor of six.
            int supportedAfterThisSwing = supportedPlantedCount();
            if (!foot.swinging && foot.currentContactStatus == GroundStatus.SUPPORTED) {
                supportedAfterThisSwing--;
            }
            if (supportedAfterThisSwing < config.minimumPlantedFeet()
                && foot.currentContactStatus == GroundStatus.SUPPORTED) {
                // Lifting this foot would leave too few supported feet: a foot that has to step
                // waits, any other spends its slot.
                StepSchedule guardedSchedule = scheduleFor(leg, sample);
                if (actionStep
                    || foot.planted.distanceTo(sample.home(leg))
                    >= guardedSchedule.triggerDistanceBlocks()) {
                    continue;
                }
                foot.waveSlotConsumed = true;
                continue;
            }
            // Below the trigger distance, with no recovery or action demand, the leg does not step
            // and spends its slot.
            StepSchedule schedule = scheduleFor(leg, sample);
            if (!foot.reachRecoveryRequired
                && !actionStep
                && foot.planted.distanceTo(sample.home(leg)) < schedule.triggerDistanceBlocks()) {
                foot.waveSlotConsumed = true;
                continue;
            }
            boolean recoveryDue = foot.reachRecoveryRequired
                || foot.pendingRecoveryTarget != null
                || foot.recoveryState == RecoveryState.NEEDS_SWING
                || foot.recoveryState == RecoveryState.AWAITING_TERMINAL;
            // Recovery prefers a staged pending target, then the current recovery target, before
            // predicting from motion; a step without recovery always aims at the predicted point.
            Vec3 requested = recoveryDue && foot.pendingRecoveryTarget != null
                ? foot.pendingRecoveryTarget
                : recoveryDue && foot.recoveryTarget != null
                ? foot.recoveryTarget
                : predictiveTarget(
                leg,
                sample,
                schedule
            );
            GroundResult ground = resolveGround(
                leg,
                requested,
                sample
            );
            foot.landingProbeStatus = ground.status();
            if (!ground.supported()) {
                // A MISS keeps the slot while the retry counter reaches 1, 2 and 3, and the fourth
                // consecutive MISS spends it. Any other failure spends the slot at once and drops
                // the target.
                if (ground.status() != GroundStatus.MISS
                    || ++foot.waveRetryTicks >= MAX_WAVE_RETRY_TICKS) {
                    foot.waveSlotConsumed = true;
                    clearRecoveryTarget(foot);
                }
                continue;
            }

            Vec3 resolved = ground.foot();
            boolean hasStableRecoveryTarget = foot.pendingRecoveryTarget != null
                || foot.recoveryTarget != null;
            if (foot.planted.distanceTo(resolved) < 0.05 && !hasStableRecoveryTarget) {
                // The resolved point is where the foot already stands; there is nothing to swing to.
                if (!recoveryDue) {
                    foot.waveSlotConsumed = true;
                } else if (++foot.waveRetryTicks >= MAX_WAVE_RETRY_TICKS) {
                    // A recovery that keeps resolving to the same point gives up its slot.
                    foot.waveSlotConsumed = true;
                }
                continue;
            }

            // Launch the swing; contact stays unverified until the foot lands.
            foot.waveRetryTicks = 0;
            // Any sign of recovery marks the launch as a recovery attempt, so completeSwing will
            // hold its landing in AWAITING_TERMINAL.
            boolean recoveryAttempt = foot.reachRecoveryRequired
                || foot.pendingRecoveryTarget != null
                || foot.recoveryTarget != null
                || foot.recoveryState == RecoveryState.NEEDS_SWING
                || foot.recoveryState == RecoveryState.AWAITING_TERMINAL;
            foot.currentContactStatus = GroundStatus.UNVERIFIED;
            Vec3 visualOrigin = foot.recoveryVisualOrigin != null
                ? foot.recoveryVisualOrigin
                : foot.planted;
            // The swing starts from the reported applied point when one exists, and the planted
            // point moves there too.
            foot.planted = visualOrigin;
            foot.stepFrom = visualOrigin;
            foot.stepTo = resolved;
            foot.schedule = schedule;
            foot.stepStartTick = sample.tick();
            foot.swinging = true;
            foot.activeAttemptId += 1L;
            foot.invalidAttemptId = -1L;
            foot.recoveryAttempt = recoveryAttempt;
            foot.recoveryState = recoveryAttempt
                ? RecoveryState.SWINGING
                : RecoveryState.NONE;
            // A newly resolved target resets its age, drift and replan data; a target carried over
            // keeps its age, so staleness still counts from when it was first set.
            if (recoveryAttempt) {
                foot.recoveryTarget = resolved;
                if (!hasStableRecoveryTarget) {
                    foot.recoveryTargetStartTick = sample.tick();
                    foot.recoveryTargetBodyPosition = sample.bodyPosition();
                    foot.recoveryTargetReplans = 0;
                } else {
                    ensureRecoveryTargetMetadata(foot, sample);
                }
            } else {
                clearRecoveryTarget(foot);
            }
            foot.observedInvalidSolve = false;
            foot.reachRecoveryRequired = false;
            foot.pendingRecoveryTarget = null;
            // The applied origin has been used as this swing's start; it must not leak into a
            // later swing attempt.
            foot.recoveryVisualOrigin = null;
            foot.waveSlotConsumed = true;
        }
    }

    /**
     * Predicts where the home point will be lookAhead ticks ahead. The body-to-home radial offset
     * is rotated by yaw rate times lookahead, then velocity times lookahead is added, and height
     * is taken from the home; e.g. yaw rate 0.05 rad/tick and lookahead 12 rotate the offset by
     * 0.6 rad.
     */
    private Vec3 predictiveTarget(LegId leg, MotionSample sample, StepSchedule schedule) {
        Vec3 home = sample.home(leg);
        Vec3 radial = home.subtract(sample.bodyPosition()).horizontal();
        double angle = sample.angularVelocityRadiansPerTick() * schedule.lookAheadTicks();
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        Vec3 rotated = new Vec3(
            radial.x() * cos - radial.z() * sin,
            0.0,
            radial.x() * sin + radial.z() * cos
        );
        Vec3 linearLead = sample.linearVelocity().horizontal().scale(schedule.lookAheadTicks());
        Vec3 predicted = new Vec3(
            sample.bodyPosition().x() + rotated.x() + linearLead.x(),
            home.y(),
            sample.bodyPosition().z() + rotated.z() + linearLead.z()
        );
        // A known action adds its leg intent offset, rotated by body yaw into world x/z.
        if (sample.attackActive() && sample.actionFrame().known()) {
            ScorpionAttackFootProfile.LegIntent intent = sample.actionFrame()
                .profile()
                .intent(leg, sample.actionFrame().elapsedTicks());
            double actionCos = Math.cos(sample.bodyYawRadians());
            double actionSin = Math.sin(sample.bodyYawRadians());
            double offsetX = intent.offsetX() * actionCos - intent.offsetZ() * actionSin;
            double offsetZ = intent.offsetX() * actionSin + intent.offsetZ() * actionCos;
            predicted = predicted.add(new Vec3(offsetX, 0.0, offsetZ));
        }
        return predicted;
    }

    /**
     * During a dominant turn the first activation for a direction picks the danger-side group;
     * once turnPriorityDirection records it, alternation through nextGroup resumes. Without a
     * dominant turn the record is cleared.
     */
    private Group preferredTurnGroup(MotionSample sample, MotionMetrics metrics) {
        boolean turnDominant = isTurnDominant(sample, metrics);
        if (turnDominant) {
            int direction = turnDirection(sample);
            if (turnPriorityDirection == direction) {
                return nextGroup;
            }
            // A new turn direction starts with the group on the danger side.
            return dangerGroup(sample);
        }
        turnPriorityDirection = 0;
        return nextGroup;
    }

    /**
     * A turn dominates when the yaw rate reaches its epsilon and the fastest home arc speed
     * exceeds both linear speed and the minimum driver speed.
     */
    private boolean isTurnDominant(MotionSample sample, MotionMetrics metrics) {
        return Math.abs(sample.angularVelocityRadiansPerTick())
            >= config.angularMotionEpsilonRadiansPerTick()
            && metrics.maximumAngularArcSpeedBlocksPerTick()
            > Math.max(metrics.linearSpeedBlocksPerTick(), config.minimumDriverSpeedBlocksPerTick());
    }

    /**
     * Positive yaw rate gives +1; zero and negative give -1.
     */
    private int turnDirection(MotionSample sample) {
        return sample.angularVelocityRadiansPerTick() > 0.0 ? 1 : -1;
    }

    /**
     * A positive turn puts group B on the danger side; any other turn puts group A there.
     */
    private Group dangerGroup(MotionSample sample) {
        return turnDirection(sample) > 0 ? Group.B : Group.A;
    }

    /**
     * A wave completes when every leg of the group has spent its slot and none is swinging; the
     * turn then passes to the other group.
     */
    private void finishGroupIfComplete() {
        if (activeGroup == null) {
            return;
        }
        for (LegId leg : LegId.values()) {
            if (leg.group() != activeGroup || runtimeByLeg.get(leg).waveSlotConsumed) {
                continue;
            }
            // Every leg of the group must have used its slot.
            return;
        }
        for (LegId leg : LegId.values()) {
            // No leg of the group may still be swinging.
            if (leg.group() == activeGroup && runtimeByLeg.get(leg).swinging) {
                return;
            }
        }
        nextGroup = activeGroup.other();
        activeGroup = null;
        groupStartTick = Long.MIN_VALUE;
        groupWaveDelayTicks = 0;
        activeGroupRetryTicks = 0;
    }

    private int swingingCount() {
        int count = 0;
        for (RuntimeFoot foot : runtime) {
            if (foot.swinging) {
                count++;
            }
        }
        return count;
    }

    /**
     * Landing soon wins: any swing with two or fewer ticks left allows four swings, otherwise any
     * urgent leg allows three, else two. A planted leg is urgent at 90% of its trigger, e.g. 0.54
     * for a 0.6 trigger. An 8-tick swing started at 100 counts as landing soon from tick 106.
     */
    private int swingBudget(MotionSample sample) {
        boolean urgent = false;
        boolean landingSoon = false;
        for (LegId leg : LegId.values()) {
            RuntimeFoot foot = runtimeByLeg.get(leg);
            if (foot.swinging) {
                long remaining = foot.schedule == null
                    ? Long.MAX_VALUE
                    : foot.schedule.swingDurationTicks() - (sample.tick() - foot.stepStartTick);
                landingSoon |= remaining <= 2L;
                urgent |= foot.invalidAttemptId == foot.activeAttemptId
                    || foot.reachRecoveryRequired;
            } else {
                StepSchedule schedule = scheduleFor(leg, sample);
                urgent |= foot.reachRecoveryRequired
                    || foot.planted.distanceTo(sample.home(leg))
                    >= schedule.triggerDistanceBlocks() * 0.90;
            }
        }
        if (landingSoon) {
            return LANDING_SWING_BUDGET;
        }
        return urgent ? URGENT_SWING_BUDGET : NORMAL_SWING_BUDGET;
    }

    /**
     * Counts feet resting on SUPPORTED contact; swinging feet never count.
     */
    private int supportedPlantedCount() {
        int count = 0;
        for (RuntimeFoot foot : runtime) {
            if (!foot.swinging && foot.currentContactStatus == GroundStatus.SUPPORTED) {
                count++;
            }
        }
        return count;
    }

    /**
     * Builds the Frame from runtime state. Planted legs report progress 1.0 and duration 0.
     * Swinging legs report elapsed over duration as progress and a point lifted by lift times
     * sin(progress·π), so the lift peaks halfway through the swing.
     */
    private Frame frame(MotionSample sample, MotionMetrics metrics) {
        List<FootPlan> feet = new ArrayList<>(LEG_COUNT);
        for (LegId leg : LegId.values()) {
            RuntimeFoot foot = runtimeByLeg.get(leg);
            if (!foot.swinging) {
                Vec3 stagedRecoveryTarget = foot.recoveryTarget != null
                    ? foot.recoveryTarget
                    : foot.pendingRecoveryTarget == null
                    ? foot.planted
                    : foot.pendingRecoveryTarget;
                feet.add(new FootPlan(
                    leg,
                    leg.group(),
                    leg.waveRank(),
                    FootPhase.PLANTED,
                    foot.planted,
                    foot.planted,
                    stagedRecoveryTarget,
                    foot.planted,
                    1.0,
                    0,
                    0.0,
                    foot.currentContactStatus,
                    foot.landingProbeStatus,
                    foot.activeAttemptId,
                    foot.recoveryAttempt,
                    foot.recoveryState,
                    foot.recoveryTarget,
                    recoveryTargetAge(foot, sample.tick())
                ));
                continue;
            }
            double progress = clamp(
                (double) (sample.tick() - foot.stepStartTick) / foot.schedule.swingDurationTicks(),
                0.0,
                1.0
            );
            Vec3 flat = foot.stepFrom.lerp(foot.stepTo, progress);
            double lift = Math.sin(progress * Math.PI) * foot.schedule.liftBlocks();
            Vec3 desired = flat.add(new Vec3(0.0, lift, 0.0));
            feet.add(new FootPlan(
                leg,
                leg.group(),
                leg.waveRank(),
                FootPhase.SWINGING,
                foot.planted,
                foot.stepFrom,
                foot.stepTo,
                desired,
                progress,
                foot.schedule.swingDurationTicks(),
                foot.schedule.liftBlocks(),
                foot.currentContactStatus,
                foot.landingProbeStatus,
                foot.activeAttemptId,
                foot.recoveryAttempt,
                foot.recoveryState,
                foot.recoveryTarget,
                recoveryTargetAge(foot, sample.tick())
            ));
        }
        ScorpionSupportMath.SupportState supportState = supportState(sample);
        // Active group age for diagnostics; 0 without an active group.
        long activeGroupAgeTicks = activeGroup == null || groupStartTick == Long.MIN_VALUE
            ? 0L
            : Math.max(0L, sample.tick() - groupStartTick);
        // schedulingPaused is true when ownership is lacking, the action forbids locomotion,
        // suppressed or the scheduling hold is set, or the blend is below full.
        return new Frame(
            sample.tick(),
            activeGroup,
            nextGroup,
            proceduralBlendWeight,
            metrics.motionActive(),
            metrics.linearSpeedBlocksPerTick(),
            metrics.maximumAngularArcSpeedBlocksPerTick(),
            LEG_COUNT - swingingCount(),
            supportedPlantedCount(),
            teleportResetThisFrame,
            ownershipRebasedThisFrame,
            !shouldOwnLegs(sample)
                || !actionAllowsLocomotion(sample)
                || suppressed
                || holdSchedulingUntilBlend
                || proceduralBlendWeight < 1.0 - 1.0e-9,
            sample.attackActive(),
            feet,
            sample.actionFrame(),
            supportState,
            activeGroupAgeTicks,
            activeGroupRetryTicks
        );
    }

    /**
     * Classifies the supported planted feet with the sample's medium and body position through
     * ScorpionSupportMath.classify.
     */
    private ScorpionSupportMath.SupportState supportState(MotionSample sample) {
        List<ScorpionSupportMath.Vec3> contacts = new ArrayList<>();
        for (RuntimeFoot foot : runtime) {
            if (!foot.swinging && foot.currentContactStatus == GroundStatus.SUPPORTED) {
                contacts.add(new ScorpionSupportMath.Vec3(
                    foot.planted.x(),
                    foot.planted.y(),
                    foot.planted.z()
                ));
            }
        }
        return ScorpionSupportMath.classify(
            sample.medium(),
            contacts,
            new ScorpionSupportMath.Vec3(
                sample.bodyPosition().x(),
                sample.bodyPosition().y(),
                sample.bodyPosition().z()
            )
        );
    }

    private void remember(MotionSample sample) {
        lastTick = sample.tick();
        lastBodyPosition = sample.bodyPosition();
    }

    /**
     * A reset sample counts as repeated only on the same tick and within 1e-9 blocks of the last
     * reset position.
     */
    private boolean isSameResetObservation(MotionSample sample) {
        return sample.tick() == lastResetTick
            && sample.bodyPosition().distanceTo(lastResetBodyPosition) <= 1.0e-9;
    }

    /**
     * Point on the current swing arc at the given tick, using the same curve as frame(); a planted
     * foot returns its planted point.
     */
    private Vec3 currentFoot(RuntimeFoot foot, long tick) {
        if (!foot.swinging) {
            return foot.planted;
        }
        double progress = clamp(
            (double) (tick - foot.stepStartTick) / foot.schedule.swingDurationTicks(),
            0.0,
            1.0
        );
        Vec3 flat = foot.stepFrom.lerp(foot.stepTo, progress);
        return flat.add(new Vec3(0.0, Math.sin(progress * Math.PI) * foot.schedule.liftBlocks(), 0.0));
    }

    /**
     * Lists each group's legs in ascending waveRank, the order in which slots open and are
     * scanned.
     */
    private static LegId[] waveOrder(Group group) {
        return group == Group.A
            ? new LegId[] {LegId.L4, LegId.R3, LegId.L2, LegId.R1}
            : new LegId[] {LegId.R4, LegId.L3, LegId.R2, LegId.L1};
    }

    private static int clampInt(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Per-sample speeds from motion(); motionActive gates stepping in beginGroupIfNeeded and
     * scheduleWaveSlots.
     */
    private record MotionMetrics(
        double linearSpeedBlocksPerTick,
        double maximumAngularArcSpeedBlocksPerTick,
        boolean motionActive
    ) {
    }
}
