/*
 * Holds the pure decisions of the temple encounter, free of world access, so they can be checked
 * with plain values. Threshold bounds are copied from TempleLayout's hall threshold corners, and
 * the footprint radius and floor ratio feed the spawn checks in RuinedTempleEncounter.
 */
package com.quarevik.arena;

import com.quarevik.worldgen.TempleLayout;

import net.minecraft.core.BlockPos;

/** Coordinate and validation policy for the ruined-temple boss encounter. */
public final class RuinedTempleEncounterRules {
    public static final int THRESHOLD_MIN_X = TempleLayout.HALL_THRESHOLD_MIN.getX();
    public static final int THRESHOLD_MAX_X = TempleLayout.HALL_THRESHOLD_MAX.getX();
    public static final int THRESHOLD_MIN_Y = TempleLayout.HALL_THRESHOLD_MIN.getY();
    public static final int THRESHOLD_MAX_Y = TempleLayout.HALL_THRESHOLD_MAX.getY();
    public static final int THRESHOLD_MIN_Z = TempleLayout.HALL_THRESHOLD_MIN.getZ();
    public static final int THRESHOLD_MAX_Z = TempleLayout.HALL_THRESHOLD_MAX.getZ();
    public static final int BOSS_FOOTPRINT_RADIUS = 8;
    public static final double MIN_FLOOR_SUPPORT_RATIO = 0.75D;

    private RuinedTempleEncounterRules() {
    }

    public static boolean isEligible(boolean alive, boolean spectator, boolean creative) {
        return alive && !spectator && !creative;
    }

    /**
     * Bounds are inclusive on every axis and a null position is outside.
     */
    public static boolean isInsideThreshold(BlockPos localPosition) {
        return localPosition != null
                && localPosition.getX() >= THRESHOLD_MIN_X && localPosition.getX() <= THRESHOLD_MAX_X
                && localPosition.getY() >= THRESHOLD_MIN_Y && localPosition.getY() <= THRESHOLD_MAX_Y
                && localPosition.getZ() >= THRESHOLD_MIN_Z && localPosition.getZ() <= THRESHOLD_MAX_Z;
    }

    public static boolean canAttempt(boolean peaceful, boolean bossChunksLoaded,
            boolean clearFloor, boolean spawnBlocked) {
        return !peaceful && bossChunksLoaded && clearFloor && !spawnBlocked;
    }

    /**
     * Inconsistent counts, or zero samples that would divide by zero, are rejected; otherwise 192
     * of 256 gives exactly 0.75 and passes, while 191 fails.
     */
    public static boolean hasAdequateFloor(int supportedCells, int sampledCells) {
        if (supportedCells < 0 || sampledCells <= 0 || supportedCells > sampledCells) return false;
        return (double) supportedCells / sampledCells >= MIN_FLOOR_SUPPORT_RATIO;
    }
}
