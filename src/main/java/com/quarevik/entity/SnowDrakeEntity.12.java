package com.quarevik.entity;
import com.quarevik.combat.AuthoredBossControl;
import com.quarevik.network.DrakeIcePayload;
import com.quarevik.registry.SnowDrakeSounds;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;

public final class SnowDrakeEntity extends Monster implements GeoEntity, AuthoredBossControl {

    /** The walk's authored cycle in ticks, read from the clip once. */
    private static final int WALK_CYCLE = SnowDrakeMotion.clip("walk").length();

    /** Ring slots that get a rampart; 2 and 4 stay open. */
    private static final int[] RING_SLOTS = {0, 1, 3, 5};

    /** The game time when the moving bite layer started (-1 = not on). */
    private static final EntityDataAccessor<Long> LAYER_START =
            SynchedEntityData.defineId(SnowDrakeEntity.class, EntityDataSerializers.LONG);
    /** How fast the walk cycle actually runs, as a multiple of the authored pace. */
    private static final EntityDataAccessor<Float> FOG_GAIT_RATE =
            SynchedEntityData.defineId(SnowDrakeEntity.class, EntityDataSerializers.FLOAT);

    private enum Mode { HOLD, APPROACH, STEP_AWAY }

    /** The server's last memory of one hit volume: the layer start it belongs to,
        the tick it was sampled on, and where it stood. */
    private record HitTrace(long start, long tick, Vec3 centre, double radius) {}
    /** The server's last memory of each hit volume. */
    private final Map<String, HitTrace> hitTraces = new HashMap<>();
    /** Which bodies the moving bite layer has already struck. */
    private final Set<UUID> layerStruck = new HashSet<>();
    /** Where the current spike ring stands, or null. */
    private Vec3 spikeRingCentre;
    /** Last chosen attack. */
    private SnowDrakeAction lastAttack = SnowDrakeAction.LOCOMOTION;
    /** Where the encounter is anchored, or null. */
    private BlockPos encounterHome;
    /** Whether ring slots must stay near [encounterHome]. */
    private boolean nestBound = false;
    private int iceCooldown = 35;
    private boolean enraged;

    /** A formation that has begun climbing out of the ground. A positive [life]
        overrides the kind's own lifetime. */
    private record Rising(DrakeIceField.Kind kind, BlockPos anchor,
                          Direction.Axis axis, float yaw, long rise,
                          BlockPos origin, int seed, Vec3 from, int slot, int life) {
        /** The common constructor: the axis' yaw, no slot, the kind's own lifetime. */
        Rising(DrakeIceField.Kind kind, BlockPos anchor, Direction.Axis axis,
               long rise, BlockPos origin, int seed, Vec3 from) {
            this(kind, anchor, axis, DrakeIceField.axisYaw(axis), rise, origin, seed, from, -1, 0);
        }
        /** A slotted formation with the kind's own lifetime. */
        Rising(DrakeIceField.Kind kind, BlockPos anchor, Direction.Axis axis, float yaw,
               long rise, BlockPos origin, int seed, Vec3 from, int slot) {
            this(kind, anchor, axis, yaw, rise, origin, seed, from, slot, 0);
        }
        /** How long this formation stands, ticks. */
        int lifetime() { return life > 0 ? life : kind.lifetime; }
    }
    /** A payload waiting to be sent at a later game time, near [at]. */
    private record LaterPacket(long tick, Vec3 at,
                               DrakeIcePayload payload) {}

    private List<PlannedWall> wallPlan = List.of();
    private final List<Rising> rising = new ArrayList<>();
    /** Ring lines waiting on their own game time. */
    private final List<LaterPacket> laterPackets = new ArrayList<>();
    /** Where an ice stamp is aimed, or null. */
    private Vec3 stampAim;
    final SnowDrakeUltimate ultimate = new SnowDrakeUltimate(this);
    /** The ring planned for the coming cast, or null. */
    private RingPlan ringPlan;
    /** The act waiting for the walk's stride, or null. */
    private SnowDrakeAction strideNext;

    private record RingSlot(int index, BlockPos anchor, float yaw, float bearing) {}
    private record RingPlan(Vec3 centre, double radius, List<RingSlot> slots) {}

    private int ringCooldown = 200;
    private long ringFront;
    private Vec3 ringCentre;
    private double ringRadius;

    /** The body slam's pending wall (-1 = none, 0 = open ground). */
    private long slamWall = -1L;
    private String slamWhy = "";
    private int slamStage, slamTicks, slamTries;
    private int slamCooldown = 120;

