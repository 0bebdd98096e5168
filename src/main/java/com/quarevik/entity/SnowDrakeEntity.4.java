package com.quarevik.entity;
import com.quarevik.combat.AuthoredBossControl;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;

public final class SnowDrakeEntity extends Monster implements GeoEntity, AuthoredBossControl {
    private int decisionTimer;
    private int pivotCooldown = 20;
    private SnowDrakeAction lastAttack = SnowDrakeAction.LOCOMOTION;
    /** Centre of the encounter; nest-bound drakes keep their ice within 24 blocks of it. */
    private BlockPos encounterHome;
    /** Whether ice placement is tethered to {@link #encounterHome}. */
    private boolean nestBound;
    private int iceCooldown = 35;
    private boolean enraged;

    private record PlannedWall(BlockPos anchor, Direction.Axis axis) {}

    /** A formation waiting to rise; a {@code life} of 0 means the kind's default lifetime. */
    private record Rising(DrakeIceField.Kind kind, BlockPos anchor, Direction.Axis axis, float yaw, long rise,
            BlockPos origin, int seed, Vec3 from, int slot, int life) {
        Rising(DrakeIceField.Kind kind, BlockPos anchor, Direction.Axis axis, long rise, BlockPos origin, int seed,
                Vec3 from) {
            this(kind, anchor, axis, DrakeIceField.axisYaw(axis), rise, origin, seed, from, -1, 0);
        }

        Rising(DrakeIceField.Kind kind, BlockPos anchor, Direction.Axis axis, float yaw, long rise, BlockPos origin,
                int seed, Vec3 from, int slot) {
            this(kind, anchor, axis, yaw, rise, origin, seed, from, slot, 0);
        }

        int lifetime() {
            return life > 0 ? life : kind.lifetime;
        }
    }

    private enum RaiseKind { WALLS, PRISON, BARRAGE, HEDGE }

    /** What a breath is aimed at. */
    private enum BreathAim { DIRECT, FORMATION, PRISON }

    private List<PlannedWall> wallPlan = List.of();
    /** Which formation the current ICE_RAISE wind-up raises. */
    private RaiseKind raiseKind = RaiseKind.WALLS;
    private BlockPos prisonPlan;
    private final List<Rising> rising = new ArrayList<>();
    private int hiddenTicks;
    private int breathCooldown = 100;
    private int stampCooldown = 40;
    private int shoveCooldown = 200;
    private int prisonCooldown = 300;
    private int circlingTicks;
    private int circleSign;
    private Vec3 stampAim;
    /** Whether the opening charge has been spent. */
    private boolean chargedOnce;
    private int fightTicks;
    private SnowDrakeAction strideNext;
    private boolean ringPending;
    /** Ticks since a ring was queued. */
    private int ringPendingTicks;

    private int ringCooldown = 200;
    private long slamWall = -1L;
    private double retreat;
    private int kiting;

    private enum Combo { NONE, VOLLEY, BIND, BARRAGE, HEDGE }

    private Combo combo = Combo.NONE;
    private int barrageCooldown = 200;
    private int turnStreak;
    private boolean wantRun;
    /** Steering straight at the target instead of following a path. */
    private boolean direct;
    private Vec3 pathTarget;
    private int pathAge;
    private int progressTicks;
    private int stuckCount;
    private double progressDistance = Double.MAX_VALUE;

