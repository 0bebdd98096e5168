package com.quarevik.entity;
import com.quarevik.combat.AuthoredBossControl;
import com.quarevik.network.DrakeIcePayload;
import com.quarevik.registry.ModParticles;
import com.quarevik.registry.SnowDrakeSounds;
import com.quarevik.vfx.VfxParticleOptions;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;

public final class SnowDrakeEntity extends Monster implements GeoEntity, AuthoredBossControl {

    private enum Mode {
        HOLD, APPROACH, STEP_AWAY
    }

    private int attackCooldown = 20;
    private final List<Long> spikeRingIds = new ArrayList<>();
    private final Map<Long, DrakeIceField.Formation> spikeRingWalls = new HashMap<>();
    private final Set<Long> crossIds = new HashSet<>();
    private final Map<Integer, ArenaSlot> arenaSlots = new HashMap<>();
    private SnowDrakeAction lastAttack = SnowDrakeAction.LOCOMOTION;
    private Vec3 terrainAim;
    private int ploughCooldown = 80;
    private final List<Rising> rising = new ArrayList<>();
    private final List<Cue> laterCues = new ArrayList<>();
    private final List<LaterPacket> laterPackets = new ArrayList<>();
    private long hiddenFormation;
    private long smashFormation;
    private DrakeIceField.Kind hiddenKind = DrakeIceField.Kind.WALL;
    private double hiddenDistance;
    private int hiddenTicks;
    private int coverLostTicks;
    private int smashTicks;
    private int smashTries;
    private int smashStage;
    private int breathCooldown = 100;
    private int shoveCooldown = 200;
    private boolean prisonFollowUp;
    private int prisonWait;
    private long prisonId;
    final SnowDrakeUltimate ultimate = new SnowDrakeUltimate(this);
    private long shoveFormation;
    private int shoveStage;
    private int shoveTicks;
    private int shoveTries;
    private long ringFront;
    private int slamCooldown = 120;
    private double erratic;
    private float coverScore;
    private int shoveFails;
    private int smashFails;
    private int approachBan;
    private float turnGoal = Float.NaN;

