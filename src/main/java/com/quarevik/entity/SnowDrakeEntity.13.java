package com.quarevik.entity;
import com.quarevik.combat.AuthoredBossControl;
import com.quarevik.network.DrakeIcePayload;
import com.quarevik.registry.SnowDrakeSounds;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;

public final class SnowDrakeEntity extends Monster implements GeoEntity, AuthoredBossControl {
    private static final int WALK_CYCLE = SnowDrakeMotion.clip("walk").length();

    private enum Mode {
        HOLD,
        APPROACH,
        STEP_AWAY
    }
    private boolean choosingRangedIce;
    private boolean choosingRangedCandidate;

    private int pounceCooldown = 120;

    private SnowDrakeAction lastAttack = SnowDrakeAction.LOCOMOTION;

    private boolean enraged;

    private int ploughCooldown = 80;
    private float ploughYaw;
    private int hiddenTicks;
    private int breathCooldown = 100;
    private int circlingTicks;
    private Vec3 stampAim;
    private final DrakeSpikes spikes = new DrakeSpikes(this);

    private SnowDrakeAction strideNext;
    private long slamWall = -1L;
    private int slamStage;
    private int slamTicks;
    private int slamTries;
    private int slamCooldown = 120;
    private float slamHeading;

    private double dashScale = 1.0;
    private final Map<UUID, Long> dashStruck = new HashMap<>();

    private boolean slamBroken;

    private int kiting;

    private boolean tickSlamApproach(LivingEntity target) {
        if (++slamTicks > 220) return abandonSlam("took too long");

        if (slamWall != 0 && !dashClip()) {
            DrakeIceField.Formation wall =
                    DrakeIceField.get((ServerLevel) level()).formation(slamWall);
            if (wall == null || !wall.standing()) return abandonSlam("the wall went");

            DrakeMoveControl move = (DrakeMoveControl) moveControl;
            Vec3 n = slamNormal(wall);
            float heading = SnowDrakeTactics.yawToward(-n.x, -n.z);
            Vec3 spot = slamSpot(wall);
            SnowDrakeTactics.Local rel = SnowDrakeTactics.local(
                    spot.x - getX(), spot.z - getZ(), heading);
            float yawError = SnowDrakeTactics.wrap(heading - getYRot());
            Vec3 c = wall.centre();
            getLookControl().setLookAt(c.x, c.y, c.z, 6, 20);
            switch (slamStage) {
                case 0 -> {
                    boolean lined = Math.abs(rel.right()) <= 0.5
                            && rel.forward() > 1.2 && rel.forward() < 12
                            && Math.abs(yawError) < 30;
                    if (lined) {
                        slamStage = 2;
                        return true;
                    }
                    Vec3 lineup = spot.subtract(
                            SnowDrakeTactics.offset(heading, 3.5, 0));
                    if (Math.hypot(lineup.x - getX(), lineup.z - getZ()) < 0.8) {

                        slamStage = 1;
                        return true;
                    }
                    setMode(Mode.APPROACH);
                    walkTo(lineup);
                    return true;
                }
                case 1 -> {
                    standStill();
                    setMode(Mode.HOLD);
                    if (Math.abs(yawError) > 4 && slamTries++ < 3) {
                        turnGoal = heading;
                        start(yawError > 0 ? SnowDrakeAction.TURN_LOOP_L
                                : SnowDrakeAction.TURN_LOOP_R);
                        return true;
                    }
                    slamStage = 2;
                    return true;
                }
                default -> {

                    if (rel.forward() < -0.3 || Math.abs(rel.right()) > 1.4) {
                        slamStage = 0;
                        return true;
                    }

                    setMode(Mode.APPROACH);
                    getNavigation().stop();

                    float steer = rel.forward() > 1.5
                            ? (float) Math.clamp(
                            Math.toDegrees(Math.atan2(rel.right(), rel.forward())),
                            -12, 12)
                            : 0;
                    return paceIntoSlam(move, heading + steer, rel.forward(),
                            Math.abs(yawError) < 6 && Math.abs(rel.right()) <= 0.5);
                }
            }
        }
        return tickOpenSlam(target);
    }

