package com.quarevik.entity;

/** Bounded yaw/speed steering for goals, usable without Minecraft bootstrap. */
public final class ScorpionSteering {
    // Turn rate used when the requested rate is NaN.
    public static final float DEFAULT_MAX_TURN_PER_TICK = 2.0F;
    public static final float MAX_MAX_TURN_PER_TICK = 45.0F;
    public static final double MAX_SPEED_MODIFIER = 2.0;
    // Attribute speed input is capped at this value.
    public static final double MAX_ATTRIBUTE_SPEED = 1.0;
    public static final double ARRIVE_DISTANCE = 2.6666667461395264;
    public static final double WAYPOINT_ARRIVE_DISTANCE = 0.25;
    public static final double RECOVERY_ARRIVE_DISTANCE = 0.25;
    public static final double STANDOFF_DISTANCE = 3.6666667461395264;
    public static final double STANDOFF_RELEASE_DISTANCE = 4.416666746139526;
    public static final double MOVEMENT_SPEED_GAIN = 1.5;
    public static final double MAX_OUTPUT_SPEED = MAX_ATTRIBUTE_SPEED;
    public static final double MOVE_CONE_DEGREES = 45.0;

    public record Decision(
            boolean valid,
            boolean arrived,
            boolean aligned,
            boolean advance,
            float yaw,
            float targetYaw,
            double speed
    ) {
    }

    /** A goal target plus an optional facing-stable strike standoff. */
    public record Target(double x, double z, boolean standoff) {
    }

    /**
     * Returns bounded yaw and speed toward (targetX, targetZ). Non-finite
     * inputs or a non-finite target yaw yield an invalid decision.
     * Motion is enabled only when the shortest signed yaw error vs target is
     * inside +/- {@value #MOVE_CONE_DEGREES} degrees.
     */
    public static Decision decide(double currentX, double currentZ, float currentYaw,
                                  double targetX, double targetZ,
                                  double speedModifier, double attributeSpeed,
                                  float maxTurnPerTick) {
        return decide(currentX, currentZ, currentYaw, targetX, targetZ, speedModifier,
                attributeSpeed, maxTurnPerTick, ARRIVE_DISTANCE);
    }

    /** Variant with an explicit arrival radius for precise multi-waypoint nodes. */
    public static Decision decide(double currentX, double currentZ, float currentYaw,
                                  double targetX, double targetZ,
                                  double speedModifier, double attributeSpeed,
                                  float maxTurnPerTick, double arriveDistance) {
        if (!isFiniteTarget(currentX, currentZ, currentYaw, speedModifier)
                || !Double.isFinite(targetX) || !Double.isFinite(targetZ)
                || !Double.isFinite(attributeSpeed) || !Double.isFinite(arriveDistance)
                || arriveDistance < 0.0) {
            return invalid(currentYaw);
        }
        double dx = targetX - currentX;
        double dz = targetZ - currentZ;
        double distanceSqr = dx * dx + dz * dz;
        if (!Double.isFinite(distanceSqr)) {
            return invalid(currentYaw);
        }
        float boundedTurn = clampTurnRate(maxTurnPerTick);
        if (distanceSqr <= arriveDistance * arriveDistance) {
            return new Decision(true, true, true, false, currentYaw, currentYaw, 0.0);
        }

        // Minecraft yaw 0 is +Z, 90 is -X; atan2(dz, dx) maps zero to +X.
        float targetYaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
        if (!Float.isFinite(targetYaw)) {
            return invalid(currentYaw);
        }
        float yaw = turnToward(currentYaw, targetYaw, boundedTurn);
        float signedError = wrapDegrees(targetYaw - yaw);
        float misalignment = Math.abs(signedError);
        boolean aligned = misalignment <= MOVE_CONE_DEGREES;
        double speed = 0.0;
        if (aligned) {
            double behaviorStrength = Math.min(MAX_ATTRIBUTE_SPEED,
                    Math.max(0.0, attributeSpeed));
            speed = Math.min(MAX_OUTPUT_SPEED, behaviorStrength * MOVEMENT_SPEED_GAIN
                    * clampSpeedModifier(speedModifier));
        }
        boolean advance = aligned;
        return new Decision(true, false, aligned, advance, yaw, targetYaw, speed);
    }

