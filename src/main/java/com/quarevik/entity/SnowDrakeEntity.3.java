package com.quarevik.entity;
import com.quarevik.combat.AuthoredBossControl;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;

public final class SnowDrakeEntity extends Monster implements GeoEntity, AuthoredBossControl {
    private static final EntityDataAccessor<Long> LAYER_START = SynchedEntityData.defineId(SnowDrakeEntity.class,
            EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Float> TURN_RATE = SynchedEntityData.defineId(SnowDrakeEntity.class,
            EntityDataSerializers.FLOAT);

    private final Map<String, HitTrace> hitTraces = new HashMap<>();

    private final Deque<SnowDrakeTactics.RangedPlan> rangedHistory = new ArrayDeque<>();
    private boolean choosingRangedIce;
    private boolean choosingRangedCandidate;

    private final Set<UUID> layerStruck = new HashSet<>();

    private UUID layerTarget;
    private float layerYaw;
    private int attackCooldown = 20;
    private int chargeCooldown = 160;
    private int roarCooldown;

    private int layerCooldown = 30;

    private int decisionTimer;

    private int pivotCooldown = 20;

    private int pounceCooldown = 120;

    private Vec3 pounceFrom;

    private Vec3 spikeRingCentre;

    private final Set<Long> crossIds = new HashSet<>();
    private boolean engaged;
    private boolean pendingRoar;
    private boolean roaredThisFight;
    private SnowDrakeAction lastAttack = SnowDrakeAction.LOCOMOTION;
    private BlockPos encounterHome;
    private ResourceKey<Level> encounterDimension;
    private int missingTargetTicks;
    private boolean combatActive;
    private boolean returningHome;
    private boolean homeRefacing;
    private boolean nestBound;
    private boolean iceDisplay;
    private int displayCooldown = 40;
    private int iceCooldown = 35;
    private boolean enraged;
    private int ploughCooldown = 80;
    private SnowDrakeAction ploughNext;

    private enum RaiseKind {
        WALLS, PRISON, BARRAGE, HEDGE
    }
    private List<PlannedWall> wallPlan = List.of();
    private final List<Rising> rising = new ArrayList<>();
    private final List<Cue> laterCues = new ArrayList<>();
    private final List<LaterPacket> laterPackets = new ArrayList<>();
    private final List<Shrapnel> shrapnel = new ArrayList<>();

    private long smashFormation;

    private int hiddenTicks;
    private int breathCooldown = 100;
    private int stampCooldown = 40;
    private int shoveCooldown = 200;
    private int prisonCooldown = 300;
    private int circlingTicks;
    private int circleSign;
    private float lastBearing = Float.NaN;
    private boolean prisonFollowUp;

    private final SnowDrakeBreath breath = new SnowDrakeBreath(this);

    private final DrakeSpikes spikes = new DrakeSpikes(this);

    private final DrakeChill chill = new DrakeChill(this);

    final SnowDrakeUltimate ultimate = new SnowDrakeUltimate(this);
    private long shoveFormation;
    private boolean chargedOnce;
    private int fightTicks;
    private SnowDrakeAction strideNext;
    private boolean ringPending;

    private int ringCooldown = 200;
    private long ringFront;
    private Vec3 ringCentre;
    private long slamWall = -1L;
    private int slamCooldown = 120;

    private final Set<Long> ownIceHits = new HashSet<>();
    private int ownIceHitsThisPhase;
    private double lastTargetDistance = -1.0;
    private double retreat;
    private int kiting;

    private enum Combo {
        NONE, VOLLEY, BIND, BARRAGE, HEDGE
    }

    private Combo combo = Combo.NONE;
    private int volleyCooldown = 140;
    private int bindCooldown = 240;
    private int barrageCooldown = 200;
    private int hedgeCooldown = 180;

    private final List<Eruption> eruptions = new ArrayList<>();
    private Vec3 targetVelocity = Vec3.ZERO;
    private Vec3 lastTargetPos;
    private double erratic;
    private float coverScore;

    private int shoveFails;

    private enum Mode {
        HOLD,
        APPROACH,
        STEP_AWAY
    }

    private int smashFails;
    private int approachBan;
    private int tailFlingCooldown = 100;
    private int turnStreak;
    private Mode mode = Mode.HOLD;
    private int modeTicks;
    private int underChestTicks;
    private int stepAwayTicks;
    private int chestCounterCooldown;
    private float turnGoal = Float.NaN;
    private boolean wantRun;
    private boolean direct;
    private int windowWait;
    private boolean turnRight;
    private void resetBattle() {
        DrakeFrostFog.clear(this);
        rangedHistory.clear();
        hitTraces.clear();
        choosingRangedIce = false;
        choosingRangedCandidate = false;
        if (getAction().triggered()) {
            stopTriggeredAnim("main", getAction().animationName());
        }
        ultimate.reset();
        start(SnowDrakeAction.LOCOMOTION);
        setTarget(null);
        setHealth(getMaxHealth());
        roaredThisFight = false;
        pendingRoar = false;
        engaged = false;
        combatActive = false;
        cancelLayer();
        iceDisplay = false;
        displayCooldown = 100;
        DrakeIceField.get((ServerLevel) level()).clear(getUUID(), DrakeIceField.Cause.RESET);
        spikes.clear((ServerLevel) level());
        chill.clear((ServerLevel) level());
        dropStrideWait("the fight reset");
        wallPlan = List.of();
        rising.clear();
        laterCues.clear();
        laterPackets.clear();
        shrapnel.clear();
        abandonSmash();
        abandonShove();
        abandonRing(null);
        abandonSlam(null);
        ringFront = 0L;
        ringCentre = null;
        ringCooldown = 200;
        slamCooldown = 120;
        combo = Combo.NONE;
        eruptions.clear();
        volleyCooldown = 140;
        bindCooldown = 240;
        barrageCooldown = 200;
        hedgeCooldown = 180;
        underChestTicks = 0;
        chestCounterCooldown = 0;
        ploughCooldown = 80;
        ploughNext = null;
        pounceCooldown = 120;
        if (pounceFrom != null) endFlight();
        spikeRingCentre = null;
        clearArena();
        crossIds.clear();
        coverScore = 0F;
        erratic = 0D;
        turnStreak = 0;
        smashFails = 0;
        shoveFails = 0;
        approachBan = 0;
        tailFlingCooldown = 100;
        targetVelocity = Vec3.ZERO;
        lastTargetPos = null;
        breath.reset();
        prisonFollowUp = false;
        iceCooldown = 60;
        breathCooldown = 100;
        stampCooldown = 40;
        shoveCooldown = 200;
        prisonCooldown = 300;
        circlingTicks = 0;
        chargedOnce = false;
        fightTicks = 0;
        ownIceHits.clear();
        ownIceHitsThisPhase = 0;
        setEnraged(false);
        returningHome = true;
        homeRefacing = false;
        missingTargetTicks = 0;
        layerCooldown = 40;
        attackCooldown = 40;
        chargeCooldown = 160;
        roarCooldown = 0;
        kiting = 0;
        retreat = 0D;
        lastTargetDistance = -1D;
        setMode(Mode.HOLD);
    }

    public void setEncounterHome(BlockPos home) {
        this.encounterHome = home.immutable();
        this.encounterDimension = level().dimension();
        this.nestBound = true;
    }

    @Nullable
    private ServerLevel encounterLevel() {
        if (!(level() instanceof ServerLevel server)) {
            return null;
        }
        return encounterDimension != null && !encounterDimension.equals(server.dimension())
                ? server.getServer().getLevel(encounterDimension) : server;
    }

    // Raises a show of ice walls at the nest while a player watches from a distance.
    private void tickIceDisplay() {
        if (getAction() != SnowDrakeAction.LOCOMOTION || displayCooldown > 0 || !onGround()) {
            return;
        }
        if (distanceToSqr(Vec3.atBottomCenterOf(encounterHome)) > 36D) {
            return;
        }
        boolean observer = level().players().stream().anyMatch(p -> validTarget(p)
                && distanceToSqr(p) > 484D
                && distanceToSqr(p) < 3136D
                && hasLineOfSight(p));
        if (!observer || DrakeIceField.get((ServerLevel) level()).count(getUUID()) >= 6) {
            return;
        }
        standStill();
        startRaise(RaiseKind.WALLS, planWalls(null));
        iceDisplay = true;
        displayCooldown = 500;
    }

    // Tracks the target's smoothed velocity, how erratically it moves, whether it backs off or kites,
    // and whether it circles around the drake.
    private void senseTarget(LivingEntity target) {
        Vec3 here = target.position();
        if (lastTargetPos != null && here.distanceToSqr(lastTargetPos) < 9D) {
            Vec3 step = here.subtract(lastTargetPos).multiply(1D, 0D, 1D);
            if (targetVelocity.lengthSqr() > 0.0049D && step.lengthSqr() > 0.0049D
                    && targetVelocity.normalize().dot(step.normalize()) < 0.45D) {
                erratic = Math.min(12D, erratic + 1D);
            }
            targetVelocity = targetVelocity.scale(0.65D).add(step.scale(0.35D));
        }
        erratic *= 0.985D;
        lastTargetPos = here;
        double distance = distanceTo(target);
        if (lastTargetDistance >= 0D) {
            retreat += (distance - lastTargetDistance - retreat) * 0.3D;
        }
        lastTargetDistance = distance;
        if (distance > 9D && hasLineOfSight(target)) {
            kiting++;
        } else {
            kiting = Math.max(0, kiting - 3);
        }
        float bearing = SnowDrakeTactics.yawToward(target.getX() - getX(), target.getZ() - getZ());
        if (!Float.isNaN(lastBearing) && distance >= 4D && distance <= 8D) {
            float turn = SnowDrakeTactics.wrap(bearing - lastBearing);
            int sign = turn > 0.7F ? 1 : turn < -0.7F ? -1 : 0;
            if (sign != 0 && (sign == circleSign || circlingTicks == 0)) {
                circleSign = sign;
                circlingTicks++;
            } else {
                circlingTicks = Math.max(0, circlingTicks - 2);
            }
        } else {
            circlingTicks = Math.max(0, circlingTicks - 2);
        }
        lastBearing = bearing;
    }

    private void tickLocomotion(LivingEntity target) {
        if (target == null) {
            setMode(Mode.HOLD);
            wantRun = false;
            direct = false;
            dropStrideWait("no target");
            return;
        } else if (combo != Combo.NONE && strideNext == null) {
            combo = Combo.NONE;
        }
        if (!engaged) {
            engaged = true;
            pendingRoar = roarCooldown == 0 && !roaredThisFight;
        }
        modeTicks++;
        Vec3 d = target.position().subtract(position());
        SnowDrakeTactics.Local local = SnowDrakeTactics.local(d.x, d.z, getYRot());
        boolean sight = hasLineOfSight(target);
        if (pendingRoar) {
            standStill();
            if (Math.abs(local.angle()) <= 35D) {
                pendingRoar = false;
                roarCooldown = 400;
                roaredThisFight = true;
                start(SnowDrakeAction.ROAR);
            } else {
                startTurn(local.angle() > 0D);
            }
            return;
        }
        if (prisonFollowUp && tickPrisonFollowUp(target)) {
            return;
        }
        if (ringPending && tickRingApproach(target, local)) {
            return;
        }
        if (slamWall >= 0L && tickSlamApproach(target)) {
            return;
        }
        if (strideNext != null && tickStrideWait(target, local)) {
            return;
        }
        if (ringFront != 0L && attackCooldown == 0 && slamCooldown == 0
                && layerAge(0F) < 0D && insideRing(target)
                && beginSlam(ringFront, "into the ring") && tickSlamApproach(target)) {
            return;
        }
        if (smashFormation != 0L && tickSmashApproach(target)) {
            return;
        }
        if (shoveFormation != 0L && tickShoveApproach(target)) {
            return;
        }
        if (hiddenTicks > 0 && attackCooldown == 0 && layerAge(0F) < 0D
                && answerCloseCover(target)) {
            return;
        }
        if (hiddenTicks >= 60 && attackCooldown == 0 && layerAge(0F) < 0D
                && answerCover(target)) {
            return;
        }
        if (attackCooldown == 0 && layerAge(0F) < 0D && decisionTimer == 0
                && chooseElevatedIce(target, local, sight)) {
            return;
        }
        if (attackCooldown == 0 && layerAge(0F) < 0D && mode == Mode.STEP_AWAY
                && chooseMelee(target, local, sight)) {
            setMode(Mode.HOLD);
            return;
        }
        if (attackCooldown == 0 && layerAge(0F) < 0D && mode != Mode.STEP_AWAY) {
            if (sight
                    && !enraged
                    && getHealth() <= getMaxHealth() * 0.5F
                    && !SnowDrakeUltimate.available()) {
                setEnraged(true);
                ownIceHitsThisPhase = 0;
                iceCooldown = 0;
                start(SnowDrakeAction.ROAR);
                return;
            }
            if (chooseMelee(target, local, sight)) {
                return;
            }
            if (decisionTimer == 0 && chooseRanged(target, local, sight)) {
                return;
            }
        }
        // The moving bite is a head-only layer played over the current locomotion.
        if (mode != Mode.STEP_AWAY
                && layerCooldown == 0
                && layerAge(0F) < 0D
                && sight
                && target.getY() - getY() <= 1.5D
                && SnowDrakeTactics.moveBite(local)) {
            entityData.set(LAYER_START, level().getGameTime());
            layerTarget = target.getUUID();
            layerYaw = getYRot();
            layerStruck.clear();
            layerCooldown = 32 + random.nextInt(16);
            attackCooldown = Math.max(attackCooldown, 12);
            SnowDrakeAiLog.event(this, "layer", SnowDrakeAction.BITE, target,
                    "the moving bite (head only)");
        }
        if (decisionTimer == 0) {
            decisionTimer = 5;
            if (attackCooldown == 0 && layerAge(0F) < 0D && sight && mode != Mode.STEP_AWAY
                    && target.getY() - getY() <= 1.5D) {
                SnowDrakeTactics.Situation situation = new SnowDrakeTactics.Situation(roarCooldown == 0, retreat, kiting, random.nextDouble(), lastAttack, cornered(target), jinking());
                SnowDrakeTactics.Plan plan = SnowDrakeTactics.heavy(local, situation);
                if (plan != SnowDrakeTactics.Plan.NONE) {
                    if (plan == SnowDrakeTactics.Plan.ROAR) {
                        roarCooldown = 400;
                    }
                    lastAttack = plan.action();
                    start(plan.action());
                    return;
                }
            }
        }
        // A target pressed under the chest gets a side swat, a hedge of ice, or the drake holds still.
        if (mode != Mode.STEP_AWAY && layerAge(0F) < 0D && target.getY() - getY() <= 1.5D
                && SnowDrakeTactics.underChest(local)) {
            if (++underChestTicks >= 8) {
                underChestTicks = 0;
                boolean side = Math.abs(local.right()) >= 1.5D
                        && SnowDrakeAction.PIVOT_CLAW_L.authored();
                boolean swatSoon = side && attackCooldown <= 20
                        && pivotCooldown <= 20;
                if (swatSoon && (attackCooldown > 0 || pivotCooldown > 0)) {
                    underChestTicks = 7;
                    setMode(Mode.HOLD);
                    standStill();
                    return;
                }
                if (attackCooldown > 0) {
                    underChestTicks = 7;
                    setMode(Mode.HOLD);
                    standStill();
                    return;
                }
                if (attackCooldown == 0 && pivotCooldown == 0
                        && side) {
                    SnowDrakeAction swat = local.right() > 0D ? SnowDrakeAction.PIVOT_CLAW_L
                            : SnowDrakeAction.PIVOT_CLAW_R;
                    pivotCooldown = 30 + random.nextInt(10);
                    lastAttack = swat;
                    SnowDrakeAiLog.event(this, "plan", swat, target,
                            "pressed under the chest at a side");
                    start(swat);
                    return;
                }
                if (chestCounterCooldown == 0 && SnowDrakeAction.ICE_RAISE.authored()
                        && SnowDrakeAction.BODY_SLAM_L.authored()) {
                    chestCounterCooldown = 120;
                    startHedge(target, true);
                    return;
                }
                underChestTicks = 7;
                setMode(Mode.HOLD);
                standStill();
                return;
            }
        } else {
            underChestTicks = 0;
        }

        switch (mode) {
            case HOLD, APPROACH -> {
                boolean approach = !sight
                        || SnowDrakeTactics.approach(local, mode == Mode.APPROACH);
                if (mode == Mode.APPROACH && !approach && modeTicks < 10) {
                    approach = true;
                }
                if (approach) {
                    // Turn in place first when the target is well off to the side and near.
                    if (Math.abs(local.angle()) > 65D && layerAge(0F) < 0D
                            && local.distance() < 12D) {
                        standStill();
                        setMode(Mode.HOLD);
                        startTurn(local.angle() > 0D);
                        return;
                    }
                    setMode(Mode.APPROACH);
                    chase(target, local);
                } else {
                    setMode(Mode.HOLD);
                    standStill();
                    Vec3 going = predict(target, 6);
                    int side = SnowDrakeTactics.turn(SnowDrakeTactics.local(going.x - getX(),
                            going.z - getZ(), getYRot()), false);
                    // Don't reverse a turn that has only just started.
                    if (side != 0 && level().getGameTime() - turnStartedAt < 12 && (side > 0) != turnRight) {
                        side = 0;
                    }
                    boolean waiting = windowWait < 12 && windowComing(target);
                    if (waiting) {
                        windowWait++;
                    }
                    if (side != 0 && layerAge(0F) < 0D && !waiting
                            && local.distance() >= 2.6D) {
                        windowWait = 0;
                        startTurn(side > 0);
                    }
                }
            }
            case STEP_AWAY -> {
                if (--stepAwayTicks > 0 && !(local.distance() > 11D)) {
                    wantRun = false;
                    getNavigation().stop();
                    Vec3 ahead = position().add(SnowDrakeTactics.offset(getYRot(), 4D, 0D));
                    getMoveControl().setWantedPosition(ahead.x, ahead.y, ahead.z, 1D);
                } else {
                    setMode(Mode.HOLD);
                }
            }
            default -> {
            }
        }
    }

    private void setMode(Mode next) {
        if (mode != next) {
            mode = next;
            modeTicks = 0;
        }
    }

    private void startStepAway(SnowDrakeTactics.Local local) {
        boolean right = local.right() < 0D || local.right() == 0D && random.nextBoolean();
        stepAwayTicks = 36 + random.nextInt(16);
        setMode(Mode.STEP_AWAY);
        turnGoal = getYRot() + (right ? 90 : -90);
        start(right ? SnowDrakeAction.TURN_LOOP_L : SnowDrakeAction.TURN_LOOP_R);
    }

    private void startTurn(boolean right) {
        turnGoal = Float.NaN;
        SnowDrakeAction loop = right ? SnowDrakeAction.TURN_LOOP_L : SnowDrakeAction.TURN_LOOP_R;
        start(loop);
        LivingEntity target = getTarget();
        // Turn faster when the target is close.
        boolean near = target != null && distanceTo(target) <= 8D;
        entityData.set(TURN_RATE, near ? 1.6F : 1F);
        turnRight = right;
        turnStartedAt = level().getGameTime();
        if (target != null) {
            SnowDrakeAiLog.event(this, "turn", loop, target,
                    String.format(Locale.ROOT, "%.0f deg off, x%.1f",
                            SnowDrakeTactics.local(target.getX() - getX(), target.getZ() - getZ(), getYRot()).angle(),
                            turnRate()));
        }
    }

    // Whether the target is about to walk into reach of a pivot or a heavy attack, so turning can wait.
    private boolean windowComing(LivingEntity target) {
        if (attackCooldown > 6
                || layerAge(0F) >= 0D
                || !hasLineOfSight(target)
                || target.getY() - getY() > 1.5D) {
            return false;
        }
        Vec3 going = predict(target, 6);
        if (going.distanceToSqr(target.position()) < 0.25D) {
            return false;
        }
        SnowDrakeTactics.Local ahead = SnowDrakeTactics.local(going.x - getX(), going.z - getZ(), getYRot());
        if (ahead.distance() > 7.5D) {
            return false;
        }
        if (pivotCooldown <= 6
                && SnowDrakeTactics.pivot(ahead, false, lastAttack, 0.5D) != SnowDrakeTactics.Pivot.NONE) {
            return true;
        }
        SnowDrakeTactics.Plan plan = SnowDrakeTactics.heavy(ahead, new SnowDrakeTactics.Situation(false, retreat, kiting, 0.5D, lastAttack, cornered(target), jinking()));
        return switch (plan) {
            case BITE,
                    DOUBLE_BITE,
                    SLAM_L,
                    SLAM_R,
                    TAIL_SWEEP_L,
                    TAIL_SWEEP_R,
                    TAIL_SLAM_L,
                    TAIL_SLAM_R,
                    MAUL ->
                true;
            default -> false;
        };
    }

    private long turnStartedAt = Long.MIN_VALUE / 4;
    private static final double BIND_GAP = 1.2;
    private boolean barrageLances;
    private boolean hedgeRound;
    private static final double TAIL_FLING_SPEED = 1.4;
    static final double LIFT_CAP = 0.72D;
}
