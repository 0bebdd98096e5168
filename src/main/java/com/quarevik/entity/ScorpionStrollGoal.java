/*
 * Decides when the scorpion may wander and drives one stroll at a time toward a picked ground
 * point on the horizontal plane. canUse gates the goal in this order: riders, combat, ground
 * permission, action ownership, the current movement owner, a cooldown and a one-in-forty roll,
 * and only then samples a target. start resets the run counter and stall tracker, tick re-sends
 * the move request to the shared ScorpionMoveControl and feeds progress to the stall tracker, and
 * stop arms the cooldown and gives up STROLL ownership. The target coordinates, run counter,
 * cooldown and stall tracker persist across these calls.
 */
package com.quarevik.entity;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Idle wander goal.  Picks a random ground point nearby and keeps
 * re-issuing a move request for it through the scorpion's own move
 * control until it arrives, stalls or runs out of time.
 */
public final class ScorpionStrollGoal extends Goal {
    /**
     * Set by stop and decremented only by canUse calls that get past the ownership checks, so it
     * counts eligible polls rather than game ticks.
     */
    private static final int MIN_INTERVAL_TICKS = 60;
    /**
     * Counts tick calls in which STROLL held movement, which caps a single stroll.
     */
    private static final int MAX_DURATION_TICKS = 200;
    private static final int TARGET_ATTEMPTS = 8;
    /**
     * Scan covers twelve block rows, from two above the scorpion's feet down to nine below them.
     */
    private static final int MAX_GROUND_SCAN = 12;
    /**
     * Outer radius of the sampling ring; the inner radius is fixed at 6 in pickTarget.
     */
    private static final double RANGE = 18.0;

    private final CrystalScorpionEntity scorpion;
    private final double speedModifier;
    /**
     * Reset with the starting distance in start, then fed distance and heading error every tick;
     * canContinueToUse ends the stroll once it reports a stall.
     */
    private final ScorpionStallTracker stallTracker = new ScorpionStallTracker();
    private double targetX;
    private double targetY;
    private double targetZ;
    private int ticksRunning;
    private int cooldown;

    public ScorpionStrollGoal(CrystalScorpionEntity scorpion, double speedModifier) {
        this.scorpion = scorpion;
        this.speedModifier = ScorpionSteering.clampSpeedModifier(speedModifier);
        // MOVE and LOOK keep the goal selector from running this goal beside other goals that
        // claim either flag.
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // Combat or a rider takes priority, so any stroll ownership still held is dropped before
        // refusing.
        if (scorpion.isVehicle() || hasLiveTargetOrEncounter()) {
            releaseStroll();
            return false;
        }
        if (!scorpion.isServerGroundMovementAllowed() || scorpion.isServerActionOwned()) {
            releaseStroll();
            return false;
        }
        ScorpionMoveControl moveControl = scorpion.getScorpionMoveControl();
        // Another system owns movement, so the goal refuses without releasing anything, and the
        // cooldown is not counted down on this path.
        if (moveControl.getMovementOwner() != ScorpionMoveControl.MovementOwner.NONE
                && !ScorpionMoveControl.isOwner(moveControl.getMovementOwner(), ScorpionMoveControl.MovementOwner.STROLL)) {
            return false;
        }
        if (cooldown > 0) {
            cooldown--;
            return false;
        }
        // Even with everything clear, only about one eligible call in forty starts a stroll.
        if (scorpion.getRandom().nextInt(40) != 0) {
            return false;
        }
        return pickTarget();
    }

    @Override
    public boolean canContinueToUse() {
        if (hasLiveTargetOrEncounter() || !scorpion.isServerGroundMovementAllowed() || scorpion.isServerActionOwned()) {
            releaseStroll();
            return false;
        }
        // Ownership was lost to another owner; returning false leads to stop, which releases only
        // if STROLL still owns movement.
        if (!ScorpionMoveControl.isOwner(scorpion.getScorpionMoveControl().getMovementOwner(), ScorpionMoveControl.MovementOwner.STROLL)) {
            return false;
        }
        if (ticksRunning >= MAX_DURATION_TICKS || stallTracker.isStalled()) {
            return false;
        }
        double distance = distanceToTarget();
        // A horizontal distance of 2.6666667 or less counts as arrival, and a NaN distance also
        // ends the stroll.
        return Double.isFinite(distance) && distance > 2.6666667F;
    }

