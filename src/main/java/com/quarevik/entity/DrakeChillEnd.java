/*
 * Resolves a formation once its chill wind-up is over; DrakeChill.finish calls go after it marks
 * the formation's stage as 2. go picks a flat push direction, then acts by kind. Walls and
 * ramparts are handed to DrakeIceSlideEntity.blast as a moving slide, and fall back to the pillar
 * burst when that returns null. Pillars and prisons are shattered out of the field first, and stop
 * there if that yields null. Each then sends a shatter payload to clients within 64 blocks, plays
 * sounds and damages living bodies: pillars hit a ring around them with falloff, prisons hit only
 * what is inside.
 */
package com.quarevik.entity;

import com.quarevik.network.DrakeIcePayload;
import com.quarevik.registry.ModBlocks;
import com.quarevik.registry.SnowDrakeSounds;

import java.util.Locale;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * What happens to a formation once its chill wind-up is over: walls and ramparts are blasted away,
 * pillars burst outward, prisons burst inward.
 */
final class DrakeChillEnd {

    /**
     * PILLAR_REACH is the burst radius in blocks. THROW scales the flat knockback and LIFT is the
     * upward part. NEAR and FAR are the damage multipliers at zero distance and at full reach.
     */
    static final double PILLAR_REACH = 3.5;
    static final double PILLAR_THROW = 0.9;
    static final double PILLAR_LIFT = 0.35;
    static final float PILLAR_NEAR = 1.2F;
    static final float PILLAR_FAR = 0.6F;

    /** Damage multiplier for anything inside a bursting prison. */
    static final float PRISON_DAMAGE = 1.6F;

    private DrakeChillEnd() {
    }

    /**
     * Runs once per formation, when its wind-up ticks have elapsed. The push is always flattened
     * to the horizontal plane before it is normalised.
     */
    static void go(SnowDrakeEntity drake, ServerLevel level, DrakeIceField.Formation f, long now) {
        // Along its accumulated pressure, or away from the drake when there is none.
        Vec3 push = f.chillPush.lengthSqr() > 1.0E-6
                ? new Vec3(f.chillPush.x, 0, f.chillPush.z).normalize()
                : f.base().subtract(drake.position()).multiply(1, 0, 1).normalize();

        // Any other kind gets no end effect here.
        switch (f.kind) {
            case WALL, RAMPART -> blast(drake, level, f, push, now);
            case PILLAR -> burst(drake, level, f, now);
            case PRISON -> burstInward(drake, level, f, now);
            default -> {
            }
        }
    }

