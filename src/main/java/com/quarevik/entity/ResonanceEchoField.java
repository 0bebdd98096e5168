/*
 * Keeps up to two marks on solid block faces, each facing outward along the normal of the face
 * that was hit, and later turns them into short bursts that grow outward. remember stores a mark
 * and release fires every armed mark at once. tick runs on the server: it prunes marks, draws
 * particles for armed ones, and during a burst damages echo targets in front of the face and makes
 * the owner recoil once per release. burstHits and ownerStaggered are shared by all points and
 * reset by release and clear, so a target is struck at most once per release. soundsNearMark and
 * overheard only look at armed marks.
 */
package com.quarevik.entity;

import com.quarevik.registry.ModParticles;
import com.quarevik.registry.ResonanceBirdSounds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class ResonanceEchoField {
    /**
     * Once this many marks are held, a new mark evicts the oldest.
     */
    static final int MAX_POINTS = 2;
    /**
     * 240 ticks, twelve seconds at twenty ticks per second, counted from creation rather than
     * release.
     */
    static final int LIFETIME = 20 * 12;
    /**
     * The burst radius grows to RADIUS over this many ticks, and the mark is removed once its
     * release is more than this many ticks old.
     */
    static final int BURST_TICKS = 12;
    static final double RADIUS = 3;

    private final ResonanceBirdEntity owner;
    private final ArrayList<Point> points = new ArrayList<>();
    /**
     * UUIDs already damaged since the last release, checked across every point so overlapping
     * bursts do not double-hit.
     */
    private final Set<UUID> burstHits = new HashSet<>();
    private boolean ownerStaggered;

    ResonanceEchoField(ResonanceBirdEntity owner) {
        this.owner = owner;
    }

    int size() {
        return this.points.size();
    }

    boolean hasActive() {
        return !this.points.isEmpty();
    }

    /**
     * True when some armed mark is at least 30 ticks old.
     */
    boolean ready() {
        return this.points.stream()
                .anyMatch(point -> point.released < 0 && this.owner.level().getGameTime() - point.created >= 30);
    }

    void clear() {
        this.points.clear();
        this.burstHits.clear();
        this.ownerStaggered = false;
    }

    void remember(BlockHitResult hit) {
        if (!(this.owner.level() instanceof ServerLevel level)) return;
        // Blocks with no collision shape, such as air or grass, cannot hold a mark.
        if (level.getBlockState(hit.getBlockPos()).getCollisionShape(level, hit.getBlockPos()).isEmpty()) return;
        Point point = new Point(hit, level);
        // Another mark on the same face of the same block is replaced rather than duplicated;
        // removing it before the size cap keeps the replacement from evicting a different mark.
        this.points.removeIf(existing -> existing.block.equals(point.block) && existing.normal.equals(point.normal));
        while (this.points.size() >= MAX_POINTS) this.points.removeFirst();
        this.points.add(point);
        level.playSound(null, point.origin.x, point.origin.y, point.origin.z, SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.HOSTILE, 0.8F, 0.55F);
    }

    void release() {
        this.burstHits.clear();
        this.ownerStaggered = false;
        for (Point point : this.points) {
            // Marks already released keep their original release time, so calling release again
            // does not restart their burst.
            if (point.released >= 0) continue;
            point.released = this.owner.level().getGameTime();
            particle(point, ModParticles.RESONANCE_ECHO.get());
            ((ServerLevel) this.owner.level()).playSound(null, point.origin.x, point.origin.y, point.origin.z,
                    ResonanceBirdSounds.ECHO.get(), SoundSource.HOSTILE, 0.8F, 1);
        }
    }

    void tick() {
        ServerLevel level = (ServerLevel) this.owner.level();
        long now = level.getGameTime();
        // Compares block states by reference, which works because each block state is a shared
        // instance; any change to the block, such as mining it, drops the mark.
        this.points.removeIf(point -> now - point.created >= LIFETIME
                || !level.hasChunkAt(point.block)
                || level.getBlockState(point.block) != point.state
                || (point.released >= 0 && now - point.released > BURST_TICKS));
        for (Point point : this.points) {
            if (point.released < 0) {
                // Charging covers the first 42 ticks of a RECALL action; at actionTick 8, both
                // this marker and the charge particle below are sent.
                boolean charging = this.owner.getAction() == ResonanceBirdAction.RECALL && this.owner.actionTick() < 42;
                int cadence = charging ? 4 : 8;
                if (charging && this.owner.actionTick() % 8 == 0) particle(point, ModParticles.RESONANCE_MARK.get());
                // While charging, particles follow actionTick every 4 ticks, otherwise game time
                // every 8 ticks.
                if ((charging ? this.owner.actionTick() : now) % cadence == 0) {
                    particle(point, charging ? ModParticles.RESONANCE_MARK_CHARGE.get() : ModParticles.RESONANCE_MARK.get());
                }
                if (charging && this.owner.actionTick() % 12 == 0) {
                    level.playSound(null, point.origin.x, point.origin.y, point.origin.z,
                            SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 0.35F,
                            0.6F + this.owner.actionTick() * 0.015F);
                }
                continue;
            }
            // On the release tick the radius is 3 * 1/12 = 0.25; it reaches the full 3 after
            // eleven more ticks and holds there until the mark is pruned.
            double radius = RADIUS * Math.min(1, (now - point.released + 1) / (double) BURST_TICKS);
            // The query box always uses the full RADIUS; the smaller current radius is applied per
            // target below.
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(point.origin, point.origin).inflate(RADIUS),
                    entity -> entity == this.owner || this.owner.isEchoTarget(entity))) {
                Vec3 delta = target.getBoundingBox().getCenter().subtract(point.origin);
                // Only targets whose box centre lies on the face's outward side and within the
                // current radius count.
                if (delta.dot(point.normal) < 0 || delta.lengthSqr() > radius * radius) continue;
                ClipContext clip = new ClipContext(point.origin, target.getBoundingBox().getCenter(),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this.owner);
                // Any colliding block between the mark and the target's centre shields it.
                if (level.clip(clip).getType() != HitResult.Type.MISS) continue;
                if (target == this.owner) {
                    if (!this.ownerStaggered) {
                        this.ownerStaggered = true;
                        this.owner.echoRecoil();
                    }
                } else if (this.burstHits.add(target.getUUID())
                        && target.hurt(this.owner.damageSources().mobAttack(this.owner), 6)) {
                    target.knockback(0.45, -delta.x, -delta.z);
                }
            }
        }
    }

    /**
     * Both conditions must hold: the position is within markReach of an armed mark, and that mark
     * is within forwardReach of the owner.
     */
    boolean soundsNearMark(Vec3 position, double markReach, double forwardReach) {
        for (Point point : this.points) {
            if (point.released < 0 && point.origin.distanceToSqr(position) <= markReach * markReach
                    && point.origin.distanceToSqr(this.owner.position()) <= forwardReach * forwardReach) return true;
        }
        return false;
    }

    boolean overheard(Vec3 position, double reach) {
        for (Point point : this.points)
            if (point.released < 0 && point.origin.distanceToSqr(position) <= reach * reach) return true;
        return false;
    }

    private void particle(Point point, SimpleParticleType type) {
        ((ServerLevel) this.owner.level()).sendParticles(type, point.origin.x, point.origin.y, point.origin.z,
                0, point.normal.x, point.normal.y, point.normal.z, 1);
    }

    private static final class Point {
        final BlockPos block;
        final BlockState state;
        final Vec3 origin;
        final Vec3 normal;
        final long created;
        /**
         * -1 means armed; otherwise it holds the game time of the release.
         */
        long released = -1;

        Point(BlockHitResult hit, ServerLevel level) {
            this.block = hit.getBlockPos().immutable();
            // A snapshot that tick compares against to notice when the block changes.
            this.state = level.getBlockState(this.block);
            this.normal = Vec3.atLowerCornerOf(hit.getDirection().getNormal());
            // Lifted 0.06 off the face so that particles, sounds and the line-of-sight clip start
            // outside the block.
            this.origin = hit.getLocation().add(this.normal.scale(0.06));
            this.created = level.getGameTime();
        }
    }
}
