/*
 * Defines resource keys for the mod's damage types and factory methods that turn them into
 * DamageSource objects for a given level. Most factories delegate to ForgeDamageSources.source
 * with the key and the entities involved. rampartSource, dashSource and the three-argument
 * beamSource work differently: they take only the type holder from such a source and build a new
 * DamageSource with no direct entity, the attacker as causing entity and an explicit source
 * position.
 */
package com.quarevik.registry;

import com.quarevik.QuareVik;
import com.quarevik.combat.ScorpionBeamController;
import com.quarevik.entity.CrystalScorpionEntity;
import com.quarevik.forge.event.ForgeDamageSources;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class ModDamageTypes {
    /**
     * These are keys only; each names a damage type by id and carries no damage settings of its
     * own.
     */
    public static final ResourceKey<DamageType> PACK_HUNT_BURST =
            ResourceKey.create(Registries.DAMAGE_TYPE, QuareVik.id("pack_hunt_burst"));
    public static final ResourceKey<DamageType> HALBERD_DASH =
            ResourceKey.create(Registries.DAMAGE_TYPE, QuareVik.id("halberd_dash"));
    public static final ResourceKey<DamageType> VAELRIME_RAMPART =
            ResourceKey.create(Registries.DAMAGE_TYPE, QuareVik.id("vaelrime_rampart"));

    public static DamageSource rampartSource(Level level, Entity attacker, Vec3 position) {
        // The source from ForgeDamageSources is used only for its type holder. Passing null as the
        // direct entity and the attacker as the causer lets the caller set the reported position
        // explicitly.
        return new DamageSource(ForgeDamageSources.source(level, VAELRIME_RAMPART).typeHolder(), null, attacker, position);
    }

    public static DamageSource dashSource(Level level, Entity attacker, Vec3 position) {
        return new DamageSource(ForgeDamageSources.source(level, HALBERD_DASH).typeHolder(), null, attacker, position);
    }

    public static final ResourceKey<DamageType> CRYSTAL_SHATTER =
            ResourceKey.create(Registries.DAMAGE_TYPE, QuareVik.id("crystal_shatter"));

    public static final ResourceKey<DamageType> CRYSTAL_BEAM =
            ResourceKey.create(Registries.DAMAGE_TYPE, QuareVik.id("crystal_beam"));

    public static final ResourceKey<DamageType> CRYSTAL_CONTACT =
            ResourceKey.create(Registries.DAMAGE_TYPE, QuareVik.id("crystal_contact"));

    public static final ResourceKey<DamageType> CRYSTAL_GROUND =
            ResourceKey.create(Registries.DAMAGE_TYPE, QuareVik.id("crystal_ground"));

    public static final ResourceKey<DamageType> CRYSTAL_GROUND_BURST =
            ResourceKey.create(Registries.DAMAGE_TYPE, QuareVik.id("crystal_ground_burst"));

    private ModDamageTypes() {
    }

    /**
     * Shatter damage with the attacker as its only entity.
     */
    public static DamageSource source(Level level, Entity attacker) {
        return ForgeDamageSources.source(level, CRYSTAL_SHATTER, attacker);
    }

    /**
     * Beam damage attributed to the attacker; a scorpion's beam is placed at its
     * beam origin, any other attacker at its own position.
     */
    public static DamageSource beamSource(Level level, Entity attacker) {
        // A null attacker yields a null position, so the damage then carries neither a causer nor
        // a location.
        Vec3 sourcePosition = attacker == null
                ? null
                : attacker instanceof CrystalScorpionEntity scorpion
                        ? ScorpionBeamController.originFor(scorpion)
                        : attacker.position();
        return beamSource(level, attacker, sourcePosition);
    }

    /**
     * Builds the beam damage type, but reports an explicit source position.
     */
    public static DamageSource beamSource(Level level, Entity attacker, Vec3 sourcePosition) {
        // This source is built only for its typeHolder. For example, a scorpion attacker arrives
        // here with its beam origin, so the damage reports the beam's start rather than the
        // scorpion's body position.
        DamageSource type = ForgeDamageSources.source(level, CRYSTAL_BEAM);
        return new DamageSource(type.typeHolder(), null, attacker, sourcePosition);
    }

    /**
     * Damage for melee contact with a scorpion, attributed to the attacker.
     */
    public static DamageSource contactSource(Level level, Entity attacker) {
        return ForgeDamageSources.source(level, CRYSTAL_CONTACT, attacker);
    }

    /**
     * A ground wave. {@code crystal} is the erupting column; {@code causingEntity}
     * is whoever called the wave in.
     */
    public static DamageSource groundSource(Level level, Entity crystal, Entity causingEntity) {
        return ForgeDamageSources.source(level, CRYSTAL_GROUND, crystal, causingEntity);
    }

    /** Form with the erupting column as the only source. */
    public static DamageSource groundSource(Level level, Entity crystal) {
        return ForgeDamageSources.source(level, CRYSTAL_GROUND, crystal);
    }

    /**
     * Uses the same crystal and causer pairing as the three-argument groundSource, but under the
     * burst damage type.
     */
    public static DamageSource groundBurstSource(Level level, Entity crystal, Entity causingEntity) {
        return ForgeDamageSources.source(level, CRYSTAL_GROUND_BURST, crystal, causingEntity);
    }
}
