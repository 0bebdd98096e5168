/*
 * Pairs Pre and Post events around one entity tick; ForgeCombatHooks.tick posts them and skips
 * both the tick and Post when Pre is cancelled.
 */
package com.quarevik.forge.event;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.eventbus.api.Cancelable;

/** Posted around an entity's tick; cancelling Pre skips the tick. */
public abstract class EntityTickEvent extends EntityEvent {
    /**
     * Private, so only the nested Pre and Post can extend it.
     */
    private EntityTickEvent(Entity entity) {
        super(entity);
    }

    @Cancelable
    public static final class Pre extends EntityTickEvent {
        public Pre(Entity entity) {
            super(entity);
        }
    }

    public static final class Post extends EntityTickEvent {
        public Post(Entity entity) {
            super(entity);
        }
    }
}