    // Picks the slam variant whose stride entry matches the remaining distance at a walking pace.
    private boolean paceIntoSlam(DrakeMoveControl move, float heading, double remaining,
                                 boolean square) {

        double walk = DrakeMoveControl.WALK;
        double pace = walk;
        double best = Double.MAX_VALUE;
        SnowDrakeAction pick = null;
        for (SnowDrakeAction a : new SnowDrakeAction[]{
                SnowDrakeAction.BODY_SLAM_L, SnowDrakeAction.BODY_SLAM_R}) {
            if (!a.authored()) continue;
            double first = ticksToStride(a.clip().enterWalkFrame());
            if (Double.isNaN(first)) continue;

            if (first < 1 && square && Math.abs(remaining - move.speed() * first) <= 0.15
                    && startOnStride(a)) {
                slamStarted(a);
                return true;
            }

            for (int lap = 0; lap < 4; lap++) {
                double ticks = first + lap * WALK_CYCLE / 1.4f;
                if (ticks < 1) continue;

                double v = remaining / ticks;
                if (v < walk * 0.8 || v > walk * 1.2) continue;

                if (ticks < best) {
                    best = ticks;
                    pick = a;
                    pace = v;
                }
                break;
            }
        }
        boolean synced = pick != null;

        if (gait() != 1 && Math.abs(remaining) < 0.3 && square) {
            SnowDrakeAction a = SnowDrakeAction.BODY_SLAM_L;
            start(a);
            slamStarted(a);
            return true;
        }

        move.pace(heading, synced ? pace : remaining < 0.3 ? 0 : walk);
        return true;
    }

    private boolean tickOpenSlam(LivingEntity target) {
        SnowDrakeTactics.Local local = SnowDrakeTactics.local(
                target.getX() - getX(), target.getZ() - getZ(), getYRot());

        boolean dash = dashClip();

        if (dash && slamWall > 0 && strideNext == null && slamTicks <= 60
                && local.distance() <= 16 && local.distance() >= 4.5
                && Math.abs(local.angle()) > 35) {
            standStill();
            startTurn(local.angle() > 0);
            return true;
        }
        if (slamTicks > (dash ? 80 : 40) || local.forward() < (dash ? 4.5 : 3.8)
                || local.distance() > (dash ? 16 : 11)
                || Math.abs(local.angle()) > (dash ? 35 : 30)) {
            return abandonSlam("the target left its reach");
        }

        DrakeMoveControl move = (DrakeMoveControl) moveControl;
        setMode(Mode.APPROACH);
        getNavigation().stop();

        boolean inReach = dash
                ? local.forward() <= 12.5 && Math.abs(local.right()) <= 2.0
                && Math.abs(local.angle()) <= 15
                : local.forward() >= 5.3 && local.forward() <= 8.2
                && Math.abs(local.right()) <= 1.3 && Math.abs(local.angle()) <= 12;

        for (SnowDrakeAction a : new SnowDrakeAction[]{
                SnowDrakeAction.BODY_SLAM_L, SnowDrakeAction.BODY_SLAM_R}) {
            if (inReach && startOnStride(a)) {
                slamStarted(a);
                return true;
            }
        }

        if (gait() != 1 && inReach && (dash || local.forward() <= 7.5)) {
            start(SnowDrakeAction.BODY_SLAM_L);
            slamStarted(SnowDrakeAction.BODY_SLAM_L);
            return true;
        }
        move.pace(SnowDrakeTactics.yawToward(target.getX() - getX(),
                target.getZ() - getZ()), DrakeMoveControl.WALK);
        return true;
    }

    private void slamStarted(SnowDrakeAction action) {
        lastAttack = action;
        slamHeading = getYRot();
        slamBroken = false;
        dashScale = 1.0;
        dashStruck.clear();
        slamCooldown = enraged ? 140 : 200;
        hiddenTicks = 0;
    }

