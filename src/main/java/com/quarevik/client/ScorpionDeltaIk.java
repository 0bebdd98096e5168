/*
 * Corrects an authored three-bone leg pose so its foot reaches a target point and matches a target
 * normal or full foot orientation. It works by computing per-joint delta rotations and blending
 * them in by a weight. Both public entry points feed one private solver. The solver runs forward
 * kinematics, solves a two-link chain for the ankle, and derives the tarsus rotation that gives
 * the wanted foot orientation. It then scales the blend so no joint turns past 85 degrees, and
 * runs forward kinematics again to report where the foot really ended. The supportedRetreat
 * methods use the solver as a test when searching between an anchor and a safe point.
 */
package com.quarevik.client;

import java.util.function.Function;

public final class ScorpionDeltaIk {
    public static final double MAX_CORRECTION_RADIANS = Math.toRadians(85.0);

    private ScorpionDeltaIk() {
    }

    public static Result solve(
            ScorpionLegMath.Transform parent,
            ScorpionLegMath.LegGeometry geometry,
            ScorpionLegMath.BonePose coxa,
            ScorpionLegMath.BonePose tibia,
            ScorpionLegMath.BonePose tarsus,
            ScorpionLegMath.Vec3 target,
            ScorpionLegMath.Vec3 normal,
            double weight
    ) {
        // A null orientation means only the foot normal is matched, not twist about it.
        return solve(parent, geometry, coxa, tibia, tarsus, target, normal, weight, null);
    }

    public static Result solve(
            ScorpionLegMath.Transform parent,
            ScorpionLegMath.LegGeometry geometry,
            ScorpionLegMath.BonePose coxa,
            ScorpionLegMath.BonePose tibia,
            ScorpionLegMath.BonePose tarsus,
            ScorpionLegMath.Vec3 target,
            ScorpionLegMath.Quaternion footOrientation,
            double weight
    ) {
        // Evaluating footNormal with an identity parent and identity bone poses gives the
        // rest-pose normal. The wanted orientation then rotates that into the target normal.
        ScorpionLegMath.Vec3 localNormal = ScorpionLegMath.footNormal(
                ScorpionLegMath.Transform.identity(),
                geometry,
                ScorpionLegMath.BonePose.identity(),
                ScorpionLegMath.BonePose.identity(),
                ScorpionLegMath.BonePose.identity()
        );
        return solve(parent, geometry, coxa, tibia, tarsus, target,
                footOrientation.rotate(localNormal), weight, footOrientation);
    }

