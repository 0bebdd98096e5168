/*
 * Stateless rules that judge whether a candidate floor height is adequately supported, using
 * arrays of sampled support-top heights where a non-finite entry means no support under that
 * sample. correctedReferenceFloor derives a lowered reference floor from the median of the current
 * samples. The three acceptsMixedHeights overloads funnel into one check that treats leading and
 * trailing samples differently. acceptsBoundedProjectedSupport scores a fixed 5×5 grid at level
 * height, and acceptsDryPartialCurrentSupport accepts a sample set in which exactly one sample is
 * absent.
 */
package com.quarevik.entity;

public final class ScorpionSupportPolicy {
    /**
     * Tolerance added to every limit, so heights within 0.05 of a bound still pass.
     */
    public static final double EPSILON = 0.05;

    public static final double DEFAULT_MAX_DROP_BLOCKS = 1.25;
    public static final int MIN_LEADING_SUPPORTS = 2;

    public static final double ISOLATED_LEADING_DROP_ALLOWANCE = 1.0;
    /**
     * Evaluates to 2.25 blocks, the deepest median drop correctedReferenceFloor accepts before the
     * tolerance.
     */
    public static final double MAX_REFERENCE_DROP_BLOCKS = DEFAULT_MAX_DROP_BLOCKS + ISOLATED_LEADING_DROP_ALLOWANCE;

    public static final double MAX_REFERENCE_CORRECTION_BLOCKS = 1.0;
    public static final int MIN_REFERENCE_SUPPORT_SAMPLES = 6;

    /**
     * The grid has 25 samples, so 13 is a bare majority, and 2 of the 5 leading samples must be
     * supported.
     */
    public static final int BOUNDED_PROJECTED_GRID_SIZE = 5;
    public static final int MIN_BOUNDED_PROJECTED_SUPPORT_SAMPLES = 13;
    public static final int MIN_BOUNDED_PROJECTED_LEADING_SUPPORTS = 2;

    private ScorpionSupportPolicy() {
    }

    /**
     * Needs at least six finite samples; the result is the median clamped into [floor − 1, floor],
     * and NaN if the median lies more than 2.3 below the floor. Example: floor 65, heights 64, 64,
     * 64.5, 65, 65, 65 give a median of 64.75, and max(64, min(65, 64.75)) = 64.75.
     */
    public static double correctedReferenceFloor(double currentFloorY, double[] currentSupportTopHeights) {
        if (!Double.isFinite(currentFloorY) || currentSupportTopHeights == null || currentSupportTopHeights.length == 0) {
            return Double.NaN;
        }
        double[] finiteHeights = new double[currentSupportTopHeights.length];
        int count = 0;
        for (double height : currentSupportTopHeights) {
            if (Double.isFinite(height)) {
                finiteHeights[count++] = height;
            }
        }
        if (count < MIN_REFERENCE_SUPPORT_SAMPLES) {
            return Double.NaN;
        }
        finiteHeights = java.util.Arrays.copyOf(finiteHeights, count);
        java.util.Arrays.sort(finiteHeights);
        // With an even count, the median is the mean of the two middle values.
        double median = (count & 1) == 1
                ? finiteHeights[count / 2]
                : (finiteHeights[count / 2 - 1] + finiteHeights[count / 2]) * 0.5;
        if (!Double.isFinite(median) || currentFloorY - median > MAX_REFERENCE_DROP_BLOCKS + EPSILON) {
            return Double.NaN;
        }
        return Math.max(currentFloorY - MAX_REFERENCE_CORRECTION_BLOCKS, Math.min(currentFloorY, median));
    }

    /**
     * Marks every sample as leading by passing an all-false trailing array; a null array yields a
     * zero-length one, which the full check rejects.
     */
    public static boolean acceptsMixedHeights(
            double currentFloorY,
            double candidateFloorY,
            double maxStep,
            double maxDrop,
            double... supportTopHeights) {
        return acceptsMixedHeights(
                currentFloorY,
                candidateFloorY,
                maxStep,
                maxDrop,
                supportTopHeights,
                new boolean[supportTopHeights == null ? 0 : supportTopHeights.length]);
    }

