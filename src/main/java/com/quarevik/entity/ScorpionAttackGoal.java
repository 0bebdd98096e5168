package com.quarevik.entity;

import com.quarevik.combat.ScorpionActionScheduler;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Server-side goal that asks the scorpion for its next action and hands the selected
 * request to the scorpion once.
 */
public final class ScorpionAttackGoal extends Goal {
    private final CrystalScorpionEntity scorpion;
    private int cooldown;
    @Nullable private ScorpionActionScheduler.Selection pendingSelection;

    public ScorpionAttackGoal(CrystalScorpionEntity scorpion) {
        this.scorpion = scorpion;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (scorpion.hasRangedChargeOpportunity()) cooldown = 0;
        if (cooldown > 0 || scorpion.isServerActionOwned()
                || scorpion.isPhaseTransitionPending() || !scorpion.canSelectServerActions()) {
            cooldown = Math.max(0, cooldown - 1);
            return false;
        }
        // The selection seed combines the entity id with the game time.
        pendingSelection = scorpion.selectNextServerAction(
                scorpion.getId() * 31L + scorpion.level().getGameTime());
        if (pendingSelection.fallback()) return false;
        // Drop selections that need a live target when there is none.
        ScorpionAnim selected = pendingSelection.animation();
        if (selected.requiresTarget() && (scorpion.getTarget() == null
                || !scorpion.getTarget().isAlive()
                || scorpion.getTarget().isDeadOrDying())) {
            pendingSelection = null;
            return false;
        }
        // Attacks other than tactical dashes must be able to reach the target.
        if (!pendingSelection.reason().startsWith("tactical-dash") && selected.isAttackAction()
                && (selected.isRangedAction()
                ? !CrystalScorpionCombatHost.canReachRangedTarget(scorpion, scorpion.getTarget(), selected)
                : !CrystalScorpionCombatHost.canReachTarget(scorpion, scorpion.getTarget(), selected))) {
            pendingSelection = null;
            return false;
        }
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        // While a preparation is pending the goal lasts as long as it stays valid;
        // otherwise it lasts as long as the server action.
        return scorpion.isActionPrepPending()
                ? scorpion.canContinuePreparedAction() : scorpion.isServerActionActive();
    }

    @Override
    public void start() {
        ScorpionActionScheduler.Selection selected = pendingSelection;
        pendingSelection = null;
        // A missing, fallback or rejected selection puts the goal on a short cooldown.
        if (selected == null || selected.fallback()
                || !scorpion.requestSelectedServerAttack(selected)) cooldown = 2;
    }

    @Override
    public void stop() {
        scorpion.stopServerAttack();
        scorpion.releaseGrabForCancel();
        cooldown = 2;
    }

    @Override public boolean requiresUpdateEveryTick() { return true; }
    @Override public boolean isInterruptable() { return false; }

    /** Returns the scorpion's next normal attack. */
    public static ScorpionAnim nextAnimation(CrystalScorpionEntity scorpion) {
        return scorpion.getNextNormalAttack();
    }
}
