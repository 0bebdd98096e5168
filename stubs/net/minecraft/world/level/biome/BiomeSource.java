// Stand-in for Minecraft's BiomeSource: where the generator's biomes come from.
package net.minecraft.world.level.biome;

import java.util.Set;

import net.minecraft.core.Holder;

public abstract class BiomeSource {
    public abstract Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler);

    /** Every biome the source may give. */
    public abstract Set<Holder<Biome>> possibleBiomes();
}
