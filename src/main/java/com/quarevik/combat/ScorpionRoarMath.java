/*
 * Pure, stateless vector math for a boss roar. It finds a flat outward push direction, turns that
 * into a knockback velocity scaled by resistance and capped, and lays out five ground points
 * around a target's predicted position. knockbackVelocity and eruptionPattern both take their
 * direction from outwardDirection, and both fall back to +Z when the inputs give no usable
 * direction. Null or non-finite vectors are replaced with defaults rather than carried into the
 * result.
 */
package com.quarevik.combat;

import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class ScorpionRoarMath {
    /**
     * Ticks of horizontal target motion to lead by; MAX_PREDICTION_BLOCKS caps how far that lead
     * may reach.
     */
    public static final int PREDICTION_TICKS = 16;
    public static final double MAX_PREDICTION_BLOCKS = 4.0D;
    /**
     * Matches the number of points that eruptionPattern returns.
     */
    public static final int PATTERN_POINTS_PER_PULSE = 5;
    public static final double ROAR_HORIZONTAL_SPEED = 2.20D;
    public static final double ROAR_VERTICAL_SPEED = 0.66D;
    /**
     * The shell speeds cap both the strength arguments and the final horizontal and vertical
     * output of the two knockback methods.
     */
    public static final double SHELL_HORIZONTAL_SPEED = 2.35D;
    public static final double SHELL_VERTICAL_SPEED = 0.70D;

    private ScorpionRoarMath() {
    }

    /**
     * Returns a unit vector from origin to target with Y removed. If the target is straight above
     * the origin or the vector is not finite, it uses the flattened fallback instead, and if that
     * is also unusable it returns +Z.
     */
    public static Vec3 outwardDirection(Vec3 origin, Vec3 target, Vec3 fallback) {
        Vec3 horizontal = horizontal(target == null ? Vec3.ZERO : target).subtract(horizontal(origin == null ? Vec3.ZERO : origin));
        if (horizontal.lengthSqr() > 1.0E-8D && finite(horizontal)) {
            return horizontal.normalize();
        }

        Vec3 safeFallback = horizontal(fallback == null ? Vec3.ZERO : fallback);
        if (safeFallback.lengthSqr() > 1.0E-8D && finite(safeFallback)) {
            return safeFallback.normalize();
        }
        return new Vec3(0.0D, 0.0D, 1.0D);
    }

    public static Vec3 knockbackVelocity(
        Vec3 currentVelocity,
        Vec3 origin,
        Vec3 target,
        Vec3 fallback,
        double resistance,
        double horizontalStrength,
        double verticalStrength
    ) {
        // A resistance of 1 removes the added push entirely and leaves only the retained motion.
        // For example, resistance 0.25 with strength 2.0 gives a push of 1.5.
        double boundedResistance = clampFinite(resistance, 0.0D, 1.0D);
        double blockedScale = 1.0D - boundedResistance;
        Vec3 safeCurrent = currentVelocity == null || !finite(currentVelocity) ? Vec3.ZERO : currentVelocity;
        Vec3 direction = outwardDirection(origin, target, fallback);
        // Keep a fifth of the existing motion before adding the push
        Vec3 retainedVelocity = new Vec3(safeCurrent.x * 0.20D, safeCurrent.y * 0.20D, safeCurrent.z * 0.20D);
        Vec3 horizontal = retainedVelocity.add(direction.scale(clampFinite(horizontalStrength, 0.0D, SHELL_HORIZONTAL_SPEED) * blockedScale));
        double horizontalLength = horizontal.horizontalDistance();
        // For example, retained x of 0.4 plus a push of 2.2 along x gives 2.6, which is scaled
        // down to 2.35.
        if (horizontalLength > SHELL_HORIZONTAL_SPEED) {
            horizontal = horizontal.scale(SHELL_HORIZONTAL_SPEED / horizontalLength);
        }

        // Downward retained motion is dropped, so the result never points down. A current y of -1
        // retains -0.2, which becomes 0.
        double vertical = Math.max(0.0D, retainedVelocity.y) + clampFinite(verticalStrength, 0.0D, SHELL_VERTICAL_SPEED) * blockedScale;
        vertical = Math.min(SHELL_VERTICAL_SPEED, vertical);
        return new Vec3(horizontal.x, vertical, horizontal.z);
    }

    /**
     * Same scaling and caps as knockbackVelocity, but the caller supplies the direction. A
     * zero-length or non-finite direction becomes +Z.
     */
    public static Vec3 directionalKnockbackVelocity(
        Vec3 currentVelocity,
        Vec3 direction,
        double resistance,
        double horizontalStrength,
        double verticalStrength
    ) {
        double boundedResistance = clampFinite(resistance, 0.0D, 1.0D);
        double blockedScale = 1.0D - boundedResistance;
        Vec3 safeCurrent = currentVelocity == null || !finite(currentVelocity) ? Vec3.ZERO : currentVelocity;
        Vec3 safeDirection = horizontal(direction == null ? Vec3.ZERO : direction);
        if (safeDirection.lengthSqr() <= 1.0E-8D || !finite(safeDirection)) {
            safeDirection = new Vec3(0.0D, 0.0D, 1.0D);
        } else {
            safeDirection = safeDirection.normalize();
        }

        Vec3 retainedVelocity = new Vec3(safeCurrent.x * 0.20D, safeCurrent.y * 0.20D, safeCurrent.z * 0.20D);
        Vec3 horizontal = retainedVelocity.add(safeDirection.scale(clampFinite(horizontalStrength, 0.0D, SHELL_HORIZONTAL_SPEED) * blockedScale));
        double horizontalLength = horizontal.horizontalDistance();
        if (horizontalLength > SHELL_HORIZONTAL_SPEED) {
            horizontal = horizontal.scale(SHELL_HORIZONTAL_SPEED / horizontalLength);
        }

        double vertical = Math.max(0.0D, retainedVelocity.y) + clampFinite(verticalStrength, 0.0D, SHELL_VERTICAL_SPEED) * blockedScale;
        vertical = Math.min(SHELL_VERTICAL_SPEED, vertical);
        return new Vec3(horizontal.x, vertical, horizontal.z);
    }

    public static List<Vec3> eruptionPattern(Vec3 bossPosition, Vec3 targetPosition, Vec3 targetVelocity) {
        Vec3 safeBoss = finite(bossPosition) ? bossPosition : Vec3.ZERO;
        Vec3 safeTarget = finite(targetPosition) ? targetPosition : safeBoss;
        Vec3 safeVelocity = finite(targetVelocity) ? horizontal(targetVelocity) : Vec3.ZERO;

        // Lead the target along its horizontal motion, capped in distance
        Vec3 predictedOffset = safeVelocity.scale(PREDICTION_TICKS);
        double predictedLength = predictedOffset.horizontalDistance();
        // For example, a speed of 0.5 blocks per tick leads by 8 blocks, which is scaled down to
        // 4.
        if (predictedLength > MAX_PREDICTION_BLOCKS) {
            predictedOffset = predictedOffset.scale(MAX_PREDICTION_BLOCKS / predictedLength);
        }

        Vec3 predictedCenter = safeTarget.add(predictedOffset);
        Vec3 forward = outwardDirection(safeBoss, predictedCenter, safeVelocity);
        // A stationary target would make the predicted center equal the target, so the center is
        // pushed 1.5 blocks along forward to keep those two points apart.
        if (predictedCenter.distanceToSqr(safeTarget) < 1.0E-8D) {
            predictedCenter = safeTarget.add(forward.scale(1.5D));
        }

        // Forward rotated 90 degrees in the horizontal plane.
        Vec3 side = new Vec3(-forward.z, 0.0D, forward.x);
        if (side.lengthSqr() <= 1.0E-8D) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            side = side.normalize();
        }

        // The points are, in order: the actual target, the predicted center, two flanks 3.5 blocks
        // to each side and 1 block ahead, and a point 2 blocks ahead. All share the target's Y,
        // because the lead offset is flat.
        return List.of(
            safeTarget,
            predictedCenter,
            predictedCenter.add(side.scale(3.5D)).add(forward.scale(1.0D)),
            predictedCenter.subtract(side.scale(3.5D)).add(forward.scale(1.0D)),
            predictedCenter.add(forward.scale(2.0D))
        );
    }

    private static Vec3 horizontal(Vec3 vector) {
        return new Vec3(vector.x, 0.0D, vector.z);
    }

    private static boolean finite(Vec3 vector) {
        return vector != null && Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
    }

    /**
     * Non-finite values map to the minimum, so a NaN strength adds no push.
     */
    private static double clampFinite(double value, double minimum, double maximum) {
        if (!Double.isFinite(value)) {
            return minimum;
        }
        return Math.max(minimum, Math.min(maximum, value));
    }
}
