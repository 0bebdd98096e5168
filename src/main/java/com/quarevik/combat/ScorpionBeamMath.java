package com.quarevik.combat;

import java.util.Objects;

/**
 * Pure beam aiming math. Yaw is measured clockwise from +Z and pitch is positive downward, as the
 * scorpion's own rotations are.
 */
public final class ScorpionBeamMath {
    private ScorpionBeamMath() {}

    public record Point(double x, double y, double z) {
        public Point scale(double factor) {
            return new Point(x * factor, y * factor, z * factor);
        }
    }

    public record Direction(float yaw, float pitch) {}

    public static Direction directionTo(Point from, Point to) {
        Objects.requireNonNull(from, "from");
        Objects.requireNonNull(to, "to");
        double dx = to.x() - from.x();
        double dy = to.y() - from.y();
        double dz = to.z() - from.z();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Yaw 0 faces +Z and 90 faces −X. Example: dx = −1, dz = 0 gives atan2(1, 0), which is
        // 90°.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        // A target above gives negative pitch. Example: dy = 1 and horizontal = 1 gives −45°.
        float pitch = (float) Math.toDegrees(-Math.atan2(dy, horizontal));
        return new Direction(yaw, pitch);
    }

    /** Unit vector along the direction. */
    public static Point directionVector(Direction direction) {
        double yaw = Math.toRadians(direction.yaw());
        double pitch = Math.toRadians(direction.pitch());
        double cosPitch = Math.cos(pitch);
        // This is the inverse of directionTo. Example: yaw 90, pitch 0 gives (−1, 0, 0).
        return new Point(-Math.sin(yaw) * cosPitch, -Math.sin(pitch), Math.cos(yaw) * cosPitch);
    }

    /**
     * Turns toward the desired direction by at most the angle that sweeps {@code lateralSpeed} blocks at
     * {@code distance}, and never more than {@code maxDegreesPerTick}.
     */
    public static Direction turnTowardAtDistance(Direction current, Direction desired, double distance,
                                                 double lateralSpeed, double maxDegreesPerTick) {
        // Below the lateral cap, a target at a zero, tiny or infinite distance uses only
        // maxDegreesPerTick. Example: lateralSpeed 0.5 at distance 10 gives about 2.86° per tick.
        double step = maxDegreesPerTick;
        if (Double.isFinite(distance) && distance > 1.0e-6D) {
            step = Math.min(step, Math.toDegrees(lateralSpeed / distance));
        }
        double yawDelta = ScorpionBeamMovementPolicy.wrapDegrees(desired.yaw() - current.yaw());
        double pitchDelta = desired.pitch() - current.pitch();
        // Yaw and pitch share one angular step, so both reach the target on the same tick. Pitch
        // is not clamped.
        double length = Math.sqrt(yawDelta * yawDelta + pitchDelta * pitchDelta);
        // Within one step it lands exactly on desired and never overshoots.
        if (length <= step) {
            return desired;
        }
        double share = step / length;
        return new Direction(
                ScorpionBeamMovementPolicy.wrapDegrees((float) (current.yaw() + yawDelta * share)),
                (float) (current.pitch() + pitchDelta * share));
    }
}
