/*
 * Supplies the plain-double geometry that the scorpion's leg grounding works in: rest pivots for
 * eight legs, GeckoLib-style bone transforms, forward kinematics from hip to foot, a two-link
 * solve and the conversion of that solve back into local rotations. The pieces chain through their
 * types: forward composes the parent and three bone transforms into joint positions, solveTwoLink
 * takes segment vectors and returns a TwoLinkSolution, and blendWorldSpace turns that solution
 * into a RotationBlend for the coxa, tibia and tarsus. Vec3, Quaternion and Transform are
 * immutable records, so every operation returns a new value and calls share no state.
 */
package com.quarevik.client;

import com.quarevik.client.locomotion.AlternatingTetrapodGaitPlanner.LegId;

/**
 * Model-space leg maths of the scorpion's grounding rig, in GeckoLib bone conventions: absolute
 * pivots, bone rotation applied Z then Y then X, and a bone transform of
 * translate(position) * T(pivot) * R * S * T(-pivot).
 */
public final class ScorpionLegMath {
    /**
     * Any length, squared length or quaternion norm below this counts as zero, and the maths
     * switches to a fallback instead of dividing by it.
     */
    private static final double EPSILON = 1.0E-12;

    /** Per leg pair, front to rear: hip, knee, ankle and foot z in model units (right side at +x). */
    private static final double[][] PAIR_Z = {
            {-30.0, -43.0, -55.0, -60.0},
            {-12.0, -16.0, -20.0, -22.0},
            {6.0, 9.0, 12.0, 14.0},
            {24.0, 37.0, 48.0, 52.0}
    };
    /**
     * These pivots are shared by every leg, with only z varying per pair and x mirrored by side:
     * the hip sits at y 56, the knee rises to y 92, the ankle drops to y 30 and the foot tip rests
     * at y 0.
     */
    private static final double HIP_X = 22.0;
    private static final double HIP_Y = 56.0;
    private static final double KNEE_X = 58.0;
    private static final double KNEE_Y = 92.0;
    private static final double ANKLE_X = 80.0;
    private static final double ANKLE_Y = 30.0;
    private static final double FOOT_X = 84.0;

    private ScorpionLegMath() {
    }

    /** Leg geometry in the order of {@link LegId}: R1..R4, then L1..L4. */
    public static LegGeometry[] allGeckoPoseGeometries() {
        // The array is sized from LegId, so index i matches LegId.values()[i].
        LegGeometry[] result = new LegGeometry[LegId.values().length];
        for (int i = 0; i < result.length; i++) {
            // Indices 0 to 3 get side +1, and the rest get -1 and reuse their pair's z row through
            // i % 4; for example, index 5 takes row 1 with its hip at x -22, z -12.
            double side = i < 4 ? 1.0 : -1.0;
            double[] z = PAIR_Z[i % 4];
            // Every leg's rest sole normal points straight up.
            result[i] = new LegGeometry(
                    new Vec3(side * HIP_X, HIP_Y, z[0]),
                    new Vec3(side * KNEE_X, KNEE_Y, z[1]),
                    new Vec3(side * ANKLE_X, ANKLE_Y, z[2]),
                    new Vec3(side * FOOT_X, 0.0, z[3]),
                    Vec3.Y_AXIS);
        }
        return result;
    }

    /** Bone-name stem of leg {@code index}, e.g. {@code leg_R1}; the bones are stem + _coxa/_tibia/_tarsus. */
    public static String legBoneStem(int index) {
        // This relies on the LegId constant names being the R1..L4 suffixes, so index 4 gives
        // leg_L1; an index outside the enum throws ArrayIndexOutOfBoundsException.
        return "leg_" + LegId.values()[index].name();
    }

    /**
     * Builds the product from three composed transforms, with position and pivot folded into one
     * leading translation. Rotation and scale therefore act about the pivot, and a bone that is
     * only rotated leaves its own pivot point where it was.
     */
    public static Transform boneTransform(Vec3 pivot, BonePose pose) {
        return Transform.translation(pose.position().add(pivot))
                .compose(new Transform(Vec3.ZERO, pose.rotation(), pose.scale()))
                .compose(Transform.translation(pivot.multiply(-1.0)));
    }

