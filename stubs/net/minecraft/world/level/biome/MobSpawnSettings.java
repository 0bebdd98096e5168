// Stand-in for Minecraft's MobSpawnSettings: the mobs a biome lists for natural spawning, by category.
package net.minecraft.world.level.biome;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.random.Weight;
import net.minecraft.util.random.WeightedEntry;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public class MobSpawnSettings {
    private final Map<MobCategory, WeightedRandomList<SpawnerData>> spawners = new EnumMap<>(MobCategory.class);

    /**
     * Takes one flat list and files each entry by its type's category, where the game's settings
     * come from a builder.
     */
    public MobSpawnSettings(List<SpawnerData> spawners) {
        for (MobCategory category : MobCategory.values()) {
            this.spawners.put(category, WeightedRandomList.create(
                    spawners.stream().filter(data -> data.type.getCategory() == category).toList()));
        }
    }

    public WeightedRandomList<SpawnerData> getMobs(MobCategory category) {
        return spawners.get(category);
    }

    public static class SpawnerData implements WeightedEntry {
        public final EntityType<?> type;
        public final int minCount;
        public final int maxCount;
        private final Weight weight;

        public SpawnerData(EntityType<?> type, int weight, int minCount, int maxCount) {
            this.type = type;
            this.weight = Weight.of(weight);
            this.minCount = minCount;
            this.maxCount = maxCount;
        }

        @Override
        public Weight getWeight() {
            return weight;
        }
    }
}
