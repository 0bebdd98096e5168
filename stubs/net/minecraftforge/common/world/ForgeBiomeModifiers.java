// Stand-in for Forge's ForgeBiomeModifiers: the add_features and add_spawns modifiers, as read from data files.
package net.minecraftforge.common.world;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public final class ForgeBiomeModifiers {
    private ForgeBiomeModifiers() {
    }

    /**
     * Holds no generation step, which Forge's record takes to place the features.
     */
    public record AddFeaturesBiomeModifier(HolderSet<Biome> biomes, List<Holder<PlacedFeature>> features)
            implements BiomeModifier {
    }

    public record AddSpawnsBiomeModifier(HolderSet<Biome> biomes, List<MobSpawnSettings.SpawnerData> spawners)
            implements BiomeModifier {
    }
}
