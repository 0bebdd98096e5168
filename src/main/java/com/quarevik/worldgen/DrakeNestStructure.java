/*
 * Decides whether a drake lair may start in a chunk and, if so, where, then emits one
 * DrakeNestPiece at that origin. findGenerationPoint wraps the chunk generator in a Ground and
 * calls admit for up to four rotations. admit applies its checks in a fixed order and returns
 * either the first failing reason or an accepted origin. Sample offsets are computed once in the
 * static block, and surface heights are cached for the length of one admit call.
 */
package com.quarevik.worldgen;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

public final class DrakeNestStructure extends Structure {
    public static final MapCodec<DrakeNestStructure> CODEC = simpleCodec(DrakeNestStructure::new);
    /**
     * Bounds on surface height minus lair floor. Below -28 rejects anywhere in the footprint,
     * above 36 rejects only within 55 blocks of center, and every basin sample must stay within
     * -10..24 inclusive.
     */
    static final int FILL_LIMIT = -28;
    static final int CUT_LIMIT = 36;
    static final int BASIN_LOW = -10, BASIN_HIGH = 24;

    public DrakeNestStructure(StructureSettings settings) {
        super(settings);
    }

    /**
     * The terrain queries admit needs, so it can run against the generator or any other
     * implementation; cold is the biome test, made at sea level plus 8.
     */
    public interface Ground {
        int top(int x, int z);

        boolean dry(int x, int z, int top);

        boolean cold(int x, int y, int z);
    }

    /**
     * origin is non-null only on acceptance, and reason names the check that decided, such as
     * "anchor_biome" or "accepted".
     */
    public record Admission(String reason, BlockPos origin) {
        public boolean accepted() {
            return origin != null;
        }
    }

    /**
     * Built with seed 0 and a height function returning -1; it is read only for the mouth position
     * and the route samples, in local coordinates.
     */
    private static final DrakeNestShape TEMPLATE = new DrakeNestShape(0L, (x, z) -> -1);
    private static final List<int[]> GRID = new ArrayList<>();
    private static final List<int[]> BASIN = new ArrayList<>();
    private static final List<int[]> ROUTES = new ArrayList<>();

    static {
        // Scans a 19 by 19 lattice of local offsets 12 blocks apart. GRID keeps offsets under the
        // reach at their angle plus 4, and BASIN keeps those under the basin radius minus 2, so
        // one offset may be in both.
        for (int x = -108; x <= 108; x += 12) {
            for (int z = -108; z <= 108; z += 12) {
                double a = Math.atan2(z, x), r = Math.hypot(x, z);
                if (r < DrakeNestShape.reach(a) + 4) {
                    GRID.add(new int[]{x, z});
                }
                if (r < DrakeNestShape.basinRadiusAt(a) - 2) {
                    BASIN.add(new int[]{x, z});
                }
            }
        }
        for (double[] p : TEMPLATE.routeSamples()) {
            ROUTES.add(new int[]{(int) Math.floor(p[0]), (int) Math.floor(p[1])});
        }
    }

