package com.quarevik.worldgen;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.features.TreeFeatures;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.SnowyDirtBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/// Structure piece that draws a drake nest from the column codes of a [DrakeNestShape], or through
/// [DrakeNestLegacyTerrain] for pieces saved with an older version.
public final class DrakeNestPiece extends StructurePiece {
    /// Version written by new pieces; pieces below it are drawn by [DrakeNestLegacyTerrain].
    static final int VERSION = 3;

    static final int BELOW = 40;
    static final int ABOVE = 100;

    /// Local bounds `[minX, maxX, minZ - 8, maxZ - 8]` of the shape, taken from a shape built with seed 0 and no
    /// natural terrain.
    private static final int[] EXTENT = new DrakeNestShape(0L, (x, z) -> -1).extent();

    private final BlockPos origin;
    private final Rotation turn;
    /// Whether the nest follows the natural terrain height.
    private final boolean fitTerrain;
    /// Which version drew this nest; saved with the piece.
    private final int version;

    // Built lazily on first use; volatile for the double-checked locking in shape().
    private volatile DrakeNestShape shape;

    public DrakeNestPiece(BlockPos origin, Rotation rotation) {
        this(origin, rotation, false);
    }

    public DrakeNestPiece(BlockPos origin, Rotation rotation, boolean fitTerrain) {
        this(origin, rotation, fitTerrain, VERSION);
    }

    private DrakeNestPiece(BlockPos origin, Rotation rotation, boolean fitTerrain, int version) {
        super(ModDrakeStructures.PIECE.get(), 0,
                version < VERSION ? DrakeNestLegacyTerrain.bounds(origin, rotation)
                        : bounds(origin, rotation));
        this.origin = origin.immutable();
        this.turn = rotation;
        this.fitTerrain = fitTerrain;
        this.version = version;
        setOrientation(null);
    }

    public DrakeNestPiece(CompoundTag tag) {
        this(BlockPos.of(tag.getLong("Origin")), readRotation(tag.getString("Rotation")),
                tag.getBoolean("TerrainFit"), tag.getInt("Version"));
    }

    private static Rotation readRotation(String value) {
        try {
            return Rotation.valueOf(value);
        } catch (IllegalArgumentException ignored) {
            return Rotation.NONE;
        }
    }

    public BlockPos origin() {
        return origin;
    }

    public Rotation rotation() {
        return turn;
    }

    /// True for nests saved with a version below 3.
    public boolean legacy() {
        return version < VERSION;
    }

    /// Local `(0, 8)` - the bowl - in world space.
    public BlockPos center() {
        return world(0, 0, 8);
    }

    /// Local column to world, at `y` above the origin floor (negative goes down).
    public BlockPos world(int x, int y, int z) {
        return origin.offset(new BlockPos(x, y, z).rotate(turn));
    }

    /// World column back to local `{x, z - 8}`, the frame the shape reads.
    public int[] local(int worldX, int worldZ) {
        BlockPos back = new BlockPos(worldX - origin.getX(), 0, worldZ - origin.getZ())
                .rotate(inverse(turn));
        return new int[]{back.getX(), back.getZ() - 8};
    }

    /// Whether a local column lies within the shape's extent (`z` in the same frame as [#world]).
    public static boolean insideFootprint(int x, int z) {
        return x >= EXTENT[0] && x <= EXTENT[1] && z - 8 >= EXTENT[2] && z - 8 <= EXTENT[3];
    }

    /// Box over the shape's extent, from `BELOW` under to `ABOVE` over the origin.
    static BoundingBox bounds(BlockPos at, Rotation turn) {
        BlockPos a = at.offset(new BlockPos(EXTENT[0], 0, EXTENT[2] + 8).rotate(turn));
        BlockPos b = at.offset(new BlockPos(EXTENT[1], 0, EXTENT[3] + 8).rotate(turn));
        return new BoundingBox(Math.min(a.getX(), b.getX()), at.getY() - BELOW,
                Math.min(a.getZ(), b.getZ()), Math.max(a.getX(), b.getX()), at.getY() + ABOVE,
                Math.max(a.getZ(), b.getZ()));
    }

