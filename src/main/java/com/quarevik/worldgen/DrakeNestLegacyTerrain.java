/*
 * Builds a snowy nest of blocks from formulas in nest-local coordinates centred on column (0, 8):
 * a stone and snow floor, rock and ice mounds along a ring and at the front, a tunnel, paw prints
 * and small floor details. place checks every local column of the 65 by 89 area against
 * insideFootprint and fills it from y -3 to 12, with later rules overwriting earlier ones. The
 * piece maps local positions to the world. With terrain fitting on, rampOffset tilts the floor at
 * three entrances toward sampled ground heights, caching the samples for that one call.
 */
package com.quarevik.worldgen;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/// Drawer for nests saved with a version below 3. The terrain-following ramps only apply when the piece's
/// `TerrainFit` flag is set.
final class DrakeNestLegacyTerrain {

    private DrakeNestLegacyTerrain() {
    }

    /// Whether a local column belongs to the legacy terrain footprint.
    static boolean insideFootprint(int x, int z) {
        // Union of five shapes: the wavy ring, any column where a front mound reaches 0.5
        // (frontHeight is then at least 0), a front strip, an east-west band through the centre
        // and a back strip.
        return Math.hypot(x, z - 8) <= outerRadius(x, z) || frontHeight(x, z) >= 0
                || Math.abs(x) <= 7 && z >= -48 && z <= -34
                || Math.abs(z - 8) <= 3 && Math.abs(x) <= 32 || Math.abs(x) <= 6 && z >= 28 && z <= 40;
    }

    /// Box over the legacy footprint, from 3 below to 12 above the origin.
    static BoundingBox bounds(BlockPos at, Rotation turn) {
        // Rotation can flip or swap the signs of the corner offsets, so the box takes per-axis min
        // and max rather than trusting a and b as low and high corners.
        BlockPos a = at.offset(new BlockPos(-32, -3, -48).rotate(turn));
        BlockPos b = at.offset(new BlockPos(32, 12, 40).rotate(turn));
        return new BoundingBox(Math.min(a.getX(), b.getX()), at.getY() - 3, Math.min(a.getZ(), b.getZ()),
                Math.max(a.getX(), b.getX()), at.getY() + 12, Math.max(a.getZ(), b.getZ()));
    }

