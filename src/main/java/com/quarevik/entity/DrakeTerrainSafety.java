package com.quarevik.entity;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

/** Checks that ice the drake plans never seals a walker in: some path on foot must still lead out. */
public final class DrakeTerrainSafety {
    private static final Direction[] SIDES = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    private DrakeTerrainSafety() {
    }

    /**
     * Whether a walker standing at {@code start} can still get {@code radius} blocks away (horizontally) on
     * foot, stepping up or down one block at a time, when {@code cells} are filled with ice.
     */
    public static boolean escapes(ServerLevel level, BlockPos start, Set<BlockPos> cells, int radius) {
        Set<BlockPos> seen = new HashSet<>();
        Deque<BlockPos> open = new ArrayDeque<>();
        BlockPos first = start.immutable();
        seen.add(first);
        open.add(first);
        long limit = 3L * (2L * radius + 1) * (2L * radius + 1);
        while (!open.isEmpty() && seen.size() <= limit) {
            BlockPos at = open.poll();
            int dx = at.getX() - start.getX();
            int dz = at.getZ() - start.getZ();
            if (dx * dx + dz * dz >= radius * radius) {
                return true;
            }
            for (Direction side : SIDES) {
                for (int dy = -1; dy <= 1; dy++) {
                    BlockPos next = at.relative(side).above(dy);
                    if (dy > 0 && !free(level, at.above(2), cells)) {
                        continue;
                    }
                    if (dy < 0 && !free(level, at.relative(side).above(), cells)) {
                        continue;
                    }
                    if (standable(level, next, cells) && seen.add(next)) {
                        open.add(next);
                    }
                }
            }
        }
        return false;
    }

    private static boolean standable(ServerLevel level, BlockPos feet, Set<BlockPos> cells) {
        BlockPos floor = feet.below();
        return free(level, feet, cells) && free(level, feet.above(), cells)
                && (cells.contains(floor) || level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP));
    }

    private static boolean free(ServerLevel level, BlockPos pos, Set<BlockPos> cells) {
        return !cells.contains(pos) && level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }
}