    /** Picks a pivot or heavy melee attack when the target is close and level
     *  with the drake; returns whether one started. */
    private boolean chooseMelee(LivingEntity target, SnowDrakeTactics.Local local, boolean close) {
        if (!close || !onGround() || local.distance() > 7.5 || target.getY() - getY() > 1.5) {
            return false;
        }
        /** Where the target will be in 6 ticks, in body space. */
        Vec3 going = predict(target, 6);
        SnowDrakeTactics.Local then = SnowDrakeTactics.local(
                going.x - getX(), going.z - getZ(), getYRot());
        if (pivotCooldown == 0) {
            double roll = random.nextDouble();
            SnowDrakeTactics.Pivot pivot =
                    SnowDrakeTactics.pivot(local, turnStreak >= 1, lastAttack, roll);
            /** Commit to a pivot only if the target will be in the window it
             *  swings for; otherwise score the predicted position instead. */
            if (pivot != SnowDrakeTactics.Pivot.NONE
                    && !SnowDrakeTactics.inPivotWindow(pivot, then, turnStreak >= 1)) {
                pivot = SnowDrakeTactics.pivot(then, turnStreak >= 1, lastAttack, roll);
            }
            SnowDrakeAction pivotAction = pivot.action(then.angle() > 0);
            if (pivot != SnowDrakeTactics.Pivot.NONE && pivotAction.authored()
                    && SnowDrakeTactics.inPivotWindow(pivot, then, turnStreak >= 1)) {
                pivotCooldown = 30 + random.nextInt(10);
                lastAttack = pivotAction;
                SnowDrakeAiLog.event(this, "plan", pivotAction, target,
                        String.format(java.util.Locale.ROOT, "pivot at %.0f deg, %.1f blocks",
                                local.angle(), local.distance()));
                start(pivotAction);
                return true;
            }
        }
        SnowDrakeTactics.Situation situation = new SnowDrakeTactics.Situation(
                false, retreat, kiting, random.nextDouble(),
                lastAttack, cornered(target), jinking());
        SnowDrakeTactics.Plan plan = SnowDrakeTactics.heavy(local, situation);
        if ((plan == SnowDrakeTactics.Plan.SLAM_L || plan == SnowDrakeTactics.Plan.SLAM_R)
                && !SnowDrakeTactics.inSlamWindow(then, plan == SnowDrakeTactics.Plan.SLAM_L)) {
            plan = SnowDrakeTactics.heavy(then, situation);
        }
        switch (plan) {
            case BITE, DOUBLE_BITE, SLAM_L, SLAM_R, TAIL_SWEEP_L,
                    TAIL_SWEEP_R, TAIL_SLAM_L, TAIL_SLAM_R, MAUL -> {
                lastAttack = plan.action();
                SnowDrakeAiLog.event(this, "plan", plan.action(), target, "in reach of its body");
                start(plan.action());
                return true;
            }
            default -> { return false; }
        }
    }

    /** Walk to the target, along a path when the navigator finds one, otherwise
     *  steering straight at it. */
    private void chase(LivingEntity target, SnowDrakeTactics.Local local) {
        /** Run when far away, and keep running down to 7 blocks. */
        wantRun = hiddenTicks == 0 && !ringPending && slamWall < 0L && strideNext == null
                && (local.distance() > 10.0 || (wantRun && local.distance() > 7.0));
        Vec3 goal = target.position();
        pathAge++;
        trackProgress(local.distance());
        if (getAction() != SnowDrakeAction.LOCOMOTION) {
            return;
        }
        if (pathTarget == null || goal.distanceToSqr(pathTarget) > 4 || pathAge > 40
                || (!direct && getNavigation().isDone())) {
            pathTarget = goal;
            pathAge = 0;
            /** While steering directly, only look for a path again after two stalls. */
            Path path = (direct && stuckCount < 2)
                    ? null : getNavigation().createPath(goal.x, goal.y, goal.z, 1);
            direct = path == null || (!path.canReach() && path.getDistToTarget() > 6.0F);
            if (!direct) {
                if (!getNavigation().moveTo(path, 1.0)) {
                    /** The navigator refused the path: steer at the target. */
                    direct = true;
                } else if (!path.isDone()) {
                    /** Steer the body at the path's next node. */
                    Vec3 next = path.getNextEntityPos(this);
                    getMoveControl().setWantedPosition(next.x, next.y, next.z, 1.0);
                }
            }
            if (direct) {
                getNavigation().stop();
            }
        }
        if (direct) {
            getMoveControl().setWantedPosition(goal.x, goal.y, goal.z, 1.0);
        }
    }

    /** Tick movement progress. Every 40 ticks: if the straight-line distance
     *  to the target has not fallen by at least 0.75 blocks, count a stall
     *  and flip the route; at 3 stalls stop pathing and reset the decision
     *  timer. */
    private void trackProgress(double distance) {
        if (++progressTicks < 40) {
            return;
        }
        boolean stuck = distance > progressDistance - 0.75;
        progressTicks = 0;
        progressDistance = distance;
        if (!stuck) {
            stuckCount = 0;
            return;
        }
        stuckCount++;
        direct = !direct;
        pathTarget = null;
        if (stuckCount >= 3) {
            stuckCount = 0;
            getNavigation().stop();
            decisionTimer = 0;
        }
    }

