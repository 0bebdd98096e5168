package com.quarevik.entity;
import com.quarevik.combat.AuthoredBossControl;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;

public final class SnowDrakeEntity extends Monster implements GeoEntity, AuthoredBossControl {
    private static final EntityDataAccessor<Integer> LEAD = SynchedEntityData.defineId(SnowDrakeEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> SHIFT = SynchedEntityData.defineId(SnowDrakeEntity.class, EntityDataSerializers.FLOAT);

    private enum Mode {
        HOLD,
        APPROACH,
        STEP_AWAY
    }

    private int attackCooldown = 20;
    private int chargeCooldown = 160;
    private int roarCooldown;
    private int layerCooldown = 30;
    private int decisionTimer;
    private int pounceCooldown = 120;
    private boolean pounceLanded;
    private boolean pendingRoar;
    private boolean roaredThisFight;
    private SnowDrakeAction lastAttack = SnowDrakeAction.LOCOMOTION;
    private double chargeTravel;
    private double chargeLimit;
    private float chargeYaw;
    private int rearPressureTicks;
    private boolean returningHome;
    private boolean homeRefacing;
    private boolean iceDisplay;
    private boolean enraged;
    private int ploughCooldown = 80;
    private double ploughTravel;
    private float ploughYaw;
    private SnowDrakeAction ploughNext;
    private String ploughWhy = "";
    private int breathCooldown = 100;
    private final SnowDrakeBreath breath = new SnowDrakeBreath(this);
    private final DrakeSpikes spikes = new DrakeSpikes(this);
    private final DrakeChill chill = new DrakeChill(this);
    private double chargeStep = 0.25;
    private boolean chargedOnce;
    private long ringFront;
    private long slamWall = -1;

    private enum Combo {
        NONE,
        VOLLEY,
        BIND,
        BARRAGE,
        HEDGE
    }

    private Combo combo = Combo.NONE;
    private double erratic;
    private float coverScore;
    private int turnStreak;
    private double retreat;
    private int kiting;
    private Mode mode = Mode.HOLD;
    private float turnGoal = Float.NaN;
    private int windowWait;

    private void finish(SnowDrakeAction done) {
        if (done.attack() || done.topple() || done == SnowDrakeAction.ROAR || done == SnowDrakeAction.STAGGER) {
            SnowDrakeAiLog.event(this, "done", done, getTarget(), "");
        }
        if (done == SnowDrakeAction.CHARGE_START) {
            chargeTravel = 0.0;
            chargeYaw = getYRot();
            chargedOnce = true;
            start(SnowDrakeAction.CHARGE);
            return;
        }
        if (done == SnowDrakeAction.PLOUGH_START) {
            ploughTravel = 0.0;
            ploughYaw = getYRot();
            ploughNext = null;
            begin(SnowDrakeAction.PLOUGH, 0, 1.0 + actionShift());
            return;
        }
        if (done == SnowDrakeAction.FROST_BREATH && breath.last() != null) {
            breath.end((ServerLevel) level(), getEyePosition(), level().getGameTime());
        }
        if (done.bodySlam()) {
            if (slamWall > 0 && slamWall == ringFront) {
                ringFront = 0;
            }
            slamWall = -1;
        }
        boolean wasDisplay = iceDisplay;
        if (combo != Combo.NONE && continueCombo(done)) {
            decisionTimer = 2;
            return;
        }
        start(SnowDrakeAction.LOCOMOTION);
        iceDisplay = false;
        if (wasDisplay) {
            returningHome = true;
            homeRefacing = false;
        }
        decisionTimer = 2;
        setMode(Mode.HOLD);
        int rest = switch (done) {
            case BITE, SLAM_L, SLAM_R, DOUBLE_BITE, PIVOT_BITE_L, PIVOT_BITE_R -> 8 + random.nextInt(8);
            case ICE_SMASH_L, SHOVE_L -> 12 + random.nextInt(6);
            case ICE_STAMP_L -> 10 + random.nextInt(6);
            case FROST_BREATH -> 12 + random.nextInt(6);
            case PIVOT_CLAW_L, PIVOT_CLAW_R, TAIL_SWEEP_L, TAIL_SWEEP_R -> 8 + random.nextInt(6);
            case HIP_CHECK_L, HIP_CHECK_R -> 8 + random.nextInt(6);
            case TAIL_SLAM_L, TAIL_SLAM_R, MAUL -> 8 + random.nextInt(6);
            case POUNCE -> 6 + random.nextInt(6);
            case BODY_SLAM_L, BODY_SLAM_R -> 12 + random.nextInt(6);
            case ROAR -> 6;
            case ICE_RAISE_L, ICE_RAISE_R, ICE_RAISE -> 14;
            case ICE_RING -> 6;
            case PLOUGH_SLAM_L, PLOUGH_SLAM_R -> 10 + random.nextInt(6);
            case FROST_GUST_END -> 12 + random.nextInt(6);
            case PLOUGH_END -> 16;
            case PLOUGH_DRIFT_L, PLOUGH_DRIFT_R -> 4;
            case CHARGE_END, CHARGE_BLOCKED -> 30;
            case TOPPLE_CRASH -> 10;
            case STAGGER -> 8;
            default -> attackCooldown;
        };
        attackCooldown = rest;
        if (done.attack()) {
            layerCooldown = Math.max(layerCooldown, 14);
        }
        if (done == SnowDrakeAction.CHARGE_END || done == SnowDrakeAction.CHARGE_BLOCKED
                || done == SnowDrakeAction.TOPPLE_CRASH) {
            chargeCooldown = Math.max(chargeCooldown, 260 + random.nextInt(120));
        }
        if (getAction() == SnowDrakeAction.STAGGER) {
            attackCooldown = Math.max(attackCooldown, 10);
        }
    }

    private void tickTurnLoop(SnowDrakeAction action, LivingEntity target) {
        int elapsed = actionAge() - getEntityData().get(LEAD);
        boolean left = action == SnowDrakeAction.TURN_LOOP_L;
        double per = turnRate();
        int length = action.clip().length();
        if (elapsed < 0) {
            yBodyRot = getYRot();
            return;
        }
        float before = getYRot();
        carryRootSpan(action.clip(), elapsed * per, (elapsed + 1) * per);
        yBodyRot = getYRot();
        if (pendingRoar && target != null && elapsed >= 20) {
            pendingRoar = false;
            roarCooldown = 400;
            roaredThisFight = true;
            start(SnowDrakeAction.ROAR);
            return;
        }
        boolean repositioning = mode == Mode.STEP_AWAY && !Float.isNaN(turnGoal);
        if (target != null && (Float.isNaN(turnGoal) || repositioning) && !pendingRoar && layerAge(0) < 0
                && elapsed >= 4 && elapsed % 4 == 0) {
            SnowDrakeTactics.Local read = SnowDrakeTactics.local(target.getX() - getX(), target.getZ() - getZ(), getYRot());
            if (attackCooldown == 0
                    && (chooseElevatedIce(target, read, hasLineOfSight(target))
                    || chooseMelee(target, read, hasLineOfSight(target)))) {
                if (repositioning) {
                    turnGoal = Float.NaN;
                    setMode(Mode.HOLD);
                }
                return;
            }
            if (!repositioning && windowWait < 12 && windowComing(target)) {
                turnStreak++;
                SnowDrakeAiLog.event(this, "turned", action, target, String.format(Locale.ROOT,
                        "%d ticks, waits: it is coming into reach at %.0f deg", elapsed, read.angle()));
                start(SnowDrakeAction.LOCOMOTION);
                decisionTimer = 0;
                setMode(Mode.HOLD);
                return;
            }
        }
        if (target != null && Float.isNaN(turnGoal) && !pendingRoar && rearPressureTicks >= 12
                && attackCooldown == 0 && layerAge(0) < 0
                && Math.floor((elapsed + 1) * per / length) > Math.floor(elapsed * per / length)) {
            SnowDrakeTactics.Local read = SnowDrakeTactics.local(target.getX() - getX(), target.getZ() - getZ(), getYRot());
            if (SnowDrakeTactics.inTailBand(read) && Math.abs(read.right()) <= 6.2 && hasLineOfSight(target)) {
                rearPressureTicks = 0;
                lastAttack = read.right() >= 0.0 ? SnowDrakeAction.TAIL_SWEEP_L : SnowDrakeAction.TAIL_SWEEP_R;
                start(lastAttack);
                return;
            }
        }
        if (target != null && Float.isNaN(turnGoal) && !pendingRoar && attackCooldown == 0 && layerAge(0) < 0
                && elapsed >= 10 && elapsed % 8 == 0) {
            SnowDrakeTactics.Local read = SnowDrakeTactics.local(target.getX() - getX(), target.getZ() - getZ(), getYRot());
            if (chooseCombo(target, read, hasLineOfSight(target))) {
                return;
            }
        }
        float turned = Math.abs(SnowDrakeTactics.wrap(getYRot() - before));
        double remaining;
        if (!Float.isNaN(turnGoal)) {
            remaining = SnowDrakeTactics.wrap(turnGoal - getYRot());
        } else if (target != null) {
            Vec3 ahead = predict(target, 6);
            remaining = SnowDrakeTactics.local(ahead.x - getX(), ahead.z - getZ(), getYRot()).angle();
        } else {
            remaining = 0.0;
        }
        double overshoot = Float.isNaN(turnGoal) && target != null && attackCooldown == 0 && distanceTo(target) <= 7.5
                ? 15.0 : 3.0;
        boolean passed = left ? remaining < overshoot : remaining > -overshoot;
        if (passed || Math.abs(remaining) <= turned || elapsed > 240) {
            boolean repositioned = !Float.isNaN(turnGoal);
            if (!repositioned && target != null) {
                turnStreak++;
                SnowDrakeAiLog.event(this, "turned", action, target,
                        String.format(Locale.ROOT, "%d ticks, %.0f deg left", elapsed, remaining));
            }
            turnGoal = Float.NaN;
            start(SnowDrakeAction.LOCOMOTION);
            decisionTimer = 0;
            if (!repositioned) {
                setMode(Mode.HOLD);
            }
        }
    }

    private void tickCharge(@Nullable LivingEntity target, int elapsed) {
        float yaw = chargeYaw;
        SnowDrakeTactics.Local local = target == null ? null
                : SnowDrakeTactics.local(target.getX() - getX(), target.getZ() - getZ(), yaw);
        setYRot(yaw);
        yBodyRot = yaw;
        chargeStep = 0.25;
        if (elapsed >= getEntityData().get(LEAD) && chargeIntoIce(yaw)) {
            return;
        }
        if (elapsed > 3 && horizontalCollision) {
            wallImpact();
            start(SnowDrakeAction.CHARGE_END);
            setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
            chargeCooldown = 300 + random.nextInt(100);
            return;
        }
        Vec3 shove = SnowDrakeTactics.offset(yaw, chargeStep, 0.0);
        setDeltaMovement(shove.x, getDeltaMovement().y, shove.z);
        chargeTravel += chargeStep;
        SnowDrakeMotion.Clip clip = SnowDrakeMotion.clip("charge");
        int frame = elapsed - getEntityData().get(LEAD);
        for (SnowDrakeMotion.Hit hit : clip.hits()) {
            SnowDrakeMotion.Sample at = hit.at(Math.floorMod(frame, clip.length()));
            if (at == null || frame < 0) {
                continue;
            }
            strikeAt(SnowDrakeAction.CHARGE, "charge",
                    position().add(SnowDrakeTactics.offset(yaw, at.forward(), at.right())).add(0.0, at.up(), 0.0),
                    at.radius(), yaw);
        }
        if (elapsed % 6 == 0) {
            playSound(SoundEvents.RAVAGER_STEP, 1.6F, 0.55F);
        }
        boolean passed = local == null || local.forward() < -1.0;
        if (chargeTravel >= chargeLimit || passed || elapsed >= 100) {
            start(SnowDrakeAction.CHARGE_END);
        }
    }

    private boolean choosePlough(LivingEntity target, SnowDrakeTactics.Local local, boolean sighted) {
        if (ploughCooldown > 0 || !onGround()
                || !SnowDrakeAction.PLOUGH.authored() || !SnowDrakeAction.PLOUGH_START.authored()) {
            return false;
        }
        if (insideSpikeRing(target)) {
            return false;
        }
        double distance = local.distance();
        double angle = Math.abs(local.angle());
        if (distance < 6.0 || distance > 24.0 || angle > 70.0) {
            return false;
        }
        DrakeIceField field = DrakeIceField.get((ServerLevel) level());
        Vec3 line = position();
        Vec3 goal = target.position();
        int crossed = 0;
        int beside = 0;
        int nearTarget = 0;
        for (DrakeIceField.Formation formation : field.formations(getUUID())) {
            DrakeIceBox box = formation.box();
            Vec3 center = box.base();
            double flat = DrakeSpikes.distanceToSegment(new Vec3(center.x, line.y, center.z), line,
                    new Vec3(goal.x, line.y, goal.z)) - Math.max(box.halfLength(), box.halfThick());
            if (box.clip(line.add(0.0, 1.0, 0.0), goal.add(0.0, 1.0, 0.0)).isPresent()) {
                crossed++;
            } else if (flat <= 3.0) {
                beside++;
            }
            if (box.closest(goal).distanceTo(goal) <= 4.0) {
                nearTarget++;
            }
        }
        if (!sighted && crossed == 0) {
            return false;
        }
        String why = crossed > 0 ? "its ice in the lane"
                : beside >= 2 ? "its ice along the lane"
                : coverScore > 15.0F && nearTarget > 0 ? "the target weaves among its ice"
                : distance >= 8.0 && distance <= 24.0 && angle <= 30.0 && chance(0.3F)
                ? "open ground: a long body slam" : null;
        if (why == null) {
            return false;
        }
        if (angle > 40.0 && crossed == 0 && beside < 2 && nearTarget == 0) {
            return false;
        }
        return startPlough(target, why);
    }

    private boolean chooseGust(LivingEntity target, SnowDrakeTactics.Local local, boolean sighted) {
        double distance = local.distance();
        double angle = Math.abs(local.angle());
        if (chill.frozen(target)) {
            if (distance <= 5.2 && angle <= 40.0) {
                lastAttack = SnowDrakeAction.BITE;
                SnowDrakeAiLog.event(this, "plan", SnowDrakeAction.BITE, target, "the target is frozen: the bite");
                start(SnowDrakeAction.BITE);
                return true;
            }
            if (ploughCooldown == 0 && distance >= 6.0 && distance <= 22.0 && angle <= 40.0
                    && SnowDrakeAction.PLOUGH_START.authored()) {
                return startPlough(target, "the target is frozen: the plough");
            }
        }
        if (breathCooldown > 0 || !sighted || distance > 11.0 || angle > 40.0 || !onGround()) {
            return false;
        }
        DrakeIceField field = DrakeIceField.get((ServerLevel) level());
        long tick = level().getGameTime();
        boolean pillarNear = false;
        for (DrakeIceField.Formation formation : field.formations(getUUID())) {
            if (formation.kind == DrakeIceField.Kind.PILLAR
                    && formation.box().closest(target.position()).distanceTo(target.position()) <= 3.5) {
                pillarNear = true;
            }
        }
        for (DrakeSpikes.Spike spike : spikes.standing(tick)) {
            if (Math.hypot(spike.base.x - target.getX(), spike.base.z - target.getZ()) <= 3.5) {
                pillarNear = true;
            }
        }
        if (pillarNear && distance >= 4.0 && iceAtMidRange(distance)) {
            return startGust(target, null, "its ice beside the target");
        }
        if (distance >= 5.0 && distance <= 12.0 && chance(0.3F) && iceAtMidRange(distance)
                && field.firstOnSegment(getUUID(), getEyePosition(), chest(target), 0L) == null) {
            return startGust(target, null, "open ground ahead");
        }
        return false;
    }

    private boolean startPlough(LivingEntity target, String why) {
        ploughCooldown = enraged ? 160 : 220;
        ploughNext = null;
        ploughWhy = why;
        lastAttack = SnowDrakeAction.PLOUGH_START;
        SnowDrakeAiLog.event(this, "plan", SnowDrakeAction.PLOUGH_START, target, why);
        start(SnowDrakeAction.PLOUGH_START);
        return true;
    }

    private void tickPlough(LivingEntity target, int elapsed) {
        ServerLevel level = (ServerLevel) level();
        SnowDrakeMotion.Clip clip = SnowDrakeMotion.clip("plough");
        double per = clip.speedPerTick();
        double tick = level().getGameTime() - getActionStart() - getEntityData().get(LEAD) - getEntityData().get(SHIFT);
        if (target != null) {
            float wanted = SnowDrakeTactics.yawToward(target.getX() - getX(), target.getZ() - getZ());
            ploughYaw = SnowDrakeTactics.approachYaw(ploughYaw, wanted, 3.0F);
        }
        setYRot(ploughYaw);
        yBodyRot = ploughYaw;
        ploughNext = ploughDecide(target, tick);
        if (ploughNext != null) {
            double frames = wrapTicks(ploughNext.clip().enterPloughFrame() - tick, clip.length());
            if (frames < 1.0) {
                SnowDrakeAction next = ploughNext;
                ploughNext = null;
                SnowDrakeAiLog.event(this, "plough", next, target,
                        String.format(Locale.ROOT, "%.1f blocks run", ploughTravel));
                begin(next, 0, frames);
                // The branch runs its first tick at once.
                tickAction(next, 0, target);
                return;
            }
        }
        if (elapsed > 2 && horizontalCollision && !burstOwnIceAround(level)) {
            wallImpact();
            start(SnowDrakeAction.PLOUGH_END);
            setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
            ploughCooldown = Math.max(ploughCooldown, 300);
            return;
        }
        shoveLane(level, ploughYaw);
        Vec3 shove = SnowDrakeTactics.offset(ploughYaw, per, 0.0);
        setDeltaMovement(shove.x, getDeltaMovement().y, shove.z);
        ploughTravel += per;
        trample(level, target);
        int beat = (int) Math.floor(wrapTicks(tick, clip.length()));
        if (beat == 1 || beat == clip.length() / 2 + 1) {
            burst(position().add(SnowDrakeTactics.offset(ploughYaw, 2.6, beat == 1 ? 1.0 : -1.0)), 16);
            playSound(SoundEvents.RAVAGER_STEP, 2.6F, 0.42F);
        }
    }

    boolean choosePounce(LivingEntity target, SnowDrakeTactics.Local local, boolean sighted, @Nullable String why) {
        if (pounceCooldown > 0 || !onGround() || !SnowDrakeAction.POUNCE.authored() || spikeRingStanding()) {
            return false;
        }
        if (!sighted && why == null) {
            return false;
        }
        double distance = local.distance();
        double angle = Math.abs(local.angle());
        if (distance < 7.0 || distance > 13.5 || angle > 40.0) {
            return false;
        }
        if (why == null) {
            boolean weaving = false;
            if (coverScore > 15.0F) {
                for (DrakeIceField.Formation f : DrakeIceField.get((ServerLevel) level()).formations(getUUID())) {
                    if (f.box().closest(target.position()).distanceTo(target.position()) <= 4.0) {
                        weaving = true;
                        break;
                    }
                }
            }
            why = kiting > 40 || retreat > 0.05 ? "it keeps its distance"
                    : weaving ? "it weaves among the ice"
                    : erratic > 4.0 ? "it jinks about"
                    : decisionTimer == 0 && distance >= 10.0 && chance(0.25F) ? "a leap at it" : null;
        }
        if (why == null) {
            return false;
        }
        Vec3 landing = pounceLanding(target, pounceAir());
        if (landing == null || !pounceLane(position(), landing)) {
            return false;
        }
        beginPounce(target, why);
        return true;
    }

    /** The leap's time in the air, in ticks, from the clip's "air" phase. */
    private static int pounceAir() {
        SnowDrakeMotion.Clip clip = SnowDrakeAction.POUNCE.clip();
        return clip.phaseEnd("air", 28) - clip.phaseStart("air", 14);
    }

    private void beginPounce(LivingEntity target, String why) {
        pounceCooldown = 200;
        pounceLanded = false;
        lastAttack = SnowDrakeAction.POUNCE;
        SnowDrakeAiLog.event(this, "plan", SnowDrakeAction.POUNCE, target, why);
        start(SnowDrakeAction.POUNCE);
    }

    /**
     * The spot the leap is aimed at: out along the line to where the target will be, stopping short
     * of it by the clip's aim reach. Null when the target is too near, or there is no ground to land on.
     */
    @Nullable
    private Vec3 pounceLanding(LivingEntity target, int air) {
        double[] aim = SnowDrakeAction.POUNCE.clip().points().get("aim");
        double offset = aim == null ? 2.0 : aim[1];
        Vec3 ahead = predict(target, air);
        Vec3 span = new Vec3(ahead.x - getX(), 0.0, ahead.z - getZ());
        double distance = span.length();
        if (distance - offset < 4.0) {
            return null;
        }
        Vec3 want = position().add(span.scale(Math.min(distance - offset, 12.0) / distance));
        BlockPos ground = pounceGroundAt(want);
        if (ground == null || Math.abs(ground.getY() - getY()) > 2.0
                || !level().getFluidState(ground.below()).isEmpty()) {
            return null;
        }
        Vec3 point = new Vec3(want.x, ground.getY(), want.z);
        // No landing where the body would overlap the world there.
        return worldIn(getBoundingBox().move(point.subtract(position())).inflate(-0.05, -0.02, -0.05))
                ? null : point;
    }

}