    /** Where this act is in a combo. */
    private enum Combo { NONE, VOLLEY, BIND, BARRAGE, HEDGE }

    private Combo combo = Combo.NONE;

    /**
     * Drives the moving bite layer: samples the current hit volume each tick
     * and strikes anyone it passes over.
     */
    private void tickLayer() {
        double age = layerAge(0.0F);
        if (age < 0.0) {
            return;
        }
        // The layer ends as soon as the drake leaves locomotion
        if (this.getAction() != SnowDrakeAction.LOCOMOTION) {
            this.entityData.set(LAYER_START, -1L);
            return;
        }
        // Voice a tick before the snap lands
        SnowDrakeMotion.Hit bite =
                SnowDrakeMotion.clip("bite_move").hits().get(0);
        if ((int) age == bite.contact() - 1) {
            playSound(SnowDrakeSounds.VOICE_BITE.get(),
                    1.4F, 1.0F);
        }
        SnowDrakeMotion.Sample s =
                bite.at((int) age);
        if (s == null) {
            return;
        }
        Vec3 centre = position()
                .add(SnowDrakeTactics.offset(
                        getYRot(), s.forward(), s.right()))
                .add(0.0, s.up(), 0.0);
        long layerStart = this.entityData.get(LAYER_START);
        long now = this.level().getGameTime();
        // Sweep from last tick's centre only when it belongs to this layer and
        // was sampled on the tick right before
        HitTrace prev = this.hitTraces.put("moving_bite",
                new HitTrace(layerStart, now, centre, s.radius()));
        Vec3 from = prev != null && prev.start() == layerStart
                && prev.tick() == now - 1L ? prev.centre() : centre;
        for (LivingEntity l : victims(from, centre, s.radius())) {
            if (this.layerStruck.add(l.getUUID())) {
                damage(l, 1.1F, SnowDrakeTactics.offset(getYRot(), 0.6, 0.0), 0.1);
                playSound(SoundEvents.PLAYER_ATTACK_STRONG, 1.2F, 0.6F);
            }
        }
    }

    /** A hit's sample at a fractional time, blended linearly between the two
     *  tick samples around it; null outside the hit's window. */
    static SnowDrakeMotion.Sample sample(
            SnowDrakeMotion.Hit h, double t) {
        if (t < h.from() || t > h.to()) {
            return null;
        }
        int f = (int) Math.floor(t);
        double alpha = t - f;
        SnowDrakeMotion.Sample a = h.at(f);
        if (alpha < 1.0e-6) {
            return a;
        }
        SnowDrakeMotion.Sample b = h.at(f + 1);
        if (a == null || b == null) {
            return a != null ? a : b;
        }
        return new SnowDrakeMotion.Sample(f,
                a.forward() + (b.forward() - a.forward()) * alpha,
                a.right() + (b.right() - a.right()) * alpha,
                a.up() + (b.up() - a.up()) * alpha,
                a.radius() + (b.radius() - a.radius()) * alpha);
    }

    /** True while tick [t] of [action] lies inside one of its hits. */
    private static boolean hurts(SnowDrakeAction action, int t) {
        SnowDrakeMotion.Clip clip = action.clip();
        return clip != null && clip.hits().stream().anyMatch(h -> t >= h.from() && t <= h.to());
    }

    /** Whether the walk's stride can be timed right now: walking at gait 1 and
        past the walk's first few ticks. */
    private boolean strideKnown() {
        if (this.getAction() != SnowDrakeAction.LOCOMOTION || this.gait() != 1) {
            return false;
        }
        return this.level().getGameTime() >= this.walkStart() + 3.357143F + 1.0;
    }

    /** Ticks until the walk reaches [frame] under the measured pace, or
     *  [Double.NaN] when the stride cannot be timed. */
    private double ticksToStride(double frame) {
        if (!strideKnown()) {
            return Double.NaN;
        }
        return wrapTicks(frame - this.walkClipTime(this.level().getGameTime()),
                WALK_CYCLE) / (1.4F * this.entityData.get(FOG_GAIT_RATE));
    }

