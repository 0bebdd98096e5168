package com.quarevik.entity;

import com.quarevik.network.DrakeBreathPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The frost breath: a cone 25 degrees to each side and 12 blocks long, its rays stopped at the first ice
 * formation, spike lance or block. Struck ice and lances are exposed to the cold, bodies inside the cone are hurt
 * and chilled at most every 5 ticks, and nearby clients get the cone every 2 ticks. Server-only.
 */
final class SnowDrakeBreath {
    static final double HALF_ANGLE = 25.0;
    static final double REACH = 12.0;
    /** Full intensity out to this distance; it falls to half at REACH. */
    static final double NEAR = 7.0;
    /** Vertical offset in degrees of the two ray layers. */
    static final double LAYER_PITCH = 4.5;
    static final double TRACK = 1.6;
    static final int RAYS = 9;
    static final int LAYERS = 2;
    static final int HIT_EVERY = 5;
    static final int SEND_EVERY = 2;
    static final int MAX_TOUCHES = 12;
    static final float DAMAGE = 0.30f;
    static final double PUSH = 0.06;

    private final SnowDrakeEntity drake;
    private @Nullable Gust last;
    /** Last breath hit tick per victim. */
    private final Map<UUID, Long> lastHit = new HashMap<>();

    SnowDrakeBreath(SnowDrakeEntity drake) {
        this.drake = drake;
    }

    void reset() {
        last = null;
        lastHit.clear();
    }

    @Nullable
    Gust last() {
        return last;
    }

    /** One tick's cone: mouth, aim, per-ray stop distances and the points where rays touched ice or lances. */
    record Gust(Vec3 mouth, float yaw, float pitch, float[] stops, List<Vec3> touches) {
        /** Halfway along the mean ray length. */
        Vec3 mid() {
            double sum = 0;
            for (float s : stops) sum += s;
            return mouth.add(SnowDrakeBreath.direction(yaw, pitch).scale(sum / Math.max(1, stops.length) * 0.5));
        }

        /** The farthest ray stop along the aim. */
        Vec3 far() {
            double max = 0;
            for (float s : stops) max = Math.max(max, s);
            return mouth.add(SnowDrakeBreath.direction(yaw, pitch).scale(max));
        }
    }

    /** Intensity at distance d: full inside NEAR, falling to 0.5 at REACH. Used for ice, lances and damage. */
    static double intensity(double distance) {
        if (distance <= NEAR) return 1.0;
        return 1.0 - 0.5 * Math.min(1.0, (distance - NEAR) / (REACH - NEAR));
    }

    /**
     * One server tick: raycast, expose, broadcast. Returns the fresh gust. With strikes false the gust is cosmetic
     * only.
     */
    Gust tick(ServerLevel level, Vec3 mouth, float yaw, float pitch, long now, boolean first, boolean strikes) {
        DrakeIceField field = DrakeIceField.get(level);
        DrakeChill chill = drake.chill();
        DrakeSpikes spikes = drake.spikes();
        float[] stops = new float[RAYS * LAYERS];
        List<Vec3> touches = new ArrayList<>();
        // Classify every ray first, then expose what was hit, keeping the strongest intensity per target.
        Map<Long, Double> formations = new HashMap<>();
        Map<Integer, Double> lances = new HashMap<>();
        for (int layer = 0; layer < LAYERS; layer++) {
            float rp = pitch + (float) (layer == 0 ? -LAYER_PITCH : LAYER_PITCH);
            for (int i = 0; i < RAYS; i++) {
                float ry = yaw + (float) (-HALF_ANGLE + 2.0 * HALF_ANGLE * i / (RAYS - 1));
                Vec3 dir = direction(ry, rp);
                Vec3 to = mouth.add(dir.scale(REACH));
                double stop = REACH;
                DrakeIceField.Formation ice = field.firstOnSegment(drake.getUUID(), mouth, to, 0L);
                Vec3 iceAt = ice == null ? null : ice.box().entry(mouth, to);
                if (iceAt != null) stop = Math.min(stop, iceAt.distanceTo(mouth));
                DrakeSpikes.Hit lance = spikes.firstLance(mouth, to, now);
                double lanceAt = lance == null ? Double.MAX_VALUE : Math.sqrt(lance.distance());
                stop = Math.min(stop, lanceAt);
                BlockHitResult ground = level.clip(new ClipContext(mouth, to,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, drake));
                double groundAt = ground.getType() == HitResult.Type.MISS ? REACH : ground.getLocation().distanceTo(mouth);
                if (iceAt != null && iceAt.distanceTo(mouth) <= groundAt + 0.6 && iceAt.distanceTo(mouth) <= lanceAt) {
                    formations.merge(ice.id, intensity(stop), Math::max);
                    if (touches.size() < MAX_TOUCHES) touches.add(iceAt);
                } else if (lance != null && lanceAt <= groundAt) {
                    lances.merge(lance.spike().id, intensity(stop), Math::max);
                    if (touches.size() < MAX_TOUCHES) touches.add(lance.at());
                }
                stop = Math.min(stop, groundAt);
                stops[layer * RAYS + i] = (float) stop;
            }
        }
        // The push runs along the flat heading, not the pitched aim.
        Vec3 push = direction(yaw, 0);
        if (strikes) {
            for (var e : formations.entrySet()) {
                DrakeIceField.Formation f = field.formation(e.getKey());
                if (f != null) chill.expose(f, e.getValue(), push, now);
            }
            for (var e : lances.entrySet()) spikes.expose(e.getKey(), e.getValue(), now);
            strikeBodies(level, mouth, yaw, pitch, now);
        }
        Gust gust = new Gust(mouth, yaw, pitch, stops, touches);
        last = gust;
        if (first || now % SEND_EVERY == 0) {
            List<Float> wire = new ArrayList<>(stops.length);
            for (float s : stops) wire.add(s);
            DrakeBreathPayload.sendNear(level, mouth, new DrakeBreathPayload(drake.getId(), 1, now,
                    mouth, yaw, pitch, (float) HALF_ANGLE, wire, touches));
        }
        return gust;
    }

