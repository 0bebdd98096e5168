/*
 * Yaw rules for the beam attack's body movement, written as static functions over degrees wrapped
 * to [-180, 180). horizontalYaw turns an origin-to-target offset into a yaw, which withinStartCone
 * and shouldAdvance compare with the body yaw against the 60 degree start cone. nextBodyYaw turns
 * the body by the per-phase cap from bodyTurnCap and, while firing, also keeps the body within
 * 59.5 degrees of the hose yaw. selectFinalBodyYaw picks one of two precomputed samples under the
 * same ray cone rule. turnToward and wrapDegrees are the shared angle helpers.
 */
package com.quarevik.combat;

import java.util.Objects;

/** Beam-specific charge/fire movement policy; all angles are measured clockwise from +Z. */
public final class ScorpionBeamMovementPolicy {
    public enum Phase { AIM, CHARGE, FIRE, RECOVER, IDLE }

    /** Horizontal start cone half-angle: ±60 degrees. */
    public static final float START_CONE_DEGREES = 60.0F;
    /** Largest allowed horizontal angle between the body and the beam ray while firing. */
    public static final float MAX_RAY_BODY_ANGLE_DEGREES = 59.5F;
    public static final float AIM_BODY_TURN_DEGREES = 2.0F;
    public static final float CHARGE_BODY_TURN_DEGREES = 2.5F;
    public static final float FIRE_BODY_TURN_DEGREES = 2.5F;
    public static final double FIRE_SPEED_MODIFIER = 0.55D;
    public static final double FIRE_STOP_DISTANCE = 8.5D;
    /**
     * Tolerance added to both cone limits so a yaw that lands on a limit through float rounding
     * still counts as inside.
     */
    private static final float EPSILON = 1.0e-5F;

    private ScorpionBeamMovementPolicy() {
    }

    public static float horizontalYaw(ScorpionBeamMath.Point origin, ScorpionBeamMath.Point target) {
        Objects.requireNonNull(origin, "origin");
        Objects.requireNonNull(target, "target");
        double x = target.x() - origin.x();
        double z = target.z() - origin.z();
        if (!Double.isFinite(x) || !Double.isFinite(z) || x * x + z * z < 1.0e-12D) return 0.0F;
        // atan2(-x, z) gives 0 for a target straight along +Z and -90 for one along +X; degenerate
        // or non-finite offsets have already returned 0.
        return (float) Math.toDegrees(Math.atan2(-x, z));
    }

    public static boolean withinStartCone(float bodyYaw, ScorpionBeamMath.Point origin,
                                          ScorpionBeamMath.Point target) {
        if (!Float.isFinite(bodyYaw) || origin == null || target == null) return false;
        double x = target.x() - origin.x();
        double z = target.z() - origin.z();
        // Coincident points are rejected here because horizontalYaw would report yaw 0 for them,
        // which could fall inside the cone.
        if (!Double.isFinite(x) || !Double.isFinite(z) || x * x + z * z < 1.0e-12D) return false;
        float targetYaw = horizontalYaw(origin, target);
        // Example: with body yaw 0, a target yaw of 60 passes and a target yaw of 61 fails.
        return Math.abs(wrapDegrees(targetYaw - bodyYaw)) <= START_CONE_DEGREES + EPSILON;
    }

    public static float nextBodyYaw(float currentBodyYaw, float targetShellYaw,
                                    Phase phase, float currentHoseYaw) {
        return nextBodyYawWithCap(currentBodyYaw, targetShellYaw, phase, currentHoseYaw, bodyTurnCap(phase));
    }

    /**
     * Turns the body toward the target by at most the cap. While firing, a turn that would leave the
     * prospective hose outside the ray cone is redirected toward the cone boundary instead.
     */
    private static float nextBodyYawWithCap(float currentBodyYaw, float targetShellYaw,
                                            Phase phase, float currentHoseYaw,
                                            float maxBodyTurnDegrees) {
        if (!Float.isFinite(currentBodyYaw) || !Float.isFinite(targetShellYaw)
                || !Float.isFinite(currentHoseYaw)
                || !Float.isFinite(maxBodyTurnDegrees) || maxBodyTurnDegrees < 0.0F || phase == null)
            throw new IllegalArgumentException("beam body-yaw inputs must be finite");
        // Outside FIRE the capped turn toward the target is the result.
        float candidate = turnToward(currentBodyYaw, targetShellYaw, maxBodyTurnDegrees);
        if (phase != Phase.FIRE) return candidate;
        // ray is the signed body-minus-hose angle; its sign decides which side of the hose the
        // boundary lies on.
        float ray = wrapDegrees(candidate - currentHoseYaw);
        if (Math.abs(ray) <= MAX_RAY_BODY_ANGLE_DEGREES + EPSILON) return candidate;
        // Example: body 0, target 30, hose -58, cap 2.5: candidate 2.5 gives ray 60.5, over 59.5,
        // so the boundary is -58 + 59.5 = 1.5 and the body turns to 1.5. The boundary turn is
        // still capped, so a body far outside the cone moves toward it by at most the cap per
        // call.
        float boundary = currentHoseYaw + Math.copySign(MAX_RAY_BODY_ANGLE_DEGREES, ray);
        return turnToward(currentBodyYaw, boundary, maxBodyTurnDegrees);
    }