    private static Result solve(
            ScorpionLegMath.Transform parent,
            ScorpionLegMath.LegGeometry geometry,
            ScorpionLegMath.BonePose coxa,
            ScorpionLegMath.BonePose tibia,
            ScorpionLegMath.BonePose tarsus,
            ScorpionLegMath.Vec3 target,
            ScorpionLegMath.Vec3 normal,
            double weight,
            ScorpionLegMath.Quaternion footOrientation
    ) {
        // Forward kinematics of the authored pose gives the hip, knee, ankle and foot points used
        // below.
        ScorpionLegMath.ForwardPose input = ScorpionLegMath.forward(parent, geometry, coxa, tibia, tarsus);
        ScorpionLegMath.Vec3 inputNormal = ScorpionLegMath.footNormal(parent, geometry, coxa, tibia, tarsus);
        ScorpionLegMath.RotationBlend authored = new ScorpionLegMath.RotationBlend(
                coxa.rotation(), tibia.rotation(), tarsus.rotation()
        );
        if (!target.isFinite() || !normal.isFinite()) {
            // Non-finite input returns the authored pose unchanged, with reached false and reason
            // NON_FINITE_TARGET.
            return new Result(authored, input.foot(), inputNormal, false, 0.0, "NON_FINITE_TARGET", 0.0);
        }

        double w = Math.max(0.0, Math.min(1.0, weight));
        // The foot's world orientation is the parent rotation times the three joint rotations, in
        // that order.
        ScorpionLegMath.Quaternion inputFootWorld = parent.rotation()
                .multiply(coxa.rotation()).multiply(tibia.rotation()).multiply(tarsus.rotation());
        // nothing to correct: keep the authored pose
        if (w == 0.0 || input.foot().distanceTo(target) < 1.0E-9
                && inputNormal.distanceTo(normal.normalized()) < 1.0E-9
                && (footOrientation == null
                || angle(inputFootWorld.inverse().multiply(footOrientation)) < 1.0E-6)) {
            // Because of operator precedence, a weight of 0 returns here even when the foot is far
            // from the target. The reach ratio is the hip-to-ankle distance over the total link
            // length.
            return new Result(authored, input.foot(), inputNormal, input.foot().distanceTo(target) < 1.0E-6,
                    0.0, "", input.ankle().distanceTo(input.hip())
                    / (input.knee().distanceTo(input.hip()) + input.ankle().distanceTo(input.knee())));
        }

        ScorpionLegMath.Vec3 upper = input.knee().subtract(input.hip());
        ScorpionLegMath.Vec3 lower = input.ankle().subtract(input.knee());
        ScorpionLegMath.Vec3 tip = input.foot().subtract(input.ankle());
        // normalDelta is the world rotation that carries the current foot frame onto the wanted
        // one. It comes either from the normals or from the full target orientation.
        ScorpionLegMath.Quaternion normalDelta = footOrientation == null
                ? ScorpionLegMath.Quaternion.fromTo(inputNormal, normal.normalizedOr(inputNormal))
                : footOrientation.multiply(inputFootWorld.inverse()).normalized();
        // Pulling the rotated tip vector back from the target gives the ankle point from which the
        // turned tarsus lands exactly on the target.
        ScorpionLegMath.Vec3 targetAnkle = target.subtract(normalDelta.rotate(tip));
        // The cross product of the two links is the normal of the leg's bend plane, which keeps
        // the knee bending to the same side.
        ScorpionLegMath.Vec3 pole = upper.cross(lower);
        // a straight leg has no bend plane; fall back to the rest geometry
        if (pole.lengthSquared() < 1.0E-10) {
            pole = parent.rotation().rotate(geometry.upperVector().cross(geometry.lowerVector()));
        }
        ScorpionLegMath.TwoLinkSolution position = ScorpionLegMath.solveTwoLink(
                input.hip(), upper, lower, targetAnkle, pole, upper.length(), lower.length()
        );
        // The full desired rotations are taken here at weight 1; the caller's weight is applied
        // later, together with the budget.
        ScorpionLegMath.RotationBlend desired = ScorpionLegMath.blendWorldSpace(
                parent, coxa, tibia, tarsus, position, 1.0
        );
        ScorpionLegMath.Quaternion desiredTibiaWorld = parent.rotation()
                .multiply(desired.coxa())
                .multiply(desired.tibia());
        // This tarsus local rotation makes the foot's world orientation equal normalDelta times
        // the input orientation under the new tibia.
        ScorpionLegMath.Quaternion footLocal = desiredTibiaWorld.inverse()
                .multiply(normalDelta.multiply(inputFootWorld))
                .normalized();
        // Each delta is relative to the authored local rotation, so blending it by 0 leaves that
        // joint as authored.
        ScorpionLegMath.Quaternion dc = coxa.rotation().inverse().multiply(desired.coxa()).normalized();
        ScorpionLegMath.Quaternion dt = tibia.rotation().inverse().multiply(desired.tibia()).normalized();
        ScorpionLegMath.Quaternion ds = tarsus.rotation().inverse().multiply(footLocal).normalized();
        // The largest of the three delta angles decides the budget check.
        double requested = Math.max(angle(dc), Math.max(angle(dt), angle(ds)));
        // scale down the whole correction if any joint would turn past the budget
        double allowedWeight = requested > MAX_CORRECTION_RADIANS ? MAX_CORRECTION_RADIANS / requested : 1.0;
        // A requested turn of 100° gives allowedWeight 0.85. With w = 1, every joint then turns
        // 85% of its delta, and the largest turns exactly 85°.
        double blend = w * allowedWeight;
        ScorpionLegMath.RotationBlend output = new ScorpionLegMath.RotationBlend(
                add(coxa.rotation(), dc, blend), add(tibia.rotation(), dt, blend), add(tarsus.rotation(), ds, blend)
        );

        // Forward kinematics is run again on the blended pose so the result reports where the foot
        // actually is, not where it was aimed.
        ScorpionLegMath.ForwardPose fk = ScorpionLegMath.forward(
                parent,
                geometry,
                coxa.withRotation(output.coxa()),
                tibia.withRotation(output.tibia()),
                tarsus.withRotation(output.tarsus())
        );
        ScorpionLegMath.Vec3 outputNormal = ScorpionLegMath.footNormal(
                parent,
                geometry,
                coxa.withRotation(output.coxa()),
                tibia.withRotation(output.tibia()),
                tarsus.withRotation(output.tarsus())
        );
        ScorpionLegMath.Quaternion actualFootOrientation = parent.rotation()
                .multiply(output.coxa()).multiply(output.tibia()).multiply(output.tarsus());
        // reached needs an unclamped chain, the full budget, the foot within 1e-5 of the target,
        // the orientation within 1e-5 radians when one is given, and normals with a dot above
        // 0.9999. A weight below 1 will usually leave the foot short, so reached is false.
        boolean reached = !position.clamped() && allowedWeight == 1.0
                && fk.foot().distanceTo(target) < 1.0E-5
                && (footOrientation == null
                || angle(actualFootOrientation.inverse().multiply(footOrientation)) < 1.0E-5)
                && outputNormal.dot(normal.normalizedOr(inputNormal)) > 0.9999;
        return new Result(
                output,
                fk.foot(),
                outputNormal,
                reached,
                requested * blend,
                position.clamped() ? "REACH"
                        : allowedWeight < 1.0 ? "CORRECTION_BUDGET" : reached ? "" : "BLENDING",
                targetAnkle.distanceTo(input.hip()) / (upper.length() + lower.length())
        );
    }

