/*
 * Plans, one call at a time, how a Scorpion should head toward a standoff target when the straight
 * line to it is blocked, by picking short side waypoints rotated off the target bearing. The
 * planner keeps no state of its own: each plan call takes the previous State and returns a Plan
 * whose nextState the caller must pass back on the next call, so leases, blocked counters and side
 * travel carry over between calls. Terrain is queried only through the caller's Occupancy
 * callback. A clear direct path ends a detour after a short streak, a blocked one keeps or picks a
 * waypoint, and no usable waypoint yields a HOLD.
 */
package com.quarevik.entity;

import java.util.Objects;

/** Deterministic short-lived side waypoining for Scorpion movement blockers. */
public final class ScorpionTerrainDetourPlanner {
    /**
     * Offsets tried on each side of the target bearing, in this order.
     */
    public static final int[] CANDIDATE_ANGLES_DEGREES = new int[]{30, 60, 90};
    /**
     * Together with the maximum, clamps the side waypoint radius to half the direct distance
     * within 2 to 4; the maximum also caps how far canOccupyPath samples.
     */
    public static final double MIN_WAYPOINT_DISTANCE = 2.0D;
    public static final double MAX_WAYPOINT_DISTANCE = 4.0D;
    /**
     * A new or still-reachable waypoint sets the lease to this; direct and hold results count it
     * down by one per call, and the side is dropped when it reaches zero.
     */
    public static final int SIDE_LEASE_TICKS = 12;
    /**
     * Cap on the blocked counter; once a leased side has reached it, the opposite side is also
     * searched.
     */
    public static final int SIDE_HOLD_TICKS = 4;
    /**
     * Consecutive clear direct results needed before a held side is given up.
     */
    public static final int DIRECT_CLEAR_TICKS = 2;
    /**
     * Within this distance the leased waypoint counts as reached, so a new or continued one is
     * planned instead of re-submitting it.
     */
    public static final double WAYPOINT_ARRIVAL_DISTANCE = 0.35D;
    /**
     * Budget for travel summed over consecutive waypoints on one side; it limits 90-degree escapes
     * and continuations.
     */
    public static final double MAX_SIDE_ESCAPE_DISTANCE = 8.0D;
    /**
     * Within this range of the target, the target point itself must also be occupiable for the
     * direct path to count as clear.
     */
    public static final double ENDPOINT_CHECK_DISTANCE = 1.0D;
    /**
     * A candidate must end at least this much closer to the target to count as progress;
     * continuation also needs more than this distance to the waypoint to take a direction from it.
     */
    private static final double PROGRESS_EPSILON = 0.0001D;
    public static final double MIN_PATH_SAMPLE = 0.35D;

    private ScorpionTerrainDetourPlanner() {
    }

    public enum MovementOwner {
        NONE,
        STROLL,
        CHASE,
        ATTACK,
        RECOVERY,
        ROOT_MOTION,
        DIRECT
    }

    /**
     * LEFT rotates the bearing by a positive angle and RIGHT by a negative one in chooseCandidate;
     * NONE means no side is held.
     */
    public enum Side {
        NONE,
        LEFT,
        RIGHT;

        private int sign() {
            return this == LEFT ? 1 : this == RIGHT ? -1 : 0;
        }

        private static Side fromSign(int sign) {
            return sign >= 0 ? LEFT : RIGHT;
        }
    }

    /**
     * DIRECT and WAYPOINT carry a point to move to; HOLD reports the current pose and RELEASE
     * comes with an idle state.
     */
    public enum OutcomeKind {
        DIRECT,
        WAYPOINT,
        HOLD,
        RELEASE
    }

    /**
     * Non-finite coordinates are rejected so the distance math in the planner stays finite.
     */
    public record Pose(double x, double z) {
        public Pose {
            requireFinite(x, "x");
            requireFinite(z, "z");
        }
    }

    public record Target(double x, double z) {
        public Target {
            requireFinite(x, "x");
            requireFinite(z, "z");
        }
    }

    /**
     * Only canOccupy must be implemented; every path check in the planner goes through
     * canOccupyPath.
     */
    @FunctionalInterface
    public interface Occupancy {
        boolean canOccupy(double x, double z);

