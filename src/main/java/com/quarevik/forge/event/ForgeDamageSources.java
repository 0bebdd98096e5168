/*
 * Builds damage sources from a damage type key by resolving the key's holder in the level's damage
 * type registry. The shorter overloads pass no entities, or one entity in both roles.
 */
package com.quarevik.forge.event;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import javax.annotation.Nullable;

/** Damage sources of a damage type key, looked up in the level's registries. */
public final class ForgeDamageSources {
    private ForgeDamageSources() {
    }

    public static DamageSource source(Level level, ResourceKey<DamageType> key) {
        return source(level, key, null, null);
    }

    /** The entity is both the direct and the causing entity. */
    public static DamageSource source(Level level, ResourceKey<DamageType> key, @Nullable Entity entity) {
        return source(level, key, entity, entity);
    }

    public static DamageSource source(Level level, ResourceKey<DamageType> key,
            @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        // Throws IllegalStateException naming the key's location when this level's registry has no
        // such damage type.
        Holder<DamageType> type = level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolder(key)
                .orElseThrow(() -> new IllegalStateException("Missing damage type " + key.location()));
        // The null position means the source carries no fixed point of its own.
        return new DamageSource(type, directEntity, causingEntity, null);
    }
}
