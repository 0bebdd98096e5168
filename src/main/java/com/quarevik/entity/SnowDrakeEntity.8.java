package com.quarevik.entity;
import com.quarevik.combat.AuthoredBossControl;
import com.quarevik.network.DrakeIcePayload;
import com.quarevik.registry.SnowDrakeSounds;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;

public final class SnowDrakeEntity extends Monster implements GeoEntity, AuthoredBossControl {

    /** Recent ranged plans, most recent first. */
    private final Deque<SnowDrakeTactics.RangedPlan> rangedHistory = new ArrayDeque<>();

    /** Set while a gust, combo or terrain plan is being tried by the ranged selector. */
    private boolean choosingRangedIce;

    private boolean choosingRangedCandidate;

    /** Foot slide distance already spent while turning about the feet. */
    private double footSlide;

    private int pounceCooldown = 120;
    private SnowDrakeAction lastAttack = SnowDrakeAction.LOCOMOTION;

    private int iceCooldown = 35;
    private int ploughCooldown = 80;

    /** Pending shrapnel from broken ice. */
    private final List<Shrapnel> shrapnel = new ArrayList<>();
    /** Id of the formation the drake is hiding behind, 0 if none, and what kind it is. */
    private long hiddenFormation;
    private DrakeIceField.Kind hiddenKind = DrakeIceField.Kind.WALL;

    private int breathCooldown = 100;
    private int stampCooldown = 40;
    private int shoveCooldown = 200;
    private int prisonCooldown = 300;

    private int circlingTicks;
    private int ringCooldown = 200;
    private long slamWall = -1L;
    private int slamCooldown = 120;
    /** Scales body-slam root travel during the flight phase. */
    private double dashScale = 1.0;
    private double retreat;

    private enum Combo {
        NONE,
        VOLLEY,
        BIND,
        BARRAGE,
        HEDGE
    }

    private Combo combo = Combo.NONE;
    private int volleyCooldown = 140;
    private int bindCooldown = 240;
    private int barrageCooldown = 200;
    private int hedgeCooldown = 180;
    private float coverScore;
    private int tailFlingCooldown = 100;

    private boolean chooseRanged(LivingEntity target, SnowDrakeTactics.Local local, boolean sight) {
        if (!onGround()) return false;
        EnumSet<SnowDrakeTactics.RangedPlan> ready = EnumSet.noneOf(SnowDrakeTactics.RangedPlan.class);
        if (slamCooldown == 0 && slamWall < 0 && dashClip()) ready.add(SnowDrakeTactics.RangedPlan.DASH);
        if (ploughCooldown == 0) ready.add(SnowDrakeTactics.RangedPlan.PLOUGH);
        if (breathCooldown == 0) ready.add(SnowDrakeTactics.RangedPlan.GUST);
        if (pounceCooldown == 0) ready.add(SnowDrakeTactics.RangedPlan.POUNCE);
        if (combo == Combo.NONE && (volleyCooldown == 0 || bindCooldown == 0
                || barrageCooldown == 0 || hedgeCooldown == 0 || tailFlingCooldown == 0))
            ready.add(SnowDrakeTactics.RangedPlan.COMBO);
        if (iceCooldown == 0 || stampCooldown == 0 || prisonCooldown == 0 || shoveCooldown == 0
                || ringCooldown == 0) ready.add(SnowDrakeTactics.RangedPlan.TERRAIN);
        // Ice is near the target if the drake hides behind some, or any own formation is within 4 blocks of it.
        boolean cover = hiddenFormation != 0;
        boolean nearby = cover;
        if (!nearby) for (DrakeIceField.Formation f : DrakeIceField.get((ServerLevel) level()).formations(getUUID()))
            if (f.box().closest(target.position()).distanceTo(target.position()) <= 4) { nearby = true; break; }
        SnowDrakeTactics.RangedSituation situation = new SnowDrakeTactics.RangedSituation(
                cover, nearby, sight, spikeRingStanding(),
                target.getY() - getY(), jinking() || circlingTicks > 20
                        || coverScore > 25.0F, retreat > 0.05,
                lastAttack, List.copyOf(rangedHistory), random.nextDouble());
        for (SnowDrakeTactics.RangedPlan plan : SnowDrakeTactics.rangedOrder(local, situation, ready)) {
            choosingRangedCandidate = true;
            choosingRangedIce = plan == SnowDrakeTactics.RangedPlan.GUST
                    || plan == SnowDrakeTactics.RangedPlan.COMBO
                    || plan == SnowDrakeTactics.RangedPlan.TERRAIN;
            try {
                boolean chosen = switch (plan) {
            case DASH -> sight || !cover || hiddenKind != DrakeIceField.Kind.WALL
                    && hiddenKind != DrakeIceField.Kind.RAMPART ? chooseDash(target, local, sight)
                    : beginSlam(hiddenFormation, "shoulder through its cover") && tickSlamApproach(target);
            case PLOUGH -> choosePlough(target, local, sight);
            case GUST -> {
                DrakeIceField.Formation mass = cover ? coverToGust(target) : null;
                yield mass != null ? startGust(target, mass, "its cover is in reach")
                        : chooseGust(target, local, sight);
            }
            case POUNCE -> choosePounce(target, local, sight, cover ? "over its cover" : null);
            case COMBO -> chooseCombo(target, local, sight);
            case TERRAIN -> chooseTerrain(target, local, sight);
                };
                if (chosen) {
                    rangedHistory.addFirst(plan);
                    while (rangedHistory.size() > 4) rangedHistory.removeLast();
                    return true;
                }
            } finally {
                choosingRangedIce = false;
                choosingRangedCandidate = false;
            }
        }
        return false;
    }

