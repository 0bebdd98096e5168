// Stand-in for Minecraft's HurtByTargetGoal: only the members this mod calls.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

public class HurtByTargetGoal extends TargetGoal {
    public HurtByTargetGoal(PathfinderMob mob) {
        super(mob, true);
        setFlags(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        // Skips the game's check that the hit is new.
        LivingEntity attacker = mob.getLastHurtByMob();
        if (attacker == null || attacker == mob.getTarget() || !mob.canAttack(attacker)) return false;
        targetMob = attacker;
        return true;
    }
}
