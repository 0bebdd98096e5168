package com.quarevik;

import com.quarevik.forge.event.ForgeCombatHooks;

import net.minecraft.server.Main;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** Starts the mod once for all tests, as the launcher does (with the client side), and plays the mixin's part. */
public final class Launch {
    private static Main main;

    private Launch() {
    }

    public static synchronized Main main() {
        if (main == null) {
            try {
                main = Main.start(true);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return main;
    }

    /** A hurt call wrapped in the ForgeCombatHooks calls that ContactCaptureMixin makes, in the same order. */
    public static boolean hurt(LivingEntity entity, DamageSource source, float amount) {
        ForgeCombatHooks.begin(entity, source, amount);
        try {
            if (ForgeCombatHooks.incoming(entity, source, amount)) return false;
            float dealt = ForgeCombatHooks.incomingAmount(entity, source, amount);
            dealt = ForgeCombatHooks.hurt(entity, source, dealt);
            dealt = ForgeCombatHooks.pre(entity, source, dealt);
            dealt = ForgeCombatHooks.finalDamage(entity, source, dealt);
            boolean hurt = dealt > 0 && entity.hurt(source, dealt);
            ForgeCombatHooks.post(entity, source);
            return hurt;
        } finally {
            ForgeCombatHooks.end(entity, source);
        }
    }
}
