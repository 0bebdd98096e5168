// Stand-in for Forge's SpawnPlacementRegisterEvent: the mods register spawn rules of entity types into SpawnPlacements.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacementType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.eventbus.api.Event;

public class SpawnPlacementRegisterEvent extends Event {
    public <T extends Entity> void register(EntityType<T> type, SpawnPlacementType placementType,
            Heightmap.Types heightmap, SpawnPlacements.SpawnPredicate<T> predicate, Operation operation) {
        // Ignores the operation; Forge combines predicates by it and registers after the event.
        SpawnPlacements.register(type, placementType, heightmap, predicate);
    }

    public enum Operation {
        REPLACE
    }
}