    public static ForwardPose forward(Transform parent, LegGeometry geometry, BonePose coxa, BonePose tibia,
            BonePose tarsus) {
        // Each bone transform is composed onto the one before, so the tibia inherits the coxa's
        // motion and the tarsus inherits both; the hip, knee, ankle order matters.
        Transform upper = parent.compose(boneTransform(geometry.hip(), coxa));
        Transform lower = upper.compose(boneTransform(geometry.knee(), tibia));
        Transform foot = lower.compose(boneTransform(geometry.ankle(), tarsus));
        // Each joint is mapped by the transform of the bone that pivots on it. Because a bone's
        // own rotation and scale leave its pivot in place, a joint moves only with its parents and
        // the bone's position, while the foot tip also swings with the tarsus.
        return new ForwardPose(upper.apply(geometry.hip()), lower.apply(geometry.knee()),
                foot.apply(geometry.ankle()), foot.apply(geometry.foot()));
    }

    /** The sole's normal in the parent's space. */
    public static Vec3 footNormal(Transform parent, LegGeometry geometry, BonePose coxa, BonePose tibia,
            BonePose tarsus) {
        // Only the rotations are chained, in the same parent-to-child order as forward, because
        // translations do not move a direction.
        return parent.rotation().multiply(coxa.rotation()).multiply(tibia.rotation()).multiply(tarsus.rotation())
                .rotate(geometry.normal()).normalized();
    }

    /**
     * Places the knee so that hip-knee-ankle reaches {@code targetAnkle}, bending in the plane whose
     * normal is {@code pole}. A target out of reach is clamped onto the reachable shell.
     */
    public static TwoLinkSolution solveTwoLink(Vec3 hip, Vec3 upper, Vec3 lower, Vec3 targetAnkle, Vec3 pole,
            double upperLength, double lowerLength) {
        // Gives the plane the leg currently bends in; a straight leg has no such plane, so the
        // normalized pole stands in.
        Vec3 sourceNormal = upper.cross(lower).normalizedOr(pole.normalized());
        Vec3 toTarget = targetAnkle.subtract(hip);
        double distance = toTarget.length();
        // Reachable distances run from |upper - lower| to upper + lower, so lengths 40 and 30
        // reach 10 to 70.
        double min = Math.abs(upperLength - lowerLength);
        double max = upperLength + lowerLength;
        // The small tolerance keeps a target exactly on the shell from counting as clamped, and a
        // target on the hip counts as clamped.
        boolean clamped = distance > max + 1.0E-9 || distance < min - 1.0E-9 || distance < EPSILON;
        // If the target coincides with the hip, the leg's current hip-to-ankle direction is kept
        // instead, and failing that the upper segment's.
        Vec3 direction = toTarget.normalizedOr(upper.add(lower).normalizedOr(upper.normalized()));
        // The distance is pulled into the reachable range, so an unreachable ankle lands on the
        // shell along the target direction.
        double reach = Math.max(min, Math.min(max, distance));
        // Removes the pole's component along the reach direction, leaving a bend-plane normal
        // perpendicular to it.
        Vec3 planeNormal = pole.subtract(direction.multiply(pole.dot(direction)));
        // A pole parallel to the direction leaves no normal, so the leg's own bend plane is tried
        // next, then any axis not nearly parallel to the direction.
        if (planeNormal.lengthSquared() < EPSILON) {
            planeNormal = sourceNormal.subtract(direction.multiply(sourceNormal.dot(direction)));
        }
        if (planeNormal.lengthSquared() < EPSILON) {
            planeNormal = direction.cross(Math.abs(direction.y()) < 0.9 ? Vec3.Y_AXIS : Vec3.X_AXIS);
        }
        planeNormal = planeNormal.normalized();
        // This points within the bend plane, perpendicular to the reach direction, toward the side
        // the knee moves out to.
        Vec3 bend = direction.cross(planeNormal).normalized();
        // Uses the law of cosines for the angle at the hip. With lengths 40 and 30 and a reach of
        // 50, cos = (1600 + 2500 - 900) / 4000 = 0.8, so the knee sits 32 along the direction and
        // 24 along bend.
        double cos = reach < EPSILON ? 1.0
                : (upperLength * upperLength + reach * reach - lowerLength * lowerLength)
                        / (2.0 * upperLength * reach);
        // Clamping stops rounding from pushing cos just past plus or minus 1, which would make the
        // square root below NaN.
        cos = Math.max(-1.0, Math.min(1.0, cos));
        double sin = Math.sqrt(1.0 - cos * cos);
        Vec3 knee = hip.add(direction.multiply(upperLength * cos)).add(bend.multiply(upperLength * sin));
        Vec3 ankle = hip.add(direction.multiply(reach));
        // A fully straightened solved leg gives a zero cross product, so the plane normal stands
        // in.
        Vec3 solvedNormal = knee.subtract(hip).cross(ankle.subtract(knee)).normalizedOr(planeNormal);
        // Keeps the source segments and normal beside the solved ones, since blendWorldSpace
        // rotates one set onto the other.
        return new TwoLinkSolution(knee, ankle, upper, lower, sourceNormal, knee.subtract(hip),
                ankle.subtract(knee), solvedNormal, clamped);
    }