    /** The gust as damage: living bodies inside the cone with a clear line from the mouth. */
    private void strikeBodies(ServerLevel level, Vec3 mouth, float yaw, float pitch, long now) {
        DrakeIceField field = DrakeIceField.get(level);
        AABB zone = new AABB(mouth, mouth).inflate(REACH + 1);
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, zone, e ->
                e.isAlive() && !e.isSpectator() && !(e instanceof SnowDrakeEntity)
                        && !(e instanceof Player p && p.isCreative()))) {
            Vec3 chest = victim.position().add(0, victim.getBbHeight() * 0.55, 0);
            Vec3 rel = chest.subtract(mouth);
            double dist = rel.length();
            if (dist > REACH + victim.getBbWidth() * 0.5 || dist < 0.3) continue;
            // Judge the body against the cone directly, widened by the angle its half-width covers.
            float relYaw = SnowDrakeTactics.wrap(SnowDrakeTactics.yawToward(rel.x, rel.z) - yaw);
            double relPitch = Math.toDegrees(Math.atan2(rel.y, Math.hypot(rel.x, rel.z))) - pitch;
            double slack = Math.toDegrees(Math.atan2(victim.getBbWidth() * 0.5, Math.max(0.5, dist)));
            if (Math.abs(relYaw) > HALF_ANGLE + slack || Math.abs(relPitch) > 22.0 + slack) continue;
            // Blocks or ice between the mouth and the chest shield the victim.
            BlockHitResult ground = level.clip(new ClipContext(mouth, chest,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, drake));
            if (ground.getType() != HitResult.Type.MISS) continue;
            if (field.firstOnSegment(drake.getUUID(), mouth, chest, 0L) != null) continue;
            Long at = lastHit.get(victim.getUUID());
            if (at != null && now - at < HIT_EVERY) continue; // one hit per victim every HIT_EVERY ticks
            lastHit.put(victim.getUUID(), now);
            victim.invulnerableTime = 0; // the breath keeps its own cooldown
            // Damage falls off with distance like the ice exposure.
            drake.breathHurt(victim, (float) (DAMAGE * intensity(dist)), new Vec3(rel.x, 0, rel.z));
            drake.chill().chillBody(victim, now);
        }
    }

    /** Tells nearby clients the gust has ended and clears the state. */
    void end(ServerLevel level, Vec3 mouth, long now) {
        DrakeBreathPayload.sendNear(level, mouth, DrakeBreathPayload.quiet(drake.getId(), 2, now, mouth));
        reset();
    }

    static Vec3 direction(float yaw, float pitch) {
        double p = Math.toRadians(pitch);
        Vec3 flat = SnowDrakeTactics.offset(yaw, 1, 0);
        return new Vec3(flat.x * Math.cos(p), Math.sin(p), flat.z * Math.cos(p));
    }
}