    private record Shrapnel(long tick, DrakeIceBox source, Vec3 direction, double reach,
                            double halfCone, float damage, long ignore) {}

    /** Queues shrapnel along the flat direction; it lands two ticks later. */
    void flingPieces(DrakeIceBox source, Vec3 direction, double reach,
                     double halfCone, float damage, long ignore) {
        Vec3 flat = new Vec3(direction.x, 0, direction.z);
        if (flat.lengthSqr() < 1.0E-6D && halfCone < 179.0D) return;
        shrapnel.add(new Shrapnel(level().getGameTime() + 2, source,
                flat.normalize(), reach, halfCone, damage, ignore));
    }

    /** Resolves due shrapnel: one hit per victim, blocked by terrain and by other ice. */
    private void tickShrapnel() {
        if (shrapnel.isEmpty()) return;
        long now = level().getGameTime();
        DrakeIceField field = DrakeIceField.get((ServerLevel) level());
        Iterator<Shrapnel> it = shrapnel.iterator();
        while (it.hasNext()) {
            Shrapnel s = it.next();
            if (now < s.tick()) continue;
            it.remove();
            Set<UUID> done = new HashSet<>();
            AABB query = s.source().bounds().inflate(s.reach(), 3.0D, s.reach());
            for (LivingEntity victim : level().getEntitiesOfClass(LivingEntity.class, query,
                    e -> e != this && e.isAlive() && !e.isSpectator() && !(e instanceof SnowDrakeEntity))) {
                DrakeHitGeometry.Contact contact = DrakeHitGeometry.fanContact(s.source(), s.direction(),
                        s.reach(), s.halfCone(), 3.0D, victim.getBoundingBox());
                if (contact == null) continue;
                Vec3 centre = contact.target();
                if (level().clip(new ClipContext(contact.source(), centre, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, this)).getType() != HitResult.Type.MISS
                        || field.firstOnSegment(getUUID(), contact.source(), centre, s.ignore()) != null
                        || !done.add(victim.getUUID())) continue;
                Vec3 push = s.direction().lengthSqr() < 1.0E-6D ? centre.subtract(s.source().centre())
                        .multiply(1.0D, 0.0D, 1.0D).normalize() : s.direction();
                damage(victim, s.damage(), push.scale(0.75D), 0.28D);
                playAt(centre, SnowDrakeSounds.DEBRIS.get(), 1.2F, 1.0F);
            }
        }
    }

    /** Shatters own formations within the radius of a point and loose ice cells; returns how many broke. */
    private int breakIce(Vec3 at, double radius, DrakeIceField.Cause cause, Vec3 direction,
                         float cone, float reach, float shrapnel) {
        DrakeIceField field = DrakeIceField.get((ServerLevel) level());
        int broken = 0;
        for (DrakeIceField.Formation wall : field.formations(getUUID())) {
            if (wall.box().closest(at).distanceTo(at) <= radius
                    && field.shatterFormationNow(getUUID(), wall.id, cause) != null) {
                broken++;
                Vec3 dir = direction.lengthSqr() < 1.0E-6D ? Vec3.ZERO
                        : direction.multiply(1.0D, 0.0D, 1.0D).normalize();
                Vec3 impact = wall.box().closest(at);
                sendShatter(wall, impact, dir, cone, reach, cause);
                shatterSounds(impact, true);
                if (shrapnel > 0.0F) flingPieces(wall.box(), dir, reach, cone * 0.5D, shrapnel, wall.id);
            }
        }
        int cells = field.shatter(getUUID(), at, radius, 4);
        if (cells > 0) playSound(SoundEvents.GLASS_BREAK, 1.6F, 0.6F);
        return broken + cells;
    }