    @Override
    public Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        int x = context.chunkPos().getMiddleBlockX(), z = context.chunkPos().getMiddleBlockZ();
        var ground = ground(context);
        // Rotations follow ordinal order from a random start, so each one is tried once; starting
        // at CLOCKWISE_180 gives CLOCKWISE_180, COUNTERCLOCKWISE_90, NONE, CLOCKWISE_90.
        Rotation first = Rotation.getRandom(context.random());
        for (int i = 0; i < 4; i++) {
            Rotation rotation = Rotation.values()[(first.ordinal() + i) % 4];
            var admission = admit(ground, x, z, rotation, context.heightAccessor(),
                    context.chunkGenerator().getSeaLevel());
            if (admission.accepted()) {
                var at = admission.origin();
                return Optional.of(new GenerationStub(at,
                        pieces -> pieces.addPiece(new DrakeNestPiece(at, rotation, true))));
            }
            // The center biome test ignores rotation, so once it fails no other rotation can pass.
            if (admission.reason().equals("anchor_biome")) {
                break;
            }
        }
        return Optional.empty();
    }

    public static Admission admit(
            Ground ground, int centerX, int centerZ, Rotation rotation,
            LevelHeightAccessor heights, int seaLevel
    ) {
        if (!ground.cold(centerX, seaLevel + 8, centerZ)) {
            return new Admission("anchor_biome", null);
        }
        // Any failing sample within 44 blocks of center rejects at once. Otherwise at least 60%
        // must pass: with 200 samples, 119 rejects and 120 continues.
        int cold = 0;
        for (int[] s : GRID) {
            var at = world(centerX, centerZ, rotation, s[0], s[1]);
            boolean ok = ground.cold(at.getX(), seaLevel + 8, at.getZ());
            if (ok) {
                cold++;
            } else if (Math.hypot(s[0], s[1]) < 44) {
                return new Admission("core_biome", null);
            }
        }
        if (cold < GRID.size() * 0.60) {
            return new Admission("footprint_biome", null);
        }

        // Heights are keyed by column with y fixed at 0, so basin samples read twice, and wet
        // samples that repeat them, reach the generator only once per column.
        Map<Long, Integer> tops = new HashMap<>();
        var basin = new ArrayList<Integer>();
        for (int[] s : BASIN) {
            basin.add(top(ground, tops, world(centerX, centerZ, rotation, s[0], s[1])));
        }
        // Index size/2 of the sorted list is the median basin height (the upper middle for even
        // counts); together with the mouth height it chooses the floor.
        basin.sort(Integer::compare);
        double[] mouth = TEMPLATE.mouth();
        var mouthAt = world(centerX, centerZ, rotation, (int) Math.floor(mouth[0]), (int) Math.floor(mouth[1]));
        int floor = DrakeNestTerrain.chooseLairFloor(
                basin.get(basin.size() / 2),
                top(ground, tops, mouthAt)
        );
        if (floor < seaLevel + 2) {
            return new Admission("below_sea", null);
        }
        if (floor - 4 < heights.getMinBuildHeight() || floor + 100 >= heights.getMaxBuildHeight()) {
            return new Admission("build_height", null);
        }
        for (int[] s : BASIN) {
            int rel = top(ground, tops, world(centerX, centerZ, rotation, s[0], s[1])) - floor;
            if (rel < BASIN_LOW || rel > BASIN_HIGH) {
                return new Admission("basin_relief", null);
            }
        }
        for (int[] s : GRID) {
            int rel = top(ground, tops, world(centerX, centerZ, rotation, s[0], s[1])) - floor;
            if (rel < FILL_LIMIT) {
                return new Admission("deep_fill", null);
            }
            if (rel > CUT_LIMIT && Math.hypot(s[0], s[1]) < 55) {
                return new Admission("deep_cut", null);
            }
        }
        // Copies BASIN so that adding route and mouth points leaves the static list unchanged.
        var wet = new ArrayList<int[]>(BASIN);
        wet.addAll(ROUTES);
        // Also check a 3x3 patch of points, 8 blocks apart, around the mouth.
        for (int dx = -8; dx <= 8; dx += 8) {
            for (int dz = -8; dz <= 8; dz += 8) {
                wet.add(new int[]{(int) Math.floor(mouth[0]) + dx, (int) Math.floor(mouth[1]) + dz});
            }
        }
        for (int[] s : wet) {
            var at = world(centerX, centerZ, rotation, s[0], s[1]);
            int y = top(ground, tops, at);
            if (y < seaLevel || !ground.dry(at.getX(), at.getZ(), y)) {
                return new Admission("wet_route", null);
            }
        }

        // The floor-level center moved back 8 blocks along rotated local z. NONE gives (cx, floor,
        // cz - 8); CLOCKWISE_90 rotates the offset to (-8, 0, 0), giving (cx + 8, floor, cz).
        return new Admission("accepted",
                new BlockPos(centerX, floor, centerZ).subtract(new BlockPos(0, 0, 8).rotate(rotation)));
    }

    private static BlockPos world(int cx, int cz, Rotation r, int x, int z) {
        return new BlockPos(cx, 0, cz).offset(new BlockPos(x, 0, z).rotate(r));
    }

    private static int top(Ground ground, Map<Long, Integer> tops, BlockPos at) {
        return tops.computeIfAbsent(BlockPos.asLong(at.getX(), 0, at.getZ()),
                k -> ground.top(at.getX(), at.getZ()));
    }

    private static Ground ground(GenerationContext context) {
        var generator = context.chunkGenerator();
        var heights = context.heightAccessor();
        var noise = context.randomState();
        return new Ground() {
            @Override
            public int top(int x, int z) {
                // Uses the ocean-floor worldgen heightmap, so under water this reports the seabed
                // rather than the water surface.
                return generator.getFirstOccupiedHeight(
                        x, z, Heightmap.Types.OCEAN_FLOOR_WG, heights, noise);
            }

            @Override
            public boolean dry(int x, int z, int top) {
                var column = generator.getBaseColumn(x, z, heights, noise);
                // Read from the generator's base column, so no chunk is needed. The surface block
                // must be non-air, and neither it nor the block above may hold fluid.
                return column.getBlock(top).getFluidState().isEmpty()
                        && column.getBlock(top + 1).getFluidState().isEmpty()
                        && !column.getBlock(top).isAir();
            }

            @Override
            public boolean cold(int x, int y, int z) {
                // Tests the noise biome at the block's quart coordinates against the structure's
                // own biome filter.
                return context.validBiome().test(generator.getBiomeSource().getNoiseBiome(
                        QuartPos.fromBlock(x), QuartPos.fromBlock(y), QuartPos.fromBlock(z),
                        noise.sampler()));
            }
        };
    }

    @Override
    public StructureType<?> type() {
        return ModDrakeStructures.NEST.get();
    }
}