    private void tickRising() {
        if (rising.isEmpty() && laterCues.isEmpty() && laterPackets.isEmpty()) {
            return;
        }
        ServerLevel server = (ServerLevel) level();
        long now = server.getGameTime();
        DrakeIceField field = DrakeIceField.get(server);
        Iterator<LaterPacket> it = laterPackets.iterator();
        while (it.hasNext()) {
            LaterPacket later = it.next();
            if (now < later.tick()) {
                continue;
            }
            it.remove();
            DrakeIcePayload.sendNear(server, later.at(), 64.0, later.payload());
        }
        Iterator<Rising> it1 = rising.iterator();
        while (it1.hasNext()) {
            Rising r = it1.next();
            if (now < r.rise()) {
                continue;
            }
            // Slots 100..299 are arena ring walls, which are retried for a short while if placement fails.
            boolean arena = r.slot() >= 100 && r.slot() < 300;
            if (!arena) {
                it1.remove();
            }
            Vec3 base = r.kind() == DrakeIceField.Kind.PRISON
                    ? Vec3.atBottomCenterOf(DrakeIceField.prisonCentre(r.anchor()))
                    : Vec3.atBottomCenterOf(r.anchor());
            if (r.kind() == DrakeIceField.Kind.PILLAR) {
                launchOff(r, base);
            }
            if (r.kind() == DrakeIceField.Kind.RAMPART && (!arena || now == r.rise())) {
                pushOff(r);
            }
            if (r.kind() == DrakeIceField.Kind.WALL) {
                wallStrike(r);
            }
            DrakeIceField.Formation formation = r.slot() >= 100
                    ? field.placeJoined(getUUID(), r.anchor(), r.yaw(), r.origin(), now + r.lifetime(), r.seed(), 6)
                    : field.placeFormation(getUUID(), r.kind(), r.anchor(), r.axis(), r.yaw(), r.origin(), -1L,
                            now + r.lifetime(), r.seed(),
                            r.kind() == DrakeIceField.Kind.PILLAR ? 8
                                    : (r.kind() == DrakeIceField.Kind.RAMPART || r.kind() == DrakeIceField.Kind.WALL)
                                            ? 6
                                            : 0);
            if (formation == null) {
                if (arena && now < r.rise() + 12) {
                    continue;
                }
                if (arena) {
                    it1.remove();
                }
                if (r.kind() == DrakeIceField.Kind.PRISON) {
                    DrakeIcePayload.sendNear(server, base, 64.0, DrakeIcePayload.collapse(0L,
                            r.kind(), r.anchor(), r.axis(), DrakeIceField.Cause.FAILED.ordinal(), r.seed()));
                    playAt(base.add(0.0, 1.0, 0.0), SnowDrakeSounds.COLLAPSE.get(), 1.6F, 1.1F);
                }
                server.sendParticles(ParticleTypes.SNOWFLAKE, base.x, base.y + 0.3, base.z, 8, 0.6, 0.1, 0.6, 0.02);
                continue;
            }
            if (arena) {
                it1.remove();
            }
            switch (r.kind()) {
            case PILLAR:
                if (r.slot() == 50) {
                    crossIds.add(formation.id);
                }
                playAt(base, SnowDrakeSounds.PILLAR_RISE.get(), 2.4F, 1.0F);
                playAt(base, SnowDrakeSounds.RISE_CRYSTAL.get(), 1.6F, 1.1F);
                playAt(base, SnowDrakeSounds.RISE_SNOW.get(), 1.4F, 1.0F);
                break;
            case RAMPART:
                playAt(base.add(0.0, 1.0, 0.0), SnowDrakeSounds.RISE.get(), 2.6F, 0.85F);
                playAt(base.add(0.0, 1.5, 0.0), SnowDrakeSounds.RISE_CRYSTAL.get(), 1.8F, 0.9F);
                playAt(base, SnowDrakeSounds.RISE_SNOW.get(), 1.6F, 0.9F);
                if (r.slot() == 0) {
                    ringFront = formation.id;
                }
                if (r.slot() >= 300) {
                    ultimate.ringRisen(r.slot() - 300, formation);
                } else if (r.slot() >= 100) {
                    spikeRingIds.add(formation.id);
                    spikeRingWalls.put(formation.id, formation);
                    arenaSlots.put(r.slot() - 100,
                            new ArenaSlot(r.slot() - 100, SnowDrakeTactics.wrap(180.0F - r.yaw()), formation.id));
                }
                break;
            case PRISON:
                prisonId = formation.id;
                playAt(base, SnowDrakeSounds.PRISON_CLOSE.get(), 2.4F, 1.0F);
                playAt(base, SnowDrakeSounds.RISE.get(), 2.0F, 1.1F);
                playAt(base, SnowDrakeSounds.RISE_CRYSTAL.get(), 1.6F, 0.9F);
                LivingEntity target = validTarget(getTarget()) ? getTarget() : null;
                if (target != null && formation.interior().inflate(0.3).intersects(target.getBoundingBox())) {
                    prisonFollowUp = true;
                    prisonWait = 0;
                }
                break;
            default:
                playAt(base, SnowDrakeSounds.RISE.get(), 2.2F, 1.0F);
                playAt(base, SnowDrakeSounds.RISE_CRYSTAL.get(), 1.6F, 1.0F);
                playAt(base, SnowDrakeSounds.RISE_SNOW.get(), 1.4F, 1.0F);
                break;
            }
            double spread = r.kind() == DrakeIceField.Kind.PRISON || r.kind() == DrakeIceField.Kind.RAMPART ? 2.4
                    : r.kind() == DrakeIceField.Kind.PILLAR ? 0.7 : 1.3;
            server.sendParticles(VfxParticleOptions.of(ModParticles.VFX_DUST, 0x9DB8CC, 1.0F), base.x,
                    base.y + 0.12, base.z, 10, spread, 0.06, spread, 0.025);
            server.sendParticles(VfxParticleOptions.of(ModParticles.VFX_GRAIN, 0xEEF7FA, 1.0F), base.x,
                    base.y + 0.4, base.z, 10, spread * 0.9, 0.3, spread * 0.9, 0.08);
            laterCues.add(new Cue(now + 12, base.add(0.0, 1.0, 0.0), SnowDrakeSounds.SETTLE.get(), 1.2F));
        }
        Iterator<Cue> it2 = laterCues.iterator();
        while (it2.hasNext()) {
            Cue cue = it2.next();
            if (now < cue.tick()) {
                continue;
            }
            it2.remove();
            playAt(cue.at(), cue.sound(), cue.volume(), 1.0F);
        }
    }