    void sendShatter(DrakeIceField.Formation wall, Vec3 impact, Vec3 direction,
                     float cone, float reach, DrakeIceField.Cause cause) {
        ServerLevel server = (ServerLevel) level();
        boolean radial = direction.lengthSqr() < 1.0E-6D;
        DrakeIcePayload.sendNear(server, new Vec3(impact.x, impact.y, impact.z), 64.0D,
                DrakeIcePayload.shatter(wall.id, wall.kind, wall.anchor, wall.axis,
                        impact, radial ? Vec3.ZERO : direction,
                        radial ? 360.0F : cone, reach, cause.ordinal(), wall.seed,
                        server.getGameTime()).withYaw(wall.yaw));
    }

    /** Medium-sized impact audio. */
    void mediumSounds(Vec3 at) {
        playAt(at, SnowDrakeSounds.IMPACT.get(), 2.4F, 1.0F);
        playAt(at, SnowDrakeSounds.CRACK.get(), 1.8F, 1.0F);
        playAt(at, SnowDrakeSounds.SNOW_BURST.get(), 1.6F, 1.0F);
    }

    /** Shatter audio on top of the impact; a whole break adds the tail sound. */
    void shatterSounds(Vec3 at, boolean whole) {
        mediumSounds(at);
        playAt(at, SnowDrakeSounds.SHATTER.get(), 2.6F, 1.0F);
        playAt(at, SnowDrakeSounds.SHATTER_CERAMIC.get(), 1.8F, 1.0F);
        playAt(at, SnowDrakeSounds.SHATTER_CRYSTAL.get(), 1.8F, 1.0F);
        if (whole) playAt(at, SnowDrakeSounds.SHATTER_TAIL.get(), 2.0F, 1.0F);
    }

    /** Point audio with mild pitch jitter. */
    void playAt(Vec3 at, SoundEvent sound, float volume, float pitch) {
        level().playSound(null, at.x, at.y, at.z, sound, SoundSource.HOSTILE,
                volume, pitch * (0.94F + random.nextFloat() * 0.12F));
    }

    /** Whether the action may still turn toward its target at tick {@code t}. */
    private static boolean tracking(SnowDrakeAction action, SnowDrakeMotion.Clip clip, int t) {
        return switch (action) {
            // Tracks until just before the first contact, or through the tell if there are no hits.
            case BITE, SLAM_L, SLAM_R -> t < (clip.hits().isEmpty() ? tellEnd(clip) : contactTick(clip) - 1);
            case CHARGE_START, ICE_SMASH_L, ICE_STAMP_L -> t < tellEnd(clip);
            case FROST_BREATH -> t < SnowDrakeEntity.breathStart(clip) - 2;
            case PIVOT_BITE_L, PIVOT_BITE_R, PIVOT_CLAW_L, PIVOT_CLAW_R,
                 HIP_CHECK_L, HIP_CHECK_R, TAIL_SWEEP_L, TAIL_SWEEP_R,
                 TAIL_SLAM_L, TAIL_SLAM_R ->
                    // Tracks until four ticks before the first contact.
                t < (clip.hits().isEmpty() ? 6 : clip.hits().getFirst().contact() - 4);
            // Re-aims between the two bites.
            case DOUBLE_BITE -> t < 7 || (t >= 12 && t < 19);
            case POUNCE -> t < clip.phaseStart("air", 14) - 2; // tracks until shortly before the air phase
            case BODY_SLAM_L, BODY_SLAM_R -> clip.phases().containsKey("flight") && t < clip.phaseStart("burst", 10);
            // Tracks only while the next contact is more than four ticks away.
            case MAUL -> nextContact(clip, t) - t > 4;
            case ROAR -> t < 20;
            default -> false;
        };
    }

    /** Tick where the wind-up ends: the end of the tell phase, else the start of the strike phase. */
    private static int tellEnd(SnowDrakeMotion.Clip clip) {
        int tell = clip.phaseEnd("tell", -1);
        return tell >= 0 ? tell : clip.phaseStart("strike", 0);
    }

    private static int phaseEnd(SnowDrakeMotion.Clip clip, String phase) {
        int[] p = clip.phases().get(phase);
        return p == null ? 0 : p[1];
    }

