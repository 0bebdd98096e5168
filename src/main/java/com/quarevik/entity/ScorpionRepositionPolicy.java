/*
 * Decides when and where an entity should step sideways around a target, as pure functions of
 * pose, target and a carried State. classify turns the target's bearing relative to the facing
 * into a flank, rear or underbody Situation. plan takes that Situation, the previous State and an
 * occupancy check, and returns a Plan whose nextState the caller must pass back on the next call.
 * A chosen waypoint is held for a lease of calls and followed by a cooldown, and a change of
 * target identity discards the carried state.
 */
package com.quarevik.entity;

import java.util.Objects;

/** Pure leased flank/rear reposition state machine. */
public final class ScorpionRepositionPolicy {
    /**
     * Fresh waypoints are accepted only when their distance from the pose lies in this range, with
     * EPSILON slack.
     */
    public static final double MIN_WAYPOINT_DISTANCE = 2.0;
    public static final double MAX_WAYPOINT_DISTANCE = 4.0;
    public static final double MAX_TRAVEL_DISTANCE = 8.0;
    /**
     * Lease and cooldown are counted in plan calls: each leased MOVE takes one lease tick, and
     * each cooldown call takes one cooldown tick.
     */
    public static final int LEASE_TICKS = 12;
    public static final int COOLDOWN_TICKS = 8;
    private static final double EPSILON = 0.000001;
    private static final double ARRIVAL_DISTANCE = 0.65;
    /**
     * Because 0.96² + 0.28² = 1, the waypoint offset built from these two components has a length
     * equal to the chosen radius.
     */
    private static final double SIDE_COMPONENT = 0.96;
    private static final double FORWARD_COMPONENT = 0.28;

    public enum Side { NONE, LEFT, RIGHT }
    public enum Outcome { NONE, MOVE, HOLD }

    public record Pose(double x, double z, float yaw) {
        public Pose {
            requireFinite(x, "x");
            requireFinite(z, "z");
            if (!Float.isFinite(yaw)) {
                throw new IllegalArgumentException("yaw must be finite");
            }
        }
    }

    public record Target(double x, double z) {
        public Target {
            requireFinite(x, "x");
            requireFinite(z, "z");
        }
    }

    public record Situation(boolean flank, boolean rear, boolean underbody) {
        public static final Situation FLANK = new Situation(true, false, false);
        public static final Situation REAR = new Situation(false, true, false);
        public static final Situation UNDERBODY = new Situation(false, false, true);

        public boolean requiresReposition() {
            return flank || rear || underbody;
        }
    }

    /**
     * Waypoint and travel fields are zero whenever side is NONE; cooldownTicks is non-zero only
     * while side is NONE.
     */
    public record State(long targetIdentity, Side side, int leaseTicks, int cooldownTicks,
                        double waypointX, double waypointZ, double travelDistance) {
        public State {
            Objects.requireNonNull(side, "side");
            if (leaseTicks < 0 || cooldownTicks < 0 || !Double.isFinite(waypointX)
                    || !Double.isFinite(waypointZ) || !Double.isFinite(travelDistance)
                    || travelDistance < 0) {
                throw new IllegalArgumentException("invalid reposition state");
            }
        }

        public static State idle(long targetIdentity) {
            return new State(targetIdentity, Side.NONE, 0, 0, 0.0, 0.0, 0.0);
        }

        public boolean leased() {
            return side != Side.NONE && leaseTicks > 0;
        }
    }

    /**
     * For NONE outcomes x and z echo the current pose, so callers always get finite coordinates.
     */
    public record Plan(Outcome outcome, double x, double z, Side side, State nextState) {
        public Plan {
            Objects.requireNonNull(outcome, "outcome");
            Objects.requireNonNull(side, "side");
            Objects.requireNonNull(nextState, "nextState");
            requireFinite(x, "x");
            requireFinite(z, "z");
        }
    }

    private ScorpionRepositionPolicy() {
    }

    /**
     * bodyOverlap or a distance within underbodyRadius wins over any angle check. The angle
     * between facing and target is then 0 to 180 degrees: at least 135 is rear, at least 50 is
     * flank, and anything less needs no reposition.
     */
    public static Situation classify(Pose pose, Target target,
                                     boolean bodyOverlap, double underbodyRadius) {
        Objects.requireNonNull(pose, "pose");
        Objects.requireNonNull(target, "target");
        if (!Double.isFinite(underbodyRadius) || underbodyRadius < 0.0) {
            throw new IllegalArgumentException("underbody radius must be finite and non-negative");
        }
        double dx = target.x() - pose.x();
        double dz = target.z() - pose.z();
        double distance = Math.hypot(dx, dz);
        if (!Double.isFinite(distance) || bodyOverlap || distance <= underbodyRadius) {
            return Situation.UNDERBODY;
        }
        double yawRadians = Math.toRadians(pose.yaw());
        // Unit facing vector for a yaw where 0 points to +Z. With yaw 0, a target at (1, 0) gives
        // forward 0 and lateral 1, so angle 90 (flank), while a target at (0, -1) gives angle 180
        // (rear).
        double forwardX = -Math.sin(yawRadians);
        double forwardZ = Math.cos(yawRadians);
        double forward = (dx * forwardX + dz * forwardZ) / distance;
        double lateral = (dx * forwardZ - dz * forwardX) / distance;
        double angle = Math.toDegrees(Math.atan2(Math.abs(lateral), forward));
        if (!Double.isFinite(angle)) {
            return new Situation(false, true, false);
        }
        if (angle >= 135.0) {
            return new Situation(false, true, false);
        }
        return new Situation(angle >= 50.0, false, false);
    }

