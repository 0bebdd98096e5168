/*
 * Maps an erosion stack count to a movement slowdown through a table indexed by stacks, so its six
 * entries cover 0 through MAX_STACKS and other counts throw. For example, 3 stacks gives 32
 * percent, a modifier of −0.32, and a base speed of 0.3 becomes 0.204.
 */
package com.quarevik.combat;

public final class CrystalSpeedProfile {
    private static final int[] PENALTY_PERCENT = {0, 10, 20, 32, 44, 55};

    private CrystalSpeedProfile() {}

    public static int penaltyPercent(int stacks) { return PENALTY_PERCENT[checkedStacks(stacks)]; }

    public static double modifierAmount(int stacks) { return -penaltyPercent(stacks) / 100.0D; }

    public static double movementSpeed(double baseSpeed, int stacks) {
        if (!Double.isFinite(baseSpeed) || baseSpeed < 0.0D) {
            throw new IllegalArgumentException("base speed must be finite and non-negative");
        }
        return baseSpeed * (1.0D + modifierAmount(stacks));
    }

    private static int checkedStacks(int stacks) {
        if (stacks < 0 || stacks > CrystalErosionState.MAX_STACKS) {
            throw new IllegalArgumentException("crystal stacks must be in [0, 5]");
        }
        return stacks;
    }
}