    public static boolean acceptsMixedHeights(
            double currentFloorY,
            double candidateFloorY,
            double maxStep,
            double maxDrop,
            double[] supportTopHeights,
            boolean[] trailingSamples) {
        // Uses the raw floor as the support reference.
        return acceptsMixedHeights(
                currentFloorY,
                currentFloorY,
                candidateFloorY,
                maxStep,
                maxDrop,
                supportTopHeights,
                trailingSamples);
    }

    public static boolean acceptsMixedHeights(
            double rawCurrentFloorY,
            double supportReferenceFloorY,
            double candidateFloorY,
            double maxStep,
            double maxDrop,
            double[] supportTopHeights,
            boolean[] trailingSamples) {
        // Rejects non-finite or negative limits, mismatched arrays, and any rise above maxStep +
        // EPSILON.
        if (!Double.isFinite(rawCurrentFloorY) || !Double.isFinite(supportReferenceFloorY)
                || !Double.isFinite(candidateFloorY) || !Double.isFinite(maxStep)
                || !Double.isFinite(maxDrop) || maxStep < 0.0 || maxDrop < 0.0
                || supportTopHeights == null || supportTopHeights.length == 0
                || trailingSamples == null || trailingSamples.length != supportTopHeights.length
                || candidateFloorY - rawCurrentFloorY > maxStep + EPSILON) {
            return false;
        }

        double upperLimit = candidateFloorY + EPSILON;
        int leadingSamples = 0;
        int leadingWithinDrop = 0;
        int finiteSupportSamples = 0;
        int missingTrailingSamples = 0;
        boolean allLeadingSamplesFinite = true;
        double ordinaryLowerLimit = supportReferenceFloorY - maxDrop - EPSILON;
        for (int index = 0; index < supportTopHeights.length; index++) {
            if (Double.isFinite(supportTopHeights[index])) {
                finiteSupportSamples++;
            }
            if (trailingSamples[index]) {
                if (!Double.isFinite(supportTopHeights[index])) {
                    missingTrailingSamples++;
                }
                continue;
            }
            leadingSamples++;
            if (!Double.isFinite(supportTopHeights[index])) {
                allLeadingSamplesFinite = false;
            }
            // A NaN height fails this comparison, so missing leading samples never count as within
            // the drop.
            if (supportTopHeights[index] >= ordinaryLowerLimit) {
                leadingWithinDrop++;
            }
        }
        // Exactly three leading samples mark an explicit leading edge, which only needs a minimum of supports.
        boolean explicitLeadingEdge = leadingSamples == 3;
        // Apart from the three-sample edge, every leading sample must be within the drop; for
        // example, four leading samples with one too low fail.
        int requiredLeadingSupports = explicitLeadingEdge ? MIN_LEADING_SUPPORTS : leadingSamples;
        if (leadingSamples > 0 && leadingWithinDrop < requiredLeadingSupports) {
            return false;
        }
        // One trailing gap is forgiven only when all leading samples are present; requiring
        // finiteSupportSamples ≥ length − 1 rules out any second gap.
        boolean acceptsOneMissingTrailingSample =
                explicitLeadingEdge && allLeadingSamplesFinite && missingTrailingSamples == 1
                        && finiteSupportSamples >= supportTopHeights.length - 1;

        for (int index = 0; index < supportTopHeights.length; index++) {
            // Trailing samples get an extra maxStep below the limit; with reference 64, drop 1.25
            // and step 1, the leading bound is 62.7 and the trailing bound is 61.7.
            double lowerLimit = supportReferenceFloorY - maxDrop
                    - (trailingSamples[index] ? maxStep : 0.0) - EPSILON;
            // On an explicit leading edge that already has enough supports, a leading sample may
            // sit one more block lower, down to reference − maxDrop − 1 − EPSILON.
            boolean isolatedLeadingDrop = explicitLeadingEdge && !trailingSamples[index]
                    && leadingWithinDrop >= requiredLeadingSupports
                    && supportTopHeights[index] >= supportReferenceFloorY - maxDrop
                    - ISOLATED_LEADING_DROP_ALLOWANCE - EPSILON;
            if (!Double.isFinite(supportTopHeights[index])) {
                if (!trailingSamples[index] || !acceptsOneMissingTrailingSample) {
                    return false;
                }
            } else if (supportTopHeights[index] > upperLimit
                    || (supportTopHeights[index] < lowerLimit && !isolatedLeadingDrop)) {
                return false;
            }
        }
        return true;
    }

