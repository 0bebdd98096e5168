/*
 * Computes a small horizontal push that moves a player out of the scorpion. The inputs are the
 * core box, the player box, the eye position, the visible part boxes and a movement predicate. The
 * code builds inflated slices from the core and from the parts at eye height. For each of the four
 * axis directions it then measures how far the eye must travel to leave the connected run of
 * slices. Directions are tried from shortest to longest, and the first one canMove accepts is
 * returned, capped at MAX_STEP; otherwise the result is zero.
 */
package com.quarevik.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Computes small axis-aligned steps that move a player out of the scorpion's body. */
public final class ScorpionPlayerSeparation {
  public static final double MAX_STEP = 0.22D;
  public static final double EYE_CLEARANCE = 0.12D;
  private static final double CORE_CLEARANCE = 0.15D;
  private static final double EXIT_MARGIN = 0.01D;
  private static final double EPSILON = 1.0E-7D;
  private static final Vec3[] DIRECTIONS =
      new Vec3[] {
        new Vec3(-1.0D, 0.0D, 0.0D),
        new Vec3(1.0D, 0.0D, 0.0D),
        new Vec3(0.0D, 0.0D, -1.0D),
        new Vec3(0.0D, 0.0D, 1.0D)
      };

  private ScorpionPlayerSeparation() {
  }

  /** Choose the shortest inflated axis exit that also clears every part at the player's eye height. */
  public static Vec3 step(
      AABB core, AABB playerBox, Vec3 eye, AABB[] visibleParts, Predicate<Vec3> canMove) {
    Objects.requireNonNull(core);
    Objects.requireNonNull(playerBox);
    Objects.requireNonNull(eye);
    Objects.requireNonNull(visibleParts);
    Objects.requireNonNull(canMove);
    // A non-finite eye gives no push.
    if (!Double.isFinite(eye.x) || !Double.isFinite(eye.y) || !Double.isFinite(eye.z)) {
      return Vec3.ZERO;
    }
    // A push is needed when the player box meets the core, or when the eye sits inside any visible
    // part.
    boolean overlap = core.intersects(playerBox);
    for (AABB part : visibleParts) if (part != null && part.contains(eye)) overlap = true;
    if (!overlap) return Vec3.ZERO;

    List<AABB> slices = new ArrayList<>(visibleParts.length + 1);
    // The core counts only when its vertical range meets the player's; it is widened by half the
    // player's width plus 0.15, so 0.45 for a 0.6-wide player.
    if (playerBox.maxY > core.minY && playerBox.minY < core.maxY) {
      slices.add(core.inflate(playerBox.getXsize() * 0.5D + CORE_CLEARANCE, 0.0D,
          playerBox.getZsize() * 0.5D + CORE_CLEARANCE));
    }
    for (AABB part : visibleParts) {
      // Parts count only when they span the eye's height, widened 0.12 on X and Z.
      if (part != null && eye.y >= part.minY && eye.y < part.maxY) {
        slices.add(part.inflate(EYE_CLEARANCE, 0.0D, EYE_CLEARANCE));
      }
    }
    double[] distances = new double[DIRECTIONS.length];
    Integer[] order = {0, 1, 2, 3};
    for (int i = 0; i < distances.length; i++) distances[i] = exitDistance(slices, eye, i);
    // The stable sort keeps the -X, +X, -Z, +Z order between equal distances.
    Arrays.sort(order, Comparator.comparingDouble(i -> distances[i]));
    for (int i : order) {
      // Distances include the 0.01 margin, so every candidate is non-zero and at most 0.22 long.
      Vec3 candidate = DIRECTIONS[i].scale(Math.min(MAX_STEP, distances[i]));
      if (canMove.test(candidate)) return candidate;
    }
    return Vec3.ZERO;
  }

  private static double exitDistance(List<AABB> slices, Vec3 eye, int side) {
    // Sides 0 and 1 are X and sides 2 and 3 are Z; odd sides move in the positive direction.
    boolean xAxis = side < 2;
    boolean positive = (side & 1) != 0;
    double start = xAxis ? eye.x : eye.z;
    double cross = xAxis ? eye.z : eye.x;
    double boundary = start;
    // The passes repeat because widening the boundary can reach slices skipped earlier. With eye.x
    // 0 and slices [0.9,2] then [-1,1], moving positive, pass one reaches 1 and pass two reaches
    // 2, which returns 2.01.
    for (int pass = 0; pass < slices.size(); pass++) {
      double previous = boundary;
      for (AABB slice : slices) {
        double crossMin = xAxis ? slice.minZ : slice.minX;
        double crossMax = xAxis ? slice.maxZ : slice.maxX;
        // Slices that do not span the eye's cross-axis coordinate cannot block movement along this
        // axis.
        if (cross < crossMin || cross > crossMax) continue;
        double min = xAxis ? slice.minX : slice.minZ;
        double max = xAxis ? slice.maxX : slice.maxZ;
        // Only slices that touch the current boundary, within EPSILON, can extend it.
        if (min > boundary + EPSILON || max < boundary - EPSILON) continue;
        boundary = positive ? Math.max(boundary, max) : Math.min(boundary, min);
      }
      if (Math.abs(boundary - previous) <= EPSILON) break;
    }
    return Math.abs(boundary - start) + EXIT_MARGIN;
  }
}