    /** Starts [next] if its stride entry is less than a tick away, returning
     *  whether it did. */
    private boolean startOnStride(SnowDrakeAction next) {
        if (!next.authored() || !next.strideEntry() || !next.clip().entersFromWalk()) {
            return false;
        }
        double ahead = ticksToStride(next.clip().enterWalkFrame());
        if (Double.isNaN(ahead) || ahead >= 1.0) {
            return false;
        }
        LivingEntity target = this.validTarget(this.getTarget())
                ? this.getTarget() : null;
        begin(next, 0, ahead);
        tickAction(next, 0, target);
        return true;
    }

    /** Holds [next] until the walk reaches its entry frame, so the act joins
     *  the stride the way the clip was authored. Returns whether [next] was
     *  started or is now waiting. */
    private boolean waitForStride(SnowDrakeAction next) {
        if (next.bodySlam() || next == SnowDrakeAction.ICE_RING || !next.strideEntry() || !next.authored()
                || !next.clip().entersFromWalk() || this.getAction() != SnowDrakeAction.LOCOMOTION
                || !strideKnown()) {
            return false;
        }
        // Already at the stride: start at once
        if (startOnStride(next)) {
            return true;
        }
        this.strideNext = next;
        this.strideWait = 0;
        SnowDrakeAiLog.event(this, "plan", next, this.getTarget(),
                String.format(Locale.ROOT, "walking on to the stride (%.1f t)",
                        ticksToStride(next.clip().enterWalkFrame())));
        return true;
    }

    /** Drops the act waiting for the stride, if any. */
    void dropStrideWait(String why) {
        if (this.strideNext == null) {
            return;
        }
        SnowDrakeAiLog.event(this, "abandon", this.strideNext,
                this.getTarget(), why + ", " + this.strideWait + " ticks");
        // A waiting raise drops its planned walls with it
        if (this.strideNext == SnowDrakeAction.ICE_RAISE) {
            this.wallPlan = List.of();
        }
        this.strideNext = null;
    }

    private int strideWait;
    private boolean ringPending;
    private int ringPendingTicks;

    /** Keeps chasing while the waited act's stride approaches, then starts it;
     *  starts it anyway once the walk stops or 30 ticks have passed. */
    private boolean tickStrideWait(LivingEntity target, SnowDrakeTactics.Local local) {
        SnowDrakeAction next = this.strideNext;
        double ahead = ticksToStride(next.clip().enterWalkFrame());
        if (!Double.isNaN(ahead) && ++this.strideWait <= 30) {
            setMode(Mode.APPROACH);
            chase(target, local);
            if (!(ahead < 1.0)) {
                return true;
            }
            if (next == SnowDrakeAction.ICE_STAMP_L && this.combo == Combo.NONE
                    && pillarAt(target.position(), target) != null) {
                this.stampAim = target.position();
            }
            if (!startOnStride(next)) {
                begin(next, 4, 0.0);
            }
            return true;
        }
        SnowDrakeAiLog.event(this, "plan", next, target,
                Double.isNaN(ahead) ? "the walk stopped, " + this.strideWait + " ticks" : "no stride in time");
        begin(next, 4, 0.0);
        return true;
    }

    /** How far in front of a wall the slam stands, from the clip's wall target. */
    private static double slamFace() {
        double[] w = SnowDrakeAction.BODY_SLAM_L.authored() ? SnowDrakeAction.BODY_SLAM_L.clip().wallTarget() : null;
        return w == null ? 6.0 : w[0] - w[4] * 0.5;
    }

