/*
 * Converts body heave into model-space y and spreads a total tail sag across four tail segments by
 * fixed weights.
 */
package com.quarevik.client.massmotion;

public final class MassMotionPoseMath {
    /**
     * Weights add to 1.00 and grow with the index, so the four contributions sum to the full sag
     * and index 3 takes the largest share.
     */
    private static final double[] TAIL_PITCH_WEIGHTS = {0.10D, 0.18D, 0.27D, 0.45D};

    private MassMotionPoseMath() {
    }

    public static double bodyPositionY(double authoredModelY, double heaveBlocks, double renderScale) {
        if (!Double.isFinite(authoredModelY) || !Double.isFinite(heaveBlocks)
                || !Double.isFinite(renderScale) || renderScale <= 0.0D) {
            throw new IllegalArgumentException("body mass pose inputs must be finite");
        }
        // Multiplying by 16 / renderScale converts blocks to model units; for example, heave 0.25
        // at scale 2 adds 0.25 × 8 = 2.
        return authoredModelY + heaveBlocks * (16.0D / renderScale);
    }

    public static double tailPitchContribution(double totalSagRadians, int tailIndex) {
        if (!Double.isFinite(totalSagRadians) || tailIndex < 0 || tailIndex >= TAIL_PITCH_WEIGHTS.length) {
            throw new IllegalArgumentException("tail mass pose inputs are invalid");
        }
        return totalSagRadians * TAIL_PITCH_WEIGHTS[tailIndex];
    }

    public static double tailPitchWeightSum() {
        double sum = 0.0D;
        for (double weight : TAIL_PITCH_WEIGHTS) {
            sum += weight;
        }
        return sum;
    }
}