    /** Stops navigation, clears the move control's request and resets the
     *  progress check. */
    void standStill() {
        wantRun = false;
        getNavigation().stop();
        ((DrakeMoveControl) moveControl).stopRequest();
        progressTicks = 0;
        progressDistance = Double.MAX_VALUE;
    }

    /** Walls beside the target, across its lane, up to the cap; without a
     *  target, one wall ahead of the drake to a random side. */
    private List<PlannedWall> planWalls(LivingEntity target) {
        int standing = countKind(DrakeIceField.Kind.WALL);
        int cap = target == null ? 1 : (enraged ? 3 : 2);
        List<PlannedWall> plan = new ArrayList<>();
        if (standing >= cap) {
            return plan;
        }
        if (target == null) {
            Vec3 across = SnowDrakeTactics.offset(getYRot(), 0, 1);
            double side = random.nextBoolean() ? 4.5 : -4.5;
            PlannedWall wall = wallAt(
                    position().add(SnowDrakeTactics.offset(getYRot(), 7, side)),
                    Math.abs(across.x) >= Math.abs(across.z) ? Direction.Axis.X : Direction.Axis.Z,
                    null, plan);
            if (wall != null) {
                plan.add(wall);
            }
            return plan;
        }
        Vec3 lane = target.position().subtract(position()).multiply(1, 0, 1);
        if (lane.lengthSqr() < 1) {
            return plan;
        }
        lane = lane.normalize();
        /** Roll which side comes first, so the pattern differs between casts. */
        Vec3 side = new Vec3(-lane.z, 0, lane.x);
        Direction.Axis axis = Math.abs(side.x) >= Math.abs(side.z) ? Direction.Axis.X : Direction.Axis.Z;
        int first = random.nextBoolean() ? 1 : -1;
        for (int s : new int[] {first, -first}) {
            if (standing + plan.size() >= cap) {
                break;
            }
            /** Candidate offsets: extra distance to the side, then distance along the lane. */
            for (double[] shift : new double[][] {{0, .8}, {.6, 1.6}, {-.4, .3}, {.8, 2.4}}) {
                Vec3 at = target.position().add(side.scale(s * (4.8 + shift[0]))).add(lane.scale(shift[1]));
                PlannedWall wall = wallAt(at, axis, target, plan);
                if (wall != null) {
                    plan.add(wall);
                    break;
                }
            }
        }
        return plan;
    }

    /** A wall anchored on the ground near {@code at}, or {@code null} if it
     *  would leave the nest radius, overlap standing, planned or rising ice or
     *  the target, stand in the drake's line to the target, be refused by the
     *  field, or leave the target no escape. */
    private PlannedWall wallAt(Vec3 at, Direction.Axis axis, LivingEntity target,
                               List<PlannedWall> plan) {
        DrakeIceField field = DrakeIceField.get((ServerLevel) level());
        BlockPos column = BlockPos.containing(at);
        for (int y = 2; y >= -3; y--) {
            BlockPos anchor = column.offset(0, y, 0);
            if (!level().hasChunkAt(anchor) || !level().hasChunkAt(anchor.below())) {
                continue;
            }
            BlockState surface = level().getBlockState(anchor);
            if (!surface.isAir() && !surface.is(Blocks.SNOW)
                    || !level().getBlockState(anchor.below()).isSolid()) {
                continue;
            }
            AABB volume = DrakeIceField.volume(DrakeIceField.Kind.WALL, anchor, axis);
            if (encounterHome != null && nestBound
                    && Vec3.atBottomCenterOf(encounterHome).distanceTo(volume.getCenter()) > 24) {
                return null;
            }
            for (DrakeIceField.Formation other : field.occupying(getUUID())) {
                if (other.volume().inflate(2).intersects(volume)) {
                    return null;
                }
            }
            for (PlannedWall other : plan) {
                if (DrakeIceField.volume(DrakeIceField.Kind.WALL, other.anchor(), other.axis())
                        .inflate(2).intersects(volume)) {
                    return null;
                }
            }
            for (Rising other : rising) {
                if (DrakeIceField.volume(other.kind(), other.anchor(), other.axis())
                        .inflate(2).intersects(volume)) {
                    return null;
                }
            }
            if (target != null) {
                if (target.getBoundingBox().inflate(1.5).intersects(volume)) {
                    return null;
                }
                /** Keep every cell out of the 15-degree cone between the drake and the target. */
                Vec3 lane = target.position().subtract(position()).multiply(1, 0, 1);
                for (BlockPos cell : DrakeIceField.layout(DrakeIceField.Kind.WALL, anchor, axis)) {
                    Vec3 v = Vec3.atCenterOf(cell).subtract(position()).multiply(1, 0, 1);
                    double cos = v.dot(lane) / Math.max(1e-6, v.length() * lane.length());
                    if (v.length() < lane.length() && cos > Math.cos(Math.toRadians(15))) {
                        return null;
                    }
                }
            }
            if (!field.canPlace(getUUID(), DrakeIceField.Kind.WALL, anchor, axis, blockPosition(),
                    level().getGameTime() + 500L)) {
                return null;
            }
            /** The escape check also counts walls that are planned or still rising. */
            if (target != null) {
                Set<BlockPos> extra = new HashSet<>(
                        DrakeIceField.layout(DrakeIceField.Kind.WALL, anchor, axis));
                for (PlannedWall other : plan) {
                    extra.addAll(DrakeIceField.layout(DrakeIceField.Kind.WALL, other.anchor(), other.axis()));
                }
                for (Rising other : rising) {
                    extra.addAll(DrakeIceField.layout(other.kind(), other.anchor(), other.axis()));
                }
                if (!DrakeTerrainSafety.escapes((ServerLevel) level(), target.blockPosition(), extra, 16)) {
                    return null;
                }
            }
            return new PlannedWall(anchor.immutable(), axis);
        }
        return null;
    }

