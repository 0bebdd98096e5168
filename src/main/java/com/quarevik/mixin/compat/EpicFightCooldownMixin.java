/*
 * Lets Epic Fight's incoming-damage hook ignore a target's vanilla invulnerability cooldown when
 * EpicFightDamagePolicy says the damage source needs a defense check.
 */
package com.quarevik.mixin.compat;

import com.quarevik.combat.EpicFightDamagePolicy;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "yesman.epicfight.api.event.impl.VanillaEntityEventHooks", remap = false)
public abstract class EpicFightCooldownMixin {
    @Redirect(method = "onDamageIncomes", at = @At(value = "FIELD",
        target = "Lnet/minecraft/world/entity/LivingEntity;invulnerableTime:I", remap = false),
        require = 1, remap = false)
    private static int bestiary$evaluateAuthoredDefense(LivingEntity receiver, LivingEntity target,
            DamageSource source, float amount) {
        // Replaces each read of invulnerableTime inside onDamageIncomes. Returning 0 makes the
        // hook see no active cooldown; otherwise the real value passes through.
        return EpicFightDamagePolicy.needsDefenseDuringCooldown(source) ? 0 : receiver.invulnerableTime;
    }
}
