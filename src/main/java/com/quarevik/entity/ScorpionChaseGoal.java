/*
 * Steers a crystal scorpion toward its living target on the server while no other action owns it,
 * choosing each tick between a direct move, a reposition step, a hold and a terrain detour. canUse
 * and canContinueToUse share one eligibility test, and tick repeats the same conditions before
 * trying two direct-move shortcuts, then the reposition policy, then the detour planner. Every
 * request is issued under the CHASE movement owner. The standoff lease, detour state and
 * reposition state are kept per target identity and reset when the target changes; clearDetour
 * zeroes them and releases CHASE, both on stop and whenever a tick's checks fail.
 */
package com.quarevik.entity;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

public final class ScorpionChaseGoal extends Goal {
    /**
     * Range in blocks, always compared squared: 96 * 96 = 9216, so a target 100 blocks away
     * (squared 10000) is out of range.
     */
    public static final double CHASE_RANGE = 96;
    private final CrystalScorpionEntity scorpion;
    /**
     * Built once from the scorpion and shared by both the reposition planner and the detour
     * adapter.
     */
    private final ScorpionMoveControlStepOccupancy occupancy;
    /**
     * Carries the previous tick's standoff result back into targetWithStandoff, so the standoff
     * decision persists across ticks.
     */
    private boolean standoffLease;
    /**
     * Identity 0 marks "no target yet"; the first tick with a real target sees a different
     * identity and reinitialises all per-target state.
     */
    private ScorpionTerrainDetourPlanner.State detourState = ScorpionTerrainDetourPlanner.State.idle(0);
    private ScorpionRepositionPolicy.State repositionState = ScorpionRepositionPolicy.State.idle(0);

    public ScorpionChaseGoal(CrystalScorpionEntity scorpion) {
        this.scorpion = scorpion;
        this.occupancy = new ScorpionMoveControlStepOccupancy(scorpion);
        // Claiming MOVE and LOOK keeps the goal selector from running other goals that need either
        // flag at the same time.
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        var target = scorpion.getTarget();
        return chaseIsEligible(target);
    }

    @Override
    public boolean canContinueToUse() {
        var target = scorpion.getTarget();
        return chaseIsEligible(target);
    }

    private boolean chaseIsEligible(LivingEntity target) {
        return allowsIdleCombatChase(
                scorpion.isServerActionOwned(),
                scorpion.isPhaseTransitionPending(),
                scorpion.isServerGroundMovementAllowed(),
                target != null && target.isAlive(),
                target == null ? Double.NaN : scorpion.distanceToSqr(target)
        );
    }

    /**
     * Pure static test that the instance methods feed. A null target gives NaN distance, which
     * fails Double.isFinite, so it is rejected even apart from targetAlive.
     */
    static boolean allowsIdleCombatChase(
            boolean actionOwned,
            boolean phaseTransitionPending,
            boolean groundMovementAllowed,
            boolean targetAlive,
            double targetDistanceSquared
    ) {
        return !actionOwned
                && !phaseTransitionPending
                && groundMovementAllowed
                && targetAlive
                && Double.isFinite(targetDistanceSquared)
                && targetDistanceSquared <= CHASE_RANGE * CHASE_RANGE;
    }

