/*
 * Keeps a grabbed creature mounted on the scorpion boss as a passenger and holds it at an animated
 * anchor for as long as the boss's grab lease reports a hold. When the hold ends, it sets the
 * creature down at a spot free of collisions. acquire mounts the target only after checking its
 * size and the path to the anchor. position moves the rider to the anchor each time the passenger
 * is placed. tick mounts a victim again if it slipped off, and reports riding and validity to the
 * lease, which decides when the hold ends. Decisions happen only on the server; on the client the
 * rider is just placed at the anchor. Shared state is the cached victim, the last position known
 * to be clear, and a guard against nested releases.
 */
package com.quarevik.combat;

import com.quarevik.entity.CrystalScorpionEntity;
import com.quarevik.entity.ScorpionAnim;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ScorpionGrabAttachment {
    private final CrystalScorpionEntity boss;
    /**
     * Cached holder of the lease target; it can be null or stale while the lease holds, so held()
     * resolves the target again by UUID.
     */
    private LivingEntity victim;
    /**
     * Last position that passed a clearance check; safeDismount falls back to it when no nearby
     * spot is free.
     */
    private Vec3 lastSafe;
    /**
     * True only while release() runs, so nested release calls return at once and isActiveRider
     * answers false mid-dismount.
     */
    private boolean releasing;

    public ScorpionGrabAttachment(CrystalScorpionEntity boss) {
        this.boss = boss;
    }

    public boolean acquire(LivingEntity target) {
        // Refuses client side, mounted or dead targets, the boss itself, other scorpions, anything
        // wider than 1.8 or taller than 3.0, and any grab while the boss already carries a
        // passenger, so at most one creature is held.
        if (boss.level().isClientSide || target == null || target.isPassenger() || target == boss
                || target instanceof CrystalScorpionEntity || target.getBbWidth() > 1.8F
                || target.getBbHeight() > 3.0F || !target.isAlive() || !boss.getPassengers().isEmpty()) {
            return false;
        }
        Vec3 destination = feet(target, 0.0F);
        // The target must be able to slide from where it stands to the anchor: clearPath samples
        // the straight line and gives up beyond 16 blocks.
        if (!clearPath(target, target.position(), destination)) {
            return false;
        }
        // State is set before the forced mount and rolled back if startRiding refuses.
        lastSafe = target.position();
        victim = target;
        if (!target.startRiding(boss, true)) {
            victim = null;
            lastSafe = null;
            return false;
        }
        // Momentum and accumulated fall distance are wiped so the grab neither carries velocity
        // nor causes fall damage later.
        target.setDeltaMovement(Vec3.ZERO);
        target.fallDistance = 0.0F;
        return true;
    }

    /**
     * Returns null when the lease is not holding; uses the cached victim when its UUID matches the
     * lease target, otherwise looks the UUID up on the server level and caches the result; on the
     * client a cache miss gives null.
     */
    public LivingEntity held() {
        if (!boss.getGrabLease().isHolding()) return null;
        if (victim != null && victim.getUUID().equals(boss.getGrabLease().targetId())) return victim;
        if (boss.level() instanceof ServerLevel server
                && server.getEntity(boss.getGrabLease().targetId()) instanceof LivingEntity found) {
            victim = found;
            return found;
        }
        return null;
    }

    /**
     * Stricter than held(): the victim must still ride this boss in the same level, and the path
     * to its current anchor must stay clear; tick() feeds the result to the lease.
     */
    public boolean valid() {
        LivingEntity target = held();
        return target != null && target.isAlive() && !target.isRemoved()
                && target.level() == boss.level() && target.getVehicle() == boss
                && clearPath(target, target.position(), feet(target, 0.0F));
    }

    /**
     * True only on the server outside a release, with both entities alive in one level and the
     * rider's UUID equal to the lease target; a cached victim, if any, must be the same entity or
     * UUID.
     */
    public boolean isActiveRider(Entity rider) {
        if (boss.level().isClientSide || releasing || rider == null || !boss.getGrabLease().isHolding()
                || !boss.isAlive() || boss.isRemoved() || rider.level() != boss.level()
                || !rider.isAlive() || rider.isRemoved()) {
            return false;
        }
        UUID targetId = boss.getGrabLease().targetId();
        return targetId != null && targetId.equals(rider.getUUID())
                && (victim == null || victim == rider || victim.getUUID().equals(rider.getUUID()));
    }

    public Vec3 feet(Entity passenger, float partialTick) {
        ScorpionAnim animation = ScorpionAnim.byOrdinal(boss.getServerAttackOrdinal());
        // Any animation other than hold, slam or throw uses the attempt anchor.
        GrabAnchorMath.Action action = switch (animation) {
            case GRAB_HOLD -> GrabAnchorMath.Action.GRAB_HOLD;
            case GRAB_SLAM -> GrabAnchorMath.Action.GRAB_SLAM;
            case GRAB_THROW -> GrabAnchorMath.Action.GRAB_THROW;
            default -> GrabAnchorMath.Action.GRAB_ATTEMPT;
        };
        int tick = boss.getServerAttackElapsedTicks();
        double yaw = Math.toRadians(boss.yBodyRot);
        GrabAnchorMath.Offset start = sample(action, tick, yaw);
        GrabAnchorMath.Offset end = sample(action, tick + 1, yaw);
        // Offsets at this tick and the next are blended linearly by partialTick clamped to 0..1.
        double alpha = Math.max(0.0F, Math.min(1.0F, partialTick));
        // The anchor Y is treated as the passenger's centre and kept at least half its height plus
        // 0.05, then converted to feet; a 1.8-tall rider with anchor y 0.3 gets max(0.95, 0.3) -
        // 0.9 = 0.05 above the boss.
        return boss.position().add(start.x() + (end.x() - start.x()) * alpha,
                Math.max(passenger.getBbHeight() * 0.5 + 0.05,
                        start.y() + (end.y() - start.y()) * alpha) - passenger.getBbHeight() * 0.5,
                start.z() + (end.z() - start.z()) * alpha);
    }

    private GrabAnchorMath.Offset sample(GrabAnchorMath.Action action, int tick, double yaw) {
        // During the first 4 ticks of a slam the anchor is taken from a transition out of hold
        // frame 8, so it blends instead of jumping.
        if (action == GrabAnchorMath.Action.GRAB_SLAM && tick < 4) {
            return GrabAnchorMath.worldOffsetForTransition(GrabAnchorMath.Action.GRAB_HOLD, 8,
                    action, tick, tick, yaw, 0.5);
        }
        return GrabAnchorMath.worldOffsetForLease(action, tick, yaw, 0.5);
    }

    public void position(Entity passenger, Entity.MoveFunction move) {
        if (boss.level().isClientSide) {
            Vec3 at = feet(passenger, 0.0F);
            move.accept(passenger, at.x, at.y, at.z);
            return;
        }
        // A lost lease, a different passenger or a dead one ends the grab locally.
        if (!boss.getGrabLease().isHolding() || passenger != held() || !passenger.isAlive()) {
            release();
            return;
        }
        Vec3 destination = feet(passenger, 0.0F);
        if (!clearPath(passenger, passenger.position(), destination)) {
            // A blocked path ends the lease itself first, so later ticks also see the grab as
            // over.
            boss.getGrabLease().release(GrabLease.ReleaseReason.NO_CLEARANCE);
            release();
            return;
        }
        move.accept(passenger, destination.x, destination.y, destination.z);
        // Only a position reached through a clear path becomes the fallback dismount point.
        lastSafe = destination;
        passenger.setDeltaMovement(Vec3.ZERO);
        passenger.fallDistance = 0.0F;
    }

    public void tick() {
        if (boss.level().isClientSide) return;
        if (boss.getGrabLease().isHolding()) {
            LivingEntity target = held();
            // A victim that slipped off while the lease still holds is mounted again by force.
            if (target != null && target.isAlive() && !target.isRemoved()
                    && target.level() == boss.level() && target.getVehicle() != boss) {
                target.startRiding(boss, true);
            }
            boss.getGrabLease().tickAt(boss.level().getGameTime(),
                    target != null && target.isAlive() && target.getVehicle() == boss, valid());
        }
        // Also catches a hold that tickAt has just ended on this tick.
        if (!boss.getGrabLease().isHolding()) release();
    }

    public void release() {
        if (boss.level().isClientSide || releasing) return;
        releasing = true;
        try {
            // Every passenger is dismounted, not only the victim; a copy is iterated because
            // stopRiding removes entries from the boss's passenger list.
            for (Entity target : List.copyOf(boss.getPassengers())) {
                Vec3 destination = safeDismount(target);
                target.stopRiding();
                target.setPos(destination.x, destination.y, destination.z);
                target.fallDistance = 0.0F;
            }
            victim = null;
            lastSafe = null;
        } finally {
            releasing = false;
        }
    }

    /**
     * Keeps the current spot if it is clear and outside the boss. Otherwise it tries 8 compass
     * points at radii 1, 2 and 3, raised 0.25. When the current spot is free, a candidate also
     * needs a clear path to it so the rider is not moved through walls. Last resort is lastSafe,
     * then the current position.
     */
    private Vec3 safeDismount(Entity target) {
        Vec3 current = target.position();
        if (clearDismount(target, current)) return current;
        for (double radius : new double[]{1.0, 2.0, 3.0}) {
            for (int n = 0; n < 8; n++) {
                Vec3 point = current.add(Math.cos(n * Math.PI / 4.0) * radius, 0.25,
                        Math.sin(n * Math.PI / 4.0) * radius);
                if (clearDismount(target, point) && (!clearAt(target, current) || clearPath(target, current, point))) return point;
            }
        }
        return lastSafe != null ? lastSafe : current;
    }

    private boolean clearDismount(Entity target, Vec3 at) {
        // The rider's box is moved to the candidate and must not overlap the boss.
        AABB box = target.getBoundingBox().move(at.subtract(target.position()));
        return !box.intersects(boss.getBoundingBox()) && clearAt(target, at);
    }

    private boolean clearPath(Entity target, Vec3 from, Vec3 to) {
        // Non-finite or longer than 16 blocks counts as blocked.
        double distance = from.distanceTo(to);
        if (!Double.isFinite(distance) || distance > 16.0) return false;
        // Checks every 0.25 blocks, skipping the start and including the end: distance 1.0 checks
        // 0.25, 0.5, 0.75 and 1.0; zero distance checks the end once.
        int samples = Math.max(1, (int) Math.ceil(distance / 0.25));
        for (int n = 1; n <= samples; n++) {
            if (!clearAt(target, from.lerp(to, n / (double) samples))) return false;
        }
        return true;
    }

    private boolean clearAt(Entity target, Vec3 at) {
        // The box is shrunk by 0.01 so merely touching a surface does not count as a collision.
        AABB box = target.getBoundingBox().move(at.subtract(target.position())).deflate(0.01);
        if (boss.level().getBlockCollisions(target, box).iterator().hasNext()) return false;
        // The boss and riders of the boss are ignored; any other collidable entity blocks.
        return boss.level().getEntities(target, box, e -> e != boss && e.canBeCollidedWith()
                && !e.isPassengerOfSameVehicle(boss)).isEmpty();
    }
}
