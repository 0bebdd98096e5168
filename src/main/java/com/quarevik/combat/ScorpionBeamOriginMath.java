/*
 * Maps a point on the scorpion's tail model to a world-space offset in blocks, and solves tail
 * poses that put that point on a target. Bone transforms are composed from root to tip into one
 * translation, rotation and per-axis scale. The body yaw rotation about the vertical axis and a
 * fixed model-to-block scale are then applied, and modelPointFromMuzzleOffset runs those steps in
 * reverse. The solvers work on a copy of the bone array and repeat passes until both residuals are
 * within tolerance or the pass limit is reached. A pass either swings joints one at a time toward
 * the target or takes a damped least-squares step that also steers a terminal axis. The value
 * records reject non-finite components at construction, and the class holds no mutable state.
 */
package com.quarevik.combat;

import java.util.Objects;

/**
 * Pure model-space math for resolving the scorpion beam emitter at the telson
 * tip of the tail-bone chain.
 *
 * <p>Model coordinates are converted to blocks through
 * {@link #BLOCKS_PER_MODEL_UNIT}, and bone chains are composed by
 * {@link #forwardKinematics(Vec3, BoneTransform...)}.</p>
 */
public final class ScorpionBeamOriginMath {

    /** Render scale applied to the model. */
    public static final double RENDER_SCALE = 0.5D;

    /** Bedrock 16 model units/block divided by render scale = 32 model units/block. */
    public static final double BLOCKS_PER_MODEL_UNIT = RENDER_SCALE / 16D;

    /** Allowed muzzle error in blocks. */
    public static final double MAX_MUZZLE_ERROR_BLOCKS = 0.25D;
    /**
     * Upper bound, in radians, on the largest single joint angle one least-squares pass may apply;
     * 0.08 rad is about 4.6 degrees, so larger corrections are spread over several passes.
     */
    private static final double MAX_JOINT_STEP_RADIANS = 0.08D;

    /** Telson emitter point in model units. */
    public static final double TELSON_EMITTER_MODEL_X = 0.0D;
    /**
     * At 0.03125 blocks per model unit this point sits about 5.936 blocks up and 2.060 blocks
     * along negative model Z, before any yaw is applied.
     */
    public static final double TELSON_EMITTER_MODEL_Y = 189.96517D;
    public static final double TELSON_EMITTER_MODEL_Z = -65.92426D;
    public static final Vec3 TELSON_EMITTER_MODEL =
            new Vec3(TELSON_EMITTER_MODEL_X, TELSON_EMITTER_MODEL_Y, TELSON_EMITTER_MODEL_Z);

    private ScorpionBeamOriginMath() {}

    /**
     * Maps the fixed telson point with no bone chain applied. Worked at yaw 0: the rotation angle
     * is pi, so x stays 0 and z flips sign, giving roughly (0, 5.936, 2.060) blocks.
     */
    public static Offset telsonEmitterOffset(float scorpionBodyYawDegrees) {
        return worldOffsetFromModel(TELSON_EMITTER_MODEL, scorpionBodyYawDegrees);
    }

    /** Converts a model point into a world offset using the body yaw and model scale. */
    public static Offset worldOffsetFromModel(Vec3 modelEmitter, double bodyYawDegrees) {
        Objects.requireNonNull(modelEmitter, "model point");
        // Checks finiteness up front so a NaN or infinite yaw fails with a message naming both
        // inputs.
        if (!modelEmitter.isFinite() || !Double.isFinite(bodyYawDegrees)) {
            throw new IllegalArgumentException("model point and body yaw must be finite");
        }
        // Rotates about the vertical axis by pi minus the body yaw; at 90 degrees the angle is
        // pi/2, so model (x, y, z) maps to (z, y, -x) before scaling, and y is never rotated.
        double yaw = Math.PI - Math.toRadians(bodyYawDegrees);
        double x = modelEmitter.x * Math.cos(yaw) + modelEmitter.z * Math.sin(yaw);
        double z = -modelEmitter.x * Math.sin(yaw) + modelEmitter.z * Math.cos(yaw);
        // All three components are scaled by 0.03125, so 32 model units become one block.
        return new Offset(
                x * BLOCKS_PER_MODEL_UNIT,
                modelEmitter.y * BLOCKS_PER_MODEL_UNIT,
                z * BLOCKS_PER_MODEL_UNIT);
    }

    /**
     * Composes each bone's position, pivot, rotation and scale from root to tip
     * and applies the result to the model point. Listing is root to tip.
     */
    public static Vec3 forwardKinematics(Vec3 emitterModel, BoneTransform... chain) {
        Objects.requireNonNull(emitterModel, "model point");
        Objects.requireNonNull(chain, "chain");
        // Starting from identity means an empty chain returns the point unchanged.
        Transform accumulated = Transform.identity();
        for (BoneTransform bone : chain) {
            // Each bone is appended as a child of everything composed so far, so array order
            // matters and must run root to tip.
            accumulated = accumulated.compose(bone.toTransform());
        }
        // Because parent.compose(child) applies the child first, the last bone's transform acts on
        // the point first and the root's last.
        return accumulated.apply(emitterModel);
    }