    @Override
    public void tick() {
        var target = scorpion.getTarget();
        // Repeats the eligibility conditions inline, so a tick on which any of them fails releases
        // movement instead of steering.
        if (target == null
                || !target.isAlive()
                || scorpion.isServerActionOwned()
                || scorpion.isPhaseTransitionPending()
                || !scorpion.isServerGroundMovementAllowed()
                || !Double.isFinite(scorpion.distanceToSqr(target))
                || scorpion.distanceToSqr(target) > CHASE_RANGE * CHASE_RANGE) {
            clearDetour();
            return;
        }
        // Shortcut for a target off the ground approach height: if the scorpion can still turn
        // toward it and align a beam, it moves straight at the target's X/Z while keeping its own
        // Y.
        if (!scorpion.hasGroundApproachHeight(target) && ScorpionSteering.hasTurnableHorizontalOffset(
                target.getX() - scorpion.getX(), target.getZ() - scorpion.getZ())
                && CrystalScorpionCombatHost.canAlignBeamTarget(scorpion, target)) {
            clearDetour();
            scorpion.getScorpionMoveControl().requestMove(
                    ScorpionMoveControl.MovementOwner.CHASE, target.getX(), scorpion.getY(), target.getZ(), 0);
            return;
        }
        // A ranged charge that is ready and either needs alignment or can reach with CLAW_CHARGE
        // also skips standoff and detour planning.
        if (scorpion.hasRangedChargeOpportunity()
                && (scorpion.shouldAlignForRangedCharge()
                || CrystalScorpionCombatHost.canReachTarget(scorpion, target, ScorpionAnim.CLAW_CHARGE))) {
            clearDetour();
            scorpion.getScorpionMoveControl().requestMove(
                    ScorpionMoveControl.MovementOwner.CHASE, target.getX(), scorpion.getY(), target.getZ(), 0);
            return;
        }
        // Folds the two UUID halves into one long by XOR, used to detect a change of target.
        final long targetIdentity = target.getUUID().getMostSignificantBits() ^ target.getUUID().getLeastSignificantBits();
        if (detourState.targetIdentity() != targetIdentity) {
            standoffLease = false;
            detourState = ScorpionTerrainDetourPlanner.State.idle(targetIdentity);
            repositionState = ScorpionRepositionPolicy.State.idle(targetIdentity);
        }
        // Overlap means the target's box touches the scorpion's box grown by 0.5 on every side.
        boolean bodyOverlap = scorpion.getBoundingBox().inflate(.5).intersects(target.getBoundingBox());
        var approach = ScorpionSteering.targetWithStandoff(
                scorpion.getX(), scorpion.getZ(), scorpion.getYRot(),
                target.getX(), target.getZ(), standoffLease, bodyOverlap);
        // Stored so that next tick's call receives this tick's standoff result as its lease.
        standoffLease = approach.standoff();
        if (approach.standoff()) {
            // While in standoff, reposition planning restarts from idle for this target.
            repositionState = ScorpionRepositionPolicy.State.idle(targetIdentity);
        } else {
            // Reposition classification and planning aim at the centre of the target's bounding
            // box rather than at the target's position.
            var situation = ScorpionRepositionPolicy.classify(
                    new ScorpionRepositionPolicy.Pose(scorpion.getX(), scorpion.getZ(), scorpion.getYRot()),
                    new ScorpionRepositionPolicy.Target(target.getBoundingBox().getCenter().x, target.getBoundingBox().getCenter().z),
                    bodyOverlap,
                    3.6666667461395264);
            var reposition = ScorpionRepositionPolicy.plan(
                    new ScorpionRepositionPolicy.Pose(scorpion.getX(), scorpion.getZ(), scorpion.getYRot()),
                    new ScorpionRepositionPolicy.Target(target.getBoundingBox().getCenter().x, target.getBoundingBox().getCenter().z),
                    situation, targetIdentity, repositionState, occupancy);
            repositionState = reposition.nextState();
            // MOVE sends a waypoint and HOLD pins the scorpion at its current position; any other
            // outcome falls through to the detour planner.
            if (reposition.outcome() == ScorpionRepositionPolicy.Outcome.MOVE) {
                scorpion.getScorpionMoveControl().requestWaypoint(
                        ScorpionMoveControl.MovementOwner.CHASE, reposition.x(), scorpion.getY(), reposition.z(), 1);
                return;
            }
            if (reposition.outcome() == ScorpionRepositionPolicy.Outcome.HOLD) {
                scorpion.getScorpionMoveControl().requestMove(
                        ScorpionMoveControl.MovementOwner.CHASE, scorpion.getX(), scorpion.getY(), scorpion.getZ(), 0);
                return;
            }
        }
        // Converts between the two enums by constant name; Enum.valueOf throws
        // IllegalArgumentException if the planner enum lacks a name used by the move control.
        var plannerOwner = ScorpionTerrainDetourPlanner.MovementOwner.valueOf(scorpion.getScorpionMoveControl().getMovementOwner().name());
        // The planner aims at the standoff-adjusted approach point from targetWithStandoff, not at
        // the target itself.
        var decision = ScorpionChaseDetourAdapter.tick(
                new ScorpionTerrainDetourPlanner.Pose(scorpion.getX(), scorpion.getZ()),
                new ScorpionTerrainDetourPlanner.Target(approach.x(), approach.z()),
                targetIdentity,
                detourState,
                plannerOwner,
                true,
                target.isAlive(),
                occupancy);
        detourState = decision.nextState();
        if (decision.submitsMove()) {
            var plan = decision.plan();
            // Detour waypoints and final moves both use the scorpion's own Y as the height.
            if (plan.kind() == ScorpionTerrainDetourPlanner.OutcomeKind.WAYPOINT) {
                scorpion.getScorpionMoveControl().requestWaypoint(
                        ScorpionMoveControl.MovementOwner.CHASE, plan.x(), scorpion.getY(), plan.z(), 1);
            } else {
                scorpion.getScorpionMoveControl().requestMove(
                        ScorpionMoveControl.MovementOwner.CHASE, plan.x(), scorpion.getY(), plan.z(), 1);
            }
        } else if (decision.kind() == ScorpionChaseDetourAdapter.DecisionKind.HOLD) {
            // HOLD requests a move to the scorpion's current position, keeping CHASE ownership
            // without travelling.
            scorpion.getScorpionMoveControl().requestMove(
                    ScorpionMoveControl.MovementOwner.CHASE, scorpion.getX(), scorpion.getY(), scorpion.getZ(), 0);
        } else {
            // Any other decision drops all per-target state and releases CHASE.
            clearDetour();
        }
    }

    @Override
    public void stop() {
        clearDetour();
    }

    /**
     * Resetting to identity 0 makes the next active tick reinitialise from scratch.
     */
    private void clearDetour() {
        standoffLease = false;
        detourState = ScorpionTerrainDetourPlanner.State.idle(0);
        repositionState = ScorpionRepositionPolicy.State.idle(0);
        scorpion.getScorpionMoveControl().release(ScorpionMoveControl.MovementOwner.CHASE);
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // Makes the goal selector call tick on every server tick rather than at its reduced
        // default rate.
        return true;
    }
}