    /** The first air or snow block over solid ground, from 2 above to 3 below
     *  {@code at}, or {@code null}. */
    BlockPos groundAt(Vec3 at) {
        BlockPos column = BlockPos.containing(at);
        for (int y = 2; y >= -3; y--) {
            BlockPos anchor = column.offset(0, y, 0);
            if (!level().hasChunkAt(anchor) || !level().hasChunkAt(anchor.below())) {
                continue;
            }
            BlockState surface = level().getBlockState(anchor);
            if ((surface.isAir() || surface.is(Blocks.SNOW))
                    && level().getBlockState(anchor.below()).isSolid()) {
                return anchor.immutable();
            }
        }
        return null;
    }

    /** One wall ahead of a circling target, on the side it circles toward. */
    private List<PlannedWall> planCircleWall(LivingEntity target) {
        DrakeIceField.get((ServerLevel) level());
        int cap = enraged ? 3 : 2;
        if (countKind(DrakeIceField.Kind.WALL) >= cap) {
            return List.of();
        }
        float bearing = SnowDrakeTactics.yawToward(target.getX() - getX(), target.getZ() - getZ());
        /** Try each lead angle until a wall fits. */
        for (float lead : new float[] {28, 38, 20}) {
            float yaw = bearing + circleSign * lead;
            Vec3 radial = SnowDrakeTactics.offset(yaw, 1, 0);
            Vec3 centre = position().add(radial.scale(5.1));
            Direction.Axis axis = Math.abs(radial.x) >= Math.abs(radial.z)
                    ? Direction.Axis.X : Direction.Axis.Z;
            PlannedWall wall = wallAt(centre, axis, target, List.of());
            if (wall != null) {
                return List.of(wall);
            }
        }
        return List.of();
    }

    private int countKind(DrakeIceField.Kind kind) {
        int n = 0;
        for (DrakeIceField.Formation f
                : DrakeIceField.get((ServerLevel) level()).occupying(getUUID())) {
            if (f.kind == kind) {
                n++;
            }
        }
        for (Rising r : rising) {
            if (r.kind() == kind) {
                n++;
            }
        }
        return n;
    }