    static void place(DrakeNestPiece piece, WorldGenLevel level, ChunkGenerator generator, BoundingBox clip,
                      boolean fitTerrain) {
        // Edge heights sampled once per placement, keyed by world position.
        HashMap<Long, Integer> edgeHeights = new HashMap<>();
        for (int x = -32; x <= 32; x++) {
            for (int z = -48; z <= 40; z++) {
                if (!insideFootprint(x, z)) {
                    continue;
                }
                BlockPos column = piece.world(x, 0, z);
                // Skips whole columns outside the clip in X and Z before sampling heights; Y is
                // checked per block further down.
                if (column.getX() < clip.minX() || column.getX() > clip.maxX()
                        || column.getZ() < clip.minZ() || column.getZ() > clip.maxZ()) {
                    continue;
                }
                double radius = Math.hypot(x, z - 8);
                // Band and back-strip columns get no shoulder, so the ring stays open at the
                // exits.
                boolean exit = Math.abs(z - 8) <= 3 || Math.abs(x) <= 6 && z >= 28;
                int shoulder = exit ? -1 : shoulderHeight(x, z);
                // Front mounds only rise outside radius 26, so the inner bowl stays flat even
                // where the mound ellipses reach it.
                int front = radius > 26.0 ? frontHeight(x, z) : -1;
                int top = Math.max(shoulder, front);
                // rampOffset is clamped to -2..6, so the floor lies between y -3 and 5, inside the
                // loop's range.
                int floor = -1 + rampOffset(piece, level, generator, edgeHeights, x, z, fitTerrain);
                int impression = impressionLayers(x, z);
                for (int y = -3; y <= 12; y++) {
                    BlockState state = y < floor ? Blocks.STONE.defaultBlockState()
                            : y == floor ? Blocks.SNOW_BLOCK.defaultBlockState() : Blocks.AIR.defaultBlockState();
                    if (y >= 0 && y <= top) {
                        state = y == top ? Blocks.SNOW_BLOCK.defaultBlockState() : rockOrIce(x, y, z);
                    }
                    // Cuts the tunnel through the front mound; at y 6 the half-width drops from 7
                    // to 5, rounding the roof corners.
                    if (z >= -37 && z <= -18 && y >= 0 && y <= 6 && Math.abs(x) <= (y == 6 ? 5 : 7)) {
                        state = Blocks.AIR.defaultBlockState();
                    }
                    // The floor stays at -1 under the prints, because rampOffset only shifts the
                    // front strip below z -37, so prints there follow the ramp.
                    if (y == floor && impression > 0) {
                        state = Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, impression);
                    }
                    // Diagonal slots in the wall at x -8: for y 3, z + y in {-26, -23, -20} gives
                    // z -29, -26 and -23.
                    if (x == -8 && z >= -29 && z <= -23 && (z + y == -26 || z + y == -23 || z + y == -20)
                            && y >= 2 && y <= 4) {
                        state = Blocks.AIR.defaultBlockState();
                    }
                    // Overwrites any shoulder rock at these spots, leaving gaps at y 1 for x 14
                    // and 18.
                    if (y >= 0 && y <= 1 && radius > 26.0
                            && ((x >= 13 && x <= 17 && z == -16) || (x >= 16 && x <= 18 && z == -14))) {
                        state = y == 1 && (x == 14 || x == 18) ? Blocks.AIR.defaultBlockState()
                                : Blocks.PACKED_ICE.defaultBlockState();
                    }
                    // These y -1 details all lie where rampOffset returns 0, so y -1 is the floor
                    // there.
                    if (y == -1 && fanChip(x, z)) {
                        state = Blocks.PACKED_ICE.defaultBlockState();
                    }
                    if (y == -1 && pocketRim(x, z)) {
                        state = Blocks.GRAVEL.defaultBlockState();
                    }
                    if (y == -1 && Math.abs(x + 18) <= 1 && Math.abs(z - 10) <= 1) {
                        state = Blocks.POWDER_SNOW.defaultBlockState();
                    }
                    // Runs after the gravel rim, so its west side (dx -2) and north side (dz -2)
                    // become slabs and only the other rim cells stay gravel.
                    if (y == -1 && ((x == -20 && z >= 9 && z <= 11) || (z == 8 && x >= -19 && x <= -17))) {
                        state = Blocks.STONE_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.BOTTOM);
                    }
                    BlockPos at = piece.world(x, y, z);
                    // Both boxes must contain the block, so nothing is written outside the current
                    // chunk clip or the piece's own box.
                    if (clip.isInside(at) && piece.getBoundingBox().isInside(at)) {
                        level.setBlock(at, state, 34);
                    }
                }
            }
        }
    }

    /**
     * Returns how far to lift or sink the floor: the ground height at the matching outer edge,
     * relative to origin Y - 1, scaled by progress. Progress runs from 0 at the inner end of the
     * ramp to 1 at the edge.
     */
    private static int rampOffset(DrakeNestPiece piece, WorldGenLevel level, ChunkGenerator generator,
                                  Map<Long, Integer> heights, int x, int z, boolean fitTerrain) {
        if (!fitTerrain) {
            return 0;
        }
        int edgeX = x, edgeZ = z;
        double progress;
        if (Math.abs(z - 8) <= 3 && Math.abs(x) > 26) {
            edgeX = x < 0 ? -32 : 32;
            progress = (Math.abs(x) - 26) / 6.0;
        } else if (Math.abs(x) <= 6 && z > 34) {
            edgeZ = 40;
            progress = (z - 34) / 6.0;
        } else if (Math.abs(x) <= 7 && z < -37) {
            edgeZ = -48;
            progress = (-37 - z) / 11.0;
        } else {
            return 0;
        }
        BlockPos edge = piece.world(edgeX, 0, edgeZ);
        // Columns sharing an edge reuse one sample: every band column with x 27..32 at one z reads
        // the edge (32, z).
        int natural = heights.computeIfAbsent(edge.asLong(), ignored -> generator.getFirstOccupiedHeight(
                edge.getX(), edge.getZ(), Heightmap.Types.OCEAN_FLOOR_WG, level, level.getLevel()
                        .getChunkSource().randomState()));
        // With origin Y 64 and ground at 70, delta is 70 - 63 = 7, clamped to 6. At x 29, progress
        // is 0.5, so the offset is 3 and the floor is at y 2.
        int delta = Math.clamp(natural - (piece.origin().getY() - 1), -2, 6);
        return (int) Math.round(delta * progress);
    }

    private static double outerRadius(int x, int z) {
        double angle = Math.atan2(z - 8, x);
        // The two waves add at most 1.45, so the rim lies roughly between 29.05 and 31.95 blocks
        // from (0, 8).
        return 30.5 + Math.sin(angle * 3.0 + 0.4) + 0.45 * Math.cos(angle * 5.0 - 1.0);
    }

    private static int shoulderHeight(int x, int z) {
        double radius = Math.hypot(x, z - 8);
        if (radius <= 26.0 || radius > outerRadius(x, z)) {
            return -1;
        }
        double height = 0.0;
        for (int[] mass : SHOULDERS) {
            height = Math.max(height, tangentMound(x, z, mass));
        }
        // Fades over the first two blocks past radius 26 and the last 1.5 before the rim: at
        // radius 27 the height is halved.
        height *= Math.min(1.0, (radius - 26.0) / 2.0) * Math.min(1.0, (outerRadius(x, z) - radius) / 1.5);
        return height < 0.5 ? -1 : (int) height;
    }

    /**
     * Each entry is centre x, centre z, peak, half-width along the ring and half-width across it.
     */
    private static final int[][] SHOULDERS = {{-25, -5, 7, 11, 4}, {-15, -17, 6, 10, 4}, {16, -17, 8, 11, 4},
            {28, -1, 5, 10, 3}, {28, 18, 6, 9, 3}, {17, 31, 7, 11, 4}, {-15, 32, 5, 10, 4}, {-28, 21, 8, 10, 3}};

    /**
     * Turns the offset from the mound centre into tangent (u) and radial (v) parts using the unit
     * direction from (0, 8), so each mound stretches along the ring.
     */
    private static double tangentMound(int x, int z, int[] mass) {
        double length = Math.hypot(mass[0], mass[1] - 8);
        double rx = mass[0] / length, rz = (mass[1] - 8) / length;
        double dx = x - mass[0], dz = z - mass[1];
        double u = (-dx * rz + dz * rx) / mass[3];
        double v = (dx * rx + dz * rz) / mass[4];
        return mass[2] * Math.max(0.0, 1.0 - u * u - v * v);
    }

    private static int frontHeight(int x, int z) {
        double h = Math.max(mound(x, z, 0, -25, 24, 12, 11),
                Math.max(mound(x, z, -13, -25, 12, 10, 10), mound(x, z, 14, -23, 11, 12, 9)));
        return h < 0.5 ? -1 : (int) h;
    }

    /**
     * Axis-aligned elliptic dome: mound(12, -25, 0, -25, 24, 12, 11) gives dx 0.5 and 11 × 0.75 =
     * 8.25.
     */
    private static double mound(int x, int z, int cx, int cz, int rx, int rz, int peak) {
        double dx = (double) (x - cx) / rx;
        double dz = (double) (z - cz) / rz;
        return peak * Math.max(0.0, 1.0 - dx * dx - dz * dz);
    }

    /**
     * Uses the closest of four ellipsoids: values under 1 are inside one, giving packed ice;
     * values under 0.24 (about half the radii) give a blue ice core; everything else is stone.
     */
    private static BlockState rockOrIce(int x, int y, int z) {
        double lens = Math.min(ellipsoid(x, y, z, -10, 4, -27, 7, 8, 9),
                Math.min(ellipsoid(x, y, z, 3, 8, -24, 13, 3, 8),
                        Math.min(ellipsoid(x, y, z, 28, 2, 18, 5, 4, 11),
                                ellipsoid(x, y, z, -25, 1, -4, 4, 3, 7))));
        return lens < 0.24 ? Blocks.BLUE_ICE.defaultBlockState()
                : lens < 1.0 ? Blocks.PACKED_ICE.defaultBlockState() : Blocks.STONE.defaultBlockState();
    }

    private static double ellipsoid(int x, int y, int z, int cx, int cy, int cz, int rx, int ry, int rz) {
        double dx = (double) (x - cx) / rx, dy = (double) (y - cy) / ry, dz = (double) (z - cz) / rz;
        return dx * dx + dy * dy + dz * dz;
    }

    private static final int[][] PAWS = {{-3, -45}, {3, -39}, {-3, -33}};

    /**
     * Layer counts for one paw: a 3 by 2 pad gets 6, three toes one row further get 5, and two
     * outer claw tips a row beyond get 7. The first paw that matches wins.
     */
    private static int impressionLayers(int x, int z) {
        for (int[] paw : PAWS) {
            int dx = x - paw[0], dz = z - paw[1];
            if (Math.abs(dx) <= 1 && dz >= 0 && dz <= 1) {
                return 6;
            }
            if ((dx == -2 || dx == 0 || dx == 2) && dz == 2) {
                return 5;
            }
            if ((dx == -2 || dx == 2) && dz == 3) {
                return 7;
            }
        }
        // Drag line of 7 layers from z -44 to -32, at x 0 up to z -40 and x 1 after that.
        return z >= -44 && z <= -32 && x == (z < -39 ? 0 : 1) ? 7 : 0;
    }

    /// Packed-ice chips on the floor: each covers three blocks along `z` plus one to the east of its centre.
    private static final int[][] CHIPS = {{11, -13}, {8, -10}, {4, -7}, {1, -3}, {13, -8}, {14, -3}, {16, 1},
            {18, -10}, {21, -7}, {24, -4}};

    private static boolean fanChip(int x, int z) {
        for (int[] chip : CHIPS) {
            if ((x == chip[0] && Math.abs(z - chip[1]) <= 1) || (x == chip[0] + 1 && z == chip[1])) {
                return true;
            }
        }
        return false;
    }

    /**
     * An irregular ring around the powder snow at (-18, 10), with one extra cell at dx -3.
     */
    private static boolean pocketRim(int x, int z) {
        int dx = x + 18, dz = z - 10;
        return (dx == -2 && dz >= -1 && dz <= 1) || (dz == -2 && dx >= -1 && dx <= 1)
                || (dx == 2 && dz >= 0 && dz <= 2) || (dz == 2 && dx >= -2 && dx <= 0)
                || (dx == -3 && dz == 0);
    }
}