    private void wallStrike(Rising r) {
        DrakeIceBox box = DrakeIceField.box(DrakeIceField.Kind.WALL, r.anchor(), r.axis(),
                DrakeIceField.axisYaw(r.axis()));
        Vec3 base = Vec3.atBottomCenterOf(r.anchor());
        Vec3 n = box.across();
        double side = base.subtract(Vec3.atBottomCenterOf(r.origin())).dot(n) >= 0.0 ? 1.0 : -1.0;
        boolean struck = false;
        for (LivingEntity victim : level().getEntitiesOfClass(LivingEntity.class,
                box.bounds().inflate(0.3, 0.0, 0.3),
                e -> e != this && e.isAlive() && !e.isSpectator() && !(e instanceof SnowDrakeEntity))) {
            double[] l = box.local(victim.position());
            if (Math.abs(l[0]) > box.halfLength() + 0.3 || Math.abs(l[2]) > box.halfThick() + 0.3) {
                continue;
            }
            struck = true;
            if (victim instanceof Player p && p.isCreative()) {
                continue;
            }
            victim.invulnerableTime = 0;
            damage(victim, 1.0F, n.scale(side * 0.9), 0.55);
        }
        if (struck) {
            playAt(base.add(0.0, 1.0, 0.0), SnowDrakeSounds.PILLAR_LAUNCH.get(), 2.0F, 0.9F);
        }
    }

