// Stand-in for Minecraft's Biome: only the members this mod and the launcher call.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraftforge.common.world.ForgeBiomeModifiers;
import net.minecraftforge.registries.ForgeRegistries;

public class Biome {
    private MobSpawnSettings mobSettings;

    /** The mobs the biome lists: those the data pack's Forge {@code add_spawns} modifiers give it, read once. */
    public MobSpawnSettings getMobSettings() {
        if (mobSettings != null) return mobSettings;
        Holder<Biome> self = BuiltInRegistries.registry(Registries.BIOME).wrapAsHolder(this);
        var modifiers = BuiltInRegistries.registry(ForgeRegistries.Keys.BIOME_MODIFIERS);
        List<MobSpawnSettings.SpawnerData> spawners = new ArrayList<>();
        for (var key : modifiers.registryKeySet()) {
            if (modifiers.get(key) instanceof ForgeBiomeModifiers.AddSpawnsBiomeModifier spawns
                    && spawns.biomes().contains(self)) {
                spawners.addAll(spawns.spawners());
            }
        }
        mobSettings = new MobSpawnSettings(spawners);
        return mobSettings;
    }
}