    public static boolean acceptsBoundedProjectedSupport(
            double rawCurrentFloorY,
            double candidateFloorY,
            double maxDrop,
            double[] supportTopHeights,
            boolean[] leadingSamples) {
        // The candidate must be level with the current floor within EPSILON, and both arrays must
        // hold exactly 25 entries.
        if (!Double.isFinite(rawCurrentFloorY) || !Double.isFinite(candidateFloorY)
                || !Double.isFinite(maxDrop) || maxDrop < 0.0
                || Math.abs(candidateFloorY - rawCurrentFloorY) > EPSILON
                || supportTopHeights == null
                || supportTopHeights.length != BOUNDED_PROJECTED_GRID_SIZE * BOUNDED_PROJECTED_GRID_SIZE
                || leadingSamples == null || leadingSamples.length != supportTopHeights.length) {
            return false;
        }

        double lowerLimit = rawCurrentFloorY - maxDrop - EPSILON;
        double upperLimit = candidateFloorY + EPSILON;
        int finiteSamples = 0;
        int finiteLeadingSamples = 0;
        int leadingSampleCount = 0;
        for (int index = 0; index < supportTopHeights.length; index++) {
            double supportTop = supportTopHeights[index];
            boolean finite = Double.isFinite(supportTop);
            if (leadingSamples[index]) {
                leadingSampleCount++;
            }
            if (finite && supportTop > upperLimit) {
                return false;
            }
            // Samples that are missing or too low are not rejected here; they just fail to count
            // toward the 13 and 2 minimums.
            if (finite && supportTop >= lowerLimit) {
                finiteSamples++;
                if (leadingSamples[index]) {
                    finiteLeadingSamples++;
                }
            }
        }
        // Exactly five samples must be flagged as leading, matching one grid row.
        return leadingSampleCount == BOUNDED_PROJECTED_GRID_SIZE
                && finiteSamples >= MIN_BOUNDED_PROJECTED_SUPPORT_SAMPLES
                && finiteLeadingSamples >= MIN_BOUNDED_PROJECTED_LEADING_SUPPORTS;
    }

    public static boolean acceptsDryPartialCurrentSupport(
            double rawCurrentFloorY,
            double supportReferenceFloorY,
            double candidateFloorY,
            double maxStep,
            double maxDrop,
            double... supportTopHeights) {
        // Needs at least three samples and the same step and limit checks as acceptsMixedHeights.
        if (!Double.isFinite(rawCurrentFloorY) || !Double.isFinite(supportReferenceFloorY)
                || !Double.isFinite(candidateFloorY)
                || !Double.isFinite(maxStep) || !Double.isFinite(maxDrop)
                || maxStep < 0.0 || maxDrop < 0.0
                || supportTopHeights == null || supportTopHeights.length < 3
                || candidateFloorY - rawCurrentFloorY > maxStep + EPSILON) {
            return false;
        }

        int finiteSamples = 0;
        int missingSamples = 0;
        double lowerLimit = supportReferenceFloorY - maxDrop - EPSILON;
        double upperLimit = candidateFloorY + EPSILON;
        for (double supportTop : supportTopHeights) {
            // A sample that is present but below the lower limit counts as missing, just like a
            // non-finite one.
            if (Double.isFinite(supportTop) && supportTop >= lowerLimit) {
                finiteSamples++;
                if (supportTop > upperLimit) {
                    return false;
                }
            } else {
                missingSamples++;
                if (missingSamples > 1) {
                    return false;
                }
            }
        }
        // Exactly one missing sample is required: with 4 samples and one NaN it passes, while a
        // second gap has already returned false and no gap at all fails here.
        return missingSamples == 1 && finiteSamples == supportTopHeights.length - 1;
    }
}
