/*
 * Captures a pair of equal-length rotation arrays, base and applied, and later tests whether a
 * live set of rotations still matches the applied set. Both arrays are cloned on the way in and
 * again on the way out, so writing to a caller's array never changes the snapshot's arrays.
 * Matching treats q and -q as equal and allows a small angular tolerance.
 */
package com.quarevik.client;

import java.util.Objects;

public final class ScorpionBeamPoseSnapshot {
    /**
     * Two unit quaternions match when the absolute value of their dot product is at least 1 -
     * 1e-7, which leaves only a tiny angle between them.
     */
    private static final double ROTATION_DOT_EPSILON = 1.0E-7;

    private final ScorpionLegMath.Quaternion[] baseRotations;
    private final ScorpionLegMath.Quaternion[] appliedRotations;

    private ScorpionBeamPoseSnapshot(
            ScorpionLegMath.Quaternion[] baseRotations,
            ScorpionLegMath.Quaternion[] appliedRotations
    ) {
        // Each array is checked for null and cloned before the lengths are compared. A null array
        // throws NullPointerException carrying its label.
        this.baseRotations = copyAndValidate(baseRotations, "base rotations");
        this.appliedRotations = copyAndValidate(appliedRotations, "applied rotations");
        if (this.baseRotations.length != this.appliedRotations.length) {
            throw new IllegalArgumentException("base/applied rotation count mismatch");
        }
    }

    /**
     * This is the only way to build a snapshot, because the constructor is private.
     */
    public static ScorpionBeamPoseSnapshot capture(
            ScorpionLegMath.Quaternion[] baseRotations,
            ScorpionLegMath.Quaternion[] appliedRotations
    ) {
        return new ScorpionBeamPoseSnapshot(baseRotations, appliedRotations);
    }

    public boolean matchesApplied(ScorpionLegMath.Quaternion[] currentRotations) {
        // A null or wrongly sized array yields false rather than an exception.
        if (currentRotations == null || currentRotations.length != appliedRotations.length) {
            return false;
        }
        for (int index = 0; index < currentRotations.length; index++) {
            ScorpionLegMath.Quaternion current = currentRotations[index];
            // q and -q describe the same rotation, so compare the absolute dot product
            if (current == null || Math.abs(dot(current.normalized(), appliedRotations[index].normalized()))
                    < 1.0 - ROTATION_DOT_EPSILON) {
                return false;
            }
        }
        return true;
    }

    public ScorpionLegMath.Quaternion[] baseRotations() {
        // The caller gets a fresh array, so reordering or replacing its entries leaves the
        // snapshot intact.
        return baseRotations.clone();
    }

    public ScorpionLegMath.Quaternion[] appliedRotations() {
        return appliedRotations.clone();
    }

    private static ScorpionLegMath.Quaternion[] copyAndValidate(
            ScorpionLegMath.Quaternion[] rotations,
            String label
    ) {
        Objects.requireNonNull(rotations, label);
        // The clone is what gets validated and stored, so later writes to the caller's array
        // cannot slip an unvalidated entry into the snapshot.
        ScorpionLegMath.Quaternion[] copy = rotations.clone();
        for (ScorpionLegMath.Quaternion rotation : copy) {
            if (rotation == null || !rotation.isFinite()) {
                throw new IllegalArgumentException(label + " must be finite");
            }
        }
        return copy;
    }

    private static double dot(ScorpionLegMath.Quaternion left, ScorpionLegMath.Quaternion right) {
        // This is the 4D dot product. For unit quaternions it equals the cosine of half the
        // rotation angle between them.
        return left.w() * right.w() + left.x() * right.x() + left.y() * right.y() + left.z() * right.z();
    }
}