    /** Sends the formation sliding away as a moving hazard. */
    private static void blast(SnowDrakeEntity drake, ServerLevel level, DrakeIceField.Formation f,
                              Vec3 push, long now) {
        Vec3 base = f.base();
        Vec3 c = f.centre();
        AABB box = f.volume();

        if (DrakeIceSlideEntity.blast(level, drake, f, push, 1.25) == null) {
            // If it cannot travel, it bursts where it stands instead.
            burst(drake, level, f, now);
            return;
        }

        drake.playAt(c, SnowDrakeSounds.SHATTER_CRYSTAL.get(), 2.4F, 0.7F);
        drake.playAt(c, SnowDrakeSounds.SLIDE.get(), 2.4F, 1.3F);
        drake.playAt(base, SnowDrakeSounds.IMPACT.get(), 2.2F, 0.8F);
        // The particle spread is 35% of the formation's footprint on each axis, so a long wall
        // sprays along its whole length.
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.PACKED_ICE.defaultBlockState()),
                base.x, base.y + 0.25, base.z, 40, box.getXsize() * 0.35, 0.10, box.getZsize() * 0.35, 0.25);
        SnowDrakeAiLog.event(drake, "chill", drake.getAction(), drake.getTarget(),
                f.kind.name().toLowerCase(Locale.ROOT) + " blasted");
    }

    /** A column opening into a ring. */
    private static void burst(SnowDrakeEntity drake, ServerLevel level, DrakeIceField.Formation f, long now) {
        DrakeIceField field = DrakeIceField.get(level);
        Vec3 base = f.base();
        Vec3 c = f.centre();
        f.volume().getYsize();

        // If the formation is already gone, there are no sounds, no payload and no damage.
        if (field.shatterFormationNow(drake.getUUID(), f.id, DrakeIceField.Cause.CHILL) == null) {
            // Already gone.
            return;
        }
        DrakeIcePayload.sendNear(level, c, 64.0,
                DrakeIcePayload.shatter(f.id, f.kind, f.anchor, f.axis, c, Vec3.ZERO, 360.0F, 3.5F,
                        DrakeIceField.Cause.CHILL.ordinal(), f.seed, now).withYaw(f.yaw));

        drake.playAt(c, SnowDrakeSounds.SHATTER.get(), 2.6F, 0.9F);
        drake.playAt(c, SnowDrakeSounds.SHATTER_CRYSTAL.get(), 2.4F, 0.8F);
        drake.playAt(c, SnowDrakeSounds.IMPACT.get(), 2.2F, 1.0F);

        // Hits everything within reach with a clear line, weaker with distance.
        double r = PILLAR_REACH;
        // This box is only a coarse prefilter: the formation's bounds grown by the reach sideways
        // and by one block up and down. The fan contact below decides the actual hits.
        AABB zone = f.box().bounds().inflate(r, 1.0, r);
        for (LivingEntity l : level.getEntitiesOfClass(LivingEntity.class, zone,
                e -> e.isAlive() && !e.isSpectator() && !(e instanceof SnowDrakeEntity)
                        && !(e instanceof Player p && p.isCreative()))) {
            // A null contact means the body's box has no contact within reach. The contact's
            // source and target points are the segment used for the sight test.
            DrakeHitGeometry.Contact contact = DrakeHitGeometry.fanContact(f.box(), Vec3.ZERO, r, 180.0, 1.0,
                    l.getBoundingBox());
            // f.id is skipped so the bursting pillar does not block its own lines of sight.
            if (contact == null || !inSight(level, drake, contact.source(), contact.target(), f.id)) {
                continue;
            }
            double d = contact.distance();
            // d/r is clamped to 1, so the multiplier falls linearly from 1.2 to 0.6. For example,
            // d = 1.75 gives 1.2 - 0.6 × 0.5 = 0.9, and any d of 3.5 or more gives 0.6.
            float mult = (float) (PILLAR_NEAR + (PILLAR_FAR - PILLAR_NEAR) * Math.min(1.0, d / r));
            // Knockback points straight away from the pillar's base on the flat plane. A body
            // standing exactly over the base gets no horizontal direction to speak of.
            Vec3 out = l.position().subtract(base).multiply(1, 0, 1).normalize();
            drake.damage(l, mult, out.scale(PILLAR_THROW), PILLAR_LIFT);
        }
        SnowDrakeAiLog.event(drake, "chill", drake.getAction(), drake.getTarget(),
                f.kind.name().toLowerCase(Locale.ROOT) + " burst");
    }

    /** A prison bursting inward, on whoever is trapped inside it. */
    private static void burstInward(SnowDrakeEntity drake, ServerLevel level, DrakeIceField.Formation f, long now) {
        DrakeIceField field = DrakeIceField.get(level);
        // The interior is grown by 0.3 so that bodies pressed against the inner faces are still
        // caught.
        AABB inside = f.interior().inflate(0.3);
        Vec3 mid = f.base().add(0, 1.0, 0);

        // Interior and mid are read before this call, and nothing happens if it returns null.
        if (field.shatterFormation(drake.getUUID(), f.id, DrakeIceField.Cause.CHILL) == null) {
            return;
        }
        DrakeIcePayload.sendNear(level, mid, 64.0,
                DrakeIcePayload.shatter(f.id, f.kind, f.anchor, f.axis, mid, Vec3.ZERO, 360.0F, 2.5F,
                        DrakeIceField.Cause.CHILL.ordinal(), f.seed, now).withYaw(f.yaw));
        drake.playAt(mid, SnowDrakeSounds.SHATTER.get(), 2.8F, 0.8F);
        drake.playAt(mid, SnowDrakeSounds.SHATTER_CRYSTAL.get(), 2.6F, 0.7F);
        drake.playAt(mid, SnowDrakeSounds.IMPACT.get(), 2.4F, 0.9F);

        for (LivingEntity l : level.getEntitiesOfClass(LivingEntity.class, inside,
                e -> e.isAlive() && !e.isSpectator() && !(e instanceof SnowDrakeEntity)
                        && !(e instanceof Player p && p.isCreative()))) {
            // Every trapped body takes the same multiplier, with no falloff and no sideways push,
            // only a 0.5 lift.
            drake.damage(l, PRISON_DAMAGE, Vec3.ZERO, 0.5);
        }
        SnowDrakeAiLog.event(drake, "chill", drake.getAction(), drake.getTarget(), "prison burst inward");
    }

    /** Blocked by any block other than drake ice, and by any other formation on the segment. */
    private static boolean inSight(ServerLevel level, SnowDrakeEntity drake, Vec3 from, Vec3 to, long skipId) {
        // Block collision shapes are traced and fluids are ignored.
        BlockHitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, drake));
        if (hit.getType() != HitResult.Type.MISS) {
            BlockState state = level.getBlockState(hit.getBlockPos());
            // A drake-ice hit does not count as blocking here, because formations are tested on
            // their own below.
            if (!state.is(ModBlocks.DRAKE_ICE.get())) {
                return false;
            }
        }
        // The line is clear only when no other formation of this drake lies on the segment.
        return DrakeIceField.get(level).firstOnSegment(drake.getUUID(), from, to, skipId) == null;
    }
}
