package com.quarevik.gear;

import com.quarevik.entity.CrystalScorpionEntity;
import com.quarevik.entity.DrakeIceBox;
import com.quarevik.entity.SnowDrakeEntity;
import com.quarevik.item.HalberdCombatEvents;
import com.quarevik.registry.ModDamageTypes;
import com.quarevik.registry.SnowDrakeSounds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

/**
 * A hurled rampart sliding over the ground: it strikes what it meets, carries light bodies ahead
 * of it and bursts against heavy ones.
 */
public final class RimewallFlight {

    private final UUID owner;
    private final ServerLevel level;
    /** The cast this flight belongs to; null when thrown without one. */
    @Nullable
    private final UUID castId;

    /** Entity id of the sliding mass, or -1 while none is tracked. */
    private int slide = -1;

    /** Bodies carried ahead of the slab, in the order they were caught. */
    private final Map<UUID, Caught> caught = new LinkedHashMap<>();
    /** A body is struck at most once per flight. */
    private final Set<UUID> struck = new HashSet<>();

    private boolean ended;

    public RimewallFlight(ServerPlayer owner) {
        this(owner, null);
    }

    RimewallFlight(ServerPlayer owner, @Nullable UUID castId) {
        this.owner = owner.getUUID();
        this.level = owner.serverLevel();
        this.castId = castId;
    }

    public UUID owner() {
        return owner;
    }

    /** True once the flight has burst or been lost. */
    public boolean ended() {
        return ended;
    }

    void track(Entity mass) {
        this.slide = mass.getId();
    }

    /** False once the tracked mass is no longer in the level. */
    boolean alive() {
        return slide < 0 || level.getEntity(slide) != null;
    }

    @Nullable
    private Player player() {
        return level.getPlayerByUUID(owner);
    }

    /** The living creature behind an entity or one of its parts, if it is alive and not spectating. */
    @Nullable
    private static LivingEntity body(Entity e) {
        Entity b = e instanceof PartEntity<?> part ? part.getParent() : e;
        return b instanceof LivingEntity living && living.isAlive() && !living.isSpectator() ? living : null;
    }

    /** Whether the rampart may hurt a body: never its thrower or creative and spectating players,
     *  otherwise whatever the thrower's halberd could harm. */
    private boolean harms(LivingEntity body) {
        if (body.getUUID().equals(owner)) return false;
        if (body instanceof Player p && (p.isCreative() || p.isSpectator())) return false;
        Player p = player();
        return p != null && HalberdCombatEvents.canHarm(p, body);
    }

