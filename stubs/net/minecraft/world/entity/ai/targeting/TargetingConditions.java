// Stand-in for Minecraft's TargetingConditions: only the members this mod calls.
package net.minecraft.world.entity.ai.targeting;

import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class TargetingConditions {
    private final boolean combat;
    private double range = -1.0;
    @Nullable
    private Predicate<LivingEntity> selector;

    private TargetingConditions(boolean combat) {
        this.combat = combat;
    }

    public static TargetingConditions forCombat() {
        return new TargetingConditions(true);
    }

    public TargetingConditions range(double range) {
        this.range = range;
        return this;
    }

    public TargetingConditions selector(@Nullable Predicate<LivingEntity> selector) {
        this.selector = selector;
        return this;
    }

    public boolean test(@Nullable LivingEntity attacker, LivingEntity target) {
        if (attacker == target || !target.isAlive() || target.isSpectator()) return false;
        if (selector != null && !selector.test(target)) return false;
        if (attacker == null) return true;
        // A fight is not picked with what the attacker cannot attack, nor with its allies.
        if (combat && (!attacker.canAttack(target) || attacker.isAlliedTo(target))) return false;
        if (range >= 0.0) {
            // The range shrinks with how little of the target the attacker sees.
            double seen = range * target.getVisibilityPercent(attacker);
            if (attacker.distanceToSqr(target) > seen * seen) return false;
        }
        // A mob does not pick what is out of its sight.
        return !(attacker instanceof Mob) || attacker.hasLineOfSight(target);
    }
}
