package com.quarevik.mixin;

import com.quarevik.forge.event.ForgeCombatHooks;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Routes LivingEntity's damage pipeline through {@link ForgeCombatHooks}: the hit opens and posts the incoming
 * event when hurt starts, the shield, hurt and damage hooks are replaced by the project's, the raised shield is worn
 * by the hit's recorded shield damage, the damage after absorption goes through the Pre phase, the Post phase follows
 * actuallyHurt, and the hit closes when hurt returns.
 * Entity ticks are called by the level, not by LivingEntity: the host runs each one through
 * {@link ForgeCombatHooks#tick}.
 */
@Mixin(LivingEntity.class)
public abstract class ContactCaptureMixin {
    /**
     * Stored at HEAD of hurt so that bestiary$incomingAmount, which receives only the amount, can
     * pass the source on. It still holds the last hit's source after hurt returns.
     */
    @Unique private DamageSource bestiary$source;

    @Shadow protected abstract float getDamageAfterMagicAbsorb(DamageSource source, float amount);

    // Declared before bestiary$incomingAmount: both sit at HEAD and run in this order.
    @Inject(method = "hurt", at = @At("HEAD"), cancellable = true)
    private void bestiary$begin(DamageSource source, float amount, CallbackInfoReturnable<Boolean> result) {
        LivingEntity self = (LivingEntity) (Object) this;
        bestiary$source = source;
        ForgeCombatHooks.begin(self, source, amount);
        // A true result cancels the hit. hurt returns false at once, and the RETURN injection does
        // not run for this early return, so the hit is closed here.
        if (ForgeCombatHooks.incoming(self, source, amount)) {
            ForgeCombatHooks.end(self, source);
            result.setReturnValue(false);
        }
    }

    /**
     * Rewrites the amount argument itself, so everything later in hurt sees the changed value.
     */
    @ModifyVariable(method = "hurt", at = @At("HEAD"), argsOnly = true)
    private float bestiary$incomingAmount(float amount) {
        return ForgeCombatHooks.incomingAmount((LivingEntity) (Object) this, bestiary$source, amount);
    }

    @Redirect(method = "hurt", at = @At(value = "INVOKE", target = "Lnet/minecraftforge/event/ForgeEventFactory;"
            + "onShieldBlock(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/damagesource/DamageSource;F)"
            + "Lnet/minecraftforge/event/entity/living/ShieldBlockEvent;"))
    private ShieldBlockEvent bestiary$shield(LivingEntity entity, DamageSource source, float amount) {
        return ForgeCombatHooks.shield(entity, source, amount);
    }

    /**
     * The vanilla wear amount is passed in, but the shield takes whatever shieldDamage returns.
     */
    @ModifyArg(method = "hurt", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;"
            + "hurtCurrentlyUsedShield(F)V"))
    private float bestiary$shieldDamage(float damage) {
        return ForgeCombatHooks.shieldDamage((LivingEntity) (Object) this, damage);
    }

    /**
     * Runs on every normal return of hurt, whether or not damage was applied.
     */
    @Inject(method = "hurt", at = @At("RETURN"))
    private void bestiary$end(DamageSource source, float amount, CallbackInfoReturnable<Boolean> result) {
        ForgeCombatHooks.end((LivingEntity) (Object) this, source);
    }

    @Redirect(method = "actuallyHurt", at = @At(value = "INVOKE", target = "Lnet/minecraftforge/common/ForgeHooks;"
            + "onLivingHurt(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/damagesource/DamageSource;F)F"))
    private float bestiary$hurt(LivingEntity entity, DamageSource source, float amount) {
        return ForgeCombatHooks.hurt(entity, source, amount);
    }

    @Redirect(method = "actuallyHurt", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;"
            + "getDamageAfterMagicAbsorb(Lnet/minecraft/world/damagesource/DamageSource;F)F"))
    private float bestiary$pre(LivingEntity entity, DamageSource source, float amount) {
        // The vanilla absorption still runs first, so pre gets the absorbed amount, not the raw
        // one.
        return ForgeCombatHooks.pre(entity, source, getDamageAfterMagicAbsorb(source, amount));
    }

    @Redirect(method = "actuallyHurt", at = @At(value = "INVOKE", target = "Lnet/minecraftforge/common/ForgeHooks;"
            + "onLivingDamage(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/damagesource/DamageSource;F)F"))
    private float bestiary$finalDamage(LivingEntity entity, DamageSource source, float amount) {
        return ForgeCombatHooks.finalDamage(entity, source, amount);
    }

    /**
     * TAIL only reaches the final return of actuallyHurt. Earlier exits skip post.
     */
    @Inject(method = "actuallyHurt", at = @At("TAIL"))
    private void bestiary$post(DamageSource source, float amount, CallbackInfo callback) {
        ForgeCombatHooks.post((LivingEntity) (Object) this, source);
    }
}
