/*
 * Converts beam aim angles into unit direction vectors, and moves offsets between a body-yawed
 * model frame measured in model units and a world frame measured in blocks. worldBeamDirection
 * builds the world direction from yaw and pitch, and modelDirectionForWorldBeam turns it into the
 * model frame. modelDirectionForWorldBeam and modelOffsetFromRendered rotate about Y by bodyYaw
 * minus pi, which undoes the pi minus bodyYaw rotation that renderedWorldOffset applies, and the
 * offset methods scale by 32 or 1/32. The remaining helpers check offsets against length limits
 * and look up a per-tail aim weight.
 */
package com.quarevik.client;

import com.quarevik.combat.ScorpionBeamOriginMath;

import java.util.Objects;

public final class ScorpionBeamPoseMath {
    public static final double RENDER_SCALE = 0.5;
    /**
     * Thirty-two model units span one block, so BLOCKS_PER_MODEL_UNIT is 1/32 = 0.03125.
     */
    public static final double MODEL_UNITS_PER_BLOCK = 32f;
    public static final double BLOCKS_PER_MODEL_UNIT = 1.0 / MODEL_UNITS_PER_BLOCK;
    public static final double MAX_VISUAL_OFFSET_BLOCKS = 0.25;
    /**
     * Equal to the visual offset limit of 0.25 blocks.
     */
    public static final double MAX_CONNECTOR_BLOCKS = MAX_VISUAL_OFFSET_BLOCKS;
    /**
     * Offsets at or below this length count as zero length, so isConnectorVisible returns false
     * for them.
     */
    private static final double MIN_DIRECTION_LENGTH = 1.0E-9;
    /**
     * Indexed by tail index 0 to 3, and rising from 0.15 at index 0 to 1.00 at index 3.
     */
    private static final double[] AIM_WEIGHTS = {0.15, 0.35, 0.65, 1.00};

    private ScorpionBeamPoseMath() {
    }

    public static ScorpionLegMath.Vec3 worldBeamDirection(float yawDegrees, float pitchDegrees) {
        if (!Float.isFinite(yawDegrees) || !Float.isFinite(pitchDegrees)) {
            throw new IllegalArgumentException("beam angles must be finite");
        }
        double yaw = Math.toRadians(yawDegrees);
        // Pitch is clamped to ±89.9 degrees, so cos(pitch) stays above zero and yaw still affects
        // the result. Yaw 0 and pitch 0 give (0, 0, 1), yaw 90 gives (-1, 0, 0), and positive
        // pitch points down because y = -sin(pitch).
        double pitch = Math.toRadians(clamp(pitchDegrees, -89.9, 89.9));
        double horizontal = Math.cos(pitch);
        return new ScorpionLegMath.Vec3(
                -Math.sin(yaw) * horizontal,
                -Math.sin(pitch),
                Math.cos(yaw) * horizontal
        ).normalized();
    }

    public static ScorpionLegMath.Vec3 modelDirectionForWorldBeam(float yawDegrees, float pitchDegrees, float bodyYawDegrees) {
        if (!Float.isFinite(bodyYawDegrees)) {
            throw new IllegalArgumentException("body yaw must be finite");
        }
        // worldBeamDirection rejects non-finite yaw or pitch itself, so only body yaw is checked
        // above.
        ScorpionLegMath.Vec3 world = worldBeamDirection(yawDegrees, pitchDegrees);
        // The rotation angle is bodyYaw minus pi. A body yaw of 180 degrees gives a zero angle, so
        // the model direction then equals the world direction.
        return ScorpionLegMath.Quaternion.fromAxisAngle(
                ScorpionLegMath.Vec3.Y_AXIS,
                Math.toRadians(bodyYawDegrees) - Math.PI
        ).rotate(world).normalized();
    }

    public static ScorpionLegMath.Vec3 renderedWorldOffset(ScorpionLegMath.Vec3 modelOffset, float bodyYawDegrees) {
        Objects.requireNonNull(modelOffset, "model offset");
        if (!modelOffset.isFinite() || !Float.isFinite(bodyYawDegrees)) {
            throw new IllegalArgumentException("model offset and body yaw must be finite");
        }
        // The model-frame offset is rotated by pi minus bodyYaw and then scaled to blocks. An
        // 8-unit offset becomes 0.25 blocks, which is the accepted maximum.
        return ScorpionLegMath.Quaternion.fromAxisAngle(
                ScorpionLegMath.Vec3.Y_AXIS,
                Math.PI - Math.toRadians(bodyYawDegrees)
        ).rotate(modelOffset).multiply(BLOCKS_PER_MODEL_UNIT);
    }

    public static ScorpionLegMath.Vec3 modelOffsetFromRendered(ScorpionLegMath.Vec3 worldOffset, float bodyYawDegrees) {
        Objects.requireNonNull(worldOffset, "world offset");
        if (!worldOffset.isFinite() || !Float.isFinite(bodyYawDegrees)) {
            throw new IllegalArgumentException("world offset and body yaw must be finite");
        }
        // Scales to model units first and then applies the opposite rotation. Scaling and rotation
        // commute, so for the same body yaw this undoes renderedWorldOffset.
        return ScorpionLegMath.Quaternion.fromAxisAngle(
                ScorpionLegMath.Vec3.Y_AXIS,
                Math.toRadians(bodyYawDegrees) - Math.PI
        ).rotate(worldOffset.multiply(MODEL_UNITS_PER_BLOCK));
    }

    public static double aimWeight(int tailIndex) {
        if (tailIndex < 0 || tailIndex >= AIM_WEIGHTS.length) {
            // Any index outside 0 to 3 throws instead of returning a default weight.
            throw new IllegalArgumentException("tail index must be in [0, 3]");
        }
        return AIM_WEIGHTS[tailIndex];
    }

    public static boolean isVisualOffsetAccepted(ScorpionLegMath.Vec3 offset) {
        // Null or non-finite offsets are rejected, and the 0.25-block limit is inclusive.
        return offset != null && offset.isFinite() && offset.length() <= MAX_VISUAL_OFFSET_BLOCKS;
    }

    public static boolean isConnectorVisible(ScorpionLegMath.Vec3 offset) {
        // Adds a lower bound to the accepted-offset check, so a zero-length offset is accepted but
        // draws no connector.
        return isVisualOffsetAccepted(offset)
                && offset.length() > MIN_DIRECTION_LENGTH
                && offset.length() <= MAX_CONNECTOR_BLOCKS;
    }

    /**
     * If minimum exceeds maximum, the result is minimum. A NaN value passes through as NaN.
     */
    public static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Copies the combat-side emitter offset component by component into a client Vec3. Nothing is
     * validated here.
     */
    public static ScorpionLegMath.Vec3 sharedTelsonEmitterOffset(float bodyYawDegrees) {
        ScorpionBeamOriginMath.Offset offset = ScorpionBeamOriginMath.telsonEmitterOffset(bodyYawDegrees);
        return new ScorpionLegMath.Vec3(offset.x(), offset.y(), offset.z());
    }
}