    private static ScorpionLegMath.Quaternion add(
            ScorpionLegMath.Quaternion source,
            ScorpionLegMath.Quaternion delta,
            double weight
    ) {
        // Slerps from identity toward the delta by the weight and applies it after the source in
        // the joint's local frame. A weight of 0 returns source and 1 returns source times delta.
        return source.multiply(ScorpionLegMath.Quaternion.identity().slerp(delta, weight)).normalized();
    }

    static ScorpionLegMath.Vec3 supportedRetreat(
            ScorpionLegMath.Transform parent,
            ScorpionLegMath.LegGeometry geometry,
            ScorpionLegMath.BonePose c,
            ScorpionLegMath.BonePose t,
            ScorpionLegMath.BonePose s,
            ScorpionLegMath.Vec3 anchor,
            ScorpionLegMath.Vec3 safe,
            ScorpionLegMath.Vec3 normal
    ) {
        // Solves at full weight so that each candidate point is tested as a fully corrected pose.
        return retreat(anchor, safe, p -> solve(parent, geometry, c, t, s, p, normal, 1.0));
    }

    static ScorpionLegMath.Vec3 supportedRetreat(
            ScorpionLegMath.Transform parent,
            ScorpionLegMath.LegGeometry geometry,
            ScorpionLegMath.BonePose c,
            ScorpionLegMath.BonePose t,
            ScorpionLegMath.BonePose s,
            ScorpionLegMath.Vec3 anchor,
            ScorpionLegMath.Vec3 safe,
            ScorpionLegMath.Quaternion orientation
    ) {
        return retreat(anchor, safe, p -> solve(parent, geometry, c, t, s, p, orientation, 1.0));
    }

    private static ScorpionLegMath.Vec3 retreat(
            ScorpionLegMath.Vec3 anchor,
            ScorpionLegMath.Vec3 safe,
            Function<ScorpionLegMath.Vec3, Result> solver
    ) {
        // A point counts as comfortable when it is reached, has a reach ratio of at most 0.94, and
        // needs an applied turn of at most 70°.
        Result candidate = solver.apply(safe);
        if (candidate.reached() && !(candidate.reachRatio() > 0.94)
                && !(candidate.maxCorrectionRadians() > Math.toRadians(70.0))) {
            double lo = 0.0;
            double hi = 1.0;

            // If the anchor itself is comfortable, it is kept and no search runs.
            Result old = solver.apply(anchor);
            if (old.reached() && old.reachRatio() <= 0.94
                    && old.maxCorrectionRadians() <= Math.toRadians(70.0)) {
                return anchor;
            }
            // bisect for the point closest to the anchor that is still comfortably reachable
            for (int i = 0; i < 10; i++) {
                // hi always stays on a comfortable point, starting at the safe point that passed
                // above, while lo is not known to be comfortable. Ten halvings narrow the gap to
                // 1/1024 of the anchor-to-safe segment.
                double mid = (lo + hi) * 0.5;
                ScorpionLegMath.Vec3 point = anchor.multiply(1.0 - mid).add(safe.multiply(mid));
                Result result = solver.apply(point);
                if (result.reached() && result.reachRatio() <= 0.94
                        && result.maxCorrectionRadians() <= Math.toRadians(70.0)) {
                    hi = mid;
                } else {
                    lo = mid;
                }
            }
            // Returns the point at hi, the comfortable end. If points are comfortable from 0.3 of
            // the way onward, the result lies within 1/1024 of that point.
            return anchor.multiply(1.0 - hi).add(safe.multiply(hi));
        }
        // If even the safe point fails the test, the anchor is returned unchanged.
        return anchor;
    }

    static double angle(ScorpionLegMath.Quaternion q) {
        // The angle is 2·acos|w|. Taking the absolute value picks the shorter of q and -q, so
        // results fall in [0, π], and the min guards against rounding pushing w above 1. With w =
        // 0.7071 the angle is 90°.
        return 2.0 * Math.acos(Math.min(1.0, Math.abs(q.normalized().w())));
    }

    /**
     * rotations are the blended local joint rotations, and foot and normal come from forward
     * kinematics of those rotations. reason is one of the codes set in solve, or empty when the
     * target was reached.
     */
    public record Result(
            ScorpionLegMath.RotationBlend rotations,
            ScorpionLegMath.Vec3 foot,
            ScorpionLegMath.Vec3 normal,
            boolean reached,
            double maxCorrectionRadians,
            String reason,
            double reachRatio
    ) {
    }
}