        /**
         * Checks evenly spaced points from the start toward the end, not the start itself unless
         * the length is zero, and fails on the first blocked point or a non-finite length.
         */
        default boolean canOccupyPath(double fromX, double fromZ, double toX, double toZ) {
            double distance = Math.hypot(toX - fromX, toZ - fromZ);
            if (!Double.isFinite(distance)) {
                return false;
            }
            // Only the first stretch of the path, up to the maximum waypoint distance, is sampled.
            double sampledDistance = Math.min(distance, MAX_WAYPOINT_DISTANCE);
            // A zero-length path gives a zero direction, so the single sample lands on the start
            // point.
            double directionX = distance == 0.0D ? 0.0D : (toX - fromX) / distance;
            double directionZ = distance == 0.0D ? 0.0D : (toZ - fromZ) / distance;
            toX = fromX + directionX * sampledDistance;
            toZ = fromZ + directionZ * sampledDistance;
            // Example: a 10-unit path is cut to 4, giving ceil(4 / 0.35) = 12 samples about 0.33
            // apart, the last one 4 units out.
            int samples = Math.max(1, (int)Math.ceil(sampledDistance / MIN_PATH_SAMPLE));
            for (int i = 1; i <= samples; i++) {
                double t = (double)i / (double)samples;
                if (!canOccupy(fromX + (toX - fromX) * t, fromZ + (toZ - fromZ) * t)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * waypointX/Z hold the last submitted waypoint and sideTravelDistance sums travel over
     * consecutive waypoints on the same side.
     */
    public record State(
            long targetIdentity,
            Side side,
            int leaseTicks,
            int blockedTicks,
            int directClearTicks,
            double waypointX,
            double waypointZ,
            double sideTravelDistance) {
        public State {
            Objects.requireNonNull(side, "side");
            if (leaseTicks < 0 || blockedTicks < 0 || directClearTicks < 0) {
                throw new IllegalArgumentException("detour counters cannot be negative");
            }
            if (!Double.isFinite(waypointX) || !Double.isFinite(waypointZ)
                    || !Double.isFinite(sideTravelDistance) || sideTravelDistance < 0.0D) {
                throw new IllegalArgumentException("waypoint state must be finite");
            }
        }

        public State(long targetIdentity, Side side, int leaseTicks, int blockedTicks, int directClearTicks) {
            this(targetIdentity, side, leaseTicks, blockedTicks, directClearTicks, 0.0D, 0.0D, 0.0D);
        }

        public State(
                long targetIdentity,
                Side side,
                int leaseTicks,
                int blockedTicks,
                int directClearTicks,
                double waypointX,
                double waypointZ) {
            this(targetIdentity, side, leaseTicks, blockedTicks, directClearTicks, waypointX, waypointZ, 0.0D);
        }

        /**
         * Used when the target identity changes and on release.
         */
        public static State idle(long targetIdentity) {
            return new State(targetIdentity, Side.NONE, 0, 0, 0, 0.0D, 0.0D, 0.0D);
        }

        /**
         * The planner clears the side whenever it lets the lease reach zero, so its own states
         * keep the two in step.
         */
        public boolean leased() {
            return this.side != Side.NONE && this.leaseTicks > 0;
        }

        /**
         * Hold results keep the old coordinates after the lease ends, so they only count while
         * leased.
         */
        public boolean hasWaypoint() {
            return this.leased();
        }
    }

    /**
     * angleDegrees is the signed offset of a newly chosen waypoint, 0 otherwise, and
     * waypointDistance is the travel to the submitted waypoint, 0 for DIRECT and HOLD.
     */
    public record Plan(
            OutcomeKind kind,
            double x,
            double z,
            Side side,
            int angleDegrees,
            double waypointDistance,
            State nextState) {
        public Plan {
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(side, "side");
            Objects.requireNonNull(nextState, "nextState");
            requireFinite(x, "x");
            requireFinite(z, "z");
            requireFinite(waypointDistance, "waypointDistance");
            if (waypointDistance < 0.0D) {
                throw new IllegalArgumentException("waypointDistance cannot be negative");
            }
        }

        public boolean submitsMovement() {
            return this.kind == OutcomeKind.DIRECT || this.kind == OutcomeKind.WAYPOINT;
        }
    }

    private record Candidate(
            double x,
            double z,
            Side side,
            int angleDegrees,
            double distanceToTarget,
            double travelDistance,
            double score) {
    }

    /**
     * Tries in order: direct if the path is clear, HOLD if the target is under about 2 units away,
     * the leased waypoint while it is short of reach and clear, then a continued or new side
     * waypoint, and HOLD when none qualifies.
     */
    public static Plan plan(
            Pose pose,
            Target standoffTarget,
            long targetIdentity,
            State previous,
            Occupancy occupancy) {
        Objects.requireNonNull(pose, "pose");
        Objects.requireNonNull(standoffTarget, "standoffTarget");
        Objects.requireNonNull(previous, "previous");
        Objects.requireNonNull(occupancy, "occupancy");

        // A different target identity discards the previous detour so a lease never carries over
        // to another target.
        State state = previous.targetIdentity() == targetIdentity ? previous : State.idle(targetIdentity);
        double dx = standoffTarget.x() - pose.x();
        double dz = standoffTarget.z() - pose.z();
        double directDistance = Math.hypot(dx, dz);
        // Blocked when a sample on the first 4 units of the path is unoccupiable, or, within 1
        // unit of the target, the target point itself is.
        if (!occupancy.canOccupyPath(pose.x(), pose.z(), standoffTarget.x(), standoffTarget.z())
                || directDistance <= ENDPOINT_CHECK_DISTANCE
                        && !occupancy.canOccupy(standoffTarget.x(), standoffTarget.z())) {
            // Blocked target.
        } else {
            return directPlan(pose, standoffTarget, state);
        }
        // Below about 2 units no waypoint is planned; this also keeps directDistance far from zero
        // before the bearing divides by it.
        if (directDistance < 1.9999D) {
            return holdPlan(pose, state, "blocked target has no progress radius");
        }
        // The leased waypoint is kept while more than 0.35 away and reachable, refreshing the
        // lease and clearing both counters; angle 0 marks a retained waypoint.
        if (state.leased()) {
            double retainedDistance = Math.hypot(state.waypointX() - pose.x(), state.waypointZ() - pose.z());
            if (retainedDistance > WAYPOINT_ARRIVAL_DISTANCE
                    && occupancy.canOccupyPath(pose.x(), pose.z(), state.waypointX(), state.waypointZ())) {
                State next = new State(
                        targetIdentity,
                        state.side(),
                        SIDE_LEASE_TICKS,
                        0,
                        0,
                        state.waypointX(),
                        state.waypointZ(),
                        state.sideTravelDistance());
                return new Plan(
                        OutcomeKind.WAYPOINT,
                        state.waypointX(),
                        state.waypointZ(),
                        state.side(),
                        0,
                        retainedDistance,
                        next);
            }
        }

        double bearingX = dx / directDistance;
        double bearingZ = dz / directDistance;
        // Example: 3 units away gives 1.5, raised to 2; 6 gives 3; 10 gives 5, capped at 4.
        double radius = Math.min(MAX_WAYPOINT_DISTANCE, Math.max(MIN_WAYPOINT_DISTANCE, directDistance * 0.5D));
        Candidate best = chooseCandidate(pose, standoffTarget, state, bearingX, bearingZ, directDistance, radius, occupancy);
        if (best == null) {
            // Same decay as holdPlan; after four blocked calls in a row with the lease still
            // running, orderedSides also tries the opposite side.
            int nextBlocked = Math.min(SIDE_HOLD_TICKS, state.blockedTicks() + 1);
            int nextLease = Math.max(0, state.leaseTicks() - 1);
            Side nextSide = nextLease == 0 ? Side.NONE : state.side();
            State next = new State(
                    targetIdentity,
                    nextSide,
                    nextLease,
                    nextBlocked,
                    0,
                    state.waypointX(),
                    state.waypointZ(),
                    state.sideTravelDistance());
            return new Plan(OutcomeKind.HOLD, pose.x(), pose.z(), nextSide, 0, 0.0D, next);
        }

        // Side travel accumulates while the side is kept and restarts from this waypoint when it
        // changes, feeding the 8-unit escape budget.
        double nextSideTravel = state.side() == best.side()
                ? state.sideTravelDistance() + best.travelDistance()
                : best.travelDistance();
        State next = new State(
                targetIdentity,
                best.side(),
                SIDE_LEASE_TICKS,
                0,
                0,
                best.x(),
                best.z(),
                nextSideTravel);
        return new Plan(
                OutcomeKind.WAYPOINT,
                best.x(),
                best.z(),
                best.side(),
                best.angleDegrees(),
                best.travelDistance(),
                next);
    }

    public static Plan release(Pose pose, long targetIdentity) {
        Objects.requireNonNull(pose, "pose");
        return new Plan(
                OutcomeKind.RELEASE,
                pose.x(),
                pose.z(),
                Side.NONE,
                0,
                0.0D,
                State.idle(targetIdentity));
    }

    /**
     * True only when no system or the chase owns movement.
     */
    public static boolean chaseMaySubmit(MovementOwner owner) {
        return owner == MovementOwner.NONE || owner == MovementOwner.CHASE;
    }

    private static Plan directPlan(Pose pose, Target target, State state) {
        // Counts consecutive clear direct calls while a side is held, capped at 2; with no side it
        // stays 0.
        int clearTicks = state.side() == Side.NONE ? 0 : Math.min(DIRECT_CLEAR_TICKS, state.directClearTicks() + 1);
        Side retainedSide = state.side();
        int retainedLease = Math.max(0, state.leaseTicks() - 1);
        // Example: a LEFT lease of 12 with no clear streak gives clear 1 and lease 11, so the
        // waypoint is still followed; the next clear call reaches 2, drops the side and goes
        // DIRECT.
        if (clearTicks >= DIRECT_CLEAR_TICKS || retainedLease == 0) {
            retainedSide = Side.NONE;
            retainedLease = 0;
        }
        // The blocked count resets on a clear direct path, and side travel is kept only while the
        // side is.
        State next = new State(
                state.targetIdentity(),
                retainedSide,
                retainedLease,
                0,
                clearTicks,
                state.waypointX(),
                state.waypointZ(),
                retainedSide == Side.NONE ? 0.0D : state.sideTravelDistance());
        // While the side survives, the old waypoint is submitted instead of the target, so one
        // clear call does not end a detour.
        if (retainedSide != Side.NONE && clearTicks < DIRECT_CLEAR_TICKS && state.hasWaypoint()) {
            double retainedDistance = Math.hypot(state.waypointX() - pose.x(), state.waypointZ() - pose.z());
            return new Plan(
                    OutcomeKind.WAYPOINT,
                    state.waypointX(),
                    state.waypointZ(),
                    retainedSide,
                    0,
                    retainedDistance,
                    next);
        }
        return new Plan(OutcomeKind.DIRECT, target.x(), target.z(), retainedSide, 0, 0.0D, next);
    }

    private static Plan holdPlan(Pose pose, State state, String ignoredReason) {
        int nextLease = Math.max(0, state.leaseTicks() - 1);
        Side nextSide = nextLease == 0 ? Side.NONE : state.side();
        State next = new State(
                state.targetIdentity(),
                nextSide,
                nextLease,
                Math.min(SIDE_HOLD_TICKS, state.blockedTicks() + 1),
                0,
                state.waypointX(),
                state.waypointZ(),
                state.sideTravelDistance());
        return new Plan(OutcomeKind.HOLD, pose.x(), pose.z(), nextSide, 0, 0.0D, next);
    }

    /**
     * Returns a continuation past a just-reached waypoint if one applies, else the lowest-scoring
     * rotated candidate, or null when none is clear and useful.
     */
    private static Candidate chooseCandidate(
            Pose pose,
            Target target,
            State state,
            double bearingX,
            double bearingZ,
            double directDistance,
            double radius,
            Occupancy occupancy) {
        Candidate continuation = retainedSideContinuation(pose, state, radius, occupancy);
        if (continuation != null) {
            return continuation;
        }
        Candidate best = null;
        Side[] sides = orderedSides(state);
        for (Side side : sides) {
            if (side == Side.NONE) {
                continue;
            }
            for (int angle : CANDIDATE_ANGLES_DEGREES) {
                int signedAngle = side == Side.LEFT ? angle : -angle;
                double radians = Math.toRadians(signedAngle);
                // Standard 2D rotation of the unit bearing; bearing (1,0) at LEFT 90 becomes
                // (0,1), so with radius 2 from the origin the candidate is (0,2).
                double candidateX = bearingX * Math.cos(radians) - bearingZ * Math.sin(radians);
                double candidateZ = bearingX * Math.sin(radians) + bearingZ * Math.cos(radians);
                candidateX = pose.x() + candidateX * radius;
                candidateZ = pose.z() + candidateZ * radius;
                if (!occupancy.canOccupyPath(
                        pose.x(),
                        pose.z(),
                        candidateX,
                        candidateZ)) {
                    continue;
                }
                double candidateDistance = Math.hypot(
                        target.x() - candidateX,
                        target.z() - candidateZ);
                double travelDistance = Math.hypot(candidateX - pose.x(), candidateZ - pose.z());
                // A candidate must get closer to the target or be a 90-degree sidestep on the held
                // or no side that keeps total side travel within 8.
                boolean targetProgress = candidateDistance < directDistance - PROGRESS_EPSILON;
                boolean sideEscape = Math.abs(angle) == 90
                        && (state.side() == Side.NONE || side == state.side())
                        && state.sideTravelDistance() + travelDistance <= MAX_SIDE_ESCAPE_DISTANCE;
                if (!targetProgress && !sideEscape) {
                    continue;
                }
                // Leaving a leased side costs 1.25 and wider angles cost slightly more, so the
                // held side and shallower angles win near-ties.
                double sidePenalty = state.leased() && side != state.side() ? 1.25D : 0.0D;
                double anglePenalty = angle * 0.0025D;
                // Example: pose at the origin, target (6,0), radius 3, LEFT 30 gives (2.598, 1.5),
                // 3.718 from the target; 3.718 + 0.6 + 0 + 0.075 scores 4.393.
                double score = candidateDistance + travelDistance * 0.2D + sidePenalty + anglePenalty;
                Candidate candidate = new Candidate(
                        candidateX,
                        candidateZ,
                        side,
                        signedAngle,
                        candidateDistance,
                        travelDistance,
                        score);
                // The strict comparison keeps the first of equal scores, so side order and then
                // angle order break ties.
                if (best == null || candidate.score() < best.score()) {
                    best = candidate;
                }
            }
        }
        return best;
    }

    /**
     * Once the leased waypoint is reached, extends along the pose-to-waypoint direction by radius
     * on the same side while the path is clear and side travel stays within budget.
     */
    private static Candidate retainedSideContinuation(
            Pose pose,
            State state,
            double radius,
            Occupancy occupancy) {
        if (!state.leased() || state.sideTravelDistance() >= MAX_SIDE_ESCAPE_DISTANCE) {
            return null;
        }
        double dx = state.waypointX() - pose.x();
        double dz = state.waypointZ() - pose.z();
        double distance = Math.hypot(dx, dz);
        // Applies only when the waypoint is within arrival range but not on top of the pose, where
        // the direction would be undefined.
        if (distance > WAYPOINT_ARRIVAL_DISTANCE || distance <= PROGRESS_EPSILON) {
            return null;
        }
        double x = pose.x() + dx / distance * radius;
        double z = pose.z() + dz / distance * radius;
        if (!occupancy.canOccupyPath(pose.x(), pose.z(), x, z)
                || state.sideTravelDistance() + radius > MAX_SIDE_ESCAPE_DISTANCE) {
            return null;
        }
        int signedAngle = state.side() == Side.LEFT ? 90 : -90;
        // chooseCandidate returns this directly, so its score and target distance are never
        // compared and no progress check applies.
        return new Candidate(x, z, state.side(), signedAngle, Double.POSITIVE_INFINITY, radius, 0.0D);
    }

    /**
     * A leased side is searched alone until the blocked count reaches 4, then the opposite side
     * follows it; with no lease, LEFT comes before RIGHT.
     */
    private static Side[] orderedSides(State state) {
        if (state.leased() && state.blockedTicks() < SIDE_HOLD_TICKS) {
            return new Side[]{state.side()};
        }
        if (state.leased()) {
            return new Side[]{state.side(), state.side() == Side.LEFT ? Side.RIGHT : Side.LEFT};
        }
        return new Side[]{Side.LEFT, Side.RIGHT};
    }

    private static void requireFinite(double value, String name) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException(name + " must be finite");
        }
    }
}
