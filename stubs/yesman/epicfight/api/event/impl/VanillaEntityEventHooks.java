// Stand-in for Epic Fight's VanillaEntityEventHooks: only the members this mod looks up reflectively.
package yesman.epicfight.api.event.impl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class VanillaEntityEventHooks {
    /** The weave's part: the mod's EpicFightCooldownMixin reads the hurt cooldown through this policy. */
    private static final String COOLDOWN_POLICY = "com.quarevik.combat.EpicFightDamagePolicy";
    private static Method needsDefense;
    private static boolean resolved;

    private VanillaEntityEventHooks() {
    }

    /** Whether an incoming hit is weighed by the defence: not while the target's hurt cooldown runs. */
    public static boolean onDamageIncomes(LivingEntity target, DamageSource source, float amount) {
        return invulnerableTime(target, source) <= 0;
    }

    /** The mixin's redirect of the cooldown read, as woven: none for the hits the mod's policy still defends. */
    private static int invulnerableTime(LivingEntity receiver, DamageSource source) {
        if (!resolved) {
            try {
                needsDefense = Class.forName(COOLDOWN_POLICY).getMethod("needsDefenseDuringCooldown", DamageSource.class);
            } catch (ReflectiveOperationException e) {
                // not woven: Epic Fight's own read
            }
            resolved = true;
        }
        try {
            return needsDefense != null && (Boolean) needsDefense.invoke(null, source) ? 0 : receiver.invulnerableTime;
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException(e);
        }
    }
}
