// Stand-in for Minecraft's ConfiguredFeature: a feature with its settings, ready to place.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public record ConfiguredFeature<FC extends FeatureConfiguration, F extends Feature<FC>>(F feature, FC config) {
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        // Minecraft first checks that the level can be written at origin and gives false if not;
        // this stub always places.
        return feature.place(new FeaturePlaceContext<>(level, generator, random, origin, config));
    }
}