    private void tickSlam(SnowDrakeMotion.Clip clip, int t) {
        if (clip.phases().containsKey("flight")) {
            tickDash(clip, t);
            return;
        }
        var server = (ServerLevel) level();
        DrakeIceField field = DrakeIceField.get(server);
        DrakeIceField.Formation wall =
                slamWall > 0 ? field.formation(slamWall) : null;
        long now = server.getGameTime();
        SnowDrakeMotion.Hit hit = clip.hits().isEmpty() ? null : clip.hits().get(0);
        int contact = hit == null ? 16 : hit.contact();
        double[] shoulder = clip.point("shoulder");
        Vec3 at = shoulder != null
                ? clipPoint(clip, t, shoulder[1], shoulder[2], shoulder[3])
                : position().add(SnowDrakeTactics.offset(slamHeading, 6, 0)).add(0, 1.5, 0);

        if (t == 0) {
            if (wall != null) {
                field.extend(getUUID(), wall.id, now + contact + 40);
                Vec3 c = wall.centre();

                DrakeIcePayload.sendNear(server, c, 64,
                        DrakeIcePayload.warn(wall, position(), now + contact));
                playAt(c, SnowDrakeSounds.WARN.get(), 1.8f, 0.9f);
            }
            playSound(SnowDrakeSounds.VOICE_CALL.get(), 2.2f, 1f);
        }

        if (t == clip.phaseStart("drive", 7) + 2) {
            Vec3 heel = clipPoint(clip, t, -1.6, 0, 0);
            burst(heel, 10);
            playAt(heel, SnowDrakeSounds.SNOW_BURST.get(), 1.6f, 0.8f);
            playSound(SoundEvents.RAVAGER_STEP, 2.2f, 0.5f);
        }
        if (t == clip.phaseStart("drive", 7) + 4) {
            playAt(at, SnowDrakeSounds.WHOOSH.get(), 1.8f, 0.75f);
        }

        if (t >= contact - 3 && t <= contact + 6) {
            int flung = spikes.fling(server, position(),
                    SnowDrakeTactics.offset(slamHeading, 1, 0), 5.5, 2.8, 0.7f, 10);
            if (flung > 0) {
                playAt(at, SnowDrakeSounds.SHATTER_CRYSTAL.get(), 2.2f, 0.9f);
                SnowDrakeAiLog.event(this, "fling", getAction(), getTarget(),
                        flung + " lances");
            }
        }

        if (wall != null && !slamBroken
                && t >= contact - 1 && t <= contact + 5) {
            SnowDrakeMotion.Sample s = hit == null ? null
                    : sample(hit, t + 1 - actionShift());
            Vec3 centre = s == null ? null
                    : clipPoint(clip, t, s.forward(), s.right(), s.up());
            DrakeIceBox box = wall.box();

            boolean reaches = box.closest(at).distanceTo(at) < 1
                    || (centre != null
                    && box.closest(centre).distanceTo(centre) <= s.radius() + 0.2);
            if (reaches || t == contact + 5) breakSlamWall(wall, at);
        }

        if (t == contact && (wall == null || !slamBroken)) {
            Vec3 ground = new Vec3(at.x, getY(), at.z);
            mediumSounds(ground);
            burst(ground, 14);
        }

        if (t >= contact && t <= 26 && (t - contact) % 3 == 0) {
            Vec3 feet = position().add(SnowDrakeTactics.offset(getYRot(), 1.2, 0));
            burst(feet, 8);
            playAt(feet, SnowDrakeSounds.RISE_SNOW.get(), 1.3f, 0.8f);
        }

        if (t == 26) {
            playSound(SoundEvents.RAVAGER_STEP, 2.4f, 0.45f);
        }
        if (t == 33) playSound(SnowDrakeSounds.VOICE_GRUNT.get(), 1.4f, 1f);
    }

    private static boolean dashClip() {
        return SnowDrakeAction.BODY_SLAM_L.authored()
                && SnowDrakeAction.BODY_SLAM_L.clip().phases().containsKey("flight");
    }

    private boolean chooseDash(LivingEntity target, SnowDrakeTactics.Local local,
                               boolean sight) {
        if (!sight || !onGround() || slamCooldown > 0 || slamWall >= 0 || !dashClip()) {
            return false;
        }
        if (local.forward() < 7.5 || local.forward() > 12.5
                || Math.abs(local.angle()) > 25) {
            return false;
        }
        if (!pounceLane(position(), target.position()) || !chance(0.85f)) {
            return false;
        }
        return beginSlam(0, "open ground: the shoulder dash") && tickSlamApproach(target);
    }

    private double dashScaleFor(SnowDrakeMotion.Clip clip, int t, LivingEntity target) {
        int f0 = clip.phaseStart("flight", -1);
        int f1 = clip.phaseEnd("flight", -1);
        double[] aim = clip.point("aim");
        if (target == null || f0 < 0 || f1 <= f0 || aim == null) return 1;
        double[] now = clip.root(Math.max(0, t - actionShift()));
        double[] r0 = clip.root(f0);
        double[] r1 = clip.root(f1);
        double flight = r1[0] - r0[0];
        if (flight < 1) return 1;
        Vec3 at = predict(target, Math.max(0, (int) aim[0] - t));
        SnowDrakeTactics.Local local = SnowDrakeTactics.local(
                at.x - getX(), at.z - getZ(), getYRot() - (float) now[2]);
        double need = local.forward() - (aim[1] - now[0]);
        return Math.clamp(1 + need / flight, 0.7, 1.3);
    }

