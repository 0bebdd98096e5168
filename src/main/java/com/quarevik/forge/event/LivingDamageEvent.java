/*
 * Defines two damage phases that ForgeCombatHooks posts: Pre carries an editable amount that the
 * hooks read back as the damage to apply, and Post reports the settled result along with blocked
 * and shield amounts. Both keep the entity, source and first amount of the hit through the shared
 * base.
 */
package com.quarevik.forge.event;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;

/**
 * Forge-style damage phases using the original combat amount fields.
 */
public abstract class LivingDamageEvent extends LivingEvent {
    private final DamageSource source;
    /**
     * Set once at construction; the hooks pass the amount opened by begin when a hit is tracked,
     * so it does not follow later edits.
     */
    private final float originalDamage;

    /**
     * Private, so only the nested Pre and Post can extend it.
     */
    private LivingDamageEvent(LivingEntity entity, DamageSource source, float originalDamage) {
        super(entity);
        this.source = source;
        this.originalDamage = originalDamage;
    }

    public DamageSource getSource() { return source; }
    public float getOriginalDamage() { return originalDamage; }

    /** The editable damage amount. */
    public static final class Pre extends LivingDamageEvent {
        /**
         * Mutable so listeners can change it; no bounds are checked, and a value at or below zero
         * for positive input marks the hit vetoed in the hooks.
         */
        private float newDamage;

        public Pre(LivingEntity entity, DamageSource source, float originalDamage, float newDamage) {
            super(entity, source, originalDamage);
            this.newDamage = newDamage;
        }

        public float getNewDamage() { return newDamage; }
        public void setNewDamage(float newDamage) { this.newDamage = newDamage; }
    }

    /** The settled damage outcome. */
    public static final class Post extends LivingDamageEvent {
        private final float newDamage;
        private final float blockedDamage;
        private final float shieldDamage;

        public Post(LivingEntity entity, DamageSource source, float originalDamage, float newDamage,
                float blockedDamage, float shieldDamage) {
            super(entity, source, originalDamage);
            this.newDamage = newDamage;
            this.blockedDamage = blockedDamage;
            this.shieldDamage = shieldDamage;
        }

        public float getNewDamage() { return newDamage; }
        /** Damage blocked by a shield. */
        public float getBlockedDamage() { return blockedDamage; }
        /** Item damage requested by a shield that blocked; zero when not blocked. */
        public float getShieldDamage() { return shieldDamage; }
    }
}
