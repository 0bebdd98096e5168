/*
 * Grants critical hits when a player strikes a pickable scorpion part. It runs at highest priority
 * and acts only if no result has been set and the damage modifier is unchanged. It then checks
 * vanilla jump-attack conditions: attack charged past 0.9, falling, not on ground or climbable,
 * not in water, blind, riding or sprinting. If all hold, it allows the crit at a 1.5 multiplier.
 */
package com.quarevik.combat;

import com.quarevik.entity.ScorpionPartEntity;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.CriticalHitEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "bestiary_unbound")
public final class ScorpionMultipartCombatEvents {
    private ScorpionMultipartCombatEvents() {}

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onCriticalHit(CriticalHitEvent event) {
        if (!(event.getTarget() instanceof ScorpionPartEntity part)
                || !part.isPickable() || event.getResult() != Event.Result.DEFAULT
                || Float.compare(event.getDamageModifier(),
                        event.getOldDamageModifier()) != 0) return;
        Player player = event.getEntity();
        if (player.getAttackStrengthScale(0.5F) > 0.9F
                && player.fallDistance > 0.0F && !player.onGround() && !player.onClimbable()
                && !player.isInWater() && !player.hasEffect(MobEffects.BLINDNESS)
                && !player.isPassenger() && !player.isSprinting()) {
            event.setResult(Event.Result.ALLOW);
            event.setDamageModifier(1.5F);
        }
    }
}
