/*
 * Keeps Epic Fight from stunning mobs whose control BossControlPolicy reports as authored. Both
 * injected hooks ask bestiary$authoredBoss, which reads the patched entity through getOriginal by
 * reflection and passes it to the policy. When the policy answers true, applyStun returns false
 * without stunning and isStunned reports false.
 */
package com.quarevik.mixin.compat;

import com.quarevik.combat.BossControlPolicy;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "yesman.epicfight.world.capabilities.entitypatch.GlobalMobPatch", remap = false)
public abstract class EpicFightBossStunMixin {
    /**
     * Handle for EntityPatch.getOriginal, resolved on first use and shared by every instance. It
     * is volatile so a handle written by one thread is seen by others; concurrent first calls just
     * resolve it more than once.
     */
    @Unique private static volatile MethodHandle bestiary$owner;
    @Unique private boolean bestiary$authoredBoss() {
        try {
            MethodHandle owner = bestiary$owner;
            if (owner == null) {
                // The class is loaded through this class's loader without running static
                // initializers. Any failure to resolve or invoke is rethrown as
                // IllegalStateException rather than treated as a non-boss.
                Class<?> base = Class.forName("yesman.epicfight.world.capabilities.entitypatch.EntityPatch", false,
                    getClass().getClassLoader());
                owner = MethodHandles.publicLookup().findVirtual(base, "getOriginal",
                    MethodType.methodType(Entity.class));
                bestiary$owner = owner;
            }
            return BossControlPolicy.ownsAuthoredControl((Entity) owner.invoke((Object) this));
        } catch (Throwable failure) { throw new IllegalStateException("Cannot resolve Epic Fight mob owner", failure); }
    }

    @Inject(method = "applyStun(Lyesman/epicfight/world/damagesource/StunType;F)Z", at = @At("HEAD"),
        cancellable = true, require = 1, remap = false)
    private void bestiary$keepAuthoredReaction(@Coerce Object stun, float seconds,
            CallbackInfoReturnable<Boolean> ci) {
        if (bestiary$authoredBoss()) ci.setReturnValue(false);
    }

    @Inject(method = "isStunned()Z", at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private void bestiary$keepBossAiRunning(CallbackInfoReturnable<Boolean> ci) {
        if (bestiary$authoredBoss()) ci.setReturnValue(false);
    }
}
