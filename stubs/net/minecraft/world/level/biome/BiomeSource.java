// Stand-in for Minecraft's BiomeSource: the stand-in generates no biomes.
package net.minecraft.world.level.biome;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;

public class BiomeSource {
    @Nullable
    public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
        return null;
    }
}
