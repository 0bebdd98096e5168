// Stand-in for Minecraft's MobSpawnSettings: the mobs a biome lists for natural spawning, by category.
package net.minecraft.world.level.biome;

import java.util.List;

import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public class MobSpawnSettings {
    private final List<SpawnerData> spawners;

    public MobSpawnSettings(List<SpawnerData> spawners) {
        this.spawners = List.copyOf(spawners);
    }

    public WeightedRandomList<SpawnerData> getMobs(MobCategory category) {
        return WeightedRandomList.create(spawners.stream().filter(data -> data.type.getCategory() == category).toList());
    }

    public static class SpawnerData {
        public final EntityType<?> type;
        public final int weight;
        public final int minCount;
        public final int maxCount;

        public SpawnerData(EntityType<?> type, int weight, int minCount, int maxCount) {
            this.type = type;
            this.weight = weight;
            this.minCount = minCount;
            this.maxCount = maxCount;
        }
    }
}