    /**
     * Solves the connected tip position by rotating joints from the tip back
     * toward the first joint. The tip point is recomputed after each joint
     * adjustment, so a parent edit moves the whole tail with the tip.
     */
    public static TailSolveResult solveConnectedTip(Vec3 emitterModel,
                                                    BoneTransform[] currentChain,
                                                    int connectedChildIndex,
                                                    int tipIndex,
                                                    Vec3 targetModelPoint,
                                                    int iterations,
                                                    double toleranceModelUnits) {
        // Delegates with no axis target, so only position passes run and the reported axis error
        // is 0; the Z axis and the pi tolerance only satisfy validation.
        return solveConnectedTipAndAxis(emitterModel, currentChain, connectedChildIndex, tipIndex,
                targetModelPoint, null, Vec3.Z_AXIS, iterations, toleranceModelUnits, Math.PI);
    }

    /**
     * Solves both the connected telson point and an optional transformed tip-axis
     * target. Without an axis target only the point is solved; otherwise both
     * residuals are reduced together each pass.
     */
    public static TailSolveResult solveConnectedTipAndAxis(Vec3 emitterModel,
                                                           BoneTransform[] currentChain,
                                                           int connectedChildIndex,
                                                           int tipIndex,
                                                           Vec3 targetModelPoint,
                                                           Vec3 targetWorldAxis,
                                                           Vec3 terminalAxisFrame,
                                                           int iterations,
                                                           double toleranceModelUnits,
                                                           double axisToleranceRadians) {
        Objects.requireNonNull(emitterModel, "model point");
        Objects.requireNonNull(currentChain, "chain");
        Objects.requireNonNull(targetModelPoint, "target model point");
        Objects.requireNonNull(terminalAxisFrame, "terminal axis");
        // connectedChildIndex must be at least 0, tipIndex below the chain length and not below
        // connectedChildIndex, which keeps every index the passes touch inside the array. At least
        // one pass is required, and tolerances must be non-negative.
        if (!emitterModel.isFinite() || !targetModelPoint.isFinite()
                || (targetWorldAxis != null && !targetWorldAxis.isFinite())
                || !Double.isFinite(toleranceModelUnits) || toleranceModelUnits < 0
                || !Double.isFinite(axisToleranceRadians) || axisToleranceRadians < 0
                || iterations < 1 || connectedChildIndex < 0 || tipIndex >= currentChain.length
                || connectedChildIndex > tipIndex) {
            throw new IllegalArgumentException("invalid connected tail solve inputs");
        }
        // Both axes are normalized once, so later dot products are cosines; a zero-length axis
        // throws here.
        Vec3 localAxis = normalized(terminalAxisFrame, "terminal axis");
        Vec3 targetAxis = targetWorldAxis == null ? null
                : normalized(targetWorldAxis, "target axis");
        // The solve edits a copy of the array, leaving the caller's array as passed. Every element
        // is null-checked because forward kinematics reads every bone, including those outside the
        // solved range.
        BoneTransform[] solved = currentChain.clone();
        for (BoneTransform bone : solved) {
            Objects.requireNonNull(bone, "chain bone");
        }
        // Caps the work per call: a request for 1000 passes runs at most 256.
        final int maxIterations = Math.min(iterations, 256);
        for (int iteration = 0; iteration < maxIterations; iteration++) {
            // Point-only solves use the joint-by-joint pass; an axis target switches to the
            // combined Jacobian pass.
            if (targetAxis == null) {
                positionPass(emitterModel, solved, connectedChildIndex, tipIndex, targetModelPoint);
            } else {
                leastSquaresPosePass(emitterModel, solved, connectedChildIndex, tipIndex,
                        targetModelPoint, targetAxis, localAxis);
            }
            // Errors are measured through the whole chain, including bones past tipIndex that are
            // never rotated.
            Vec3 currentPoint = forwardKinematics(emitterModel, solved);
            double positionError = currentPoint.subtract(targetModelPoint).length();
            double axisError = 0.0D;
            if (targetAxis != null) {
                Vec3 currentAxis = normalized(
                        chainTransform(solved).rotation().rotate(localAxis), "current axis");
                // Clamping keeps acos from getting a dot product that rounds just past plus or
                // minus 1, which would give NaN.
                axisError = Math.acos(clamp(currentAxis.dot(targetAxis), -1.0D, 1.0D));
            }
            // For a point-only solve axisError stays 0, so only the position tolerance decides the
            // early exit.
            if (positionError <= toleranceModelUnits && axisError <= axisToleranceRadians) {
                break;
            }
        }
        // Recomputed after the loop because the loop can end by running out of passes as well as
        // through the break.
        Vec3 finalPoint = forwardKinematics(emitterModel, solved);
        double finalPositionError = finalPoint.subtract(targetModelPoint).length();
        double finalAxisError = targetAxis == null ? 0.0D
                : terminalAxisError(solved, localAxis, targetAxis);
        return new TailSolveResult(solved, finalPoint, finalPositionError, finalAxisError);
    }

    /** World-space muzzle offset for the supplied tail pose. */
    public static Offset muzzleOffsetFromPose(Vec3 emitterModel,
                                              double bodyYawDegrees,
                                              BoneTransform... chain) {
        // Poses the emitter through the chain in model space first, then applies yaw and block
        // scaling, the same order as telsonEmitterOffset with a chain added.
        return worldOffsetFromModel(forwardKinematics(emitterModel, chain), bodyYawDegrees);
    }