    @Override
    public void start() {
        if (hasLiveTargetOrEncounter()) {
            releaseStroll();
            return;
        }
        ticksRunning = 0;
        // The tracker needs the starting distance as its baseline before the first update in tick.
        stallTracker.reset(distanceToTarget());
        issueTarget();
    }

    @Override
    public void tick() {
        if (hasLiveTargetOrEncounter() || !scorpion.isServerGroundMovementAllowed() || scorpion.isServerActionOwned()) {
            releaseStroll();
            return;
        }
        if (!ScorpionMoveControl.isOwner(scorpion.getScorpionMoveControl().getMovementOwner(), ScorpionMoveControl.MovementOwner.STROLL)) {
            return;
        }
        ticksRunning++;
        // atan2 measures from +X, and subtracting 90 gives the entity yaw where 0 faces +Z; a
        // target straight along +Z gives atan2 = 90, so the yaw is 0.
        float desiredYaw = (float) Math.toDegrees(Math.atan2(targetZ - scorpion.getZ(), targetX - scorpion.getX())) - 90.0F;
        double headingError = Math.abs(ScorpionSteering.wrapDegrees(desiredYaw - scorpion.getYRot()));
        // On a stall the command is cleared instead of re-sent, and the next canContinueToUse sees
        // isStalled and ends the goal.
        if (stallTracker.update(distanceToTarget(), headingError)) {
            scorpion.getScorpionMoveControl().clearCommand(ScorpionMoveControl.MovementOwner.STROLL);
            return;
        }
        issueTarget();
    }

