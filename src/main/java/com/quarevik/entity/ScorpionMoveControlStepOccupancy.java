/*
 * Answers the detour planner's occupancy queries by asking the scorpion's move control whether a
 * spot is free at its current height or at half-block step-ups up to maxUpStep. Path checks sample
 * only the first 0.9 blocks of a segment, at roughly 0.35-block spacing.
 */
package com.quarevik.entity;

import java.util.Objects;

/** Terrain occupancy test for a scorpion, allowing step-ups within its max step height. */
public final class ScorpionMoveControlStepOccupancy implements ScorpionTerrainDetourPlanner.Occupancy {

  private static final double STEP_INCREMENT = 0.5D;
  private static final double STEP_EPSILON = 0.05D;
  private static final double STEP_LOOKAHEAD_DISTANCE = 0.9D;

  private final CrystalScorpionEntity scorpion;

  public ScorpionMoveControlStepOccupancy(CrystalScorpionEntity scorpion) {
    this.scorpion = Objects.requireNonNull(scorpion, "scorpion");
  }

  @Override
  public boolean canOccupy(double x, double z) {
    ScorpionMoveControl moveControl = scorpion.getScorpionMoveControl();
    double currentY = scorpion.getY();
    if (moveControl.canOccupyTarget(x, currentY, z)) return true;

    double maxStep = Math.max(0.0D, scorpion.maxUpStep());
    // Tries 0.5, 1.0 and so on; the 0.05 epsilon lets a maxUpStep of 0.96 still try 1.0, and a
    // negative step height tries nothing.
    for (double step = STEP_INCREMENT; step <= maxStep + STEP_EPSILON; step += STEP_INCREMENT) {
      if (moveControl.canOccupyTarget(x, currentY + step, z)) return true;
    }
    return false;
  }

  @Override
  public boolean canOccupyPath(double fromX, double fromZ, double toX, double toZ) {
    double distance = Math.hypot(toX - fromX, toZ - fromZ);
    // Non-finite coordinates make the distance NaN or infinite, and the path is then rejected.
    if (!Double.isFinite(distance)) return false;
    double sampledDistance = Math.min(distance, STEP_LOOKAHEAD_DISTANCE);
    // At zero distance the fraction is 0, so the single sample lands on the start point.
    double pathFraction = distance == 0.0D ? 0.0D : sampledDistance / distance;
    double sampledToX = fromX + (toX - fromX) * pathFraction;
    double sampledToZ = fromZ + (toZ - fromZ) * pathFraction;
    // For a 5-block segment, 0.9 blocks are sampled in ceil(2.57) = 3 steps, at 0.3, 0.6 and 0.9;
    // the start point itself is never tested.
    int samples = Math.max(1, (int) Math.ceil(sampledDistance / 0.35D));
    for (int i = 1; i <= samples; i++) {
      double fraction = (double) i / samples;
      if (!canOccupy(
          fromX + (sampledToX - fromX) * fraction,
          fromZ + (sampledToZ - fromZ) * fraction)) {
        return false;
      }
    }
    return true;
  }
}