    /** Bodies the slab cannot carry: drakes, scorpions, very large bodies and those that all but
     *  ignore knockback. */
    static boolean heavy(LivingEntity body) {
        return body instanceof SnowDrakeEntity
                || body instanceof CrystalScorpionEntity
                || body.getBbWidth() > 2.2 || body.getBbHeight() > 3.2
                || body.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE) >= 0.95;
    }

    private void hurt(LivingEntity body, float amount, Vec3 from) {
        Player p = player();
        DamageSource source = ModDamageTypes.rampartSource(level, p, from);
        body.hurt(source, amount);
    }

    // ------------------------------------------------------------------ per-tick sweep

    /**
     * One tick of the slide: strike bodies in the slab's way, push aside those it may not harm,
     * and carry the rest ahead of its face.
     *
     * @return true when the slab should stop here and burst
     */
    public boolean sweep(DrakeIceBox next, Vec3 heading, double speed) {
        if (ended) return false;
        Player p = player();
        if (p == null) {
            // Thrower gone: let go of everything and burst.
            caught.clear();
            return true;
        }

        Vec3 h = new Vec3(heading.x, 0, heading.z).normalize();
        Vec3 line = new Vec3(-h.z, 0, h.x);
        // Half extent of the slab across the heading.
        double halfLength = Math.abs(next.along().dot(line)) * next.halfLength()
                + Math.abs(next.across().dot(line)) * next.halfThick();
        // Half extent of the slab along the heading.
        double halfDepth = Math.abs(next.along().dot(h)) * next.halfLength()
                + Math.abs(next.across().dot(h)) * next.halfThick();
        Vec3 base = next.base();

        // The band in which bodies meet the moving slab, reaching a little ahead of its face.
        AABB reach = next.bounds().inflate(0.3, 0.2, 0.3).expandTowards(h.scale(0.4));
        boolean burst = false;
        for (Entity e : level.getEntities((Entity) null, reach, e -> body(e) != null)) {
            LivingEntity b = body(e);
            if (b == null || caught.containsKey(b.getUUID())) continue;
            Vec3 rel = b.position().subtract(base);
            double across = rel.dot(h);
            double aside = rel.dot(line);
            double r = b.getBbWidth() * 0.5;
            if (Math.abs(aside) > halfLength + r) continue;
            if (across < -halfDepth - r) continue; // already behind the slab
            if (across > halfDepth + r + 0.45) continue; // not reached yet
            if (b.getBoundingBox().minY > base.y + next.height()) continue; // above the slab
            if (b.getBoundingBox().maxY < base.y - 0.4) continue;

            if (!harms(b)) {
                // Bodies the rampart may not harm are pushed sideways out of its path.
                Vec3 out = line.scale(aside >= 0 ? 0.45 : -0.45);
                b.setDeltaMovement(out.x, Math.max(0.1, b.getDeltaMovement().y), out.z);
                b.hasImpulse = true;
                b.hurtMarked = true;
                continue;
            }

            if (struck.add(b.getUUID())) {
                b.invulnerableTime = 0;
                hurt(b, 6.0F, base.subtract(h));
                level.playSound(null, b.getX(), b.getY() + 1.0, b.getZ(),
                        SnowDrakeSounds.IMPACT.get(), SoundSource.PLAYERS, 1.6F, 1.05F);
            }
            if (heavy(b) || b.isPassenger()) { burst = true; continue; }
            caught.put(b.getUUID(), new Caught(b, Math.clamp(aside, -halfLength + r * 0.5, halfLength - r * 0.5)));
        }
        if (burst) return true;

        // Carry: every caught body is moved to just ahead of the face, at its place along it.
        Iterator<Caught> it = caught.values().iterator();
        while (it.hasNext()) {
            Caught c = it.next();
            LivingEntity b = c.body;
            if (!b.isAlive() || b.isRemoved() || b.level() != level || b.isPassenger() || !harms(b)) {
                it.remove();
                continue;
            }
            double front = halfDepth + b.getBbWidth() * 0.5 + 0.08;
            Vec3 want = base.add(h.scale(front)).add(line.scale(c.along));
            Vec3 delta = new Vec3(want.x - b.getX(), 0, want.z - b.getZ());
            // Too far from the face: the body got away.
            if (delta.horizontalDistance() > 3.5) { it.remove(); continue; }
            double need = delta.dot(h);
            Vec3 before = b.position();
            if (delta.lengthSqr() > 1.0E-6) {
                b.move(MoverType.SELF, delta);
                if (b instanceof ServerPlayer sp) {
                    sp.connection.teleport(b.getX(), b.getY(), b.getZ(), b.getYRot(), b.getXRot());
                }
            }
            double moved = b.position().subtract(before).dot(h);
            if (need > 0.06 && moved < need * 0.55) {
                // The body is blocked; two such ticks in a row mean the slab is wedged and bursts.
                if (++c.blocked >= 2) return true;
            } else {
                c.blocked = 0;
            }
            b.setDeltaMovement(h.x * speed * 0.6, Math.min(0.0, b.getDeltaMovement().y), h.z * speed * 0.6);
            b.fallDistance = 0;
            b.hasImpulse = true;
            b.hurtMarked = true;
        }
        return false;
    }

    /**
     * The slab shatters: bodies in and around it take the full blow and light ones are rooted,
     * and a cone ahead of it takes a lighter blow and a shove.
     */
    public void burst(DrakeIceBox mass, Vec3 heading) {
        if (ended) return;
        ended = true;
        Player p = player();

        Vec3 h = new Vec3(heading.x, 0, heading.z).normalize();
        Vec3 centre = mass.centre();
        AABB blast = mass.bounds().inflate(1.4, 0.6, 1.4);
        List<LivingEntity> hit = new ArrayList<>();
        Set<UUID> seen = new HashSet<>();
        for (Entity e : level.getEntities((Entity) null, blast, e -> body(e) != null)) {
            LivingEntity b = body(e);
            if (b == null || !seen.add(b.getUUID()) || !harms(b)) continue;
            // Carried bodies sit against the mass, so they are hit without a line-of-sight check.
            if (caught.containsKey(b.getUUID()) || clear(centre, b)) hit.add(b);
        }

        for (LivingEntity b : hit) {
            b.invulnerableTime = 0;
            hurt(b, 9.0F, centre);
            if (b.isAlive() && !heavy(b) && p != null) RimewallShackles.root(b, p, 40);
        }
        if (!hit.isEmpty()) level.playSound(null, centre.x, centre.y, centre.z,
                SnowDrakeSounds.PRISON_CLOSE.get(), SoundSource.PLAYERS, 1.5F, 0.8F);

        // The fan: a 55° cone ahead of the slab. No shackles — it is a push that hurts.
        double cos = Math.cos(Math.toRadians(55));
        AABB fan = new AABB(centre, centre).inflate(6.0, 2.0, 6.0);
        for (Entity e : level.getEntities((Entity) null, fan, e -> body(e) != null)) {
            LivingEntity b = body(e);
            if (b == null || !seen.add(b.getUUID()) || !harms(b)) continue;
            Vec3 rel = b.getBoundingBox().getCenter().subtract(centre);
            Vec3 flat = new Vec3(rel.x, 0, rel.z);
            double d = flat.length();
            if (d > 5.0 + b.getBbWidth() * 0.5 || d < 0.001) continue;
            if (flat.normalize().dot(h) < cos) continue;
            if (!clear(centre, b)) continue;
            b.invulnerableTime = 0;
            hurt(b, 4.0F, centre);
            // Knockback resistance scales the shove.
            double keep = Math.max(0.0, 1.0 - b.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
            b.setDeltaMovement(b.getDeltaMovement().add(h.x * 0.45 * keep, 0.2 * keep, h.z * 0.45 * keep));
            b.hasImpulse = true;
            b.hurtMarked = true;
        }
        caught.clear();
        Rimewall.flightEnded(owner, level, castId);
    }

    /** The flight ended without bursting. */
    public void lost() {
        if (ended) return;
        ended = true;
        caught.clear();
        Rimewall.flightEnded(owner, level, castId);
    }

    private boolean clear(Vec3 from, LivingEntity body) {
        return level.clip(new ClipContext(from, body.getBoundingBox().getCenter(), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, body)).getType() == HitResult.Type.MISS;
    }

    /** One body the slab is carrying, and where along the face it rides. */
    private static final class Caught {
        final LivingEntity body;
        final double along;
        /** Consecutive ticks the body failed to move as far as it was pushed. */
        int blocked;

        Caught(LivingEntity body, double along) {
            this.body = body;
            this.along = along;
        }
    }

}