    private void launchOff(Rising r, Vec3 base) {
        AABB column = new AABB(r.anchor()).expandTowards(0.0, 2.0, 0.0).inflate(0.3, 0.0, 0.3);
        Vec3 away = base.subtract(r.from()).multiply(1.0, 0.0, 1.0);
        away = away.lengthSqr() < 1.0E-6 ? Vec3.ZERO : away.normalize();
        boolean launched = false;
        for (LivingEntity victim : level().getEntitiesOfClass(LivingEntity.class, column,
                e -> e != this && e.isAlive() && !e.isSpectator() && !(e instanceof SnowDrakeEntity))) {
            launched = true;
            if (victim instanceof Player p && p.isCreative()) {
                continue;
            }
            float amount = attackDamage() * 0.9F;
            if (victim.hurt(damageSources().mobAttack(this), amount)) {
                double keep = Math.max(0.0, 1.0 - victim.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
                victim.setDeltaMovement(away.x * 0.35 * keep, 0.8, away.z * 0.35 * keep);
                victim.hasImpulse = true;
                victim.hurtMarked = true;
            }
        }
        if (launched) {
            playAt(base.add(0.0, 1.0, 0.0), SnowDrakeSounds.PILLAR_LAUNCH.get(), 2.0F, 1.0F);
        }
    }

    private void senseCover(LivingEntity target) {
        DrakeIceField field = DrakeIceField.get((ServerLevel) level());
        Vec3 chest = chest(target);
        DrakeIceField.Formation wall = field.firstOnSegment(getUUID(), getEyePosition(), chest, 0L);
        boolean hidden = (wall != null && wall.kind != DrakeIceField.Kind.PRISON)
                || distanceTo(target) < 24.0F && !hasLineOfSight(target);
        coverScore = hidden ? Math.min(120.0F, coverScore + 1.0F) : Math.max(0.0F, coverScore - 0.5F);
        if (wall != null && wall.kind != DrakeIceField.Kind.PRISON && wall.centre().distanceTo(chest) <= 12.0) {
            coverLostTicks = 0;
            hiddenDistance = wall.centre().distanceTo(chest);
            hiddenKind = wall.kind;
            if (wall.id == hiddenFormation) {
                hiddenTicks++;
            } else {
                hiddenFormation = wall.id;
                hiddenTicks = 1;
            }
            return;
        }
        hiddenTicks = 0;
        hiddenFormation = 0L;
        coverLostTicks++;
    }

    private boolean answerCover(LivingEntity target) {
        if (breathCooldown == 0) {
            DrakeIceField.Formation cover = coverToGust(target);
            if (cover != null) {
                return startGust(target, cover, "the cover it hides behind");
            }
        }
        SnowDrakeTactics.Local local = SnowDrakeTactics.local(target.getX() - getX(), target.getZ() - getZ(),
                getYRot());
        if (choosePounce(target, local, hasLineOfSight(target), "the cover it hides behind")) {
            return true;
        }
        if (ploughCooldown == 0 && choosePlough(target, local, hasLineOfSight(target))) {
            return true;
        }
        if ((hiddenKind == DrakeIceField.Kind.WALL || hiddenKind == DrakeIceField.Kind.RAMPART) && slamCooldown == 0
                && beginSlam(hiddenFormation, "the cover it hides behind")) {
            return tickSlamApproach(target);
        }
        if (hiddenKind == DrakeIceField.Kind.WALL && hiddenDistance <= 8.5 && beginSmash()) {
            return tickSmashApproach(target);
        }
        if (shoveCooldown == 0 && beginShove(target, true)) {
            return true;
        }
        return false;
    }

    @Nullable
    private DrakeIceField.Formation coverToGust(LivingEntity target) {
        DrakeIceField field = DrakeIceField.get((ServerLevel) level());
        Vec3 eye = getEyePosition();
        Vec3 chest = chest(target);
        DrakeIceField.Formation cover = field.firstOnSegment(getUUID(), eye, chest, 0L);
        if (cover != null && cover.kind != DrakeIceField.Kind.PRISON && cover.chillStage == 0) {
            Vec3 face = cover.box().entry(eye, chest);
            if (face.distanceTo(eye) > 10.5) {
                return null;
            }
            Vec3 before = face.subtract(chest.subtract(eye).normalize().scale(0.1));
            return unobstructed(eye, before) ? cover : null;
        }
        return null;
    }

    private boolean startGust(LivingEntity target, @Nullable DrakeIceField.Formation at, String why) {
        SnowDrakeAiLog.event(this, "plan", SnowDrakeAction.FROST_BREATH, target, "gust: " + why);
        if (at == null) {
            startBreath(BreathAim.DIRECT, 0L, target);
        } else {
            startBreath(at.kind == DrakeIceField.Kind.PRISON ? BreathAim.PRISON : BreathAim.FORMATION, at.id, target);
        }
        return true;
    }

    private boolean beginSmash() {
        boolean ok = beginSmashPlan();
        if (ok) {
            SnowDrakeAiLog.event(this, "plan", SnowDrakeAction.ICE_SMASH_L, getTarget(),
                    "approach to the wall it hides behind");
        }
        return ok;
    }

    private boolean beginSmashPlan() {
        if (!SnowDrakeMotion.has("ice_smash_L") || approachBan > 0 || erratic > 4.0) {
            return false;
        }
        DrakeIceField.Formation wall = DrakeIceField.get((ServerLevel) level()).formation(hiddenFormation);
        if (wall == null || !wall.standing() || wall.expiresAt() - level().getGameTime() < 90L) {
            return false;
        }
        smashFormation = wall.id;
        smashStage = 0;
        smashTries = 0;
        smashTicks = 0;
        coverLostTicks = 0;
        DrakeIceField.get((ServerLevel) level()).extend(getUUID(), wall.id, level().getGameTime() + 320L);
        return true;
    }

    void abandonShove() {
        if (shoveFormation == 0L) {
            return;
        }
        if (shoveStage < 4) {
            SnowDrakeAiLog.event(this, "abandon", SnowDrakeAction.SHOVE_L, getTarget(),
                    "stage " + shoveStage + ", " + shoveTicks + " ticks");
        }
        if (shoveStage < 4 && ++shoveFails >= 2) {
            banApproaches("the shove failed twice");
        }
        ((DrakeMoveControl) moveControl).stopCreep();
        shoveFormation = 0L;
        shoveStage = 0;
        shoveTries = 0;
        shoveTicks = 0;
        attackCooldown = Math.max(attackCooldown, 20);
    }

    void abandonSmash() {
        ((DrakeMoveControl) moveControl).stopCreep();
        if (smashFormation == 0L) {
            return;
        }
        if (getAction() != SnowDrakeAction.ICE_SMASH_L) {
            SnowDrakeAiLog.event(this, "abandon", SnowDrakeAction.ICE_SMASH_L, getTarget(),
                    "stage " + smashStage + ", " + smashTicks + " ticks");
            if (++smashFails >= 2) {
                banApproaches("the smash approach failed twice");
            }
        }
        smashFormation = 0L;
        smashStage = 0;
        smashTries = 0;
        smashTicks = 0;
        hiddenTicks = 0;
        attackCooldown = Math.max(attackCooldown, 20);
    }

    private static double[] smashTarget() {
        double[] w = SnowDrakeMotion.clip("ice_smash_L").wallTarget();
        return w == null ? new double[] { 3.4, 2.2 } : new double[] { w[0] - 0.1, w[1] + 0.1 };
    }

    private static float smashAim() {
        double[] w = smashTarget();
        return (float) Math.toDegrees(Math.atan2(w[1], w[0]));
    }

    private boolean tickSmashApproach(LivingEntity target) {
        DrakeIceField.Formation wall = DrakeIceField.get((ServerLevel) level()).formation(smashFormation);
        DrakeMoveControl move = (DrakeMoveControl) moveControl;
        if (wall == null || !wall.standing() || ++smashTicks > 260 || coverLostTicks > 30) {
            move.stopCreep();
            abandonSmash();
            return false;
        }
        Vec3 base = wall.base();
        Vec3 normal = wall.axis == Direction.Axis.X ? new Vec3(0.0, 0.0, 1.0) : new Vec3(1.0, 0.0, 0.0);
        Vec3 through = target.position().subtract(base).dot(normal) >= 0.0 ? normal : normal.scale(-1.0);
        float yaw = SnowDrakeTactics.yawToward(through.x, through.z);
        double[] at = smashTarget();
        Vec3 stand = base.subtract(SnowDrakeTactics.offset(yaw, at[0], at[1]));
        Vec3 before = stand.subtract(SnowDrakeTactics.offset(yaw, 2.5, 0.0));
        getLookControl().setLookAt(base.x, base.y + 1.2, base.z, 6.0F, 20.0F);
        double toStand = Math.hypot(stand.x - getX(), stand.z - getZ());
        switch (smashStage) {
        case 0 -> {
            SnowDrakeTactics.Local local = SnowDrakeTactics.local(stand.x - getX(), stand.z - getZ(), yaw);
            boolean lined = local.forward() > 0.4 && local.forward() < 3.0 && Math.abs(local.right()) < 0.5;
            if (!lined && !(Math.hypot(before.x - getX(), before.z - getZ()) < 0.7)) {
                setMode(Mode.APPROACH);
                walkTo(before);
            } else {
                smashStage = 1;
            }
            return true;
        }
        case 1 -> {
            standStill();
            setMode(Mode.HOLD);
            float face = SnowDrakeTactics.yawToward(stand.x - getX(), stand.z - getZ());
            float turn = SnowDrakeTactics.wrap(face - getYRot());
            if (toStand > 0.15 && Math.abs(turn) > 3.0F && smashTries < 3) {
                smashTries++;
                turnGoal = face;
                start(turn > 0.0F ? SnowDrakeAction.TURN_LOOP_L : SnowDrakeAction.TURN_LOOP_R);
            } else {
                smashStage = 2;
                move.creep(stand);
            }
            return true;
        }
        case 2 -> {
            getNavigation().stop();
            if (!move.creepDone()) {
                move.creep(stand);
            } else {
                move.stopCreep();
                smashStage = 3;
                smashTries = 0;
            }
            return true;
        }
        default -> {
            standStill();
            setMode(Mode.HOLD);
            float turn = SnowDrakeTactics.wrap(yaw - getYRot());
            if (Math.abs(turn) > 4.0F && smashTries < 2) {
                smashTries++;
                turnGoal = yaw;
                start(turn > 0.0F ? SnowDrakeAction.TURN_LOOP_L : SnowDrakeAction.TURN_LOOP_R);
            } else {
                hiddenTicks = 0;
                lastAttack = SnowDrakeAction.ICE_SMASH_L;
                start(SnowDrakeAction.ICE_SMASH_L);
                terrainAim = base;
            }
            return true;
        }
        }
    }

    private record ArenaSlot(int index, float bearing, long formation) {
    }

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

    private record Cue(long tick, Vec3 at, SoundEvent sound, float volume) {
    }

    private record LaterPacket(long tick, Vec3 at,
            DrakeIcePayload payload) {
    }

    private enum BreathAim {
        DIRECT, FORMATION, PRISON
    }
}