    private void tickDash(SnowDrakeMotion.Clip clip, int t) {
        var server = (ServerLevel) level();
        int f0 = clip.phaseStart("flight", 12);
        int f1 = clip.phaseEnd("flight", 19);
        int contact = clip.hits().isEmpty() ? 20 : clip.hits().getFirst().contact();

        if (atClipTick(t, f0 - 1)) {

            double[] now = clip.root(Math.max(0, t - actionShift()));
            slamHeading = SnowDrakeTactics.wrap(getYRot() - (float) now[2]);
            ploughYaw = slamHeading;
            dashScale = dashScaleFor(clip, t, lockedTarget());
            Vec3 heel = clipPoint(clip, t, -1.6, 0, 0);
            burst(heel, 16);
            playAt(heel, SnowDrakeSounds.SNOW_BURST.get(), 2.0f, 0.7f);
            playSound(SoundEvents.RAVAGER_STEP, 2.4f, 0.5f);
            SnowDrakeAiLog.event(this, "dash", getAction(), getTarget(),
                    String.format(Locale.ROOT, "flight x%.2f", dashScale));
        }
        if (atClipTick(t, f0)) {
            playAt(position(), SnowDrakeSounds.WHOOSH.get(), 2.0f, 0.7f);
        }

        if (t >= f0 - 1 && t <= contact + 2 && t >= f0
                && dashScale != 0 && horizontalCollision && !burstOwnIceAround(server)) {
            wallImpact();
            setDeltaMovement(0, getDeltaMovement().y, 0);
            slamCooldown = Math.max(slamCooldown, 300);
            dashScale = 0;
        }

        if (atClipTick(t, contact)) {
            Vec3 at = position().add(SnowDrakeTactics.offset(slamHeading, 3, 0));
            mediumSounds(at);
            burst(at, 16);
        }

        long now = server.getGameTime();
        double[] a = clip.root(Math.max(0, t - actionShift()));
        double[] b = clip.root(t + 1 - actionShift());

        double moved = Math.hypot(b[0] - a[0], b[1] - a[1])
                * (t >= f0 && t < f1 ? dashScale : 1);
        // Struck bodies are carried along for a few ticks, then thrown forward.
        Iterator<Map.Entry<UUID, Long>> it = dashStruck.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> e = it.next();
            Entity body = server.getEntity(e.getKey());
            if (!(body instanceof LivingEntity victim) || !victim.isAlive()) {
                it.remove();
                continue;
            }
            long age = now - e.getValue();
            if (age < 4) {

                Vec3 along = SnowDrakeTactics.offset(slamHeading, moved + 0.06, 0);
                victim.setDeltaMovement(along.x,
                        Math.max(victim.getDeltaMovement().y, 0), along.z);
            } else {

                double keep = Math.max(0,
                        1 - victim.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
                Vec3 throwOn = SnowDrakeTactics.offset(slamHeading, 1.6 * keep, 0);
                victim.setDeltaMovement(throwOn.x, 0.6 * keep, throwOn.z);
                victim.hasImpulse = true;
                it.remove();
            }
            victim.hurtMarked = true;
        }

        int skidEnd = clip.phaseEnd("skid", 30);
        if (t > contact && t <= skidEnd && (t - contact) % 3 == 0) {
            Vec3 feet = position().add(SnowDrakeTactics.offset(getYRot(), 1.2, 0));
            burst(feet, 8);
            playAt(feet, SnowDrakeSounds.RISE_SNOW.get(), 1.3f, 0.8f);
        }
        if (t == skidEnd) playSound(SoundEvents.RAVAGER_STEP, 2.4f, 0.45f);
    }

