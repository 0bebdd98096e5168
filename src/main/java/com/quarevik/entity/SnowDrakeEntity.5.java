package com.quarevik.entity;
import com.quarevik.combat.AuthoredBossControl;
import com.quarevik.network.DrakeIcePayload;
import com.quarevik.registry.SnowDrakeSounds;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;

public final class SnowDrakeEntity extends Monster implements GeoEntity, AuthoredBossControl {
    private static final EntityDataAccessor<Integer> ACTION =
            SynchedEntityData.defineId(SnowDrakeEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> START =
            SynchedEntityData.defineId(SnowDrakeEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Integer> LEAD =
            SynchedEntityData.defineId(SnowDrakeEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> LAYER_START =
            SynchedEntityData.defineId(SnowDrakeEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Float> SHIFT =
            SynchedEntityData.defineId(SnowDrakeEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> TURN_RATE =
            SynchedEntityData.defineId(SnowDrakeEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> ULT_RATE =
            SynchedEntityData.defineId(SnowDrakeEntity.class, EntityDataSerializers.FLOAT);

    private final Map<String, Set<UUID>> struck = new HashMap<>();
    private double footSlide;
    private boolean holdAim;
    private Vec3 pounceFrom;
    private UUID actionTarget;
    private boolean enraged;
    private Vec3 terrainAim;

    private record PlannedWall(BlockPos anchor, Direction.Axis axis) {}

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

        /** Own lifetime when set, otherwise the kind's default. */
        int lifetime() {
            return life > 0 ? life : kind.lifetime;
        }
    }

    private record Cue(long tick, Vec3 at, SoundEvent sound, float volume) {}

    private enum RaiseKind {
        WALLS,
        PRISON,
        BARRAGE,
        HEDGE
    }

    private List<PlannedWall> wallPlan = List.of();
    private RaiseKind raiseKind = RaiseKind.WALLS;
    private BlockPos prisonPlan;
    private final List<Rising> rising = new ArrayList<>();
    private final List<Cue> laterCues = new ArrayList<>();
    private long smashFormation;
    private boolean chargeBlocked;
    private Vec3 stampAim;
    private final SnowDrakeBreath breath = new SnowDrakeBreath(this);
    final SnowDrakeUltimate ultimate = new SnowDrakeUltimate(this);
    private long chargeIce;
    private SnowDrakeAction strideNext;
    private int strideWait;
    private float slamHeading;

    private Combo combo = Combo.NONE;
    private int turnStreak;
    private int windowWait;

    /** Whether the body can travel the given distance ahead (up to twenty blocks) without hitting blocks or losing the floor. */
    private boolean clearLane(double distance) {
        Vec3 dir = SnowDrakeTactics.offset(getYRot(), 1.0, 0.0);
        AABB body = getBoundingBox().inflate(-0.05, -0.02, -0.05);
        for (double s = 1.0; s < Math.min(distance, 20.0); s += 1.0) {
            AABB ahead = body.move(dir.scale(s));
            for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(ahead.minX, ahead.minY, ahead.minZ),
                    BlockPos.containing(ahead.maxX, ahead.maxY, ahead.maxZ))) {
                if (level().hasChunkAt(pos) && level().getWorldBorder().isWithinBounds(pos)) {
                    for (AABB shape : level().getBlockState(pos).getCollisionShape(level(), pos).toAabbs()) {
                        if (shape.move(pos).intersects(ahead)) {
                            return false;
                        }
                    }
                    continue;
                }
                return false;
            }
            BlockPos floor = BlockPos.containing(position().add(dir.scale(s)).add(0.0, -0.2, 0.0));
            if (!level().hasChunkAt(floor) || !level().hasChunkAt(floor.below())) {
                return false;
            }
            if (!level().getBlockState(floor).isSolid() && !level().getBlockState(floor.below()).isSolid()) {
                return false;
            }
        }
        return true;
    }

    private void start(SnowDrakeAction next) {
        if (strideNext == null && waitForStride(next)) {
            return;
        }
        int lead = getAction() == SnowDrakeAction.CHARGE ? 1 : 4;
        if (next == SnowDrakeAction.CHARGE) {
            lead = 1;
        }
        begin(next, lead, 0.0);
    }

    /** Switches to the next action with the given transition length and clip shift, resetting per-action state. */
    void begin(SnowDrakeAction next, int lead, double shift) {
        SnowDrakeAction current = getAction();
        if (current == SnowDrakeAction.POUNCE && next != SnowDrakeAction.POUNCE && pounceFrom != null) {
            endFlight();
        }
        double was = Math.max(((DrakeMoveControl) moveControl).speed,
                Math.hypot(getDeltaMovement().x, getDeltaMovement().z));
        if (strideNext != null && next != SnowDrakeAction.LOCOMOTION) {
            if (next != strideNext) {
                SnowDrakeAiLog.event(this, "abandon", strideNext, getTarget(),
                        "cut by " + next.name() + ", " + strideWait + " ticks");
            }
            strideNext = null;
        }
        holdAim = false;
        footSlide = 0.0;
        if (next.attack() && !current.charge() && (!current.plough() || !next.plough())) {
            actionTarget = getTarget() == null ? null : getTarget().getUUID();
        }
        if (next.attack()) {
            turnStreak = 0;
            windowWait = 0;
        }
        if (next == SnowDrakeAction.LOCOMOTION || next == SnowDrakeAction.DEATH) {
            actionTarget = null;
        }
        entityData.set(LEAD, lead);
        entityData.set(SHIFT, (float) shift);
        entityData.set(TURN_RATE, 1.0F);
        entityData.set(ULT_RATE, 1.0F);
        entityData.set(ACTION, next.ordinal());
        entityData.set(START, level().getGameTime());
        if ((!current.charge() || !next.charge()) && (!current.plough() || !next.plough())) {
            struck.clear();
        }
        terrainAim = null;
        if (next != SnowDrakeAction.ICE_RAISE) {
            wallPlan = List.of();
            raiseKind = RaiseKind.WALLS;
        }
        if (next != SnowDrakeAction.CHARGE_END && next != SnowDrakeAction.CHARGE_BLOCKED) {
            chargeBlocked = false;
        }
        getNavigation().stop();
        if (current == SnowDrakeAction.CHARGE && next != SnowDrakeAction.CHARGE || lead == 0 && next.triggered()) {
            ((DrakeMoveControl) moveControl).speed = 0.0;
            setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
        }
        if (next != SnowDrakeAction.LOCOMOTION && entityData.get(LAYER_START) >= 0L) {
            cancelLayer();
        }
        if (next.triggered()) {
            triggerAnim("main", lead == 0 && next.zeroEntry() ? next.animationName() + "@0" : next.animationName());
        }
        if (SnowDrakeAiLog.on() && next != current
                && (next.attack() || next.topple() || next == SnowDrakeAction.ROAR || next == SnowDrakeAction.STAGGER)
                && (!current.charge() || !next.charge()) && (!current.plough() || !next.plough())) {
            SnowDrakeAiLog.event(this, "start", next, getTarget(),
                    "from " + current.name() + " at " + String.format(Locale.ROOT, "%.3f b/t", was)
                    + (lead == 0 && next.ploughEntry()
                    ? String.format(Locale.ROOT, ", at the plough's frame %d (+%.2f t), no transition",
                    next.clip().enterPloughFrame(), shift)
                    : lead == 0
                    ? String.format(Locale.ROOT, ", stride entry at walk frame %d (+%.2f t), no transition",
                    next.clip().enterWalkFrame(), shift)
                    : ", transition " + lead + " t"));
        }
    }

    /** Runs one tick of the current action: aiming, hits, effects, and ending it when its clip is done. */
    private void tickAction(SnowDrakeAction action, int age, LivingEntity target) {
        if (action.ultimate()) {
            ultimate.tick(action, age, target);
            return;
        }
        SnowDrakeMotion.Clip clip = action.clip();
        int t = age - entityData.get(LEAD);
        if (action.attack()) {
            target = lockedTarget();
        }
        if (action == SnowDrakeAction.ICE_SMASH_L && tracking(action, clip, t)) {
            DrakeIceField.Formation wall = DrakeIceField.get((ServerLevel) level()).formation(smashFormation);
            if (wall != null) {
                Vec3 aim = wall.base();
                float goal = SnowDrakeTactics.yawToward(aim.x - getX(), aim.z - getZ()) - smashAim();
                setYRot(SnowDrakeTactics.approachYaw(getYRot(), goal, 3.0F));
            }
        } else if (target != null && !holdAim && tracking(action, clip, t)) {
            Vec3 aim = terrainAim != null ? terrainAim : target.position();
            if (terrainAim == null && leads(action) && !clip.hits().isEmpty()) {
                aim = predict(target, Math.max(0, nextContact(clip, t) - Math.max(0, t)) / 2);
            }
            float goal = SnowDrakeTactics.aimYaw(action, SnowDrakeTactics.yawToward(aim.x - getX(), aim.z - getZ()));
            float rate = action == SnowDrakeAction.ROAR ? 2.0F : action == SnowDrakeAction.MAUL ? 6.0F : 3.0F;
            if (action.pivot() || action.bodySlam() || action.tailAttack()) {
                // Correct the goal by the angle between the root's heading and the clip's point of contact.
                double[] root = clip.root(Math.max(0.0, t - actionShift()));
                double[] meet = pivotAim(clip);
                double psi = Math.toRadians(root[2]);
                double df = meet[0] - root[0];
                double dr = meet[1] - root[1];
                goal -= (float) Math.toDegrees(Math.atan2(-df * Math.sin(psi) + dr * Math.cos(psi),
                        df * Math.cos(psi) + dr * Math.sin(psi)));
                rate = 4.0F;
            }
            if (!action.pivot() && !action.tailAttack()) {
                setYRot(SnowDrakeTactics.approachYaw(getYRot(), goal, rate));
            } else {
                turnAboutFeet(clip, t, SnowDrakeTactics.approachYaw(getYRot(), goal, rate) - getYRot());
            }
        }
        if (action == SnowDrakeAction.FROST_BREATH) {
            aimBreath(clip, t, target);
        }
        if (t >= 0) {
            boolean harmless = action.iceRaise() || action == SnowDrakeAction.ICE_STAMP_L
                    || action == SnowDrakeAction.FROST_BREATH || action == SnowDrakeAction.SHOVE_L
                    || action == SnowDrakeAction.CHARGE_CRASH || action == SnowDrakeAction.CHARGE_BLOCKED
                    || action == SnowDrakeAction.CHARGE_END && chargeBlocked;
            if (action == SnowDrakeAction.PLOUGH_START && t >= clip.phaseStart("launch", 9) - 1
                    || action.ploughSlam() && t <= clip.phaseEnd("plow", 13)) {
                shoveLane((ServerLevel) level(), getYRot());
            }
            if (action.bodySlam() && dashClip() && t >= clip.phaseStart("flight", 12) - 1 && t <= contactTick(clip) + 2) {
                shoveLane((ServerLevel) level(), slamHeading);
            }
            for (SnowDrakeMotion.Hit hit : harmless ? List.<SnowDrakeMotion.Hit>of() : clip.hits()) {
                strike(action, hit, clip, t);
            }
            cues(action, clip, t);
            if (action.iceRaise() && t == raiseContact(clip)) {
                launchColdLines(clip, t);
            }
            if (action == SnowDrakeAction.ICE_STAMP_L && t == stampDrag(clip)) {
                launchCrack(clip, t);
            }
            if (action == SnowDrakeAction.ICE_SMASH_L) {
                tickSmash(clip, t);
            }
            if (action == SnowDrakeAction.FROST_BREATH) {
                tickBreath(clip, t, target);
            }
            if ((action == SnowDrakeAction.TAIL_SLAM_L || action == SnowDrakeAction.TAIL_SLAM_R)
                    && t == impactTick(clip)) {
                tailSlamImpact(action, clip, t);
            }
            if (action == SnowDrakeAction.SHOVE_L) {
                tickShove(clip, t);
            }
            if (action == SnowDrakeAction.ICE_RING) {
                tickRing(clip, t);
            }
            if (action.bodySlam()) {
                tickSlam(clip, t);
            }
            if (action.ploughSlam()) {
                tickPloughSlam(clip, t);
            }
            if (action == SnowDrakeAction.POUNCE) {
                tickPounce(clip, t, target);
            }
            if (action == SnowDrakeAction.PLOUGH_START && t == clip.phaseStart("launch", 12)) {
                burst(position().add(SnowDrakeTactics.offset(getYRot(), -2.4, 0.0)), 24);
                playSound(SnowDrakeSounds.VOICE_SHOUT.get(), 2.8F, 1.0F);
                playSound(SoundEvents.RAVAGER_STEP, 2.6F, 0.4F);
            }
            if ((action == SnowDrakeAction.CHARGE_CRASH || action == SnowDrakeAction.CHARGE_BLOCKED) && chargeIce != 0L
                    && t == iceContact(clip)) {
                burstChargeIce(clip, t);
            }
            carryRoot(clip, t);
        }
        yBodyRot = getYRot();
        if (action == SnowDrakeAction.DEATH) {
            return;
        }
        if (action == SnowDrakeAction.FROST_BREATH && gustSpent(clip, t)) {
            breath.end((ServerLevel) level(), mouth(clip, t), level().getGameTime());
            SnowDrakeAiLog.event(this, "gust", action, getTarget(),
                    "its ice has gone, beam tick " + (t - breathStart(clip)));
            begin(SnowDrakeAction.FROST_GUST_END, 0, 0.0);
            return;
        }
        int cut = comboCut(action, clip);
        if (cut > 0 && t == cut && t + 1 < action.duration()) {
            finish(action);
            return;
        }
        if (t + 1 >= action.duration()) {
            finish(action);
        }
    }

    /** The tick at which the current combo cuts this action short, or zero when it plays out in full. */
    private int comboCut(SnowDrakeAction action, SnowDrakeMotion.Clip clip) {
        if (!action.authored()) {
            return 0;
        }
        return switch (combo) {
            case VOLLEY -> action == SnowDrakeAction.ICE_STAMP_L ? clip.phaseStart("recover", -1) + 1
                    : action == SnowDrakeAction.SLAM_R && enraged ? clip.phaseEnd("after", -1) : 0;
            case HEDGE -> action == SnowDrakeAction.ICE_RAISE ? clip.phaseStart("recover", -1) : 0;
            default -> 0;
        };
    }

    /** The tick at which the claws meet the ground in an ice raise. */
    private static int raiseContact(SnowDrakeMotion.Clip clip) {
        double[] anchor = clip.point("claw_L");
        if (anchor != null) {
            return (int) anchor[0];
        }
        return clip.hits().isEmpty() ? 15 : clip.hits().get(0).contact() + 1;
    }

    /** Where the claws touch the ground, between both claws when the clip marks them. */
    private Vec3 raiseClaws(SnowDrakeMotion.Clip clip, int t) {
        double[] left = clip.point("claw_L");
        double[] right = clip.point("claw_R");
        if (left != null && right != null) {
            double forward = (left[1] + right[1]) * 0.5;
            double side = (left[2] + right[2]) * 0.5;
            return clipPoint(clip, t, forward, side, 0.0);
        }
        double[] ground = clip.point("ground");
        if (ground != null) {
            return clipPoint(clip, t, ground[1], ground[2], 0.0);
        }
        SnowDrakeMotion.Sample sample =
                clip.hits().isEmpty() ? null : clip.hits().get(0).at(t);
        if (sample != null) {
            return clipPoint(clip, t, sample.forward(), sample.right(), 0.0);
        }
        return position().add(SnowDrakeTactics.offset(getYRot(), 4.9, 1.3));
    }

    /** The claw nearer to the given point, so its wall runs from there. */
    private Vec3 nearerClaw(SnowDrakeMotion.Clip clip, int t, Vec3 to) {
        double[] left = clip.point("claw_L");
        double[] right = clip.point("claw_R");
        if (left != null && right != null) {
            Vec3 l = clipPoint(clip, t, left[1], left[2], 0.0);
            Vec3 r = clipPoint(clip, t, right[1], right[2], 0.0);
            return l.distanceToSqr(to) <= r.distanceToSqr(to) ? l : r;
        }
        return raiseClaws(clip, t);
    }

    /** Sends the cold lines of the planned raise (barrage, hedge, prison or walls) out from the claws. */
    private void launchColdLines(SnowDrakeMotion.Clip clip, int t) {
        long now = level().getGameTime();
        ServerLevel server = (ServerLevel) level();
        if (raiseKind == RaiseKind.BARRAGE) {
            scheduleBarrage(raiseClaws(clip, t), now);
            return;
        }
        if (raiseKind == RaiseKind.HEDGE) {
            raiseHedge(now);
            return;
        }
        if (raiseKind == RaiseKind.PRISON && prisonPlan != null) {
            Vec3 claw = raiseClaws(clip, t);
            Vec3 centre = Vec3.atBottomCenterOf(prisonPlan);
            double distance = Math.hypot(centre.x - claw.x, centre.z - claw.z);
            int travel = coldTravel(distance, 5, 14);
            int seed = random.nextInt();
            BlockPos anchor = DrakeIceField.prisonAnchor(prisonPlan);
            long close = now + travel + 8;
            rising.add(new Rising(DrakeIceField.Kind.PRISON, anchor, Direction.Axis.X,
                    close, blockPosition(), seed, claw));
            DrakeIcePayload.sendNear(server, claw, 64.0, DrakeIcePayload.coldLine(DrakeIceField.Kind.PRISON,
                    anchor, Direction.Axis.X, claw, close, seed));
            for (int i = 0; i < 3; i++) {
                laterCues.add(new Cue(now + travel + i * 8, centre.add(0, 0.3, 0),
                        SnowDrakeSounds.PRISON_RING.get(), 1.6f));
            }
            prisonPlan = null;
            return;
        }
        for (PlannedWall wall : wallPlan) {
            Vec3 base = Vec3.atBottomCenterOf(wall.anchor());
            Vec3 claw = nearerClaw(clip, t, base);
            double distance = Math.hypot(base.x - claw.x, base.z - claw.z);
            int travel = coldTravel(distance, 5, 14);
            int seed = random.nextInt();
            rising.add(new Rising(DrakeIceField.Kind.WALL, wall.anchor(), wall.axis(),
                    now + travel, blockPosition(), seed, claw));
            DrakeIcePayload.sendNear(server, claw, 64.0, DrakeIcePayload.coldLine(
                    DrakeIceField.Kind.WALL, wall.anchor(), wall.axis(), claw, now + travel, seed));
        }
        wallPlan = List.of();
    }

    /** How long a cold line takes to cover the distance, in ticks, clamped to the given range. */
    private static int coldTravel(double distance, int min, int max) {
        return Math.clamp((int) Math.round(distance * 1.2), min, max);
    }

    /** The tick at which the stamp's drag ends. */
    private static int stampDrag(SnowDrakeMotion.Clip clip) {
        double[] end = clip.point("drag_end");
        if (end != null) {
            return (int) end[0];
        }
        return clip.hits().isEmpty() ? 20 : clip.hits().get(0).contact() + 6;
    }

    /** Sends a crack from the drag's end toward the stamp aim; it raises a pillar there unless a formation blocks it. */
    private void launchCrack(SnowDrakeMotion.Clip clip, int t) {
        if (stampAim == null) {
            return;
        }
        ServerLevel server = (ServerLevel) level();
        long now = server.getGameTime();
        double[] end = clip.point("drag_end");
        Vec3 from;
        if (end != null) {
            from = clipPoint(clip, t, end[1], end[2], 0.0);
        } else {
            SnowDrakeMotion.Sample sample =
                    clip.hits().isEmpty() ? null : clip.hits().get(0).at(Math.min(t, clip.hits().get(0).to()));
            from = sample != null ? clipPoint(clip, t, sample.forward(), sample.right(), 0.0)
                    : position().add(SnowDrakeTactics.offset(getYRot(), 3.0, 1.8));
        }
        Vec3 aim = new Vec3(stampAim.x, from.y, stampAim.z);
        int seed = random.nextInt();
        DrakeIceField field = DrakeIceField.get(server);
        DrakeIceField.Formation block = field.firstOnSegment(getUUID(), from.add(0, 0.4, 0),
                aim.add(0, 0.4, 0), 0L);
        BlockPos anchor = block == null ? pillarAt(stampAim, lockedTarget()) : null;
        Vec3 end2 = block != null ? block.volume().clip(from.add(0, 0.4, 0), aim.add(0, 0.4, 0))
                .orElse(aim).add(0, -0.4, 0)
                : anchor != null ? Vec3.atBottomCenterOf(anchor) : aim;
        double distance = Math.hypot(end2.x - from.x, end2.z - from.z);
        int travel = coldTravel(distance, 4, 12);
        BlockPos lineEnd = anchor != null ? anchor : BlockPos.containing(end2.x, from.y + 0.01, end2.z);
        DrakeIcePayload.sendNear(server, from, 64.0, DrakeIcePayload.coldLine(DrakeIceField.Kind.PILLAR,
                lineEnd, Direction.Axis.X, from, now + travel,
                block != null ? (-(1) - Math.abs(seed % 1000)) : seed));
        if (anchor != null) {
            rising.add(new Rising(DrakeIceField.Kind.PILLAR, anchor, Direction.Axis.X,
                    now + travel, blockPosition(), seed, from));
            Vec3 centre = Vec3.atBottomCenterOf(anchor);
            scheduleCross(centre, SnowDrakeTactics.yawToward(centre.x - getX(), centre.z - getZ()), now + travel);
        } else if (block != null) {
            laterCues.add(new Cue(now + travel, end2.add(0, 0.5, 0), SnowDrakeSounds.BREATH_FROST.get(), 1.4f));
        }
        stampAim = null;
    }
}