    /** Transforms a bone-local terminal axis through the complete model chain. */
    public static Vec3 directionFromPose(Vec3 localDirection, BoneTransform... chain) {
        Objects.requireNonNull(localDirection, "local direction");
        Objects.requireNonNull(chain, "chain");
        // Only the accumulated rotation is applied, so translations, pivots and scales do not
        // affect the direction; the result has unit length, and a zero input direction throws.
        return normalized(chainTransform(chain).rotation().rotate(localDirection), "pose direction");
    }

    /** Inverse of the yaw plus chain; converts a world muzzle offset back to tip model coordinates. */
    public static Vec3 modelPointFromMuzzleOffset(Offset worldOffset,
                                                  double bodyYawDegrees,
                                                  BoneTransform... chain) {
        Objects.requireNonNull(worldOffset, "world offset");
        Objects.requireNonNull(chain, "chain");
        if (!Double.isFinite(bodyYawDegrees)) {
            throw new IllegalArgumentException("body yaw must be finite");
        }
        // This is the negative of the forward angle (pi minus yaw), so rotating by it undoes the
        // yaw from worldOffsetFromModel.
        double yaw = Math.toRadians(bodyYawDegrees) - Math.PI;
        // Dividing by 0.03125 turns blocks back into model units, e.g. 2.060 blocks becomes about
        // 65.92 units.
        Vec3 renderedLocal = new Vec3(
                worldOffset.x / BLOCKS_PER_MODEL_UNIT,
                worldOffset.y / BLOCKS_PER_MODEL_UNIT,
                worldOffset.z / BLOCKS_PER_MODEL_UNIT);
        // Worked at yaw 0 with an empty chain: the angle is -pi, so (0, 189.965, 65.924) rotates
        // to (0, 189.965, -65.924), the telson point.
        Vec3 localModel = Quaternion.fromAxisAngle(Vec3.Y_AXIS, yaw).rotate(renderedLocal);
        // The chain is composed exactly as in forwardKinematics so the inverse below undoes the
        // same transform.
        Transform accumulated = Transform.identity();
        for (BoneTransform bone : chain) {
            accumulated = accumulated.compose(bone.toTransform());
        }
        // Subtracts the accumulated translation, rotates back, then divides out the accumulated
        // per-axis scale.
        return accumulated.inverseApply(localModel);
    }

    public static boolean withinMuzzleBound(Offset authoritativeStart,
                                            Offset renderedStart) {
        // Uses the default 0.25-block bound, which equals 8 model units.
        return withinMuzzleBound(authoritativeStart, renderedStart,
                MAX_MUZZLE_ERROR_BLOCKS);
    }

    public static boolean withinMuzzleBound(Offset authoritativeStart,
                                            Offset renderedStart,
                                            double maximumErrorBlocks) {
        // Bad input yields false instead of an exception, so a missing value or bound never counts
        // as within bound.
        if (authoritativeStart == null || renderedStart == null
                || !Double.isFinite(maximumErrorBlocks)
                || maximumErrorBlocks < 0) {
            return false;
        }
        double dx = authoritativeStart.x - renderedStart.x;
        double dy = authoritativeStart.y - renderedStart.y;
        double dz = authoritativeStart.z - renderedStart.z;
        double bound = maximumErrorBlocks;
        // Compares squared distance with the squared bound to avoid a square root. The bound is
        // inclusive: dx 0.2, dy 0.15, dz 0 gives 0.0625, exactly 0.25 squared, which passes.
        return dx * dx + dy * dy + dz * dz <= bound * bound;
    }

