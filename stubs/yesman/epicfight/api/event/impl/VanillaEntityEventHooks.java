// Stand-in for Epic Fight's VanillaEntityEventHooks: only the members this mod looks up reflectively.
package yesman.epicfight.api.event.impl;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class VanillaEntityEventHooks {
    private VanillaEntityEventHooks() {
    }

    /** Whether an incoming hit is weighed by the defence: not while the target's hurt cooldown runs. */
    public static boolean onDamageIncomes(LivingEntity target, DamageSource source, float amount) {
        return target.invulnerableTime <= 0;
    }
}