    private void breakSlamWall(DrakeIceField.Formation wall, Vec3 at) {
        slamBroken = true;
        DrakeIceField field = DrakeIceField.get((ServerLevel) level());
        if (field.shatterFormationNow(getUUID(), wall.id,
                DrakeIceField.Cause.SLAM) == null) {
            return;
        }
        Vec3 dir = SnowDrakeTactics.offset(slamHeading, 1, 0);

        Vec3 impact = wall.box().closest(at);
        sendShatter(wall, impact, dir, 70, 9, DrakeIceField.Cause.SLAM);
        shatterSounds(impact, true);
        playAt(impact, SnowDrakeSounds.CHARGE_CRASH.get(), 2.4f, 1.1f);

        flingPieces(wall.box(), dir, 9, 35, 1.2f, wall.id);
        SnowDrakeAiLog.event(this, "break", getAction(), getTarget(),
                wall.kind.name() + " " + wall.id);
    }

    private int smashFails;

    private int shoveFails;

    private int approachBan;

    private void banApproaches(String why) {
        approachBan = 240;
        smashFails = 0;
        shoveFails = 0;
        SnowDrakeAiLog.event(this, "plan", SnowDrakeAction.SHOVE_L, getTarget(),
                "no exact approaches for a while: " + why);
    }

    Vec3 predict(LivingEntity target, int ticks) {
        Vec3 lead = targetVelocity.scale(ticks);
        if (lead.lengthSqr() > 36) lead = lead.normalize().scale(6);
        return target.position().add(lead);
    }

    private enum Combo { NONE, VOLLEY, BIND, BARRAGE, HEDGE }

    private Combo combo = Combo.NONE;

    private int comboStep;

    private int volleyCooldown = 140;
    private int bindCooldown = 240;
    private int barrageCooldown = 200;
    private int hedgeCooldown = 180;

    private Vec3 targetVelocity = Vec3.ZERO;

    private double erratic;

    private float coverScore;

    private boolean iceAtMidRange(double d) {
        if (choosingRangedIce) return true;
        if (d < 8.5 || d > 13.5) return true;
        boolean charge = (slamCooldown == 0 && dashClip()) || ploughCooldown == 0 || pounceCooldown == 0;
        return random.nextFloat() < (charge ? 0.2f : 0.35f);
    }

    private boolean chance(float p) {
        return choosingRangedCandidate || random.nextFloat() < p;
    }

    private boolean chooseCombo(LivingEntity target, SnowDrakeTactics.Local local,
                                boolean sight) {
        if (!onGround() || combo != Combo.NONE) return false;

        if (chooseTailFling(target)) return true;

        double d = local.distance();
        double a = Math.abs(local.angle());
        boolean evasive = circlingTicks > 20 || erratic > 3 || coverScore > 25
                || kiting > 50;

        if (hedgeCooldown == 0 && slamCooldown == 0 && SnowDrakeAction.BODY_SLAM_L.authored()
                && d <= 6.5 && a <= 50 && local.forward() > -1 && chance(0.45f)) {
            startHedge(target, d < 3.5 || a > 60);
            return true;
        }

        if (breathCooldown == 0 && coverScore > 18) {
            DrakeIceField.Formation cover = coverToGust(target);
            if (cover != null && startGust(target, cover, "hiding: the cover")) {
                return true;
            }
        }

        boolean ice = iceAtMidRange(d);

        if (barrageCooldown == 0 && ice && evasive && d >= 6 && d <= 18
                && chance(0.6f) && startBarrage(target)) {
            return true;
        }
        if (!sight) return false;

        if (bindCooldown == 0 && ice && breathCooldown == 0 && a <= 12
                && d >= 6 && d <= 16 && random.nextFloat() < 0.45f) {
            startCombo(Combo.BIND, target, "zigzag bind");
            bindCooldown = enraged ? 300 : 400;

            breathCooldown = Math.max(breathCooldown, 60);
            return true;
        }

        if (volleyCooldown == 0 && ice && a <= 60 && d >= 5.5 && d <= 15
                && chance(0.55f)) {
            startCombo(Combo.VOLLEY, target, "lance volley");
            volleyCooldown = enraged ? 220 : 300;
            return true;
        }
        return false;
    }

    private float turnGoal = Float.NaN;

    private void startCombo(Combo kind, LivingEntity target, String why) {
        combo = kind;
        comboStep = 0;
        stampAim = null;
        lastAttack = SnowDrakeAction.ICE_STAMP_L;
        SnowDrakeAiLog.event(this, "plan", SnowDrakeAction.ICE_STAMP_L,
                target, why);
        start(SnowDrakeAction.ICE_STAMP_L);
    }
}
