// Stand-in for Minecraft's ChunkGenerator: the launcher's flat generator, its ground dressed as its one biome's.
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

public class ChunkGenerator {
    /** The first air block over the flat ground; the game puts its mountain biomes only on high ground. */
    private static final int GROUND = 64;
    private static final int MOUNTAIN_GROUND = 121;
    private static final TagKey<Biome> MOUNTAIN = TagKey.create(Registries.BIOME,
            ResourceLocation.withDefaultNamespace("is_mountain"));
    private static final List<ResourceKey<Biome>> SNOWY = List.of(Biomes.SNOWY_PLAINS, Biomes.SNOWY_TAIGA,
            Biomes.SNOWY_SLOPES, Biomes.GROVE, Biomes.FROZEN_PEAKS, Biomes.JAGGED_PEAKS, Biomes.ICE_SPIKES);

    private final BiomeSource biomeSource;
    /** The ground's column for each biome met, made once. */
    private final Map<Holder<Biome>, BlockState[]> columns = new ConcurrentHashMap<>();

    public ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    public int getSeaLevel() {
        return 0;
    }

    /** The top block of the flat ground, the same in every column of a biome. */
    public int getFirstOccupiedHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor heights,
            RandomState random) {
        return ground(biome(x, z, random)) - 1;
    }

    private Holder<Biome> biome(int x, int z, RandomState random) {
        return biomeSource.getNoiseBiome(x >> 2, GROUND >> 2, z >> 2, random.sampler());
    }

    private static int ground(Holder<Biome> biome) {
        return biome.is(MOUNTAIN) ? MOUNTAIN_GROUND : GROUND;
    }

    /**
     * The flat ground from the floor up: stone, then three blocks of filler under the surface block, both as the
     * game's surface rules give them for the biome (sand over sandstone in a desert, snow over dirt where it is
     * snowy, grass over dirt elsewhere).
     */
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor heights, RandomState random) {
        Holder<Biome> biome = biome(x, z, random);
        BlockState[] column = columns.computeIfAbsent(biome, ignored -> {
            boolean desert = biome.is(Biomes.DESERT);
            Block top = desert ? Blocks.SAND : SNOWY.stream().anyMatch(biome::is) ? Blocks.SNOW_BLOCK : Blocks.GRASS_BLOCK;
            BlockState[] states = new BlockState[ground(biome) - heights.getMinBuildHeight()];
            Arrays.fill(states, Blocks.STONE.defaultBlockState());
            Arrays.fill(states, states.length - 4, states.length - 1,
                    (desert ? Blocks.SANDSTONE : Blocks.DIRT).defaultBlockState());
            states[states.length - 1] = top.defaultBlockState();
            return states;
        });
        return new NoiseColumn(heights.getMinBuildHeight(), column);
    }
}