    /** Finds ring slots around [centre] that can all be placed, trying radii
     *  outward from the wanted one; null when no ring fits or the target would
     *  have no way out. */
    private RingPlan planRing(Vec3 centre, double distance) {
        ServerLevel server = (ServerLevel) level();
        DrakeIceField field = DrakeIceField.get(server);
        double want = Math.clamp(distance - (0.8500000000000001 + slamFace()) - 2.0, 4.5, 6.0);
        float toDrake = SnowDrakeTactics.yawToward(getX() - centre.x, getZ() - centre.z);
        long expiry = level().getGameTime() + DrakeIceField.Kind.RAMPART.lifetime;
        for (double radius = want; radius <= 6.76; radius += 0.5) {
            List<RingSlot> slots = new ArrayList<>();
            Set<BlockPos> cells = new HashSet<>();
            for (int k : RING_SLOTS) {
                float bearing = toDrake + 60 * k;
                BlockPos anchor = groundAt(centre.add(SnowDrakeTactics.offset(bearing, radius, 0.0)));
                if (anchor == null) {
                    continue;
                }
                float yaw = SnowDrakeTactics.wrap(180.0F - bearing);
                AABB bounds = DrakeIceField.volume(DrakeIceField.Kind.RAMPART, anchor, Direction.Axis.X, yaw);
                if (bounds.intersects(getBoundingBox().inflate(0.5))) {
                    continue;
                }
                // A nest-bound drake keeps its ring near home
                if (encounterHome != null && nestBound
                        && Vec3.atBottomCenterOf(encounterHome).distanceTo(Vec3.atBottomCenterOf(anchor)) > 24.0) {
                    continue;
                }
                boolean clash = false;
                for (DrakeIceField.Formation other : field.occupying(getUUID())) {
                    clash |= other.volume().inflate(1.0).intersects(bounds);
                }
                for (Rising other : rising) {
                    clash |= DrakeIceField.volume(other.kind(), other.anchor(), other.axis(), other.yaw())
                            .inflate(1.0).intersects(bounds);
                }
                List<BlockPos> mine = DrakeIceField.layout(DrakeIceField.Kind.RAMPART, anchor, Direction.Axis.X,
                        yaw);
                if (!clash && mine.stream().noneMatch(cells::contains) && field.canPlace(getUUID(),
                        DrakeIceField.Kind.RAMPART, anchor, Direction.Axis.X, yaw, blockPosition(), expiry,
                        true)) {
                    cells.addAll(mine);
                    slots.add(new RingSlot(k, anchor.immutable(), yaw, bearing));
                }
            }
            if (slots.size() >= 3 && slots.getFirst().index() == 0) {
                if (field.count(getUUID()) + cells.size() > 192) {
                    return null;
                }
                if (DrakeTerrainSafety.escapes(server, BlockPos.containing(centre), cells, 16)) {
                    return new RingPlan(centre, radius, List.copyOf(slots));
                }
            }
        }
        return null;
    }

    /** Approaches for a pending ring and casts it on the stride once a ring
     *  fits. Abandons it after 70 ticks or when the target leaves range or
     *  sight, returning false then. */
    private boolean tickRingApproach(LivingEntity target,
            SnowDrakeTactics.Local local) {
        double dist = local.distance();
        if (++this.ringPendingTicks > 70 || dist < 9.5 || dist > 22.0 || !hasLineOfSight(target)) {
            abandonRing(this.ringPendingTicks > 70 ? "no stride in time" : "the target left the ring's range");
            return false;
        }
        setMode(Mode.APPROACH);
        chase(target, local);

        if (Math.abs(local.angle()) > 25.0) {
            return true;
        }
        if (!(ticksToStride(SnowDrakeAction.ICE_RING.clip().enterWalkFrame()) < 1.0)) {
            return true;
        }
        RingPlan plan = planRing(target.position(), dist);
        if (plan == null) {
            return true;
        }
        this.ringPlan = plan;
        if (!startOnStride(SnowDrakeAction.ICE_RING)) {
            this.ringPlan = null;
            return true;
        }
        this.ringPending = false;
        this.lastAttack = SnowDrakeAction.ICE_RING;
        this.ringCooldown = enraged ? 450 : 600;
        // No other ice right after the ring
        this.iceCooldown = Math.max(iceCooldown, 80);
        return true;
    }

    private void abandonRing(String relevant) {
        if (!this.ringPending) {
            return;
        }
        if (relevant != null) {
            SnowDrakeAiLog.event(this, "abandon", SnowDrakeAction.ICE_RING,
                    this.getTarget(), relevant + ", "
                    + this.ringPendingTicks + " ticks");
        }
        this.ringPending = false;
        this.ringPlan = null;
        this.ringCooldown = Math.max(ringCooldown, 60);
    }

