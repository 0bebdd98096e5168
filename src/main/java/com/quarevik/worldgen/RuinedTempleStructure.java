/*
 * Decides where a buried temple can start in a chunk, using only the chunk generator's heightmaps,
 * noise columns and biome source. Starting from the chunk's middle, the four rotations are tried
 * in turn, beginning at a random one. For each rotation the entrance is set on the surface, biomes
 * and terrain are checked, the entrance is sunk 12 blocks, and the vertical bounds are checked. On
 * success a stub is returned whose builder adds one TemplePiece per manifest tile, all sharing the
 * sunken entrance and the rotation.
 */
package com.quarevik.worldgen;

import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class RuinedTempleStructure extends Structure {
    public static final MapCodec<RuinedTempleStructure> CODEC = simpleCodec(RuinedTempleStructure::new);
    /**
     * Sampling steps in blocks: the apron near the entrance uses every fourth block, and the
     * distant hall every eighth.
     */
    private static final int TERRAIN_SAMPLE_STEP = 4;
    private static final int HALL_SAMPLE_STEP = 8;
    /**
     * Local apron box around the entrance, before rotation, from X -12 to 12 and Z -12 to 8.
     */
    private static final int APRON_MIN_X = -12;
    private static final int APRON_MAX_X = 12;
    private static final int APRON_MIN_Z = -12;
    private static final int APRON_MAX_Z = 8;
    /**
     * Local box where the hall lies, 124 to 244 blocks out along local Z.
     */
    private static final int HALL_MIN_X = -72;
    private static final int HALL_MAX_X = 72;
    private static final int HALL_MIN_Z = 124;
    private static final int HALL_MAX_Z = 244;
    /**
     * Apron surfaces may rise up to 3 blocks and drop up to 2 blocks relative to the entrance's
     * support block.
     */
    private static final int MAX_APRON_RISE = 3;
    private static final int MAX_APRON_DROP = 2;

    public RuinedTempleStructure(StructureSettings settings) { super(settings); }

    @Override
    public Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        ChunkPos chunk = context.chunkPos();
        int centerX = chunk.getMiddleBlockX();
        int centerZ = chunk.getMiddleBlockZ();
        // Stepping from a random first rotation with a modulo tries each rotation once: a first of
        // ordinal 2 tries 2, 3, 0, 1.
        Rotation first = Rotation.getRandom(context.random());
        Rotation[] rotations = Rotation.values();

        for (int i = 0; i < rotations.length; i++) {
            Optional<GenerationStub> stub = findForRotation(context, centerX, centerZ,
                    rotations[(first.ordinal() + i) % rotations.length]);
            if (stub.isPresent()) return stub;
        }
        return Optional.empty();
    }

    private Optional<GenerationStub> findForRotation(GenerationContext context, int centerX, int centerZ, Rotation rotation) {
        BlockPos entryXZ = TempleLayout.entryPos(new BlockPos(centerX, 0, centerZ), rotation);
        // surfaceY is the top occupied block, so the entrance starts one block above it;
        // Integer.MIN_VALUE marks a failed or out-of-range sample.
        int surfaceY = terrainHeight(context, entryXZ.getX(), entryXZ.getZ());
        if (surfaceY == Integer.MIN_VALUE) return Optional.empty();
        BlockPos entry = new BlockPos(entryXZ.getX(), surfaceY + 1, entryXZ.getZ());
        // Both the chunk middle and the entrance must lie in a biome the structure accepts.
        if (!isValidAnchorBiome(context, centerX, entry.getY(), centerZ)
                || !isValidAnchorBiome(context, entry.getX(), entry.getY(), entry.getZ()))
            return Optional.empty();
        if (!isSuitableTerrain(context, entry, rotation)) return Optional.empty();
        // Terrain checks use the surface entrance; everything placed afterwards uses the entrance
        // 12 blocks lower.
        entry = entry.below(12);
        if (!fitsBuildHeight(context.heightAccessor(), entry.getY())) return Optional.empty();
        // An empty manifest gives no pieces, so this rotation is rejected.
        TempleManifest manifest = QuarrySanctuaryManifest.load(context.structureTemplateManager());
        if (manifest.isEmpty()) return Optional.empty();
        BlockPos anchor = TempleLayout.anchorPos(entry, rotation);
        // templateOrigin is an effectively final copy that the lambda can capture, since entry is
        // reassigned above.
        BlockPos templateOrigin = entry;
        return Optional.of(new GenerationStub(anchor,
                pieces -> addPieces(pieces, context.structureTemplateManager(), manifest, templateOrigin, rotation)));
    }

    private static void addPieces(StructurePiecesBuilder pieces, StructureTemplateManager templateManager,
            TempleManifest manifest, BlockPos entry, Rotation rotation) {
        for (TempleManifest.Tile tile : manifest.tiles()) {
            pieces.addPiece(new TemplePiece(templateManager, tile.template(), entry, rotation, tile.offset(), 3));
        }
    }

    private static boolean isSuitableTerrain(GenerationContext context, BlockPos entry, Rotation rotation) {
        // supportY is the surface block that the unlowered entrance sits on.
        int supportY = entry.getY() - 1;
        int centerSurface = terrainHeight(context, entry.getX(), entry.getZ());
        if (centerSurface == Integer.MIN_VALUE || centerSurface != supportY) return false;
        int minApronSurface = Integer.MAX_VALUE;
        int maxApronSurface = Integer.MIN_VALUE;
        // 7 by 6 apron samples, 42 in all, must each be dry and within -2 to +3 blocks of
        // supportY; the first failure rejects the rotation.
        for (int localX = APRON_MIN_X; localX <= APRON_MAX_X; localX += TERRAIN_SAMPLE_STEP) {
            for (int localZ = APRON_MIN_Z; localZ <= APRON_MAX_Z; localZ += TERRAIN_SAMPLE_STEP) {
                BlockPos xz = TempleLayout.worldPos(entry, rotation, localX, 0, localZ);
                int surfaceY = terrainHeight(context, xz.getX(), xz.getZ());
                if (surfaceY == Integer.MIN_VALUE || !isDrySurface(context, xz.getX(), xz.getZ(), surfaceY)
                        || surfaceY < supportY - MAX_APRON_DROP || surfaceY > supportY + MAX_APRON_RISE)
                    return false;
                minApronSurface = Math.min(minApronSurface, surfaceY);
                maxApronSurface = Math.max(maxApronSurface, surfaceY);
            }
        }
        if (maxApronSurface - minApronSurface > MAX_APRON_DROP + MAX_APRON_RISE) return false;
        // roofY is 8 below the sunken entrance, which is itself 12 below this one: an entry at 80
        // gives 60.
        int roofY = entry.getY() - 12 - 8;
        int minHallSurface = Integer.MAX_VALUE;
        // 19 by 16 hall samples on the ocean-floor heightmap; the lowest must be above roofY + 1,
        // so at entry 80 every sample must be at least 62.
        for (int localX = HALL_MIN_X; localX <= HALL_MAX_X; localX += HALL_SAMPLE_STEP)
            for (int localZ = HALL_MIN_Z; localZ <= HALL_MAX_Z; localZ += HALL_SAMPLE_STEP) {
                BlockPos xz = TempleLayout.worldPos(entry, rotation, localX, 0, localZ);
                int surfaceY = solidTerrainHeight(context, xz.getX(), xz.getZ());
                if (surfaceY == Integer.MIN_VALUE) return false;
                minHallSurface = Math.min(minHallSurface, surfaceY);
            }
        if (roofY + 1 >= minHallSurface) return false;
        // Require solid terrain above the buried roof between the entrance and the hall as well.
        for (int localZ = 32; localZ <= 123; localZ += TERRAIN_SAMPLE_STEP) {
            // The corridor uses the same roof offset and so the same bound, above entry.getY() -
            // 19; samples run X -64 to 48 in steps of 8 and Z 32 to 123 in steps of 4.
            int localRoofY = -8;
            for (int localX = -64; localX <= 48; localX += HALL_SAMPLE_STEP) {
                BlockPos xz = TempleLayout.worldPos(entry, rotation, localX, 0, localZ);
                int surfaceY = solidTerrainHeight(context, xz.getX(), xz.getZ());
                if (surfaceY == Integer.MIN_VALUE
                        || surfaceY <= entry.getY() - 12 + localRoofY + 1)
                    return false;
            }
        }
        return true;
    }

    private static boolean isValidAnchorBiome(GenerationContext context, int x, int y, int z) {
        try {
            // Block coordinates become quarter-resolution biome coordinates, and any runtime
            // failure in the lookup counts as an invalid biome.
            return context.validBiome().test(context.chunkGenerator().getBiomeSource().getNoiseBiome(
                    QuartPos.fromBlock(x), QuartPos.fromBlock(y), QuartPos.fromBlock(z),
                    context.randomState().sampler()));
        } catch (RuntimeException failure) { return false; }
    }

    private static int terrainHeight(GenerationContext context, int x, int z) {
        // Used for the entrance and the apron, where leaves do not count as ground.
        return terrainHeight(context, x, z, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
    }

    private static int solidTerrainHeight(GenerationContext context, int x, int z) {
        // Used for the buried parts; OCEAN_FLOOR_WG counts motion-blocking blocks, so water over
        // the roof is not cover.
        return terrainHeight(context, x, z, Heightmap.Types.OCEAN_FLOOR_WG);
    }

    private static int terrainHeight(GenerationContext context, int x, int z, Heightmap.Types heightmap) {
        try {
            int height = context.chunkGenerator().getFirstOccupiedHeight(x, z, heightmap,
                    context.heightAccessor(), context.randomState());
            LevelHeightAccessor heights = context.heightAccessor();
            // Heights outside the build range, and any runtime failure, become Integer.MIN_VALUE,
            // which every caller treats as a rejection.
            return height >= heights.getMinBuildHeight() && height < heights.getMaxBuildHeight()
                    ? height : Integer.MIN_VALUE;
        } catch (RuntimeException failure) { return Integer.MIN_VALUE; }
    }

    private static boolean isDrySurface(GenerationContext context, int x, int z, int surfaceY) {
        try {
            // The base column is the generator's noise column, and neither the surface block nor
            // the block above it may hold fluid.
            NoiseColumn column = context.chunkGenerator().getBaseColumn(x, z, context.heightAccessor(), context.randomState());
            BlockState surface = column.getBlock(surfaceY), above = column.getBlock(surfaceY + 1);
            return surface.getFluidState().isEmpty() && above.getFluidState().isEmpty();
        } catch (RuntimeException failure) { return false; }
    }

    private static boolean fitsBuildHeight(LevelHeightAccessor heightAccessor, int entryY) {
        // Longs keep the sums from overflowing; TempleLayout's lowest and highest extents, offset
        // by the sunken entry, must fit inside the build range.
        long minY = (long) entryY + TempleLayout.SANCTUARY_BOUNDS_MIN.getY();
        long maxYExclusive = (long) entryY + TempleLayout.QUARRY_BOUNDS_MAX_EXCLUSIVE.getY();
        return minY >= heightAccessor.getMinBuildHeight() && maxYExclusive <= heightAccessor.getMaxBuildHeight();
    }

    @Override public StructureType<?> type() { return ModTempleStructures.RUINED_TEMPLE.get(); }
}
