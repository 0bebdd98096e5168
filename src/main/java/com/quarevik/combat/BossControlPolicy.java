/*
 * Decides which effects a boss refuses: an effect is rejected only when the entity implements
 * AuthoredBossControl and the effect is listed in RegisteredCombatStopEffects. Other entities
 * never reject anything and keep all their effects.
 */
package com.quarevik.combat;

import com.quarevik.combat.compat.RegisteredCombatStopEffects;

import java.util.List;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class BossControlPolicy {
    private BossControlPolicy() {}

    public static boolean ownsAuthoredControl(Entity entity) {
        return entity instanceof AuthoredBossControl;
    }

    public static boolean rejectsEffect(Entity entity, MobEffectInstance effect) {
        return ownsAuthoredControl(entity) && RegisteredCombatStopEffects.contains(effect.getEffect().value());
    }

    public static void clearExternalStops(LivingEntity entity) {
        if (!ownsAuthoredControl(entity)) return;
        // Loops over a copy because removeEffect changes the active-effect collection while it is
        // being iterated.
        for (MobEffectInstance effect : List.copyOf(entity.getActiveEffects())) {
            if (rejectsEffect(entity, effect)) entity.removeEffect(effect.getEffect());
        }
    }
}
