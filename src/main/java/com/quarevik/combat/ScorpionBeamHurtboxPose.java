/*
 * Solves and validates a tail pose that places the telson emitter at a requested muzzle offset
 * with its terminal axis along a beam direction, and computes world-space bounds of a mesh carried
 * by part of a pose. solve converts the beam angles and the origin into the model frame and hands
 * them to the chain solver in ScorpionBeamOriginMath. It then rounds each solved joint rotation to
 * float Euler angles and measures origin and axis again from the rounded pose, returning empty
 * unless both still pass. worldBounds runs forward kinematics on a chain prefix and maps each mesh
 * vertex through the resulting frame into world offsets.
 */
package com.quarevik.combat;

import java.util.Arrays;
import java.util.Optional;

/**
 * Solves the tail pose that puts the telson emitter at the beam origin and points its
 * terminal axis along the beam direction.
 */
public final class ScorpionBeamHurtboxPose {
    /**
     * Index of the first joint handed to the solver and the first one rounded by floatEuler; with
     * exactly CHAIN_LENGTH transforms required, joints 5 to 8 are the ones involved.
     */
    public static final int FIRST_JOINT = 5;
    public static final int CHAIN_LENGTH = 9;
    /**
     * Local direction of the terminal bone that is aligned with the beam and later measured for
     * the 5 degree check.
     */
    private static final ScorpionBeamOriginMath.Vec3 TERMINAL_AXIS = new ScorpionBeamOriginMath.Vec3(0, 0, -1);

    private ScorpionBeamHurtboxPose() {}

