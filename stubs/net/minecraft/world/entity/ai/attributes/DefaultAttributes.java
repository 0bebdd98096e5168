// Stand-in for Minecraft's DefaultAttributes: only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;

public final class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    static {
        // Only these few types have entries here, unlike the game's table of living types.
        SUPPLIERS.put(EntityType.PLAYER, LivingEntity.createLivingAttributes()
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.ATTACK_KNOCKBACK)
                .add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_SPEED)
                .add(Attributes.ENTITY_INTERACTION_RANGE)
                .build());
        AttributeSupplier monster = Monster.createMonsterAttributes().build();
        AttributeSupplier zombie = Monster.createMonsterAttributes()
                .add(Attributes.MOVEMENT_SPEED, 0.23)
                .add(Attributes.ATTACK_DAMAGE, 3.0)
                .build();
        SUPPLIERS.put(EntityType.ZOMBIE, zombie);
        SUPPLIERS.put(EntityType.HUSK, zombie);
        SUPPLIERS.put(EntityType.SKELETON, monster);
        SUPPLIERS.put(EntityType.SPIDER, monster);
    }

    private DefaultAttributes() {
    }

    /** Called by the host's attribute-creation event (Forge's EntityAttributeCreationEvent.put). */
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }

    public static boolean hasSupplier(EntityType<?> type) {
        return SUPPLIERS.containsKey(type);
    }

    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        AttributeSupplier supplier = SUPPLIERS.get(type);
        // A type with no entry gets plain living attributes here; the game's map gives null.
        return supplier != null ? supplier : LivingEntity.createLivingAttributes().build();
    }
}