    private boolean chooseElevatedIce(LivingEntity target, SnowDrakeTactics.Local local, boolean close) {
        double height = target.getY() - getY();
        if (!close || !onGround() || height <= 1.5 || height > 12 || local.distance() > 20
                || combo != Combo.NONE) {
            return false;
        }
        /** Only when the target stands on ground a pillar can rise from. */
        BlockPos support = groundAt(target.position());
        if (support == null || Math.abs(support.getY() - target.getY()) > 0.6) {
            return false;
        }
        int cap = enraged ? 5 : 3;
        if (stampCooldown == 0 && Math.abs(local.angle()) < 60
                && countKind(DrakeIceField.Kind.PILLAR) - crossStanding() < cap
                && pillarAt(target.position(), target) != null) {
            stampAim = target.position();
            lastAttack = SnowDrakeAction.ICE_STAMP_L;
            SnowDrakeAiLog.event(this, "plan", lastAttack, target, "a pillar at the elevated target's feet");
            start(lastAttack);
            stampCooldown = enraged ? 120 : 160;
            return true;
        }
        return barrageCooldown == 0 && startBarrage(target);
    }

    private boolean chooseTerrain(LivingEntity target, SnowDrakeTactics.Local local, boolean close) {
        if (!onGround()) {
            return false;
        }
        double d = local.distance();
        boolean ahead = Math.abs(local.angle()) < 25;
        if (shoveCooldown == 0 && random.nextFloat() < 0.5F && beginShove(target, false)) {
            return true;
        }
        if (!close) {
            return false;
        }
        if (prisonCooldown == 0 && kiting > 60 && d >= 8 && d <= 14 && ahead
                && countKind(DrakeIceField.Kind.PRISON) == 0 && planPrison(target)) {
            startRaise(RaiseKind.PRISON, List.of());
            prisonCooldown = enraged ? 400 : 500;
            iceCooldown = Math.max(iceCooldown, 120);
            return true;
        }
        /** Only 2+ seconds of sustained circling earns a wall. */
        if (iceCooldown == 0 && circlingTicks >= 40) {
            List<PlannedWall> wall = planCircleWall(target);
            if (!wall.isEmpty()) {
                startRaise(RaiseKind.WALLS, wall);
                iceCooldown = enraged ? 170 : 230;
                circlingTicks = 0;
                return true;
            }
        }
        if (ringCooldown == 0 && d >= 13.5 && d <= 20 && Math.abs(local.angle()) < 20
                && SnowDrakeAction.ICE_RING.authored() && countKind(DrakeIceField.Kind.RAMPART) == 0
                && planRing(target.position(), d) != null) {
            ringPending = true;
            ringPendingTicks = 0;
            SnowDrakeAiLog.event(this, "plan", SnowDrakeAction.ICE_RING, target, "walking on to the stride");
            return true;
        }
        /** The rest only at mid range. */
        if (d < 7 || d > 14) {
            return false;
        }
        if (decisionTimer != 0) {
            return false;
        }
        if (!iceAtMidRange(d)) {
            return false;
        }
        int pillars = enraged ? 5 : 3;
        if (stampCooldown == 0 && Math.abs(local.angle()) < 60
                && countKind(DrakeIceField.Kind.PILLAR) - crossStanding() < pillars
                && pillarAt(target.position(), target) != null) {
            stampAim = target.position();
            lastAttack = SnowDrakeAction.ICE_STAMP_L;
            start(SnowDrakeAction.ICE_STAMP_L);
            stampCooldown = enraged ? 120 : 160;
            return true;
        }
        if (!ahead) {
            return false;
        }
        if (breathCooldown == 0 && random.nextFloat() < 0.4F
                && lastAttack != SnowDrakeAction.FROST_BREATH
                && DrakeIceField.get((ServerLevel) level())
                .firstOnSegment(getUUID(), getEyePosition(), chest(target), 0L) == null) {
            startBreath(BreathAim.DIRECT, 0L, target);
            return true;
        }
        if (iceCooldown == 0) {
            /** No room for walls: try again in 40 ticks. */
            List<PlannedWall> walls = planWalls(target);
            if (walls.isEmpty()) {
                iceCooldown = 40;
                return false;
            }
            startRaise(RaiseKind.WALLS, walls);
            iceCooldown = enraged ? 170 : 230;
            return true;
        }
        return false;
    }

    /** Begin a wind-up that raises {@code kind}; {@code walls} are used
     *  only when the kind is {@link RaiseKind#WALLS}. */
    private void startRaise(RaiseKind kind, List<PlannedWall> walls) {
        lastAttack = SnowDrakeAction.ICE_RAISE;
        raiseKind = kind;
        wallPlan = kind == RaiseKind.WALLS ? walls : List.of();
        start(SnowDrakeAction.ICE_RAISE);
    }

