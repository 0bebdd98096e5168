package com.quarevik.entity;
import com.quarevik.combat.AuthoredBossControl;
import com.quarevik.registry.SnowDrakeSounds;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;

public final class SnowDrakeEntity extends Monster implements GeoEntity, AuthoredBossControl {
    private final SnowDrakePartEntity[] parts;
    private final Map<String, Set<UUID>> struck = new HashMap<>();

    /** Where a hit was on its last struck tick, so the next tick can sweep from there. */
    private record HitTrace(long start, long tick, Vec3 centre, double radius) {}

    private final Map<String, HitTrace> hitTraces = new HashMap<>();

    private int pivotCooldown = 20;
    private boolean holdAim;
    private SnowDrakeAction lastAttack = SnowDrakeAction.LOCOMOTION;
    private boolean enraged;
    private float ploughYaw;

    /** What the current gust is aimed at: the target directly, a formation, or a prison. */
    private enum BreathAim { DIRECT, FORMATION, PRISON }
    private long hiddenFormation;
    private int hiddenTicks;
    private int breathCooldown = 100;
    private BreathAim breathAim = BreathAim.DIRECT;
    private long breathFormation;
    private final DrakeSpikes spikes = new DrakeSpikes(this);
    private float slamHeading;
    /** Victims of a dash body slam and the tick they were hit. */
    private final Map<UUID, Long> dashStruck = new HashMap<>();
    private double erratic;
    private int tailFlingCooldown = 100;

    // ===== Geometric combat seams =====