    public static Optional<ScorpionBeamOriginMath.BoneTransform[]> solve(
            ScorpionBeamOriginMath.BoneTransform[] bindChain, double bodyYaw,
            ScorpionBeamOriginMath.Offset desiredOrigin, double beamYaw, double beamPitch) {
        // A null or wrong-length chain or a non-finite angle yields empty rather than an
        // exception, the same as a failed solve.
        if (bindChain == null || bindChain.length != CHAIN_LENGTH || desiredOrigin == null
                || !Double.isFinite(bodyYaw) || !Double.isFinite(beamYaw) || !Double.isFinite(beamPitch))
            return Optional.empty();
        try {
            double yaw = Math.toRadians(beamYaw);
            // Pitch is clamped to ±89.9 degrees so the direction keeps a horizontal component and
            // yaw still affects it.
            double pitch = Math.toRadians(Math.max(-89.9, Math.min(89.9, beamPitch)));
            // Example: yaw 0 and pitch 0 give (0, 0, 1); yaw 90 gives (-1, 0, 0); a positive pitch
            // gives a negative y component.
            ScorpionBeamOriginMath.Vec3 world = new ScorpionBeamOriginMath.Vec3(
                    -Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
            // Rotating about Y by bodyYaw minus 180 degrees expresses the world beam direction in
            // the body's model frame, so origin and axis both reach the solver in model space.
            ScorpionBeamOriginMath.Vec3 localAxis = ScorpionBeamOriginMath.Quaternion
                    .fromAxisAngle(ScorpionBeamOriginMath.Vec3.Y_AXIS, Math.toRadians(bodyYaw) - Math.PI).rotate(world);
            ScorpionBeamOriginMath.Vec3 localOrigin = ScorpionBeamOriginMath.modelPointFromMuzzleOffset(desiredOrigin, bodyYaw);
            ScorpionBeamOriginMath.TailSolveResult solved = ScorpionBeamOriginMath.solveConnectedTipAndAxis(
                    ScorpionBeamOriginMath.TELSON_EMITTER_MODEL, bindChain, FIRST_JOINT, CHAIN_LENGTH - 1,
                    localOrigin, localAxis, TERMINAL_AXIS, 12, 8.0, Math.toRadians(5.0));
            ScorpionBeamOriginMath.BoneTransform[] pose = solved.chain();
            // After this rounding, the checks below measure the pose with each Euler angle cut to
            // float precision, not the solver's exact doubles.
            for (int i = FIRST_JOINT; i < pose.length; i++)
                pose[i] = pose[i].withRotation(floatEuler(pose[i].rotation()));
            ScorpionBeamOriginMath.Offset actualOrigin = ScorpionBeamOriginMath.muzzleOffsetFromPose(
                    ScorpionBeamOriginMath.TELSON_EMITTER_MODEL, bodyYaw, pose);
            ScorpionBeamOriginMath.Vec3 actualAxis = ScorpionBeamOriginMath.directionFromPose(TERMINAL_AXIS, pose);
            // The dot product is clamped to [-1, 1] so rounding just past 1 cannot make acos
            // return NaN.
            double angle = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, actualAxis.dot(localAxis)))));
            // Written as !(angle <= 5) so that a NaN angle also rejects the pose.
            if (!ScorpionBeamOriginMath.withinMuzzleBound(actualOrigin, desiredOrigin) || !(angle <= 5))
                return Optional.empty();
            return Optional.of(pose);
        } catch (RuntimeException invalidPose) {
            return Optional.empty();
        }
    }

    /**
     * Builds the rotation as the product Z(z)·Y(y)·X(x) of axis-angle quaternions with angles in
     * radians, normalized; floatEuler decomposes with the same ordering.
     */
    public static ScorpionBeamOriginMath.Quaternion euler(double x, double y, double z) {
        return ScorpionBeamOriginMath.Quaternion.fromAxisAngle(ScorpionBeamOriginMath.Vec3.Z_AXIS, z)
                .multiply(ScorpionBeamOriginMath.Quaternion.fromAxisAngle(ScorpionBeamOriginMath.Vec3.Y_AXIS, y))
                .multiply(ScorpionBeamOriginMath.Quaternion.fromAxisAngle(ScorpionBeamOriginMath.Vec3.X_AXIS, x)).normalized();
    }

    /**
     * Decomposes q into the X, Y, Z angles that euler takes, casts each to float, and rebuilds the
     * quaternion.
     */
    private static ScorpionBeamOriginMath.Quaternion floatEuler(ScorpionBeamOriginMath.Quaternion q) {
        q = q.normalized();
        double sinY = Math.max(-1, Math.min(1, 2 * (q.w() * q.y() - q.z() * q.x())));
        // Near gimbal lock, with Y at ±90 degrees, X and Z cannot be separated, so the whole twist
        // 2·atan2(x, w) goes to X and Z is set to 0.
        if (Math.abs(sinY) > 1 - 1.0e-10)
            return euler((float) (2 * Math.atan2(q.x(), q.w())), (float) Math.copySign(Math.PI / 2, sinY), 0);
        double x = Math.atan2(2 * (q.w() * q.x() + q.y() * q.z()), 1 - 2 * (q.x() * q.x() + q.y() * q.y()));
        double z = Math.atan2(2 * (q.w() * q.z() + q.x() * q.y()), 1 - 2 * (q.y() * q.y() + q.z() * q.z()));
        return euler((float) x, (float) Math.asin(sinY), (float) z);
    }

    /** Transform the model mesh through the current chain prefix. */
    public static double[] worldBounds(double[] model, ScorpionBeamOriginMath.BoneTransform[] pose,
            int topBone, double bodyYaw) {
        if (model == null || model.length < 3 || model.length % 3 != 0 || topBone < 0 || topBone >= pose.length)
            throw new IllegalArgumentException("Invalid tail mesh bounds");
        // prefix holds joints 0 through topBone inclusive, so the mesh follows that bone and
        // ignores any joint after it.
        var prefix = java.util.Arrays.copyOf(pose, topBone + 1);
        ScorpionBeamOriginMath.Vec3 o = ScorpionBeamOriginMath.forwardKinematics(ScorpionBeamOriginMath.Vec3.ZERO, prefix);
        // Each axis is the image of a unit vector minus the image of the origin, giving the
        // frame's basis; four kinematics passes then serve every vertex.
        ScorpionBeamOriginMath.Vec3 ax = ScorpionBeamOriginMath.forwardKinematics(ScorpionBeamOriginMath.Vec3.X_AXIS, prefix).subtract(o);
        ScorpionBeamOriginMath.Vec3 ay = ScorpionBeamOriginMath.forwardKinematics(ScorpionBeamOriginMath.Vec3.Y_AXIS, prefix).subtract(o);
        ScorpionBeamOriginMath.Vec3 az = ScorpionBeamOriginMath.forwardKinematics(ScorpionBeamOriginMath.Vec3.Z_AXIS, prefix).subtract(o);
        // Layout is min x, y, z at 0 to 2 and max x, y, z at 3 to 5; the length check guarantees
        // at least one vertex, so no infinity remains for finite input.
        double[] bounds = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
                Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        for (int i = 0; i < model.length; i += 3) {
            ScorpionBeamOriginMath.Vec3 local = new ScorpionBeamOriginMath.Vec3(
                    o.x() + ax.x() * model[i] + ay.x() * model[i + 1] + az.x() * model[i + 2],
                    o.y() + ax.y() * model[i] + ay.y() * model[i + 1] + az.y() * model[i + 2],
                    o.z() + ax.z() * model[i] + ay.z() * model[i + 1] + az.z() * model[i + 2]);
            ScorpionBeamOriginMath.Offset world = ScorpionBeamOriginMath.worldOffsetFromModel(local, bodyYaw);
            bounds[0] = Math.min(bounds[0], world.x()); bounds[3] = Math.max(bounds[3], world.x());
            bounds[1] = Math.min(bounds[1], world.y()); bounds[4] = Math.max(bounds[4], world.y());
            bounds[2] = Math.min(bounds[2], world.z()); bounds[5] = Math.max(bounds[5], world.z());
        }
        return bounds;
    }
}