    /**
     * Local coxa and tibia rotations that turn the leg's upper and lower segments onto the solved
     * ones in the parent's space, blended from the source pose by {@code weight}; the tarsus keeps
     * its local rotation.
     */
    public static RotationBlend blendWorldSpace(Transform parent, BonePose coxa, BonePose tibia, BonePose tarsus,
            TwoLinkSolution solution, double weight) {
        // At weight 0 both deltas are identity and the source rotations come back unchanged; at 1
        // the leg moves fully onto the solution.
        double w = Math.max(0.0, Math.min(1.0, weight));
        // The upper delta matches the bend plane as well as the segment direction, which fixes the
        // coxa's twist about the thigh.
        Quaternion upperDelta = Quaternion.identity().slerp(frameRotation(solution.sourceUpper(),
                solution.sourceNormal(), solution.upper(), solution.normal()), w);
        // The lower delta is measured after the upper delta has already carried the lower segment,
        // so it adds only the extra turn at the knee.
        Quaternion lowerDelta = Quaternion.identity().slerp(Quaternion.fromTo(
                upperDelta.rotate(solution.sourceLower()), solution.lower()), w);
        // Multiplies the parent first to reach parent space, the same order footNormal uses.
        Quaternion coxaWorld = parent.rotation().multiply(coxa.rotation());
        Quaternion newCoxaWorld = upperDelta.multiply(coxaWorld).normalized();
        // The tibia's new world rotation is both deltas applied over the old coxa world rotation
        // and the tibia's local rotation, mirroring the chain in forward.
        Quaternion newTibiaWorld = lowerDelta.multiply(upperDelta).multiply(coxaWorld)
                .multiply(tibia.rotation()).normalized();
        // Divides out world rotations to get local ones: the coxa relative to the parent, and the
        // tibia relative to the new coxa.
        return new RotationBlend(
                parent.rotation().inverse().multiply(newCoxaWorld).normalized(),
                newCoxaWorld.inverse().multiply(newTibiaWorld).normalized(),
                tarsus.rotation());
    }

    /** Rotation taking direction {@code a} onto {@code b} and normal {@code n} onto {@code m}. */
    private static Quaternion frameRotation(Vec3 a, Vec3 n, Vec3 b, Vec3 m) {
        // First takes a onto b by the shortest arc, then twists about b to bring the carried
        // normal onto m.
        Quaternion align = Quaternion.fromTo(a, b);
        Vec3 axis = b.normalized();
        Vec3 from = align.rotate(n);
        // Both normals are projected onto the plane perpendicular to b, so only the twist about b
        // is measured.
        from = from.subtract(axis.multiply(from.dot(axis)));
        Vec3 to = m.subtract(axis.multiply(m.dot(axis)));
        // If a projected normal vanishes or b is zero, the twist is undefined and only the
        // alignment is returned.
        if (from.lengthSquared() < EPSILON || to.lengthSquared() < EPSILON || axis.lengthSquared() < EPSILON) {
            return align;
        }
        // Finds the signed angle about the axis from the triple product (the sine) and the dot
        // product (the cosine), giving a value from -π to π.
        double angle = Math.atan2(axis.dot(from.cross(to)), from.dot(to));
        return Quaternion.fromAxisAngle(axis, angle).multiply(align).normalized();
    }