    /** Test hook: places a formation from a "KIND x y z [axis]" spec. */
    private boolean labPlace(String spec) {
        String[] p = spec.trim().split("\\s+");
        DrakeIceField.Kind kind = DrakeIceField.Kind.valueOf(p[0]);
        BlockPos at = new BlockPos(Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]));
        Direction.Axis axis = p.length > 4 && p[4].equalsIgnoreCase("Z") ? Direction.Axis.Z : Direction.Axis.X;
        BlockPos anchor = kind == DrakeIceField.Kind.PRISON ? DrakeIceField.prisonAnchor(at) : at;
        return DrakeIceField.get((ServerLevel) level()).placeFormation(getUUID(), kind, anchor, axis,
                blockPosition(), level().getGameTime() + kind.lifetime, random.nextInt()) != null;
    }

    /** Test hook: raises a prison around the current target. */
    private boolean labPrison() {
        return getTarget() != null && raisePrisonFor(getTarget());
    }

    /** Test hooks for the stamp and shove attacks. */
    private boolean labStamp() { return getTarget() != null && stampAt(getTarget()); }

    private boolean labShove() { return getTarget() != null && shoveFor(getTarget()); }

    /** Test hook: breathes at the target, aimed at the prison holding it if there is one. */
    private boolean labBreath() {
        LivingEntity target = getTarget();
        if (target == null) return false;
        long id = 0;
        for (DrakeIceField.Formation f : DrakeIceField.get((ServerLevel) level()).formations(getUUID())) {
            if (f.kind == DrakeIceField.Kind.PRISON && f.interior().inflate(0.3).intersects(target.getBoundingBox())) {
                id = f.id;
                break;
            }
        }
        breatheAt(target, id);
        return true;
    }

    /** Places the hitbox parts from the current clip's frame. */
    private void placeParts() {
        SnowDrakeAction action = getAction();
        SnowDrakeMotion.Clip clip;
        int tick;
        if (action == SnowDrakeAction.LOCOMOTION) {
            clip = SnowDrakeMotion.clip(gait() == 2 ? "run" : gait() == 1 ? "walk" : "idle");
            tick = tickCount;
        } else {
            clip = action.clip();
            tick = (int) Math.floor(action.clipTick(clipClock(Math.max(0.0, clipAge(0.0F)))));
        }
        double[] centres = clip.partsAt(tick);
        if (centres == null) return;
        // Root motion of the clip moves every part.
        double rootTime = clip.loop() ? Math.floorMod(tick, clip.length()) : Math.min(tick, clip.length());
        for (int i = 0; i < parts.length; i++) {
            Vec3 c = clipPointAt(clip, rootTime, centres[i * 3], centres[i * 3 + 1], centres[i * 3 + 2]);
            double h = SnowDrakeMotion.PART_SIZES[i] * 0.5;
            parts[i].place(new AABB(c.x - h, c.y - h, c.z - h, c.x + h, c.y + h, c.z + h));
        }
    }

    /** Applies one hit of the clip for this server tick. */
    private void strike(SnowDrakeAction action, SnowDrakeMotion.Hit hit, SnowDrakeMotion.Clip clip, int t) {
        DrakeHitGeometry.ActiveSpan active = DrakeHitGeometry.activeSpan(t - actionShift() - 1.0, t - actionShift(), hit.from(), hit.to());
        if (active == null) return;

        SnowDrakeMotion.Sample opening = sample(hit, active.from());
        SnowDrakeMotion.Sample sample = sample(hit, active.to());
        if (opening == null || sample == null) return;
        Vec3 from = clipPoint(clip, t, opening.forward(), opening.right(), opening.up());
        Vec3 at = clipPoint(clip, t, sample.forward(), sample.right(), sample.up());
        Vec3 drive = action.tailAttack() ? hitDrive(hit, clip, t) : Vec3.ZERO;
        // When this hit was also struck on the previous tick of the same action, sweep on from there.
        String key = action.name() + ":" + hit.label();
        HitTrace previous = hitTraces.put(key, new HitTrace(getActionStart(), level().getGameTime(), at, sample.radius()));
        boolean continuous = previous != null && previous.start() == getActionStart()
                && previous.tick() == level().getGameTime() - 1;
        double radius = Math.max(opening.radius(), sample.radius());
        strikeAlong(action, hit.label(), continuous ? previous.centre() : from, at,
                continuous ? Math.max(previous.radius(), radius) : radius, getYRot(), drive);
        if (!action.tailAttack()) return;
        // Tail attacks also break ice; all but the tail slams can fling formations along their drive.
        double reach = action.authored() ? sample.radius() + 0.2 : 1.6;
        if (action == SnowDrakeAction.TAIL_SLAM_L || action == SnowDrakeAction.TAIL_SLAM_R) {
            breakIce(at, reach, DrakeIceField.Cause.TAIL, Vec3.ZERO, 360, 3, 0);
        } else {
            Vec3 along = drive.lengthSqr() > 1.0e-6 ? drive
                    : SnowDrakeTactics.offset(getYRot(), 0,
                    action == SnowDrakeAction.TAIL_SWEEP_L || action == SnowDrakeAction.HIP_CHECK_L ? 1.0 : -1.0);
            tailFling(action, at, reach, along);
            breakIce(at, reach, DrakeIceField.Cause.TAIL, along, 40, 6, 1);
        }
    }

    /** The world-space direction a hit travels around tick t, from its neighbouring samples turned by the
     * clip root's angle; zero when the samples are missing or do not move. */
    private Vec3 hitDrive(SnowDrakeMotion.Hit hit, SnowDrakeMotion.Clip clip, int t) {
        double ts = t - actionShift();
        SnowDrakeMotion.Sample a = sample(hit, Math.max(hit.from(), ts - 1));
        SnowDrakeMotion.Sample b = sample(hit, Math.min(hit.to(), ts + 1));
        if (a == null || b == null) return Vec3.ZERO;
        double psi = Math.toRadians(clip.root(Math.max(0, ts))[2]);
        double df = b.forward() - a.forward();
        double dr = b.right() - a.right();
        Vec3 d = SnowDrakeTactics.offset(getYRot(),
                df * Math.cos(psi) + dr * Math.sin(psi), -df * Math.sin(psi) + dr * Math.cos(psi));
        return d.lengthSqr() < 1.0e-8 ? Vec3.ZERO : d.normalize();
    }

    private static int impactTick(SnowDrakeMotion.Clip clip) {
        double[] p = clip.points().get("impact");
        return p == null ? -1 : (int) p[0];
    }

    /**
     * Tail slam: the club comes down at the clip's "impact" point.
     */
    private void tailSlamImpact(SnowDrakeAction action, SnowDrakeMotion.Clip clip, int t) {
        double[] p = clip.points().get("impact");
        if (p == null) return;
        ServerLevel server = (ServerLevel) level();
        long now = server.getGameTime();
        Vec3 at = clipPoint(clip, t, p[1], p[2], 0);
        strikeAt(action, "tail_slam:impact", at.add(0, 0.9, 0), 2.0, getYRot());
        spikes.ring(at, 1.6, 6, now + 2, 0.3, 0.9, 1.3, 30, 0);
        LivingEntity target = validTarget(getTarget()) ? getTarget() : null;
        Vec3 toward = target == null ? Vec3.ZERO : target.position().subtract(at).multiply(1, 0, 1);
        breakIce(at, 2.0, DrakeIceField.Cause.TAIL, toward.lengthSqr() > 1.0e-4 ? toward : Vec3.ZERO,
                toward.lengthSqr() > 1.0e-4 ? 50 : 360, 7, toward.lengthSqr() > 1.0e-4 ? 1 : 0);
        burst(at, 36);
        mediumSounds(at);
        playAt(at, SnowDrakeSounds.CRACK.get(), 2.2F, 0.8F);
        playSound(SoundEvents.RAVAGER_STEP, 2.6F, 0.45F);
        SnowDrakeAiLog.event(this, "tail slam", action, target,
                String.format(Locale.ROOT, "the club comes down %.1f blocks out",
                        Math.hypot(at.x - getX(), at.z - getZ())));
    }

    /** The first tick an attack's hit reaches a formation, where it is then, and the hit's direction there. */
    private record Touch(int tick, Vec3 at, Vec3 drive) {}

    @Nullable
    private Touch touches(SnowDrakeAction action, DrakeIceField.Formation f) {
        SnowDrakeMotion.Clip clip = action.clip();
        Touch first = null;
        for (SnowDrakeMotion.Hit hit : clip.hits()) {
            for (int t = hit.from(); t <= hit.to() && (first == null || t < first.tick()); t++) {
                SnowDrakeMotion.Sample s = hit.at(t);
                if (s == null) continue;
                Vec3 c = position().add(SnowDrakeTactics.offset(getYRot(), s.forward(), s.right())).add(0, s.up(), 0);
                if (closest(f.volume(), c).distanceTo(c) > s.radius() + 0.2) continue;
                SnowDrakeMotion.Sample a = hit.at(t - 1) != null ? hit.at(t - 1) : s;
                SnowDrakeMotion.Sample b = hit.at(t + 1) != null ? hit.at(t + 1) : s;
                Vec3 drive = SnowDrakeTactics.offset(getYRot(),
                        b.forward() - a.forward(), b.right() - a.right());
                first = new Touch(t, c, drive.lengthSqr() < 1.0e-8 ? Vec3.ZERO : drive.normalize());
            }
        }
        return first;
    }

    /**
     * Answers a target hiding close behind a standing formation: a tail or hip attack that can fling it at
     * the target comes first, then a slam that smashes it, then any attack that touches it, and last a gust
     * when the target has hidden long enough and the mouth has a clear line to the cover.
     */
    private boolean answerCloseCover(LivingEntity target) {
        DrakeIceField.Formation f = DrakeIceField.get((ServerLevel) level()).formation(hiddenFormation);
        if (f == null || !f.standing() || f.kind == DrakeIceField.Kind.PRISON) return false;
        if (distanceTo(target) > 7.0) return false;

        SnowDrakeAction knock = null;
        for (SnowDrakeAction a : new SnowDrakeAction[]{SnowDrakeAction.HIP_CHECK_L, SnowDrakeAction.HIP_CHECK_R,
                SnowDrakeAction.TAIL_SWEEP_L, SnowDrakeAction.TAIL_SWEEP_R,
                SnowDrakeAction.TAIL_SLAM_L, SnowDrakeAction.TAIL_SLAM_R}) {
            if (!a.authored()) continue;
            Touch touch = touches(a, f);
            if (touch == null) continue;
            if (a.name().startsWith("TAIL_SLAM")) { if (knock == null) knock = a; continue; }
            if (tailFlung(f, target, touch.drive()) != null) return startCover(a, target, "close cover: knocked at it");
            if (knock == null) knock = a;
        }
        for (SnowDrakeAction a : new SnowDrakeAction[]{SnowDrakeAction.SLAM_L, SnowDrakeAction.SLAM_R}) {
            if (touches(a, f) != null) return startCover(a, target, "close cover: smashed");
        }
        if (knock != null) return startCover(knock, target, "close cover: knocked away");
        if (hiddenTicks >= 20 && breathCooldown == 0 && mouthBefore(f, target))
            return startGust(target, f, "close cover: the gust");
        return false;
    }

    /** Starts a cover answer as a planned attack. */
    private boolean startCover(SnowDrakeAction action, LivingEntity target, String why) {
        lastAttack = action;
        if (action.pivot()) pivotCooldown = 30 + random.nextInt(10);
        SnowDrakeAiLog.event(this, "plan", action, target, why);
        start(action);
        holdAim = true;
        hiddenTicks = 0;
        return true;
    }

    /** Whether the formation is ahead of the drake, the mouth at the breath's start is outside it, and the
     * mouth has a clear line to the formation's face toward the target. */
    private boolean mouthBefore(DrakeIceField.Formation f, LivingEntity target) {
        Vec3 c = f.centre();
        if (Math.abs(SnowDrakeTactics.local(c.x - getX(), c.z - getZ(), getYRot()).angle()) > 30) return false;
        SnowDrakeMotion.Clip gust = SnowDrakeAction.FROST_BREATH.clip();
        double[] m = gust == null ? null : gust.track("mouth", breathStart(gust));
        float yaw = SnowDrakeTactics.yawToward(c.x - getX(), c.z - getZ());
        Vec3 mouth = position().add(SnowDrakeTactics.offset(yaw, m == null ? 4.2 : m[0], 0))
                .add(0, m == null ? 1.6 : m[2], 0);
        Vec3 chest = chest(target);
        AABB box = f.volume();
        if (box.inflate(0.3).contains(mouth)) return false;
        Optional<Vec3> face = box.clip(mouth, chest);
        // Aim just short of the face so the face's own ice does not count as an obstruction.
        return face.isPresent() && unobstructed(mouth, face.get().subtract(chest.subtract(mouth).normalize().scale(0.1)));
    }

    /**
     * Whether a block or one of this drake's formations lies just behind the target, on the side away
     * from the drake.
     */
    private boolean cornered(LivingEntity target) {
        Vec3 out = target.position().subtract(position()).multiply(1, 0, 1);
        if (out.lengthSqr() < 1e-4) return false;
        out = out.normalize().scale(2.5 + target.getBbWidth() * 0.5);
        DrakeIceField field = DrakeIceField.get((ServerLevel) level());
        for (double up : new double[]{0.4, 1.2}) {
            Vec3 from = target.position().add(0, up, 0);
            Vec3 to = from.add(out);
            if (level().clip(new ClipContext(from, to,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, target)).getType()
                    != HitResult.Type.MISS) return true;
            if (field.firstOnSegment(getUUID(), from, to, 0) != null) return true;
        }
        return false;
    }

    /** Whether the target's erratic movement score is high. */
    private boolean jinking() { return erratic >= 2.0; }

    /** Whether a gust aimed at a formation is inside its breath window while that formation is gone or
     * fully chilled. */
    private boolean gustSpent(SnowDrakeMotion.Clip clip, int t) {
        if (breathAim == BreathAim.DIRECT || !SnowDrakeAction.FROST_BREATH.authored()
                || !SnowDrakeAction.FROST_GUST_END.authored()) return false;
        if (t < breathStart(clip) || t >= breathEnd(clip)) return false;
        DrakeIceField.Formation f = DrakeIceField.get((ServerLevel) level()).formation(breathFormation);
        return f == null || f.chillStage == 2;
    }

    /** Starts a tail sweep when one would touch a formation and fling it at the target. */
    private boolean chooseTailFling(LivingEntity target) {
        if (tailFlingCooldown > 0) return false;
        DrakeIceField field = DrakeIceField.get((ServerLevel) level());
        for (SnowDrakeAction sweep : new SnowDrakeAction[]{SnowDrakeAction.TAIL_SWEEP_L, SnowDrakeAction.TAIL_SWEEP_R}) {
            if (sweep.clip().hits().isEmpty()) continue;
            for (DrakeIceField.Formation f : field.formations(getUUID())) {
                Touch touch = touches(sweep, f);
                if (touch != null && tailFlung(f, target, touch.drive()) != null) {
                    tailFlingCooldown = enraged ? 8 * 20 : 11 * 20;
                    lastAttack = sweep;
                    SnowDrakeAiLog.event(this, "plan", sweep, target, "the tail flings its " + f.kind.name().toLowerCase(Locale.ROOT));
                    start(sweep);
                    holdAim = true;
                    return true;
                }
            }
        }
        return false;
    }

    /** The direction to fling a standing wall or pillar toward the target, or null when there is no target
     * or the drive does not point from the formation at them. */
    private Vec3 tailFlung(DrakeIceField.Formation f, LivingEntity target, Vec3 drive) {
        if (target == null || (f.kind != DrakeIceField.Kind.WALL && f.kind != DrakeIceField.Kind.PILLAR) || !f.standing()) return null;
        if (drive.lengthSqr() < 1.0e-6) return null;
        Vec3 to = target.position().subtract(f.base()).multiply(1, 0, 1);
        double along = to.dot(drive);
        double across = Math.abs(to.x * drive.z - to.z * drive.x);
        if (along < 1.2 || along > 16.0 || across > Math.max(2.5, along * 0.8)) return null;
        return to.normalize();
    }

    /** Flings the formations within reach of the tail toward the target. */
    private void tailFling(SnowDrakeAction action, Vec3 at, double radius, Vec3 drive) {
        LivingEntity target = validTarget(getTarget()) ? getTarget() : null;
        if (target == null) return;
        ServerLevel server = (ServerLevel) level();
        for (DrakeIceField.Formation f : List.copyOf(DrakeIceField.get(server).formations(getUUID()))) {
            if (closest(f.volume(), at).distanceTo(at) > radius) continue;
            Vec3 dir = tailFlung(f, target, drive);
            if (dir == null || DrakeIceSlideEntity.shove(server, this, f, dir, 0.77) == null) continue;
            Vec3 touch = closest(f.volume(), at);
            mediumSounds(touch);
            playAt(touch, SnowDrakeSounds.SLIDE.get(), 2.2F, 1.15F);
            burst(new Vec3(touch.x, f.base().y, touch.z), 14);
            SnowDrakeAiLog.event(this, "fling", action, target,
                    "the tail sends its " + f.kind.name().toLowerCase(Locale.ROOT));
        }
    }

    // ===== Attack events =====

    /** Strikes everything within radius of one point. */
    private void strikeAt(SnowDrakeAction action, String label, Vec3 centre, double radius, float yaw) {
        strikeAt(action, label, centre, radius, yaw, Vec3.ZERO);
    }

    private void strikeAt(SnowDrakeAction action, String label, Vec3 centre, double radius, float yaw, Vec3 drive) {
        strikeAlong(action, label, centre, centre, radius, yaw, drive);
    }

    /** Strikes everything along the swept segment between two centres, each victim once per ledger. */
    private void strikeAlong(SnowDrakeAction action, String label, Vec3 from, Vec3 centre, double radius,
                             float yaw, Vec3 drive) {
        int cut = label.lastIndexOf(':');
        // Maul hits keep a ledger per label prefix; every other attack shares one.
        Set<UUID> done = struck.computeIfAbsent(action == SnowDrakeAction.MAUL && cut > 0
                ? label.substring(0, cut) : "attack", k -> new HashSet<>());
        for (LivingEntity victim : victims(from, centre, radius)) {
            if (!done.add(victim.getUUID())) continue;
            Vec3 away = victim.position().subtract(position()).multiply(1, 0, 1).normalize();
            Vec3 right = SnowDrakeTactics.offset(yaw, 0, 1);
            switch (action) {
                case BITE -> damage(victim, 1.45F, away.scale(0.5), 0.1);
                case SLAM_L, SLAM_R -> {
                    damage(victim, 1.55F, away.scale(0.6), 0.45);
                    burst(centre, 18);
                }
                case ICE_SMASH_L -> damage(victim, 1.3F, away.scale(0.6), 0.3);
                case DOUBLE_BITE -> damage(victim, 0.9F, away.scale(0.4), 0.05);
                case PIVOT_BITE_L, PIVOT_BITE_R -> damage(victim, 1.2F, away.scale(0.5), 0.1);
                case PIVOT_CLAW_L -> damage(victim, 1.0F, right.scale(1.0).add(away.scale(0.4)), 0.3);
                case PIVOT_CLAW_R -> damage(victim, 1.0F, right.scale(-1.0).add(away.scale(0.4)), 0.3);
                case HIP_CHECK_L, HIP_CHECK_R -> damage(victim, 1.5F, away.scale(1.3), 0.5);
                case TAIL_SWEEP_L, TAIL_SWEEP_R -> {
                    // The sweep throws along its own motion, or sideways when it has none.
                    Vec3 along = drive.lengthSqr() > 1.0e-6 ? drive
                            : right.scale(action == SnowDrakeAction.TAIL_SWEEP_L ? 1.0 : -1.0);
                    damage(victim, 1.4F, along.scale(1.2).add(away.scale(0.4)), 0.45);
                }
                case TAIL_SLAM_L, TAIL_SLAM_R -> damage(victim, 2.0F, away.scale(0.4), 0.7);
                case MAUL -> {
                    // Maul hits follow each other quickly, so invulnerability frames are cleared.
                    victim.invulnerableTime = 0;
                    if (label.startsWith("maul:bite3")) {
                        damage(victim, 0.9F, away.scale(0.7), 0.6);
                    } else {
                        holdHurt(victim, 0.9F, away.scale(-0.15));
                    }
                }
                case BODY_SLAM_L, BODY_SLAM_R -> {
                    if (dashClip()) {
                        damage(victim, 2.0F, Vec3.ZERO, 0.0);
                        dashStruck.put(victim.getUUID(), level().getGameTime());
                    } else {
                        damage(victim, 1.7F, SnowDrakeTactics.offset(slamHeading, 1.4, 0.0).add(away.scale(0.5)), 0.4);
                    }
                }
                case ICE_RING -> damage(victim, 1.0F, away.scale(0.7), 0.2);
                case PLOUGH_SLAM_L, PLOUGH_SLAM_R -> damage(victim, 2.6F, SnowDrakeTactics.offset(ploughYaw, 2.4, 0.0).add(away.scale(0.7)), 0.8);
                case CHARGE_END -> damage(victim, 1.0F, SnowDrakeTactics.offset(yaw, 1.0, 0.0), 0.25);
                case CHARGE -> damage(victim, 1.6F, SnowDrakeTactics.offset(yaw, 1.8, 0.0).add(away.scale(0.4)), 0.45);
                default -> damage(victim, 1.0F, away.scale(0.5), 0.1);
            }
        }
    }

    /** Victims within radius of one point. */
    List<LivingEntity> victims(Vec3 centre, double radius) {
        return victims(centre, centre, radius);
    }

}