    /// Seed derived from the origin, so every chunk derives the same shape.
    static long seedFor(BlockPos origin) {
        return origin.asLong() * 0x5DEECE66DL ^ 0x7A3E1F2BL;
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putLong("Origin", origin.asLong());
        tag.putString("Rotation", turn.name());
        tag.putInt("Version", version);
        tag.putBoolean("TerrainFit", fitTerrain);
    }

    /// The shape for this piece, built once on first use.
    public DrakeNestShape shape(LevelHeightAccessor heights, ChunkGenerator generator, RandomState noise) {
        DrakeNestShape current = shape;
        if (current == null) {
            synchronized (this) {
                current = shape;
                if (current == null) {
                    current = new DrakeNestShape(seedFor(origin), natural(heights, generator, noise));
                    shape = current;
                }
            }
        }
        return current;
    }

    /// Bilinear read of the world's (memoised) natural heightmap, rebased to the nest's own floor.
    private DrakeNestShape.Natural natural(LevelHeightAccessor heights, ChunkGenerator generator, RandomState noise) {
        if (!fitTerrain) {
            return (x, z) -> -1;
        }
        Map<Long, Integer> grid = new ConcurrentHashMap<>();
        int baseY = origin.getY();
        return (x, z) -> {
            BlockPos w = world(x, 0, z + 8);
            int gx = Math.floorDiv(w.getX(), 4), gz = Math.floorDiv(w.getZ(), 4);
            double fx = (w.getX() - gx * 4) / 4.0, fz = (w.getZ() - gz * 4) / 4.0;
            double h00 = sample(grid, heights, generator, noise, gx, gz);
            double h10 = sample(grid, heights, generator, noise, gx + 1, gz);
            double h01 = sample(grid, heights, generator, noise, gx, gz + 1);
            double h11 = sample(grid, heights, generator, noise, gx + 1, gz + 1);
            double h = h00 * (1 - fx) * (1 - fz) + h10 * fx * (1 - fz)
                    + h01 * (1 - fx) * fz + h11 * fx * fz;
            return (int) Math.round(h) - baseY;
        };
    }

