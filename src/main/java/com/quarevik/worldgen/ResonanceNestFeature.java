/*
 * Places a naturally generated resonance nest. It samples a 5x5 footprint for surface heights and
 * dryness, then sets a nest block group holding one to three live eggs at a height chosen by
 * ResonanceNestPolicy. It scatters debris on the outer ring, and ResonanceStoneColumns then
 * surrounds the site with stone columns. A ServerLevel uses the given origin as is; during world
 * generation up to twelve spots inside the origin's chunk are tried, each needing height 100 or
 * more and the habitat biome tag. Every write uses flag 2, which sends changes to clients without
 * neighbour updates.
 */
package com.quarevik.worldgen;

import com.quarevik.block.NestPart;
import com.quarevik.block.ResonanceNestBlock;
import com.quarevik.block.ResonanceNestBlockEntity;
import com.quarevik.block.ResonanceNestPolicy;
import com.quarevik.block.ResonanceNestSlots;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/** Natural resonance nest with eggs, surrounding debris and stone columns, built in the decorated chunk. */
public final class ResonanceNestFeature extends Feature<NoneFeatureConfiguration> {
    public ResonanceNestFeature() { super(NoneFeatureConfiguration.CODEC); }

    @Override public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.level();
        BlockPos start = context.origin();
        RandomSource random = context.random();
        // A ServerLevel skips the chunk search, the height-100 check and the biome check, and
        // places at the exact origin.
        if (level instanceof ServerLevel) return placeAt(level, start, random);
        TagKey<Biome> habitat = TagKey.create(
                Registries.BIOME, ResourceLocation.fromNamespaceAndPath("bestiary_unbound", "resonance_bird_habitat"));
        for (int tries = 0; tries < 12; tries++) {
            // Try 0 keeps the origin; later tries pick a column 2 to 13 blocks into the origin's
            // chunk, so the 5x5 footprint stays inside it: origin X 37 gives chunk start 32 and X
            // from 34 to 45.
            int x = tries == 0 ? start.getX() : (start.getX() & ~15) + 2 + random.nextInt(12);
            int z = tries == 0 ? start.getZ() : (start.getZ() & ~15) + 2 + random.nextInt(12);
            BlockPos candidate = new BlockPos(x,
                    level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z), z);
            // placeAt can still reject the spot on terrain, so the loop moves on to the next
            // random column.
            if (candidate.getY() >= 100 && level.getBiome(candidate).is(habitat) && placeAt(level, candidate, random)) return true;
        }
        // Reached after twelve rejected spots; placeAt writes nothing before its last rejection
        // check, so the world is unchanged.
        return false;
    }

    private boolean placeAt(WorldGenLevel level, BlockPos origin, RandomSource random) {
        // Only world generation enforces the minimum height of 100.
        if (origin.getY() < 100 && !(level instanceof ServerLevel)) return false;
        // All 25 footprint columns must be loaded before any height is read.
        if (!level.hasChunksAt(origin.offset(-2, 0, -2), origin.offset(2, 0, 2))) return false;
        int[] heights = new int[25];
        boolean dry = true;
        int index = 0;
        // heights is filled with x as the outer loop, so column (x, z) sits at index (x + 2) * 5 +
        // (z + 2), the same formula the debris loop uses to read it back.
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
            int y = level.getHeight(level instanceof ServerLevel ? Heightmap.Types.WORLD_SURFACE : Heightmap.Types.WORLD_SURFACE_WG, origin.getX() + x, origin.getZ() + z);
            heights[index++] = y;
            BlockPos ground = new BlockPos(origin.getX() + x, y - 1, origin.getZ() + z);
            BlockState state = level.getBlockState(ground);
            // dry stays false once any column's top block holds fluid, has fluid above it, lacks a
            // sturdy top face, or is leaves or magma.
            dry &= state.getFluidState().isEmpty() && level.getFluidState(ground.above()).isEmpty()
                    && state.isFaceSturdy(level, ground, Direction.UP) && !state.is(BlockTags.LEAVES) && !state.is(Blocks.MAGMA_BLOCK);
        }
        if (!ResonanceNestPolicy.terrain(heights, dry)) return false;
        int nestY = ResonanceNestPolicy.nestHeight(heights);
        BlockPos center = new BlockPos(origin.getX(), nestY, origin.getZ());
        // The 3x3 space from the nest level up three blocks must be replaceable and free of fluid,
        // or the site is dropped before any block is written.
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-1, 0, -1), center.offset(1, 3, 1)))
            if (!level.getBlockState(pos).canBeReplaced() || !level.getFluidState(pos).isEmpty()) return false;
        // Each nest part gets a sturdy block beneath it, with gaps filled by coarse dirt.
        for (NestPart part : NestPart.values()) {
            BlockPos support = part.from(center).below();
            if (!level.getBlockState(support).isFaceSturdy(level, support, Direction.UP))
                level.setBlock(support, Blocks.COARSE_DIRT.defaultBlockState(), 2);
        }
        // One to three of the three egg slots are filled in order, and the rest stay NONE.
        int count = 1 + random.nextInt(3);
        ResonanceNestSlots.Egg[] eggs = {ResonanceNestSlots.Egg.NONE, ResonanceNestSlots.Egg.NONE, ResonanceNestSlots.Egg.NONE};
        for (int i = 0; i < count; i++) eggs[i] = ResonanceNestSlots.Egg.ALIVE;
        ResonanceNestBlock.place(level, center, 2, eggs);
        // In a WorldGenRegion every part except CENTER has its block entity removed right after
        // placement, so only the centre keeps one.
        if (level instanceof WorldGenRegion)
            for (NestPart part : NestPart.values()) if (part != NestPart.CENTER) {
                level.getChunk(part.from(center)).removeBlockEntity(part.from(center));
            }
        // Scatter debris on the outer ring of the 5x5 footprint.
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++)
            if (Math.max(Math.abs(x), Math.abs(z)) == 2 && random.nextInt(3) == 0) {
                // Rolls 2 and 3 both give coarse dirt, so it appears half the time, and rooted
                // dirt and gravel a quarter of the time each.
                Block decoration = switch (random.nextInt(4)) {
                    case 0 -> Blocks.ROOTED_DIRT; case 1 -> Blocks.GRAVEL; default -> Blocks.COARSE_DIRT;
                };
                // y is one below the sampled height, so the debris replaces the column's top block
                // instead of stacking on it; center shares the origin's x and z, so the index
                // lines up.
                int y = heights[(x + 2) * 5 + z + 2] - 1;
                level.setBlock(new BlockPos(center.getX() + x, y, center.getZ() + z), decoration.defaultBlockState(), 2);
            }
        // The natural mark is set only if a nest block entity exists at the centre.
        if (level.getBlockEntity(center) instanceof ResonanceNestBlockEntity nest) nest.markNatural();
        ResonanceStoneColumns.place(level, center, random);
        return true;
    }
}