    /**
     * Drives the ring: the tail sweep draws its trail, and at the arc's end the
     * cold line runs around the ring and the ramparts rise slot by slot.
     */
    private void tickRing(SnowDrakeMotion.Clip clip, int t) {
        ServerLevel level = (ServerLevel) this.level();
        long now = level.getGameTime();
        double[] enter = clip.point("arc_start");
        double[] leave = clip.point("arc_end");
        int arcFrom = enter == null ? 10 : (int) enter[0];
        int arcTo = leave == null ? 24 : (int) leave[0];
        if (t == clip.phaseStart("sweep", 8)) {
            playAt(position().add(0.0, 1.5, 0.0),
                    SnowDrakeSounds.WHOOSH.get(), 1.6F, 0.8F);
        }
        // The trail follows the tail tip one tick at a time along the clip's track
        if (t >= arcFrom && t < arcTo) {
            double[] a = clip.track("tail_tip", t);
            double[] b = clip.track("tail_tip", t + 1);
            if (a != null && b != null) {
                Vec3 p0 = clipPoint(clip, t, a[0], a[1], 0.0);
                Vec3 p1 = clipPoint(clip, t, b[0], b[1], 0.0);
                DrakeIcePayload.sendNear(level, p0, 64.0,
                        DrakeIcePayload
                                .trail(p0, p1, now));
                level.sendParticles(ParticleTypes.SNOWFLAKE,
                        p1.x, p1.y + 0.2, p1.z, 3, 0.25, 0.05, 0.25, 0.02);
                if ((t - arcFrom) % 4 == 0) {
                    playAt(p1, SnowDrakeSounds.RISE_SNOW.get(), 1.3F, 1.25F);
                }
            }
        }
        if (t != arcTo) {
            return;
        }

        // Re-plan around the locked target; fall back to the plan made at the cast
        LivingEntity lock = lockedTarget();
        RingPlan plan = lock != null ? planRing(lock.position(), distanceTo(lock)) : null;
        if (plan == null) {
            plan = ringPlan;
        }
        ringPlan = null;
        if (plan == null) {
            SnowDrakeAiLog.event(this, "cancel",
                    SnowDrakeAction.ICE_RING, lock, "no ring can stand any more");
            return;
        }

        // The cold line runs from the tail tip to slot 0
        Vec3 tip = leave != null ? clipPoint(clip, t, leave[1], leave[2], 0.0) : position();
        RingSlot first = plan.slots().getFirst();
        Vec3 inside = Vec3.atBottomCenterOf(first.anchor());
        long arriveAt = now + coldTravel(Math.hypot(inside.x - tip.x, inside.z - tip.z), 5, 16);
        int seed = random.nextInt();
        DrakeIcePayload.sendNear(level, tip, 64.0,
                DrakeIcePayload.coldLine(
                        DrakeIceField.Kind.RAMPART, first.anchor(),
                        Direction.Axis.X, tip, arriveAt, seed).withYaw(first.yaw()));
        // Then it runs on around the ring, one slot every 4 ticks
        Vec3 prev = inside;
        for (int k = 1; k < 6; k++) {
            Vec3 next = plan.centre().add(SnowDrakeTactics.offset(
                    first.bearing() + 60 * k, plan.radius(), 0.0));
            BlockPos g = groundAt(next);
            BlockPos to = g != null ? g : BlockPos.containing(next.x, prev.y + 0.01, next.z);
            laterPackets.add(new LaterPacket(arriveAt + 4L * (k - 1), prev,
                    DrakeIcePayload.coldLine(
                            DrakeIceField.Kind.RAMPART, to, Direction.Axis.X,
                            prev, arriveAt + 4L * k, seed + k)
                            .withYaw(first.yaw() - 60.0F * k)));
            prev = Vec3.atBottomCenterOf(to);
        }
        // Each rampart rises when the line reaches its slot
        for (RingSlot slot : plan.slots()) {
            this.rising.add(new Rising(DrakeIceField.Kind.RAMPART, slot.anchor(),
                    Direction.Axis.X, slot.yaw(), arriveAt + 4L * slot.index(), blockPosition(),
                    random.nextInt(), tip, slot.index()));
        }
        this.ringCentre = plan.centre();
        this.ringRadius = plan.radius();
        this.ringFront = 0L;
        playAt(tip, SnowDrakeSounds.COLD_LINE.get(), 2.0F, 0.75F);
        SnowDrakeAiLog.event(this, "ring", SnowDrakeAction.ICE_RING, lock,
                String.format(Locale.ROOT,
                        "radius %.1f, %d ramparts, slot 0 rises in %d t",
                        plan.radius(), plan.slots().size(), arriveAt - now));
    }