    /** Moves and turns the body by the clip's root motion for one tick. */
    private void carryRoot(SnowDrakeMotion.Clip clip, int t) {
        if (!clip.hasRoot()) return;
        double ts = clip.loop() ? Math.floorMod(t, clip.length()) : (double) t - actionShift();
        if (!clip.loop() && ts >= clip.length()) return; // past the clip's end: no root motion
        double[] a = clip.root(Math.max(0, ts)), b = clip.root(ts + 1);
        double psi = Math.toRadians(a[2]);
        double df = b[0] - a[0], dr = b[1] - a[1];
        if (getAction().bodySlam() && dashScale != 1.0 && ts >= clip.phaseStart("flight", Integer.MAX_VALUE)
                && ts < clip.phaseEnd("flight", -1)) { df *= dashScale; dr *= dashScale; }
        double forward = df * Math.cos(psi) + dr * Math.sin(psi);
        double right   = -df * Math.sin(psi) + dr * Math.cos(psi);
        // Before the clip starts, keep moving forward at the entry speed.
        if (ts < 0) forward += (getAction().ploughEntry() ? SnowDrakeMotion.clip("plough").speedPerTick()
                : DrakeMoveControl.WALK) * (-ts);
        rootMove(SnowDrakeTactics.offset(getYRot(), forward, right));
        setYRot(getYRot() + (float) (b[2] - a[2]));
    }

    /** Applies the clip's root motion between two clip times, across the loop boundary if it is crossed. */
    private void carryRootSpan(SnowDrakeMotion.Clip clip, double from, double to) {
        if (!clip.hasRoot()) return;
        int length = clip.length();
        double a0 = SnowDrakeEntity.wrapTicks(from, length), b0 = SnowDrakeEntity.wrapTicks(to, length);
        double[] a = clip.root(a0), b = clip.root(b0);
        double df, dr, dyaw;
        if (Math.floor(to / length) > Math.floor(from / length)) {
            // Across the boundary: to the clip's end, then from its start.
            double[] end = clip.root(length), start = clip.root(0.0);
            df = end[0] - a[0] + b[0] - start[0]; dr = end[1] - a[1] + b[1] - start[1];
            dyaw = end[2] - a[2] + b[2] - start[2];
        } else {
            df = b[0] - a[0]; dr = b[1] - a[1]; dyaw = b[2] - a[2];
        }
        double psi = Math.toRadians(a[2]);
        double forward = df * Math.cos(psi) + dr * Math.sin(psi);
        double right   = -df * Math.sin(psi) + dr * Math.cos(psi);
        rootMove(SnowDrakeTactics.offset(getYRot(), forward, right));
        setYRot(getYRot() + (float) dyaw);
    }

    /**
     * Turns the body about the centroid of its planted feet, read from the clip's {@code feet}
     * track, limited by the foot slide still allowed.
     */
    private void turnAboutFeet(SnowDrakeMotion.Clip clip, int t, float want) {
        // Pivot bites turn without the foot slide limit.
        boolean whip = getAction() == SnowDrakeAction.PIVOT_BITE_L
                || getAction() == SnowDrakeAction.PIVOT_BITE_R;
        int ts = (int) Math.round(Math.max(0.0D, (double) t - actionShift()));
        double[] row = clip.track("feet", ts);
        if (row == null || row.length < 12) { setYRot(getYRot() + want); return; }
        double cf = 0, cr = 0; int down = 0;
        for (int k = 0; k < 4; k++) { if (row[3 * k + 2] < 0.5) continue; cf += row[3 * k]; cr += row[3 * k + 1]; down++; }
        if (down == 0) { setYRot(getYRot() + want); return; }   // nothing planted: turn freely
        if (!whip && (down == 4 || t < 0)) return;             // all feet planted or clip not started: no turn
        cf /= down; cr /= down;
        // Farthest planted foot from the centroid.
        double reach = 0;
        for (int k = 0; k < 4; k++) if (row[3 * k + 2] >= 0.5)
            reach = Math.max(reach, Math.hypot(row[3 * k] - cf, row[3 * k + 1] - cr));
        float cap = whip ? 360.0F
                : reach > 1.0E-3 ? (float) Math.toDegrees(Math.max(0.0D, 0.25 - footSlide) / reach)
                              : 360.0F;
        float turn = Math.clamp(want, -cap, cap);
        if (Math.abs(turn) < 1.0E-4F) return;
        footSlide += Math.abs(Math.toRadians(turn)) * reach;
        double[] root = clip.root(ts);
        double psi = Math.toRadians(root[2]);
        double df = cf - root[0], dr = cr - root[1];
        double bf = df * Math.cos(psi) + dr * Math.sin(psi); // centroid in the body's own basis
        double br = -df * Math.sin(psi) + dr * Math.cos(psi);
        Vec3 before = SnowDrakeTactics.offset(getYRot(), bf, br);
        Vec3 after = SnowDrakeTactics.offset(getYRot() + turn, bf, br);
        rootMove(before.subtract(after));                   // keeps the centroid in place
        setYRot(getYRot() + turn);
    }