    /** True when the horizontal offset lies beyond {@link #ARRIVE_DISTANCE}. */
    public static boolean hasTurnableHorizontalOffset(double dx, double dz) {
        double distanceSquared = dx * dx + dz * dz;
        return Double.isFinite(distanceSquared)
                && distanceSquared > ARRIVE_DISTANCE * ARRIVE_DISTANCE;
    }

    /**
     * Within {@link #ARRIVE_DISTANCE} of the target, replaces the target with a
     * point {@link #STANDOFF_DISTANCE} ahead along the current facing, so the
     * standoff depends on facing rather than on the target's position.
     */
    public static Target targetWithStandoff(double currentX, double currentZ, float currentYaw,
                                            double targetX, double targetZ) {
        return targetWithStandoff(currentX, currentZ, currentYaw, targetX, targetZ, false, false);
    }

    /**
     * While {@code standoffLease} is set, the standoff point is kept until the
     * target is beyond {@link #STANDOFF_RELEASE_DISTANCE}. With
     * {@code bodyOverlap} and no lease, the standoff point is used at any distance.
     */
    public static Target targetWithStandoff(double currentX, double currentZ, float currentYaw,
                                            double targetX, double targetZ,
                                            boolean standoffLease) {
        return targetWithStandoff(currentX, currentZ, currentYaw, targetX, targetZ,
                standoffLease, false);
    }

    public static Target targetWithStandoff(double currentX, double currentZ, float currentYaw,
                                            double targetX, double targetZ,
                                            boolean standoffLease,
                                            boolean bodyOverlap) {
        if (!Double.isFinite(currentX) || !Double.isFinite(currentZ)
                || !Float.isFinite(currentYaw)
                || !Double.isFinite(targetX) || !Double.isFinite(targetZ)) {
            return new Target(targetX, targetZ, false);
        }
        double dx = targetX - currentX;
        double dz = targetZ - currentZ;
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (!Double.isFinite(distance)
                || (!standoffLease && !bodyOverlap
                && distance > ARRIVE_DISTANCE)
                || (standoffLease && distance > STANDOFF_RELEASE_DISTANCE)) {
            return new Target(targetX, targetZ, false);
        }
        double radians = Math.toRadians(currentYaw + 90.0F);
        return new Target(
                currentX + Math.cos(radians) * STANDOFF_DISTANCE,
                currentZ + Math.sin(radians) * STANDOFF_DISTANCE,
                true);
    }

    public static boolean isFiniteTarget(double currentX, double currentZ, float currentYaw,
                                         double speedModifier) {
        return Double.isFinite(currentX)
                && Double.isFinite(currentZ)
                && Float.isFinite(currentYaw)
                && Double.isFinite(speedModifier);
    }

    public static float clampTurnRate(float requested) {
        if (Float.isNaN(requested)) {
            return DEFAULT_MAX_TURN_PER_TICK;
        }
        if (requested <= 0.0F) {
            return 0.0F;
        }
        return Math.min(requested, MAX_MAX_TURN_PER_TICK);
    }

    public static double clampSpeedModifier(double requested) {
        if (!Double.isFinite(requested)) {
            return Double.isInfinite(requested) && requested > 0.0
                    ? MAX_SPEED_MODIFIER : 0.0;
        }
        if (requested <= 0.0) {
            return 0.0;
        }
        return Math.min(requested, MAX_SPEED_MODIFIER);
    }

    public static float turnToward(float currentYaw, float targetYaw, float maximumChange) {
        float delta = wrapDegrees(targetYaw - currentYaw);
        float limit = clampTurnRate(maximumChange);
        if (delta > limit) {
            delta = limit;
        } else if (delta < -limit) {
            delta = -limit;
        }
        return currentYaw + delta;
    }

    public static float wrapDegrees(float degrees) {
        if (!Float.isFinite(degrees)) {
            return 0.0F;
        }
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }

    private static Decision invalid(float currentYaw) {
        float safeYaw = Float.isFinite(currentYaw) ? currentYaw : 0.0F;
        return new Decision(false, false, false, false, safeYaw, safeYaw, 0.0);
    }

    private ScorpionSteering() {
    }
}