    @Override
    public void stop() {
        // Every exit arms the cooldown, whether the stroll arrived, stalled, timed out or was
        // pre-empted.
        cooldown = MIN_INTERVAL_TICKS;
        ScorpionMoveControl moveControl = scorpion.getScorpionMoveControl();
        if (ScorpionMoveControl.isOwner(moveControl.getMovementOwner(), ScorpionMoveControl.MovementOwner.STROLL)) {
            moveControl.release(ScorpionMoveControl.MovementOwner.STROLL);
            // Zeroing forward input keeps the scorpion from coasting on its last command after
            // release.
            scorpion.setZza(0F);
        }
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    private void issueTarget() {
        if (!scorpion.getScorpionMoveControl().requestMove(
                ScorpionMoveControl.MovementOwner.STROLL,
                targetX, targetY, targetZ, speedModifier)) {
            // A refused move request is reported to the tracker as a NaN distance so refusals
            // count toward a stall.
            stallTracker.update(Double.NaN);
        }
    }

    private boolean pickTarget() {
        net.minecraft.world.level.Level level = scorpion.level();
        for (int attempt = 0; attempt < TARGET_ATTEMPTS; attempt++) {
            double angle = scorpion.getRandom().nextDouble() * Math.PI * 2.0;
            // Distance is uniform in [6, 18); for example, a draw of 0.5 gives 6 + 0.5 × 12 = 12
            // blocks.
            double distance = 6.0 + scorpion.getRandom().nextDouble() * (RANGE - 6.0);
            double x = scorpion.getX() + Math.cos(angle) * distance;
            double z = scorpion.getZ() + Math.sin(angle) * distance;
            net.minecraft.core.BlockPos ground = findGround(level, x, scorpion.getY(), z);
            if (ground == null) {
                continue;
            }
            double targetY = surfaceY(level, ground, x, z);
            // Each rejected candidate uses up one of the eight attempts, and if all of them fail,
            // canUse returns false.
            if (!Double.isFinite(targetY) || !scorpion.getScorpionMoveControl().canOccupyTarget(x, targetY, z)) {
                continue;
            }
            targetX = x;
            // this. is required because the local targetY hides the field.
            this.targetY = targetY;
            targetZ = z;
            return true;
        }
        return false;
    }

    private net.minecraft.core.BlockPos findGround(
            net.minecraft.world.level.Level level, double x, double y, double z) {
        int blockX = (int) Math.floor(x);
        int blockZ = (int) Math.floor(z);
        // Starting two blocks up lets a target sit on ground slightly higher than the scorpion.
        int startY = (int) Math.floor(y) + 2;
        net.minecraft.world.phys.shapes.CollisionContext context =
                net.minecraft.world.phys.shapes.CollisionContext.of(scorpion);
        for (int offset = 0; offset < MAX_GROUND_SCAN; offset++) {
            int currentY = startY - offset;
            net.minecraft.core.BlockPos candidate =
                    new net.minecraft.core.BlockPos(blockX, currentY, blockZ);
            net.minecraft.world.phys.shapes.VoxelShape shape =
                    level.getBlockState(candidate).getCollisionShape(level, candidate, context);
            // A block only counts as ground if one of its collision boxes lies under the sampled
            // x/z, not merely if its shape is non-empty.
            if (!shape.isEmpty() && Double.isFinite(surfaceTopAt(shape, candidate, x, z))) {
                return candidate;
            }
        }
        return null;
    }

    private double surfaceY(
            net.minecraft.world.level.Level level, net.minecraft.core.BlockPos ground, double x, double z) {
        net.minecraft.world.phys.shapes.CollisionContext context =
                net.minecraft.world.phys.shapes.CollisionContext.of(scorpion);
        net.minecraft.world.phys.shapes.VoxelShape shape =
                level.getBlockState(ground).getCollisionShape(level, ground, context);
        double top = surfaceTopAt(shape, ground, x, z);
        // Local box top plus block Y; a box topping out at 0.5 in block row 64 gives 64.5.
        return Double.isFinite(top) ? ground.getY() + top : Double.NaN;
    }

    private double surfaceTopAt(
            net.minecraft.world.phys.shapes.VoxelShape shape,
            net.minecraft.core.BlockPos pos,
            double sampleX,
            double sampleZ) {
        if (shape.isEmpty()) {
            return Double.NaN;
        }
        double localX = sampleX - pos.getX();
        double localZ = sampleZ - pos.getZ();
        double bestTop = Double.NEGATIVE_INFINITY;
        for (net.minecraft.world.phys.AABB box : shape.toAabbs()) {
            // The 0.05 margin lets a point on or just past a box edge still count as over that
            // box.
            if (localX < box.minX - 0.05 || localX > box.maxX + 0.05 || localZ < box.minZ - 0.05 || localZ > box.maxZ + 0.05) {
                continue;
            }
            bestTop = Math.max(bestTop, box.maxY);
        }
        // No box lies over the point, so the maximum stays at negative infinity and is reported as
        // NaN.
        return Double.isFinite(bestTop) ? bestTop : Double.NaN;
    }

    private double distanceToTarget() {
        double dx = targetX - scorpion.getX();
        double dz = targetZ - scorpion.getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        return Double.isFinite(distance) ? distance : Double.NaN;
    }

    private boolean hasLiveTargetOrEncounter() {
        net.minecraft.world.entity.LivingEntity target = scorpion.getTarget();
        return combatOwnsMovement(target != null && target.isAlive(), scorpion.isInCombat());
    }

    /**
     * Either a live target or an active encounter hands movement to combat.
     */
    static boolean combatOwnsMovement(boolean targetAlive, boolean encounterLive) {
        return targetAlive || encounterLive;
    }

    private void releaseStroll() {
        scorpion.getScorpionMoveControl().release(ScorpionMoveControl.MovementOwner.STROLL);
    }
}