    /** Plans a prison around the ground under the target; returns whether
     *  one can be placed. */
    private boolean planPrison(LivingEntity target) {
        BlockPos centre = groundAt(target.position());
        if (centre == null) {
            return false;
        }
        DrakeIceField field = DrakeIceField.get((ServerLevel) level());
        BlockPos anchor = DrakeIceField.prisonAnchor(centre);
        AABB volume = DrakeIceField.volume(DrakeIceField.Kind.PRISON, anchor, Direction.Axis.X);
        for (DrakeIceField.Formation other : field.occupying(getUUID())) {
            if (other.volume().inflate(1).intersects(volume)) {
                return false;
            }
        }
        if (volume.intersects(getBoundingBox().inflate(1))) {
            return false;
        }
        if (!field.canPlace(getUUID(), DrakeIceField.Kind.PRISON, anchor, Direction.Axis.X,
                blockPosition(), level().getGameTime()
                + DrakeIceField.Kind.PRISON.lifetime, true)) {
            return false;
        }
        prisonPlan = centre;
        return true;
    }

    /** A pillar anchor on the ground under {@code at}, or {@code null} if it
     *  would leave the nest radius, overlap ice or the drake, be refused by
     *  the field, or leave no escape beside it. */
    private BlockPos pillarAt(Vec3 at, LivingEntity target) {
        BlockPos anchor = groundAt(at);
        if (anchor == null) {
            return null;
        }
        if (encounterHome != null && nestBound && Vec3.atBottomCenterOf(encounterHome)
                .distanceTo(Vec3.atBottomCenterOf(anchor)) > 24) {
            return null;
        }
        DrakeIceField field = DrakeIceField.get((ServerLevel) level());
        AABB volume = DrakeIceField.volume(DrakeIceField.Kind.PILLAR, anchor, Direction.Axis.X);
        for (DrakeIceField.Formation other : field.occupying(getUUID())) {
            if (other.volume().inflate(1.5).intersects(volume)) {
                return null;
            }
        }
        for (Rising other : rising) {
            if (DrakeIceField.volume(other.kind(), other.anchor(), other.axis())
                    .inflate(1.5).intersects(volume)) {
                return null;
            }
        }
        if (getBoundingBox().inflate(0.5).intersects(volume)) {
            return null;
        }
        if (!field.canPlace(getUUID(), DrakeIceField.Kind.PILLAR, anchor, Direction.Axis.X,
                blockPosition(), level().getGameTime() + DrakeIceField.Kind.PILLAR.lifetime, true)) {
            return null;
        }
        /** The escape check sees the pillar and every formation still rising. */
        if (target != null) {
            Set<BlockPos> extra = new HashSet<>(
                    DrakeIceField.layout(DrakeIceField.Kind.PILLAR, anchor, Direction.Axis.X));
            for (Rising other : rising) {
                extra.addAll(DrakeIceField.layout(other.kind(), other.anchor(), other.axis()));
            }
            BlockPos beside = anchor.relative(Direction.Plane.HORIZONTAL.getRandomDirection(random));
            if (!DrakeTerrainSafety.escapes((ServerLevel) level(), beside, extra, 16)) {
                return null;
            }
        }
        return anchor;
    }

    /** Whether a charge may start: always once the opener is spent or the
     *  fight has run 600 ticks; before that only when one of the drake's
     *  pillars stands along the lane to the target. */
    private boolean chargeBait(LivingEntity target) {
        if (chargedOnce || fightTicks > 600) {
            return true;
        }
        Vec3 from = position();
        Vec3 to = target.position();
        Vec3 lane = to.subtract(from).multiply(1, 0, 1);
        double length = lane.length();
        if (length < 1) {
            return false;
        }
        Vec3 dir = lane.scale(1 / length);
        for (DrakeIceField.Formation f : DrakeIceField.get((ServerLevel) level()).formations(getUUID())) {
            if (f.kind != DrakeIceField.Kind.PILLAR) {
                continue;
            }
            Vec3 v = f.base().subtract(from);
            double along = v.x * dir.x + v.z * dir.z;
            double aside = Math.abs(v.x * dir.z - v.z * dir.x);
            if (along > 3 && along < length + 3 && aside <= 2) {
                return true;
            }
        }
        return false;
    }

    private static Vec3 chest(LivingEntity target) {
        return target.position().add(0, target.getBbHeight() * .6, 0);
    }
}
