package com.quarevik.combat;

import com.quarevik.forge.event.LivingIncomingDamageEvent;
import com.quarevik.registry.ModEffects;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Rally and Cowed scale indirect outgoing damage (hits whose direct source is not the
 * attacker itself); Rally also scales all incoming damage.
 */
@Mod.EventBusSubscriber(modid = "bestiary_unbound")
public final class EffectDamageEvents {

    /** Indirect damage dealt by a rallied attacker is multiplied by {@value}. */
    public static final float RALLY_OUTGOING = 1.20F;
    /** Damage taken by a rallied entity is multiplied by {@value}. */
    public static final float RALLY_INCOMING = 0.85F;
    /** Indirect damage dealt by a cowed attacker is multiplied by {@value}. */
    public static final float COWED_OUTGOING = 0.75F;

    private EffectDamageEvents() {}

    @SubscribeEvent
    public static void incoming(LivingIncomingDamageEvent event) {
        float factor = scale(event.getSource(), event.getEntity());
        if (factor != 1.0F) {
            event.setAmount(event.getAmount() * factor);
        }
    }

    static float scale(DamageSource source, LivingEntity victim) {
        // Damage that bypasses invulnerability is never scaled by these effects.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return 1.0F;

        float factor = 1.0F;
        // Only indirect hits (e.g. projectiles) are scaled by the attacker's effects.
        if (source.getEntity() instanceof LivingEntity attacker && source.getDirectEntity() != attacker) {
            factor *= indirect(attacker.hasEffect(ModEffects.PACK_ROAR.getHolder()),
                    attacker.hasEffect(ModEffects.COWED.getHolder()));
        }
        if (victim.hasEffect(ModEffects.PACK_ROAR.getHolder())) factor *= RALLY_INCOMING;
        return factor;
    }

    public static float indirect(boolean attackerRallied, boolean attackerCowed) {
        return (attackerRallied ? RALLY_OUTGOING : 1.0F) * (attackerCowed ? COWED_OUTGOING : 1.0F);
    }
}