    /** Pushes bodies off a rising formation. */
    private void pushOff(Rising r) {
        DrakeIceBox box = DrakeIceField.box(DrakeIceField.Kind.RAMPART, r.anchor(), r.axis(), r.yaw());
        // Slots from 300 up belong to the ultimate
        if (r.slot() >= 300) {
            ultimate.ringRising(box);
            return;
        }
        // Slots from 100 up belong to the spike ring: hurt and push towards its centre
        if (r.slot() >= 100 && spikeRingCentre != null) {
            AABB band = box.bounds().inflate(0.3, 0.0, 0.3);
            for (LivingEntity l : level().getEntitiesOfClass(
                    LivingEntity.class, band,
                    e -> e != this && e.isAlive() && !e.isSpectator()
                            && !(e instanceof SnowDrakeEntity))) {
                Vec3 pull = spikeRingCentre.subtract(l.position()).multiply(1.0, 0.0, 1.0);
                pull = pull.lengthSqr() < 1.0e-4 ? box.across() : pull.normalize();
                damage(l, 0.6F, pull.scale(0.8), 0.4);
            }
            return;
        }

        // Otherwise shove bodies out of the box to the side they stand on
        AABB band = box.bounds().inflate(0.3, 0.0, 0.3);
        for (LivingEntity l : level().getEntitiesOfClass(LivingEntity.class, band,
                e -> e != this && e.isAlive() && !e.isSpectator()
                        && !(e instanceof SnowDrakeEntity))) {
            double[] local = box.local(l.position());
            if (Math.abs(local[0]) > box.halfLength() + 0.4
                    || Math.abs(local[2]) > box.halfThick() + 0.45) {
                continue;
            }
            Vec3 out = box.across().scale(local[2] >= 0.0 ? 1.0 : -1.0);
            double keep = Math.max(0.0,
                    1.0 - l.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
            l.setDeltaMovement(
                    out.x * 0.65 * keep, 0.3, out.z * 0.65 * keep);
            l.hasImpulse = true;
            l.hurtMarked = true;
        }
    }

    /** True while the ring's front formation stands and [target] is inside
     *  its circle. */
    private boolean insideRing(LivingEntity target) {
        if (ringCentre == null) {
            return false;
        }
        DrakeIceField.Formation f = DrakeIceField.get((ServerLevel) level()).formation(ringFront);
        if (f == null || !f.standing()) {
            ringFront = 0L;
            return false;
        }
        return Math.hypot(target.getX() - ringCentre.x, target.getZ() - ringCentre.z)
                < ringRadius - 0.4;
    }

    /** Plans a body slam against [wall], or on open ground when [wall] is 0.
     *  A wall must be a standing wall or rampart with enough life left, with
     *  ground at the slam spot within reach; its life is then extended. */
    private boolean beginSlam(long wall, String reason) {
        if (!SnowDrakeAction.BODY_SLAM_L.authored() || this.slamWall >= 0L) {
            return false;
        }
        if (wall != 0L) {
            DrakeIceField.Formation f = DrakeIceField.get((ServerLevel) level()).formation(wall);
            if (f == null || !f.standing()
                    || (f.kind != DrakeIceField.Kind.WALL
                            && f.kind != DrakeIceField.Kind.RAMPART)
                    || f.expiresAt() - level().getGameTime() < 120L) {
                return false;
            }
            Vec3 face = slamSpot(f);
            if (groundAt(face) == null || face.distanceTo(position()) > 22.0) {
                return false;
            }
            DrakeIceField.get((ServerLevel) level()).extend(getUUID(), f.id, level().getGameTime() + 260L);
        }
        this.slamWall = wall;
        this.slamWhy = reason;
        this.slamTries = 0;
        this.slamTicks = 0;
        this.slamStage = 0;
        SnowDrakeAiLog.event(this, "plan", SnowDrakeAction.BODY_SLAM_L,
                this.getTarget(), reason);
        return true;
    }

    /** Drops the planned slam; always returns false. */
    private boolean abandonSlam(String relevant) {
        if (this.slamWall < 0L) {
            return false;
        }
        if (relevant != null) {
            SnowDrakeAiLog.event(this, "abandon",
                    SnowDrakeAction.BODY_SLAM_L, this.getTarget(),
                    this.slamWhy + ": " + relevant + ", stage "
                    + this.slamStage + ", " + this.slamTicks + " ticks");
        }
        this.slamWall = -1L;
        this.slamCooldown = Math.max(slamCooldown, 40);
        return false;
    }

    /** The wall's outward normal on the side the drake stands on. */
    private Vec3 slamNormal(DrakeIceField.Formation f) {
        DrakeIceBox box = f.box();
        return box.across().scale(box.local(position())[2] >= 0.0 ? 1.0 : -1.0);
    }

    /** Where the drake stands to slam into [f], on its own side of the wall. */
    private Vec3 slamSpot(DrakeIceField.Formation f) {
        DrakeIceBox box = f.box();
        return box.base().add(slamNormal(f).scale(box.halfThick() + slamFace()));
    }
}