    public static Plan plan(Pose pose, Target target, Situation situation, long targetIdentity,
                            State previous, ScorpionTerrainDetourPlanner.Occupancy occupancy) {
        Objects.requireNonNull(pose, "pose");
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(situation, "situation");
        Objects.requireNonNull(previous, "previous");
        Objects.requireNonNull(occupancy, "occupancy");

        // A different target identity starts from idle, which also drops any pending cooldown.
        State state = previous.targetIdentity() == targetIdentity
                ? previous : State.idle(targetIdentity);
        // Underbody and no-reposition situations clear lease and cooldown at once instead of
        // counting them down.
        if (!situation.requiresReposition() || situation.underbody()) {
            return none(pose, State.idle(targetIdentity));
        }
        // Cooldown suppresses planning until it has been decremented to zero on successive calls.
        if (state.cooldownTicks() > 0) {
            return none(pose, new State(targetIdentity, Side.NONE, 0,
                    state.cooldownTicks() - 1, 0.0, 0.0, 0.0));
        }
        // A lease that ran out on the last MOVE (lease 1 becomes 0) starts the cooldown here on
        // the following call.
        if (state.side() != Side.NONE && state.leaseTicks() == 0) {
            return none(pose, new State(targetIdentity, Side.NONE, 0,
                    COOLDOWN_TICKS, 0.0, 0.0, 0.0));
        }
        if (state.leased()) {
            double remaining = Math.hypot(state.waypointX() - pose.x(),
                    state.waypointZ() - pose.z());
            // Reaching the waypoint within 0.65 also ends the lease early and starts the full
            // cooldown.
            if (remaining <= ARRIVAL_DISTANCE) {
                return none(pose, new State(targetIdentity, Side.NONE, 0,
                        COOLDOWN_TICKS, 0.0, 0.0, 0.0));
            }
            // The held waypoint is re-checked every call, because the path or spot may have become
            // blocked since it was chosen.
            if (state.travelDistance() <= MAX_TRAVEL_DISTANCE + EPSILON
                    && occupancy.canOccupyPath(pose.x(), pose.z(),
                    state.waypointX(), state.waypointZ())
                    && occupancy.canOccupy(state.waypointX(), state.waypointZ())) {
                State next = new State(targetIdentity, state.side(),
                        state.leaseTicks() - 1, 0, state.waypointX(), state.waypointZ(),
                        state.travelDistance());
                return new Plan(Outcome.MOVE, state.waypointX(), state.waypointZ(),
                        state.side(), next);
            }
            // A blocked or over-long waypoint drops straight to idle without cooldown, so a fresh
            // waypoint can be tried on the next call.
            return none(pose, State.idle(targetIdentity));
        }

        double dx = target.x() - pose.x();
        double dz = target.z() - pose.z();
        double directDistance = Math.hypot(dx, dz);
        if (!Double.isFinite(directDistance) || directDistance <= EPSILON) {
            return none(pose, State.idle(targetIdentity));
        }
        double bearingX = dx / directDistance;
        double bearingZ = dz / directDistance;
        // Radius is half the direct distance, clamped to 2.5 to 4.0. At a direct distance of 6 the
        // radius is 3, giving a waypoint 2.88 to the side and 0.84 toward the target, with a
        // travel of 3.
        double radius = Math.min(MAX_WAYPOINT_DISTANCE,
                Math.max((MIN_WAYPOINT_DISTANCE + 0.5), directDistance * 0.5));
        // With no remembered side, left is tried first and right only if left is rejected.
        Side[] sides = state.side() == Side.NONE
                ? new Side[] {Side.LEFT, Side.RIGHT}
                : new Side[] {state.side(), opposite(state.side())};
        for (Side side : sides) {
            // LEFT uses the bearing rotated to (-bearingZ, bearingX), and RIGHT uses its negation.
            double sideX = side == Side.LEFT ? -bearingZ : bearingZ;
            double sideZ = side == Side.LEFT ? bearingX : -bearingX;
            double x = pose.x() + sideX * radius * SIDE_COMPONENT
                    + bearingX * radius * FORWARD_COMPONENT;
            double z = pose.z() + sideZ * radius * SIDE_COMPONENT
                    + bearingZ * radius * FORWARD_COMPONENT;
            double travel = Math.hypot(x - pose.x(), z - pose.z());
            // Since travel equals the radius, the distance bounds pass for any clamped radius, and
            // rejections in practice come from the occupancy checks.
            if (travel < MIN_WAYPOINT_DISTANCE - EPSILON
                    || travel > MAX_WAYPOINT_DISTANCE + EPSILON
                    || travel > MAX_TRAVEL_DISTANCE + EPSILON
                    || !occupancy.canOccupyPath(pose.x(), pose.z(), x, z)
                    || !occupancy.canOccupy(x, z)) {
                continue;
            }
            State next = new State(targetIdentity, side, LEASE_TICKS, 0, x, z, travel);
            return new Plan(Outcome.MOVE, x, z, side, next);
        }
        return none(pose, State.idle(targetIdentity));
    }

    /**
     * Clears the side while keeping the given nextState, so cooldown or idle state still reaches
     * the caller.
     */
    private static Plan none(Pose pose, State nextState) {
        return new Plan(Outcome.NONE, pose.x(), pose.z(), Side.NONE, nextState);
    }

    private static Side opposite(Side side) {
        return side == Side.LEFT ? Side.RIGHT : Side.LEFT;
    }

    private static void requireFinite(double value, String name) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException(name + " must be finite");
        }
    }
}