    /**
     * Block-space displacement relative to the body; construction throws unless every component is
     * finite.
     */
    public record Offset(double x, double y, double z) {
        public Offset {
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
                throw new IllegalArgumentException("telson offset must be finite");
            }
        }
    }

    /** Immutable 3D vector in finite model units. */
    public record Vec3(double x, double y, double z) {
        public static final Vec3 ZERO = new Vec3(0, 0, 0);
        public static final Vec3 X_AXIS = new Vec3(1, 0, 0);
        public static final Vec3 Y_AXIS = new Vec3(0, 1, 0);
        public static final Vec3 Z_AXIS = new Vec3(0, 0, 1);

        /**
         * Since every Vec3 construction checks finiteness, an add, subtract or multiply whose
         * result overflows to infinity throws instead of returning a non-finite vector.
         */
        public Vec3 {
            if (!ScorpionBeamOriginMath.isFinite(x, y, z)) {
                throw new IllegalArgumentException("vector must be finite");
            }
        }
        public Vec3 add(Vec3 other) {
            Objects.requireNonNull(other, "other");
            return new Vec3(x + other.x, y + other.y, z + other.z);
        }
        public Vec3 subtract(Vec3 other) {
            Objects.requireNonNull(other, "other");
            return new Vec3(x - other.x, y - other.y, z - other.z);
        }
        public Vec3 multiply(double scalar) {
            if (!Double.isFinite(scalar)) throw new IllegalArgumentException("scalar must be finite");
            return new Vec3(x * scalar, y * scalar, z * scalar);
        }
        public Vec3 componentMultiply(Vec3 other) {
            Objects.requireNonNull(other, "other");
            return new Vec3(x * other.x, y * other.y, z * other.z);
        }
        /**
         * lengthSquared and length return plain doubles and can reach infinity for huge components
         * without throwing; normalized checks for that case.
         */
        public double lengthSquared() { return x * x + y * y + z * z; }
        public double length() { return Math.sqrt(lengthSquared()); }
        public double dot(Vec3 other) {
            Objects.requireNonNull(other, "other");
            return x * other.x + y * other.y + z * other.z;
        }
        public boolean isFinite() { return ScorpionBeamOriginMath.isFinite(x, y, z); }
    }

    /** Finite quaternion in w/x/y/z order. */
    public record Quaternion(double w, double x, double y, double z) {
        public Quaternion {
            if (!ScorpionBeamOriginMath.isFinite(w, x, y, z)) {
                throw new IllegalArgumentException("quaternion must be finite");
            }
        }
        public static Quaternion identity() { return new Quaternion(1, 0, 0, 0); }

        /** Builds a unit quaternion from a non-zero axis and its associated angle. */
        public static Quaternion fromAxisAngle(Vec3 axis, double angleRadians) {
            Objects.requireNonNull(axis, "axis");
            double length = Math.sqrt(axis.lengthSquared());
            // Lengths below 1e-12 are rejected because the axis is divided by its length below.
            if (!Double.isFinite(length) || length < 1.0e-12
                    || !Double.isFinite(angleRadians)) {
                throw new IllegalArgumentException("axis and angle must be finite");
            }
            double half = angleRadians * 0.5D;
            // Dividing the half-angle sine by the axis length normalizes the axis inline; axis (0,
            // 2, 0) with angle pi gives sine 0.5 and roughly (0, 0, 1, 0).
            double sine = Math.sin(half) / length;
            return new Quaternion(Math.cos(half), axis.x * sine, axis.y * sine,
                    axis.z * sine).normalized();
        }

        /**
         * Shortest-arc rotation taking the direction of from onto the direction of to; both inputs
         * are normalized first, so a zero vector throws.
         */
        public static Quaternion fromTo(Vec3 from, Vec3 to) {
            Vec3 source = ScorpionBeamOriginMath.normalized(from, "from axis");
            Vec3 target = ScorpionBeamOriginMath.normalized(to, "to axis");
            double dot = clamp(source.dot(target), -1.0D, 1.0D);
            // Within about 1e-10 of parallel, no rotation is needed.
            if (dot > 0.9999999999D) return identity();
            if (dot < -0.9999999999D) {
                // For opposite vectors any perpendicular axis works. The helper is chosen so it is
                // not nearly parallel to source, which keeps the cross product non-zero, and the
                // result is a half turn.
                Vec3 helper = Math.abs(source.x) < 0.8D ? Vec3.X_AXIS : Vec3.Y_AXIS;
                return fromAxisAngle(cross(source, helper), Math.PI);
            }
            Vec3 cross = cross(source, target);
            // Half-angle form: for unit vectors 1 + cos t equals 2cos^2(t/2) and the cross length
            // is sin t, so normalizing gives cos(t/2) with the axis scaled by sin(t/2). X to Y
            // gives (1, 0, 0, 1) over root 2, a quarter turn about Z.
            return new Quaternion(1.0D + dot, cross.x, cross.y, cross.z).normalized();
        }

        /**
         * Hamilton product; when the result rotates a vector, other is applied first and this
         * second.
         */
        public Quaternion multiply(Quaternion other) {
            Objects.requireNonNull(other, "other");
            return new Quaternion(
                    w * other.w - x * other.x - y * other.y - z * other.z,
                    w * other.x + x * other.w + y * other.z - z * other.y,
                    w * other.y - x * other.z + y * other.w + z * other.x,
                    w * other.z + x * other.y - y * other.x + z * other.w);
        }

        public double dot(Quaternion other) {
            Objects.requireNonNull(other, "other");
            return w * other.w + x * other.x + y * other.y + z * other.z;
        }

        /**
         * Conjugate divided by the squared norm, so non-unit quaternions are inverted correctly
         * too.
         */
        public Quaternion inverse() {
            double norm = w * w + x * x + y * y + z * z;
            if (!Double.isFinite(norm) || norm < 1.0e-12) {
                throw new IllegalArgumentException("quaternion cannot be inverted");
            }
            return new Quaternion(w / norm, -x / norm, -y / norm, -z / norm);
        }

        public Quaternion normalized() {
            double length = Math.sqrt(w * w + x * x + y * y + z * z);
            if (!Double.isFinite(length) || length < 1.0e-12) {
                throw new IllegalArgumentException("quaternion cannot be normalized");
            }
            return new Quaternion(w / length, x / length, y / length, z / length);
        }

        /** Normalized shortest-arc interpolation. */
        public Quaternion slerp(Quaternion target, double weight) {
            Objects.requireNonNull(target, "target");
            if (!Double.isFinite(weight)) throw new IllegalArgumentException("slerp weight must be finite");
            Quaternion start = normalized();
            Quaternion end = target.normalized();
            double dot = start.dot(end);
            // q and -q are the same rotation; flipping end when the dot is negative takes the
            // shorter arc.
            if (dot < 0.0D) {
                end = new Quaternion(-end.w, -end.x, -end.y, -end.z);
                dot = -dot;
            }
            // Weights outside 0 to 1 are clamped, so there is no extrapolation past either end.
            final double t = clamp(weight, 0.0D, 1.0D);
            // Nearly equal rotations make sin(angle) close to zero, so a normalized linear blend
            // is used instead of dividing by it.
            if (dot > 0.9999999999D) {
                return new Quaternion(start.w + t * (end.w - start.w),
                        start.x + t * (end.x - start.x),
                        start.y + t * (end.y - start.y),
                        start.z + t * (end.z - start.z)).normalized();
            }
            double angle = Math.acos(clamp(dot, -1.0D, 1.0D));
            double sine = Math.sin(angle);
            double startWeight = Math.sin((1.0D - t) * angle) / sine;
            double endWeight = Math.sin(t * angle) / sine;
            return new Quaternion(
                    startWeight * start.w + endWeight * end.w,
                    startWeight * start.x + endWeight * end.x,
                    startWeight * start.y + endWeight * end.y,
                    startWeight * start.z + endWeight * end.z).normalized();
        }
        public boolean isFinite() { return ScorpionBeamOriginMath.isFinite(w, x, y, z); }
        public Vec3 rotate(Vec3 p) {
            // Normalizing first keeps the result a pure rotation even when this quaternion is not
            // unit length.
            Quaternion q = normalized();
            Vec3 u = new Vec3(q.x, q.y, q.z);
            // Expanded form p + w*t + u x t with t = 2(u x p), which equals q p q* without
            // building the full product.
            Vec3 t = cross(u, p).multiply(2.0D);
            return p.add(t.multiply(q.w)).add(cross(u, t));
        }
    }

    /** Inputs sufficient to reproduce pivot + offset + rotation + scale composition. */
    public record BoneTransform(Vec3 pivot, Vec3 position, Quaternion rotation,
                                Vec3 scale) {
        public BoneTransform {
            Objects.requireNonNull(pivot, "pivot");
            Objects.requireNonNull(position, "position");
            Objects.requireNonNull(rotation, "rotation");
            Objects.requireNonNull(scale, "scale");
            // Each scale component must be at least 1e-12 in magnitude so dividing by scale can
            // undo the transform.
            boolean invertible = Math.abs(scale.x) >= 1.0e-12
                    && Math.abs(scale.y) >= 1.0e-12
                    && Math.abs(scale.z) >= 1.0e-12;
            // rotation.normalized() throws its own exception for a near-zero quaternion, so a zero
            // rotation never reaches this message.
            if (!pivot.isFinite() || !position.isFinite() || !scale.isFinite()
                    || !rotation.normalized().isFinite() || !invertible) {
                throw new IllegalArgumentException("bone transform must be finite and invertible");
            }
        }

        /** translate(position) * T(pivot) * R(rotation) * S(scale) * T(-pivot). */
        private Transform toTransform() {
            // Net effect on a point p is position + pivot + rotation(scale * (p - pivot)). The
            // pivot always maps to position + pivot, whatever the rotation or scale, which is how
            // the solver passes locate a joint.
            return Transform.translation(position.x, position.y, position.z)
                    .compose(Transform.translation(pivot.x, pivot.y, pivot.z))
                    .compose(Transform.rotation(rotation))
                    .compose(Transform.scale(scale))
                    .compose(Transform.translation(-pivot.x, -pivot.y, -pivot.z));
        }

        /** Returns the same bone with positional/scale data but a new rotation. */
        public BoneTransform withRotation(Quaternion newRotation) {
            // Pivot, position and scale are kept, so only the joint angle changes, and the new
            // rotation goes through the same validation.
            return new BoneTransform(pivot, position, newRotation, scale);
        }
    }

    /** End-pose and residuals from a pure connected-tail solve. */
    public record TailSolveResult(BoneTransform[] chain, Vec3 point, double errorModelUnits,
                                  double axisErrorRadians) {
        /**
         * The array is cloned on the way in and again in chain(), so later edits to either array
         * leave this result unchanged.
         */
        public TailSolveResult(BoneTransform[] chain, Vec3 point, double errorModelUnits,
                               double axisErrorRadians) {
            Objects.requireNonNull(chain, "chain");
            chain = chain.clone();
            Objects.requireNonNull(point, "point");
            if (!point.isFinite() || !Double.isFinite(errorModelUnits)
                    || !Double.isFinite(axisErrorRadians) || errorModelUnits < 0
                    || axisErrorRadians < 0) {
                throw new IllegalArgumentException("invalid solve result");
            }
            this.chain = chain;
            this.point = point;
            this.errorModelUnits = errorModelUnits;
            this.axisErrorRadians = axisErrorRadians;
        }
        public BoneTransform[] chain() { return chain.clone(); }
        /**
         * Converts with the same scale as offsets: 8 model units is 0.25 blocks.
         */
        public double errorBlocks() { return errorModelUnits * BLOCKS_PER_MODEL_UNIT; }
    }

    /**
     * Translation, rotation and per-axis scale acting on a point as translation + rotation(scale *
     * point).
     */
    private record Transform(Vec3 translation, Quaternion rotation, Vec3 scale) {
        private static Transform identity() {
            return new Transform(Vec3.ZERO, Quaternion.identity(), new Vec3(1, 1, 1));
        }
        private static Transform translation(double x, double y, double z) {
            return new Transform(new Vec3(x, y, z), Quaternion.identity(), new Vec3(1, 1, 1));
        }
        private static Transform rotation(Quaternion rotation) {
            return new Transform(Vec3.ZERO, rotation, new Vec3(1, 1, 1));
        }
        private static Transform scale(Vec3 scale) {
            return new Transform(Vec3.ZERO, Quaternion.identity(), scale);
        }
        private Vec3 apply(Vec3 point) {
            return translation.add(rotation.rotate(scale.componentMultiply(point)));
        }

        /** this.apply(child.apply(point)), i.e. parent followed by child. */
        private Transform compose(Transform child) {
            // The child translation is scaled and rotated by this transform so it lands in the
            // parent's frame; rotations multiply parent then child, and scales multiply per
            // component.
            Vec3 composedScale = scale.componentMultiply(child.scale);
            Vec3 childOffset = scale.componentMultiply(child.translation);
            return new Transform(
                    translation.add(rotation.rotate(childOffset)),
                    rotation.multiply(child.rotation).normalized(),
                    composedScale);
        }

        /** Inverse for one TRS transform; requires non-zero scale components. */
        private Vec3 inverseApply(Vec3 point) {
            // Reverses apply in the opposite order: subtract the translation, rotate back, then
            // divide out the scale.
            Vec3 rotated = rotation.inverse().rotate(point.subtract(translation));
            return new Vec3(rotated.x / scale.x, rotated.y / scale.y, rotated.z / scale.z);
        }
    }

    /**
     * Cyclic coordinate descent over bones from tipIndex down to connectedChildIndex, editing
     * chain in place.
     */
    private static void positionPass(Vec3 emitterModel, BoneTransform[] chain,
                                     int connectedChildIndex, int tipIndex, Vec3 target) {
        for (int i = tipIndex; i >= connectedChildIndex; i--) {
            Vec3 current = forwardKinematics(emitterModel, chain);
            // Bones 0 to i-1 form the frame that bone i's own transform is expressed in.
            Transform parent = prefixTransform(chain, i);
            BoneTransform bone = chain[i];
            // The pivot maps to position + pivot under the bone's own transform, and the parent
            // then carries it into model space.
            Vec3 pivot = parent.compose(Transform.translation(bone.position().x,
                    bone.position().y, bone.position().z)).apply(bone.pivot());
            Vec3 from = current.subtract(pivot);
            Vec3 to = target.subtract(pivot);
            double fromLength = Math.sqrt(from.lengthSquared());
            double toLength = Math.sqrt(to.lengthSquared());
            // If the tip or the target is essentially at the pivot there is no direction to swing,
            // so this joint is skipped this pass.
            if (!Double.isFinite(fromLength) || !Double.isFinite(toLength)
                    || fromLength < 1.0e-10 || toLength < 1.0e-10) continue;
            // Model-space rotation that swings the pivot-to-tip ray onto the pivot-to-target ray.
            Quaternion parentLocalDelta = Quaternion.fromTo(from, to);
            // Convert a model-space quaternion delta to the bone's own local quaternion space.
            Quaternion localDelta = parent.rotation().inverse().multiply(parentLocalDelta)
                    .multiply(parent.rotation()).normalized();
            // The bone's model-space rotation is the parent rotation times its own, so prefixing
            // P^-1 D P to the bone's rotation yields D times the old model-space rotation.
            chain[i] = bone.withRotation(localDelta.multiply(bone.rotation()).normalized());
        }
    }


    /**
     * Damped least-squares pass over k bones. It builds a 3 by 3k Jacobian for the tip point and
     * one for the terminal axis, and solves the point first. It then adds motion that mostly
     * changes only the axis, clamps the step and applies it.
     */
    private static void leastSquaresPosePass(Vec3 emitterModel, BoneTransform[] chain,
                                             int connectedChildIndex, int tipIndex, Vec3 target,
                                             Vec3 targetAxis, Vec3 terminalAxis) {
        Vec3 currentPoint = forwardKinematics(emitterModel, chain);
        Vec3 currentAxis = normalized(chainTransform(chain).rotation().rotate(terminalAxis),
                "current axis");
        Vec3 pointError = target.subtract(currentPoint);
        // The axis residual is a difference of unit vectors rather than an angle, matching the
        // linear axis columns below.
        Vec3 axisError = targetAxis.subtract(currentAxis);
        int boneCount = tipIndex - connectedChildIndex + 1;
        // Three small rotation angles per bone, about the parent frame's X, Y and Z axes; bones 2
        // to 4 give 9 columns.
        int degrees = boneCount * 3;
        double[][] jPoint = new double[3][degrees];
        double[][] jAxis = new double[3][degrees];
        int column = 0;
        for (int index = connectedChildIndex; index <= tipIndex; index++) {
            Transform parent = prefixTransform(chain, index);
            BoneTransform bone = chain[index];
            Vec3 pivot = parent.compose(Transform.translation(bone.position().x,
                    bone.position().y, bone.position().z)).apply(bone.pivot());
            // A small rotation by angle a about unit axis w through the pivot moves the tip by
            // about a * (w x radius), which is the point column.
            Vec3 radius = currentPoint.subtract(pivot);
            Vec3[] axes = {
                    parent.rotation().rotate(Vec3.X_AXIS),
                    parent.rotation().rotate(Vec3.Y_AXIS),
                    parent.rotation().rotate(Vec3.Z_AXIS)
            };
            for (Vec3 axis : axes) {
                Vec3 pointColumn = cross(axis, radius);
                // The terminal direction has no lever arm, so its column is just w x currentAxis.
                Vec3 axisColumn = cross(axis, currentAxis);
                jPoint[0][column] = pointColumn.x;
                jPoint[1][column] = pointColumn.y;
                jPoint[2][column] = pointColumn.z;
                jAxis[0][column] = axisColumn.x;
                jAxis[1][column] = axisColumn.y;
                jAxis[2][column] = axisColumn.z;
                column++;
            }
        }

        // Minimum-norm damped solve, step = Jp^T (Jp Jp^T + damping)^-1 pointError, which needs
        // only a 3 by 3 system whatever the bone count.
        double[][] pointGram = gram(jPoint, 3, degrees);
        double[] pointErrorArray = new double[] { pointError.x, pointError.y, pointError.z };
        double[] positionDual = solveLinearSystem(pointGram, pointErrorArray);
        // If the damped Gram matrix still yields a pivot below 1e-12, the pass leaves the chain
        // unchanged.
        if (positionDual == null) return;
        double[] step = new double[degrees];
        for (int degree = 0; degree < degrees; degree++) {
            for (int row = 0; row < 3; row++) {
                step[degree] += jPoint[row][degree] * positionDual[row];
            }
        }

        // Estimate axis motion from the pure positional solution, then reduce the
        // remaining axis residual only along motions that leave the point unchanged.
        double[] axisFromPosition = new double[3];
        for (int row = 0; row < 3; row++) {
            for (int degree = 0; degree < degrees; degree++) {
                axisFromPosition[row] += jAxis[row][degree] * step[degree];
            }
        }
        // Removes the part of the axis residual the positional step already produces, so the axis
        // solve handles only the rest.
        double[] projectedAxisError = new double[] {
                axisError.x - axisFromPosition[0],
                axisError.y - axisFromPosition[1],
                axisError.z - axisFromPosition[2]
        };
        double[][] jAxisProjected = new double[3][degrees];
        // Each axis row loses its least-squares component along the point rows, so following it
        // barely moves the tip point to first order.
        for (int axisRow = 0; axisRow < 3; axisRow++) {
            double[] rhs = new double[3];
            for (int pointRow = 0; pointRow < 3; pointRow++) {
                for (int degree = 0; degree < degrees; degree++) {
                    rhs[pointRow] += jAxis[axisRow][degree] * jPoint[pointRow][degree];
                }
            }
            // Solves (Jp Jp^T + damping) c = Jp a for axis row a, giving that row's coefficients
            // on the point rows.
            double[] coupling = solveLinearSystem(pointGram, rhs);
            if (coupling == null) return;
            for (int degree = 0; degree < degrees; degree++) {
                double value = jAxis[axisRow][degree];
                for (int pointRow = 0; pointRow < 3; pointRow++) {
                    value -= coupling[pointRow] * jPoint[pointRow][degree];
                }
                jAxisProjected[axisRow][degree] = value;
            }
        }
        double[][] axisGram = gram(jAxisProjected, 3, degrees);
        // A failed axis solve keeps the positional step alone instead of abandoning the pass.
        double[] axisDual = solveLinearSystem(axisGram, projectedAxisError);
        if (axisDual != null) {
            for (int degree = 0; degree < degrees; degree++) {
                for (int row = 0; row < 3; row++) {
                    step[degree] += jAxisProjected[row][degree] * axisDual[row];
                }
            }
        }

        // Limit the largest joint step per pass; repeated passes converge toward the target.
        double maxAngle = 0.0D;
        for (double value : step) maxAngle = Math.max(maxAngle, Math.abs(value));
        // Uniform scaling keeps the step's direction: a largest angle of 0.32 gives scale 0.25, so
        // every angle is quartered and none exceeds 0.08.
        if (maxAngle > MAX_JOINT_STEP_RADIANS) {
            double scale = MAX_JOINT_STEP_RADIANS / maxAngle;
            for (int degree = 0; degree < step.length; degree++) step[degree] *= scale;
        }
        column = 0;
        for (int index = connectedChildIndex; index <= tipIndex; index++) {
            // The parent frame is read from the chain as already updated for lower indices in this
            // loop, while the Jacobian used frames from before it.
            Transform parent = prefixTransform(chain, index);
            BoneTransform bone = chain[index];
            Vec3[] axes = {
                    parent.rotation().rotate(Vec3.X_AXIS),
                    parent.rotation().rotate(Vec3.Y_AXIS),
                    parent.rotation().rotate(Vec3.Z_AXIS)
            };
            Quaternion parentDelta = Quaternion.identity();
            // The three axis rotations compose as Z times Y times X, each new one applied after
            // the previous; angles of 1e-12 or less are skipped.
            for (Vec3 axis : axes) {
                double angle = step[column++];
                if (Math.abs(angle) > 1.0e-12) {
                    parentDelta = Quaternion.fromAxisAngle(axis, angle).multiply(parentDelta).normalized();
                }
            }
            Quaternion localDelta = parent.rotation().inverse().multiply(parentDelta)
                    .multiply(parent.rotation()).normalized();
            chain[index] = bone.withRotation(localDelta.multiply(bone.rotation()).normalized());
        }
    }

    /**
     * Returns J J^T over the given rows and columns, with 0.0001 added on the diagonal.
     */
    private static double[][] gram(double[][] j, int rows, int columns) {
        double[][] result = new double[rows][rows];
        for (int row = 0; row < rows; row++) {
            for (int other = 0; other < rows; other++) {
                double sum = 0.0D;
                for (int column = 0; column < columns; column++) {
                    sum += j[row][column] * j[other][column];
                }
                // Small diagonal damping keeps the system solvable near singular poses.
                result[row][other] = sum + (row == other ? 0.0001D : 0.0D);
            }
        }
        return result;
    }

    /**
     * Gauss-Jordan elimination with partial pivoting on an augmented copy, so the caller's matrix
     * is untouched. The size comes from rhs.length, and matrix needs at least that many rows and
     * columns.
     */
    private static double[] solveLinearSystem(double[][] matrix, double[] rhs) {
        int size = rhs.length;
        double[][] a = new double[size][size + 1];
        for (int row = 0; row < size; row++) {
            System.arraycopy(matrix[row], 0, a[row], 0, size);
            a[row][size] = rhs[row];
        }
        for (int column = 0; column < size; column++) {
            int pivot = column;
            for (int row = column + 1; row < size; row++) {
                // Picks the row with the largest magnitude in this column to limit rounding error.
                if (Math.abs(a[row][column]) > Math.abs(a[pivot][column])) pivot = row;
            }
            // A best pivot below 1e-12 marks a singular or near-singular system, and the method
            // returns null instead of a solution.
            if (Math.abs(a[pivot][column]) < 1.0e-12) return null;
            double[] swap = a[column];
            a[column] = a[pivot];
            a[pivot] = swap;
            double divisor = a[column][column];
            // Scales the pivot row so its diagonal becomes 1; entries left of this column are
            // already zero in that row.
            for (int item = column; item <= size; item++) a[column][item] /= divisor;
            // Clears this column in every other row, above and below, so the left block ends as
            // the identity and the last column holds the solution.
            for (int row = 0; row < size; row++) {
                if (row == column) continue;
                double factor = a[row][column];
                for (int item = column; item <= size; item++) {
                    a[row][item] -= factor * a[column][item];
                }
            }
        }
        double[] solution = new double[size];
        for (int row = 0; row < size; row++) solution[row] = a[row][size];
        return solution;
    }

    /**
     * Composes bones 0 through exclusiveEnd - 1; an end of 0 gives identity.
     */
    private static Transform prefixTransform(BoneTransform[] chain, int exclusiveEnd) {
        Transform result = Transform.identity();
        for (int index = 0; index < exclusiveEnd; index++) {
            result = result.compose(chain[index].toTransform());
        }
        return result;
    }

    /**
     * Same composition as forwardKinematics, returned as a transform so callers can read its
     * rotation.
     */
    private static Transform chainTransform(BoneTransform[] chain) {
        Transform result = Transform.identity();
        for (BoneTransform bone : chain) result = result.compose(bone.toTransform());
        return result;
    }

    /**
     * Angle in radians, 0 to pi, between the posed terminal axis and the unit target axis.
     */
    private static double terminalAxisError(BoneTransform[] chain, Vec3 localAxis, Vec3 targetAxis) {
        Vec3 current = normalized(chainTransform(chain).rotation().rotate(localAxis), "current axis");
        return Math.acos(clamp(current.dot(targetAxis), -1.0D, 1.0D));
    }

    /**
     * Returns a unit-length copy; null, non-finite or a length under 1e-12 throws, with name in
     * the message.
     */
    private static Vec3 normalized(Vec3 value, String name) {
        Objects.requireNonNull(value, name);
        double length = Math.sqrt(value.lengthSquared());
        if (!Double.isFinite(length) || length < 1.0e-12) {
            throw new IllegalArgumentException(name + " must be non-zero and finite");
        }
        return value.multiply(1.0D / length);
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Right-handed cross product; the Vec3 constructor rejects an overflowing result.
     */
    private static Vec3 cross(Vec3 a, Vec3 b) {
        return new Vec3(
                a.y * b.z - a.z * b.y,
                a.z * b.x - a.x * b.z,
                a.x * b.y - a.y * b.x);
    }

    /**
     * True when every value is finite; an empty argument list returns true.
     */
    private static boolean isFinite(double... values) {
        for (double value : values) {
            if (!Double.isFinite(value)) return false;
        }
        return true;
    }
}