    public record Vec3(double x, double y, double z) {
        public static final Vec3 ZERO = new Vec3(0.0, 0.0, 0.0);
        public static final Vec3 X_AXIS = new Vec3(1.0, 0.0, 0.0);
        public static final Vec3 Y_AXIS = new Vec3(0.0, 1.0, 0.0);

        public Vec3 add(Vec3 other) {
            return new Vec3(x + other.x, y + other.y, z + other.z);
        }

        public Vec3 subtract(Vec3 other) {
            return new Vec3(x - other.x, y - other.y, z - other.z);
        }

        public Vec3 multiply(double factor) {
            return new Vec3(x * factor, y * factor, z * factor);
        }

        /**
         * Per-axis product, used to apply and combine per-axis scales.
         */
        private Vec3 componentMultiply(Vec3 other) {
            return new Vec3(x * other.x, y * other.y, z * other.z);
        }

        public double dot(Vec3 other) {
            return x * other.x + y * other.y + z * other.z;
        }

        public Vec3 cross(Vec3 other) {
            return new Vec3(y * other.z - z * other.y, z * other.x - x * other.z, x * other.y - y * other.x);
        }

        public double lengthSquared() {
            return dot(this);
        }

        public double length() {
            return Math.sqrt(lengthSquared());
        }

        public double distanceTo(Vec3 other) {
            return subtract(other).length();
        }

        /** Unit vector; the zero vector stays zero. */
        public Vec3 normalized() {
            // Passes itself as the fallback, so a zero or non-finite vector comes back unchanged.
            return normalizedOr(this);
        }

        public Vec3 normalizedOr(Vec3 fallback) {
            double length = length();
            // An infinite or NaN length also falls back, rather than scaling by its reciprocal.
            return length < EPSILON || !Double.isFinite(length) ? fallback : multiply(1.0 / length);
        }

        public boolean isFinite() {
            return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
        }
    }

    /** Quaternion in w, x, y, z order. */
    public record Quaternion(double w, double x, double y, double z) {
        public static Quaternion identity() {
            return new Quaternion(1.0, 0.0, 0.0, 0.0);
        }

        public static Quaternion fromAxisAngle(Vec3 axis, double radians) {
            // The axis is normalized so a non-unit axis still gives a unit quaternion; a zero axis
            // leaves only the w part.
            Vec3 unit = axis.normalized();
            double sin = Math.sin(radians * 0.5);
            return new Quaternion(Math.cos(radians * 0.5), unit.x() * sin, unit.y() * sin, unit.z() * sin);
        }

        /** GeckoLib's bone rotation: about Z, then Y, then X. */
        public static Quaternion fromEulerZyx(double rotX, double rotY, double rotZ) {
            // Forms the product Rz · Ry · Rx in that order, and toEulerZyx reads the same matrix
            // back.
            return fromAxisAngle(new Vec3(0.0, 0.0, 1.0), rotZ)
                    .multiply(fromAxisAngle(Vec3.Y_AXIS, rotY))
                    .multiply(fromAxisAngle(Vec3.X_AXIS, rotX));
        }

        /** Shortest rotation taking direction {@code from} onto {@code to}. */
        public static Quaternion fromTo(Vec3 from, Vec3 to) {
            Vec3 a = from.normalized();
            Vec3 b = to.normalized();
            // A zero direction has no rotation to find, so identity is returned.
            if (a.lengthSquared() < EPSILON || b.lengthSquared() < EPSILON) {
                return identity();
            }
            double dot = Math.max(-1.0, Math.min(1.0, a.dot(b)));
            // For opposite directions the cross product vanishes. A perpendicular axis is built
            // from whichever of X or Y is less aligned with a, and a half turn is taken about it.
            if (dot < -0.9999999999) {
                Vec3 helper = Math.abs(a.x()) < 0.8 ? Vec3.X_AXIS : Vec3.Y_AXIS;
                return fromAxisAngle(a.cross(helper), Math.PI);
            }
            Vec3 cross = a.cross(b);
            // The quaternion (1 + cos θ, a × b) is proportional to the rotation by θ about a × b,
            // so normalizing it gives that rotation without trigonometry.
            return new Quaternion(1.0 + dot, cross.x(), cross.y(), cross.z()).normalized();
        }

