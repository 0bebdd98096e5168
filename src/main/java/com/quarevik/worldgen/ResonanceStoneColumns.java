/*
 * Builds up to ten clusters of short stone pillars on a circle 6 to 9 blocks from a nest, always
 * skipping two adjacent bands so the ring has a gap. Each cluster is a plus-shaped 3x3 patch whose
 * columns rise from a checked ground block. A shared set of used columns stops two clusters from
 * building in the same spot. The returned count is the number of setBlock calls that reported
 * success.
 */
package com.quarevik.worldgen;

import java.util.HashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** Small clusters of stone columns in a broken ring around a nest; returns the number of blocks placed. */
public final class ResonanceStoneColumns {
    public static int place(WorldGenLevel level, BlockPos center, RandomSource random) {
        HashSet<Long> occupied = new HashSet<>();
        int placed = 0;
        double rotation = random.nextDouble() * Math.PI * 2.0;
        // missing and the band after it, wrapping from 9 to 0, are always skipped; each other band
        // is skipped one time in five.
        int missing = random.nextInt(10);
        for (int band = 0; band < 10; band++) {
            if (band == missing || band == (missing + 1) % 10 || random.nextInt(5) == 0) continue;
            // Each band spans 36 degrees after the random rotation, and the cluster sits up to
            // 0.45 of a band past the band's start.
            double angle = rotation + (band + random.nextDouble() * 0.45) * Math.PI / 5.0;
            int distance = 6 + random.nextInt(4);
            int baseX = (int) Math.round(Math.cos(angle) * distance);
            int baseZ = (int) Math.round(Math.sin(angle) * distance);
            // peak, from 3 to 7, is the tallest height the cluster's centre cell can reach.
            int peak = 3 + random.nextInt(5);
            for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
                // Corners are dropped to make a plus shape, and each remaining cell is dropped one
                // time in six.
                if (Math.abs(x) + Math.abs(z) == 2 || random.nextInt(6) == 0) continue;
                BlockPos xz = center.offset(baseX + x, 0, baseZ + z);
                // Each column is claimed at most once, even where neighbouring clusters overlap;
                // unloaded columns are skipped.
                if (!occupied.add(xz.asLong()) || !level.hasChunkAt(xz)) continue;
                int groundY = level.getHeight(level instanceof ServerLevel
                        ? Heightmap.Types.WORLD_SURFACE : Heightmap.Types.WORLD_SURFACE_WG, xz.getX(), xz.getZ());
                BlockPos ground = new BlockPos(xz.getX(), groundY - 1, xz.getZ());
                BlockState state = level.getBlockState(ground);
                // The ground must be within 6 blocks of the nest level, sturdy on top, stone, dirt
                // or gravel, and hold no block entity or fluid.
                if (Math.abs(groundY - center.getY()) > 6 || !state.isFaceSturdy(level, ground, Direction.UP)
                        || !(state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.DIRT)
                        || state.is(Blocks.GRAVEL)) || level.getBlockEntity(ground) != null
                        || !state.getFluidState().isEmpty()) continue;
                // Height falls by one per step from the centre and by up to two more at random,
                // never below 1: peak 5 on an edge cell with a roll of 2 gives 5 - 1 - 2 = 2.
                int height = Math.max(1, peak - Math.abs(x) - Math.abs(z) - random.nextInt(3));
                boolean clear = true;
                // The whole column above the ground is checked before any write, so a blocked
                // column is left untouched rather than half built.
                for (int h = 1; h <= height; h++) {
                    BlockPos above = ground.above(h);
                    BlockState old = level.getBlockState(above);
                    if (!level.ensureCanWrite(above) || !old.canBeReplaced()
                            || !old.getFluidState().isEmpty() || level.getBlockEntity(above) != null) {
                        clear = false;
                        break;
                    }
                }
                if (!clear) continue;
                // Starting at h = 0 replaces the ground block itself, so a finished column is
                // height + 1 blocks tall.
                for (int h = 0; h <= height; h++) {
                    BlockPos above = ground.above(h);
                    if (!level.ensureCanWrite(above)) continue;
                    // The centre column is basalt above its second block; other blocks are stone
                    // one time in three and andesite otherwise.
                    BlockState stone = x == 0 && z == 0 && h > 1 ? Blocks.BASALT.defaultBlockState()
                            : random.nextInt(3) == 0 ? Blocks.STONE.defaultBlockState() : Blocks.ANDESITE.defaultBlockState();
                    if (level.setBlock(above, stone, 2)) placed++;
                }
            }
        }
        return placed;
    }

    private ResonanceStoneColumns() {}
}
