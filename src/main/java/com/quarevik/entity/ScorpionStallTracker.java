package com.quarevik.entity;

/** Pure mass-movement stuck detector. */
public final class ScorpionStallTracker {
    public static final int MAX_STALLED_TICKS = 30;
    public static final double MIN_PROGRESS_BLOCKS = 0.02;

    private double checkpointDistance = Double.POSITIVE_INFINITY;
    private double checkpointHeadingError = Double.NaN;
    private int stalledTicks;

    public void reset(double distance) {
        this.checkpointDistance = Double.isFinite(distance)
                ? Math.max(0.0, distance) : Double.POSITIVE_INFINITY;
        this.checkpointHeadingError = Double.NaN;
        this.stalledTicks = 0;
    }

    public boolean update(double distance) {
        return update(distance, Double.NaN);
    }

    /**
     * Returns true once the stall timeout is reached. The checkpoint
     * moves only after at least 0.02 blocks of real progress, making ordinary
     * oscillation count toward the stall timeout. A turn-in-place pivot also
     * counts as progress: while the facing error exceeds 45 degrees, each
     * shrink of at least 0.5 degrees moves the angular checkpoint and resets
     * the stall count, so both axes keep the 30-tick timeout bounded.
     */
    public boolean update(double distance, double headingError) {
        if (!Double.isFinite(distance)) {
            checkpointDistance = Double.POSITIVE_INFINITY;
            stalledTicks = MAX_STALLED_TICKS;
            return true;
        }
        double safeDistance = Math.max(0.0, distance);
        boolean turning = Double.isFinite(headingError)
                && headingError > 45.0;
        boolean angularProgress = turning && Double.isFinite(checkpointHeadingError)
                && checkpointHeadingError - headingError
                >= 0.5;
        if (turning && (!Double.isFinite(checkpointHeadingError) || angularProgress)) {
            checkpointHeadingError = headingError;
        } else if (!turning) {
            checkpointHeadingError = Double.NaN;
        }

        double netProgress = checkpointDistance - safeDistance;
        if (Double.isFinite(netProgress) && netProgress >= MIN_PROGRESS_BLOCKS) {
            stalledTicks = 0;
            checkpointDistance = safeDistance;
        } else if (angularProgress) {
            stalledTicks = 0;
        } else {
            stalledTicks++;
        }
        return isStalled();
    }

    public boolean isStalled() {
        return stalledTicks >= MAX_STALLED_TICKS;
    }

    public int stalledTicks() {
        return stalledTicks;
    }
}