        /**
         * This is the Hamilton product: the result rotates by o first, then by this quaternion,
         * which is how child rotations are composed.
         */
        public Quaternion multiply(Quaternion o) {
            return new Quaternion(
                    w * o.w - x * o.x - y * o.y - z * o.z,
                    w * o.x + x * o.w + y * o.z - z * o.y,
                    w * o.y - x * o.z + y * o.w + z * o.x,
                    w * o.z + x * o.y - y * o.x + z * o.w);
        }

        public Quaternion inverse() {
            double norm = w * w + x * x + y * y + z * z;
            // Divides the conjugate by the squared norm, so non-unit quaternions are inverted too.
            return new Quaternion(w / norm, -x / norm, -y / norm, -z / norm);
        }

        public Quaternion normalized() {
            double length = Math.sqrt(w * w + x * x + y * y + z * z);
            // A near-zero quaternion becomes identity instead of being divided by its length.
            return length < EPSILON ? identity() : new Quaternion(w / length, x / length, y / length, z / length);
        }

        /** Shortest-arc interpolation towards {@code target}, {@code t} clamped to 0..1. */
        public Quaternion slerp(Quaternion target, double t) {
            Quaternion start = normalized();
            Quaternion end = target.normalized();
            double dot = start.w * end.w + start.x * end.x + start.y * end.y + start.z * end.z;
            // q and -q are the same rotation, so flipping the end to a positive dot takes the
            // shorter arc.
            if (dot < 0.0) {
                end = new Quaternion(-end.w, -end.x, -end.y, -end.z);
                dot = -dot;
            }
            double u = Math.max(0.0, Math.min(1.0, t));
            double a;
            double b;
            // For nearly equal rotations sin(angle) is close to zero, so plain linear weights are
            // used and the final normalize restores unit length.
            if (dot > 0.9999999999) {
                a = 1.0 - u;
                b = u;
            } else {
                double angle = Math.acos(Math.min(1.0, dot));
                double sin = Math.sin(angle);
                // These are the slerp weights: with an angle of 90 degrees and u of 0.5, a = b =
                // sin 45° / sin 90°, about 0.707 each.
                a = Math.sin((1.0 - u) * angle) / sin;
                b = Math.sin(u * angle) / sin;
            }
            return new Quaternion(a * start.w + b * end.w, a * start.x + b * end.x,
                    a * start.y + b * end.y, a * start.z + b * end.z).normalized();
        }

        public Vec3 rotate(Vec3 p) {
            Quaternion q = normalized();
            Vec3 u = new Vec3(q.x, q.y, q.z);
            Vec3 t = u.cross(p).multiply(2.0);
            // Expands q p q* as p + w t + u × t with t = 2 (u × p). Normalizing first means a
            // non-unit quaternion rotates without scaling.
            return p.add(t.multiply(q.w)).add(u.cross(t));
        }

        /** Inverse of {@link #fromEulerZyx}: the X, Y and Z angles GeckoLib stores on a bone. */
        public EulerZyx toEulerZyx() {
            Quaternion q = normalized();
            double r00 = 1.0 - 2.0 * (q.y * q.y + q.z * q.z);
            double r01 = 2.0 * (q.x * q.y - q.w * q.z);
            double r10 = 2.0 * (q.x * q.y + q.w * q.z);
            double r11 = 1.0 - 2.0 * (q.x * q.x + q.z * q.z);
            double r20 = 2.0 * (q.x * q.z - q.w * q.y);
            double r21 = 2.0 * (q.y * q.z + q.w * q.x);
            double r22 = 1.0 - 2.0 * (q.x * q.x + q.y * q.y);
            // Entry r20 equals -sin(rotY); clamping keeps rounding from sending asin out of range.
            double rotY = Math.asin(Math.max(-1.0, Math.min(1.0, -r20)));
            // At rotY of plus or minus 90 degrees, X and Z turn about the same axis, so rotX is
            // set to 0 and the whole turn is read into rotZ.
            if (Math.abs(r20) > 0.9999999) {
                return new EulerZyx(0.0, rotY, Math.atan2(-r01, r11));
            }
            // Otherwise rotX comes from the matrix's bottom row and rotZ from its first column.
            return new EulerZyx(Math.atan2(r21, r22), rotY, Math.atan2(r10, r00));
        }

