// Stand-in for Forge's EntityAttributeCreationEvent: collects the attribute sets of new entity types.
package net.minecraftforge.event.entity;

import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraftforge.eventbus.api.Event;

public class EntityAttributeCreationEvent extends Event {
    private final Map<EntityType<? extends LivingEntity>, AttributeSupplier> map;

    public EntityAttributeCreationEvent(Map<EntityType<? extends LivingEntity>, AttributeSupplier> map) {
        this.map = map;
    }

    public void put(EntityType<? extends LivingEntity> type, AttributeSupplier attributes) {
        // Rejects a type already put here; Forge instead rejects a type that already has vanilla
        // default attributes.
        if (map.putIfAbsent(type, attributes) != null)
            throw new IllegalStateException("Duplicate attributes for " + type);
    }
}
