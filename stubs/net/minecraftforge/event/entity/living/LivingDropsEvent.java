// Stand-in for Forge's LivingDropsEvent: a dead entity's drops; cancel drops nothing.
package net.minecraftforge.event.entity.living;

import java.util.Collection;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class LivingDropsEvent extends LivingEvent {
    private final Collection<ItemEntity> drops;

    public LivingDropsEvent(LivingEntity entity, DamageSource source, Collection<ItemEntity> drops,
            boolean recentlyHit) {
        super(entity);
        this.drops = drops;
    }

    /** What the entity drops; listeners may change it. */
    public Collection<ItemEntity> getDrops() {
        return drops;
    }
}