    public static boolean withinRayBodyCone(float bodyYaw, float hoseYaw) {
        if (!Float.isFinite(bodyYaw) || !Float.isFinite(hoseYaw)) return false;
        return Math.abs(wrapDegrees(hoseYaw - bodyYaw)) <= MAX_RAY_BODY_ANGLE_DEGREES + EPSILON;
    }

    /**
     * Commit exactly one body-yaw sample. Outside firing the alternate sample is taken. While firing,
     * the alternate sample is accepted if its hose stays within the ray cone, then the preferred one;
     * otherwise the body turns toward the current hose yaw.
     */
    public static float selectFinalBodyYaw(float currentBodyYaw, float preferredBodyYaw,
                                           float alternateBodyYaw, float preferredHoseYaw,
                                           float alternateHoseYaw, float currentHoseYaw,
                                           Phase phase) {
        if (!Float.isFinite(currentBodyYaw) || !Float.isFinite(preferredBodyYaw)
                || !Float.isFinite(alternateBodyYaw) || !Float.isFinite(preferredHoseYaw)
                || !Float.isFinite(alternateHoseYaw) || !Float.isFinite(currentHoseYaw) || phase == null)
            throw new IllegalArgumentException("beam body samples must be finite");
        // Outside FIRE the alternate sample is returned without any cone check.
        if (phase != Phase.FIRE) return alternateBodyYaw;
        if (withinRayBodyCone(alternateBodyYaw, alternateHoseYaw)) return alternateBodyYaw;
        if (withinRayBodyCone(preferredBodyYaw, preferredHoseYaw)) return preferredBodyYaw;
        // Fallback aims the body at the current hose yaw, limited by the FIRE cap and the ray cone
        // rule.
        return nextBodyYaw(currentBodyYaw, currentHoseYaw, phase, currentHoseYaw);
    }

    public static float bodyTurnCap(Phase phase) {
        return switch (Objects.requireNonNull(phase, "phase")) {
            case AIM -> AIM_BODY_TURN_DEGREES;
            case CHARGE -> CHARGE_BODY_TURN_DEGREES;
            case FIRE -> FIRE_BODY_TURN_DEGREES;
            // A zero cap in RECOVER and IDLE makes turnToward return the current yaw, only
            // wrapped.
            case RECOVER, IDLE -> 0.0F;
        };
    }

    public static boolean shouldAdvance(float bodyYaw, ScorpionBeamMath.Point origin,
                                        ScorpionBeamMath.Point target,
                                        double minimumHorizontalDistance,
                                        Phase phase) {
        // Only FIRE can advance, and only with a finite, non-negative minimum distance.
        if (phase != Phase.FIRE || !Float.isFinite(bodyYaw) || origin == null || target == null
                || !Double.isFinite(minimumHorizontalDistance) || minimumHorizontalDistance < 0.0D) return false;
        double dx = target.x() - origin.x();
        double dz = target.z() - origin.z();
        double distance = Math.sqrt(dx * dx + dz * dz);
        // The target must be strictly farther than the minimum; at exactly the minimum the body
        // holds still.
        if (!Double.isFinite(distance) || distance <= minimumHorizontalDistance) return false;
        float targetYaw = horizontalYaw(origin, target);
        return Math.abs(wrapDegrees(targetYaw - bodyYaw)) <= START_CONE_DEGREES + EPSILON;
    }

    /** Turns by the shortest signed rotation of at most {@code maxTurnDegrees}; result normalized to [-180, 180). */
    public static float turnToward(float currentYaw, float targetYaw, float maxTurnDegrees) {
        if (!Float.isFinite(currentYaw) || !Float.isFinite(targetYaw)
                || !Float.isFinite(maxTurnDegrees) || maxTurnDegrees < 0.0F)
            throw new IllegalArgumentException("beam turn inputs must be finite");
        // Wrapping the difference picks the shorter way round. Example: current 170, target -170:
        // the difference -340 wraps to 20, a cap of 2.5 clamps it to 2.5, and the result is 172.5.
        float delta = wrapDegrees(targetYaw - currentYaw);
        delta = clamp(delta, -maxTurnDegrees, maxTurnDegrees);
        return wrapDegrees(currentYaw + delta);
    }

    public static float wrapDegrees(float degrees) {
        // Java's % keeps the dividend's sign, giving a value in (-360, 360); the two shifts map it
        // to [-180, 180). Example: 180 becomes -180, -190 becomes 170, and 540 gives 180 and then
        // -180.
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