    private static int sample(Map<Long, Integer> grid, LevelHeightAccessor heights, ChunkGenerator generator,
                              RandomState noise, int gx, int gz) {
        return grid.computeIfAbsent(BlockPos.asLong(gx, 0, gz), ignored -> generator.getFirstOccupiedHeight(
                gx * 4, gz * 4, Heightmap.Types.OCEAN_FLOOR_WG, heights, noise));
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                            RandomSource random, BoundingBox clip, ChunkPos chunk, BlockPos pivot) {
        // Nests saved below version 3 are drawn by the legacy terrain.
        if (legacy()) {
            DrakeNestLegacyTerrain.place(this, level, generator, clip, fitTerrain);
            return;
        }
        DrakeNestShape lair = shape(level, generator, level.getLevel().getChunkSource().randomState());
        // Piece box cut to this chunk, so each neighbour stage paints only its own columns.
        int minX = Math.max(clip.minX(), boundingBox.minX());
        int maxX = Math.min(clip.maxX(), boundingBox.maxX());
        int minZ = Math.max(clip.minZ(), boundingBox.minZ());
        int maxZ = Math.min(clip.maxZ(), boundingBox.maxZ());

        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int wx = minX; wx <= maxX; wx++) {
            for (int wz = minZ; wz <= maxZ; wz++) {
                int[] l = local(wx, wz);
                DrakeNestShape.Column column = lair.column(l[0], l[1]);
                if (column == null) {
                    continue;
                }
                int y0 = origin.getY() + column.bottom;
                for (int i = 0; i < column.codes.length; i++) {
                    put(level, clip, at.set(wx, y0 + i, wz), state(column.codes[i]));
                }
                // Clear natural blocks above the column until six air blocks in a row are found.
                int air = 0;
                for (int y = y0 + column.codes.length; y <= boundingBox.maxY() && air < 6; y++) {
                    BlockState old = level.getBlockState(at.set(wx, y, wz));
                    if (old.isAir()) {
                        air++;
                    } else {
                        air = 0;
                        level.setBlock(at, Blocks.AIR.defaultBlockState(), 34);
                    }
                }
            }
        }
        plantTrees(level, generator, lair, clip, chunk);
    }

    /// Plants a pine or spruce on tree columns whose 3x3 neighbourhood shares one exact top.
    private void plantTrees(WorldGenLevel level, ChunkGenerator generator, DrakeNestShape lair,
                            BoundingBox clip, ChunkPos chunk) {
        Registry<ConfiguredFeature<?, ?>> registry = level.registryAccess()
                .registryOrThrow(Registries.CONFIGURED_FEATURE);
        for (int cx = 3; cx <= 12; cx++) {
            for (int cz = 3; cz <= 12; cz++) {
                int wx = chunk.getMinBlockX() + cx, wz = chunk.getMinBlockZ() + cz;
                if (!boundingBox.isInside(wx, boundingBox.minY(), wz)
                        || !clip.isInside(wx, clip.minY(), wz)) {
                    continue;
                }
                int[] l = local(wx, wz);
                if (!lair.tree(l[0], l[1])) {
                    continue;
                }
                DrakeNestShape.Column column = lair.column(l[0], l[1]);
                if (column == null) {
                    continue;
                }
                int top = column.top();
                boolean flat = true;
                for (int dx = -1; dx <= 1 && flat; dx++) {
                    for (int dz = -1; dz <= 1 && flat; dz++) {
                        DrakeNestShape.Column next = lair.column(l[0] + dx, l[1] + dz);
                        flat = next != null && next.top() == top;
                    }
                }
                if (!flat) {
                    continue;
                }
                BlockPos base = new BlockPos(wx, origin.getY() + top, wz);
                level.setBlock(base, Blocks.GRASS_BLOCK.defaultBlockState()
                        .setValue(SnowyDirtBlock.SNOWY, true), 2);
                level.setBlock(base.below(), Blocks.DIRT.defaultBlockState(), 2);
                RandomSource treeRandom = RandomSource.create(seedFor(origin) ^ base.asLong());
                ResourceKey<ConfiguredFeature<?, ?>> key = treeRandom.nextFloat() < 0.3
                        ? TreeFeatures.PINE : TreeFeatures.SPRUCE;
                registry.getHolder(key).ifPresent(tree ->
                        tree.value().place(level, generator, treeRandom, base.above()));
            }
        }
    }

    /// Writes one block inside both the clip and the piece box, skipping states that are already there.
    private void put(WorldGenLevel level, BoundingBox clip, BlockPos at, BlockState state) {
        if (!clip.isInside(at) || !boundingBox.isInside(at)) {
            return;
        }
        if (level.getBlockState(at) != state) {
            level.setBlock(at, state, 34);
        }
    }

    private BlockState state(int code) {
        return switch (code) {
            case 1 -> Blocks.STONE.defaultBlockState();
            case 2 -> Blocks.ANDESITE.defaultBlockState();
            case 3 -> Blocks.TUFF.defaultBlockState();
            case 4 -> Blocks.COBBLESTONE.defaultBlockState();
            case 5 -> Blocks.GRAVEL.defaultBlockState();
            case 6 -> Blocks.SNOW_BLOCK.defaultBlockState();
            case 7 -> Blocks.PACKED_ICE.defaultBlockState();
            case 8 -> Blocks.BLUE_ICE.defaultBlockState();
            case 9 -> bone(Direction.Axis.Y);
            // Horizontal bones swap axis when the piece is turned by 90 degrees.
            case 10 -> bone(turn == Rotation.NONE || turn == Rotation.CLOCKWISE_180
                    ? Direction.Axis.X : Direction.Axis.Z);
            case 11 -> bone(turn == Rotation.NONE || turn == Rotation.CLOCKWISE_180
                    ? Direction.Axis.Z : Direction.Axis.X);
            case 12 -> Blocks.GRASS_BLOCK.defaultBlockState()
                    .setValue(SnowyDirtBlock.SNOWY, true);
            // Codes from 16 up are snow layers of depth `code - 16`.
            default -> code >= 16
                    ? Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS,
                            Math.clamp(code - 16, 1, 8))
                    : Blocks.AIR.defaultBlockState();
        };
    }

    private static BlockState bone(Direction.Axis axis) {
        return Blocks.BONE_BLOCK.defaultBlockState().setValue(RotatedPillarBlock.AXIS, axis);
    }

    static Rotation inverse(Rotation rotation) {
        return switch (rotation) {
            case CLOCKWISE_90 -> Rotation.COUNTERCLOCKWISE_90;
            case COUNTERCLOCKWISE_90 -> Rotation.CLOCKWISE_90;
            default -> rotation;
        };
    }

}
