// Stand-in for Minecraft's SpawnPlacementTypes: only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

public interface SpawnPlacementTypes {
    /** On a floor whose top is sturdy, with the spot and the one above it free of full blocks and fluid. */
    SpawnPlacementType ON_GROUND = (level, pos, type) -> {
        BlockPos below = pos.below();
        return type != null && level.getWorldBorder().isWithinBounds(pos)
                && level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)
                && emptySpawnBlock(level, pos) && emptySpawnBlock(level, pos.above());
    };

    private static boolean emptySpawnBlock(LevelReader level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return !state.isCollisionShapeFullBlock(level, pos) && state.getFluidState().isEmpty();
    }
}
