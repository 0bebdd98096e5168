// Stand-in for Minecraft's Zombie: only the members this mod calls.
package net.minecraft.world.entity.monster;

import java.util.EnumSet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Zombie extends Monster {
    private boolean baby;

    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }

    /**
     * A zombie closes on its target and strikes it in reach; it turns on whatever hurt it, and looks for the players
     * it can see within its follow range.
     */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(2, new MeleeAttack());
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false, null));
    }

    public void setBaby(boolean baby) {
        this.baby = baby;
    }

    /** The game's plain melee: walk to the target, face it, and strike it in reach once every 20 ticks. */
    private final class MeleeAttack extends Goal {
        /** How far past its own box a zombie's blow reaches sideways. */
        private static final double REACH = 0.8;
        private int cooldown;

        MeleeAttack() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity target = getTarget();
            return target != null && target.isAlive();
        }

        @Override
        public void start() {
            getNavigation().moveTo(getTarget(), 1.0);
            cooldown = 0;
        }

        @Override
        public void stop() {
            getNavigation().stop();
        }

        @Override
        public void tick() {
            LivingEntity target = getTarget();
            getLookControl().setLookAt(target, 30.0F, 30.0F);
            boolean reach = getBoundingBox().inflate(REACH, 0.0, REACH).intersects(target.getBoundingBox());
            if (!reach && (getNavigation().isDone() || tickCount % 10 == 0)) getNavigation().moveTo(target, 1.0);
            if (--cooldown > 0 || !reach || !hasLineOfSight(target)) return;
            cooldown = 20;
            swing(InteractionHand.MAIN_HAND);
            doHurtTarget(target);
        }
    }
}