    /** Moves by the given offset, staying on the ground if it was on the ground before. */
    void rootMove(Vec3 by) {
        boolean ground = onGround();
        move(MoverType.SELF, by);
        if (ground) setOnGround(true);
    }

    private static boolean leads(SnowDrakeAction action) {
        return action.pivot() || action == SnowDrakeAction.BITE || action == SnowDrakeAction.DOUBLE_BITE
                || action == SnowDrakeAction.SLAM_L || action == SnowDrakeAction.SLAM_R || action.bodySlam()
                || action.tailAttack() || action == SnowDrakeAction.MAUL;
    }

    /** The first contact tick at or after {@code t}, or {@code t} if there is none. */
    private static int nextContact(SnowDrakeMotion.Clip clip, int t) {
        int next = Integer.MAX_VALUE;
        for (SnowDrakeMotion.Hit hit : clip.hits()) {
            if (hit.contact() >= t && hit.contact() < next) next = hit.contact();
        }
        return next == Integer.MAX_VALUE ? t : next;
    }

    /** Centre (forward, right) of the active hits at a tick and the reach around it, or null if none is active. */
    @Nullable
    private static double[] strikeReach(SnowDrakeMotion.Clip clip, int tick) {
        double f = 0, r = 0; int n = 0;
        for (SnowDrakeMotion.Hit hit : clip.hits()) {
            SnowDrakeMotion.Sample s = hit.at(tick);
            if (s == null) continue;
            f += s.forward(); r += s.right(); n++;
        }
        if (n == 0) return null;
        f /= n; r /= n;
        double reach = 0;
        for (SnowDrakeMotion.Hit hit : clip.hits()) {
            SnowDrakeMotion.Sample s = hit.at(tick);
            if (s != null) reach = Math.max(reach, Math.hypot(s.forward() - f, s.right() - r) + s.radius());
        }
        return new double[]{f, r, reach};
    }

    private static int contactTick(SnowDrakeMotion.Clip clip) {
        return clip.hits().isEmpty() ? -1 : clip.hits().getFirst().contact();
    }

    /** Aim point of a pivot clip: its "aim" point, else the first hit at contact, else straight ahead. */
    private static double[] pivotAim(SnowDrakeMotion.Clip clip) {
        double[] aim = clip.points().get("aim");
        if (aim != null) return new double[]{aim[1], aim[2]};
        SnowDrakeMotion.Hit hit = clip.hits().isEmpty() ? null : clip.hits().getFirst();
        SnowDrakeMotion.Sample s = hit == null ? null : hit.at(hit.contact());
        return s == null ? new double[]{1.0, 0.0} : new double[]{s.forward(), s.right()};
    }

    private Vec3 clipPoint(SnowDrakeMotion.Clip clip, int t, double f, double r, double up) {
        return clipPointAt(clip, clip.loop() ? Math.floorMod(t, clip.length()) : Math.max(0.0, t - actionShift()),
                f, r, up);
    }

    /** World position of the clip's first hit at the given time, or null if there is none. */
    public Vec3 hitPoint(SnowDrakeMotion.Clip clip, double time) {
        if (clip != null && !clip.hits().isEmpty()) {
            SnowDrakeMotion.Sample s = sample(clip.hits().getFirst(), time);
            return s == null ? null : clipPointAt(clip, time, s.forward(), s.right(), s.up());
        }
        return null;
    }

    /** World position of a clip-space point, taken relative to the clip's root at the given time. */
    Vec3 clipPointAt(SnowDrakeMotion.Clip clip, double time, double f, double r, double up) {
        double[] root = clip.root(time);
        double psi = Math.toRadians(root[2]);
        double df = f - root[0], dr = r - root[1];
        double forward = df * Math.cos(psi) + dr * Math.sin(psi);
        double right   = -df * Math.sin(psi) + dr * Math.cos(psi);
        return position().add(SnowDrakeTactics.offset(getYRot(), forward, right)).add(0.0, up, 0.0);
    }
}