        public boolean isFinite() {
            return Double.isFinite(w) && Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
        }
    }

    /**
     * The angles are in radians, as produced by asin and atan2.
     */
    public record EulerZyx(double rotX, double rotY, double rotZ) {
    }

    /** A bone's animated position (x already in model space), rotation and scale. */
    public record BonePose(Vec3 position, Quaternion rotation, Vec3 scale) {
        /**
         * No offset, no rotation and unit scale: a bone left at its rest pose.
         */
        public static BonePose identity() {
            return new BonePose(Vec3.ZERO, Quaternion.identity(), new Vec3(1.0, 1.0, 1.0));
        }

        /**
         * Returns a new pose with only the rotation replaced, keeping the position and scale.
         */
        public BonePose withRotation(Quaternion value) {
            return new BonePose(position, value, scale);
        }
    }

    /** Translation, rotation and per-axis scale, applied scale first. */
    public record Transform(Vec3 translation, Quaternion rotation, Vec3 scale) {
        public static Transform identity() {
            return new Transform(Vec3.ZERO, Quaternion.identity(), new Vec3(1.0, 1.0, 1.0));
        }

        /**
         * Builds a transform that only offsets, as boneTransform uses on either side of the
         * rotation.
         */
        private static Transform translation(Vec3 offset) {
            return new Transform(offset, Quaternion.identity(), new Vec3(1.0, 1.0, 1.0));
        }

        public Vec3 apply(Vec3 point) {
            // Applies scale first, then rotation, then translation.
            return translation.add(rotation.rotate(scale.componentMultiply(point)));
        }

        /** This transform after {@code child}: {@code compose(child).apply(p) == apply(child.apply(p))}. */
        public Transform compose(Transform child) {
            // The child's translation is carried through this transform's scale and rotation, and
            // rotations multiply parent first, renormalized so drift does not build up.
            return new Transform(translation.add(rotation.rotate(scale.componentMultiply(child.translation))),
                    rotation.multiply(child.rotation).normalized(), scale.componentMultiply(child.scale));
        }
    }

    /** Leg bone pivots and foot tip in model units, with the sole's normal in the rest pose. */
    public record LegGeometry(Vec3 hip, Vec3 knee, Vec3 ankle, Vec3 foot, Vec3 normal) {
        /**
         * The rest-pose hip-to-knee vector, i.e. the upper segment.
         */
        public Vec3 upperVector() {
            return knee.subtract(hip);
        }

        /**
         * The rest-pose knee-to-ankle vector, i.e. the lower segment.
         */
        public Vec3 lowerVector() {
            return ankle.subtract(knee);
        }
    }

    /**
     * Joint positions from forward, in the space of the parent transform passed in.
     */
    public record ForwardPose(Vec3 hip, Vec3 knee, Vec3 ankle, Vec3 foot) {
    }

    /**
     * Local rotations to write back onto the coxa, tibia and tarsus.
     */
    public record RotationBlend(Quaternion coxa, Quaternion tibia, Quaternion tarsus) {
    }

    /**
     * The source fields hold the segments passed in and their bend normal; knee, ankle, upper,
     * lower and normal describe the solved leg, and clamped marks a target outside reach.
     */
    public record TwoLinkSolution(Vec3 knee, Vec3 ankle, Vec3 sourceUpper, Vec3 sourceLower, Vec3 sourceNormal,
            Vec3 upper, Vec3 lower, Vec3 normal, boolean clamped) {
    }
}
