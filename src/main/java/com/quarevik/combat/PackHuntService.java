/*
 * Server-side handlers turn damaging arrow hits from the pack-hunt bow into per-owner draw-reward
 * windows and, for resonance arrows, stacked marks in MARKS; contribute lets pack assists stack
 * the same marks. A finishing hit queues a Burst in PENDING instead of dealing damage inside the
 * damage event. The server tick drains that queue, sending per-viewer particles and dealing
 * BURST_DAMAGE in a small sphere, then resends live mark state when game time is a multiple of
 * four. All state is static and cleared when the server stops.
 */
package com.quarevik.combat;

import com.quarevik.entity.DunereaverEntity;
import com.quarevik.entity.ResonanceArrowEntity;
import com.quarevik.entity.ResonanceRicochet;
import com.quarevik.forge.event.ForgeDamageSources;
import com.quarevik.forge.event.LivingDamageEvent;
import com.quarevik.forge.network.Packets;
import com.quarevik.item.HalberdCombatEvents;
import com.quarevik.network.HuntMarkPayload;
import com.quarevik.pack.TrialProtection;
import com.quarevik.registry.ModDamageTypes;
import com.quarevik.registry.ModItems;
import com.quarevik.registry.ModParticles;
import com.quarevik.registry.ResonanceBirdSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/** Owns per-owner hunt progress for the pack-hunt bow ultimate. */
@Mod.EventBusSubscriber(modid = "bestiary_unbound")
public final class PackHuntService {
    /**
     * Weak keys let an owner's entry go once nothing else holds that entity; target() also prunes
     * stale marks.
     */
    private static final Map<LivingEntity, PackHuntCharge> MARKS = new WeakHashMap<>();
    private static final Map<LivingEntity, Long> DRAW_READY = new WeakHashMap<>();
    /**
     * Snapshots the prey's bounding box when the burst is earned, so the burst lands where the
     * prey stood then, even if it moves before the next tick.
     */
    private record Burst(LivingEntity owner, ServerLevel level, AABB bounds) {
        Vec3 center() { return bounds.getCenter(); }
    }
    private static final List<Burst> PENDING = new ArrayList<>();
    /**
     * Compared squared everywhere, so 48 blocks means a squared limit of 2304.
     */
    public static final double MAX_RANGE = 48;
    public static final double BURST_RADIUS = 2.5;
    public static final float BURST_DAMAGE = 5;

    /**
     * Returns the marked prey only while every check passes; any failed check deletes the mark, so
     * callers also clean up stale state by calling it.
     */
    @Nullable public static LivingEntity target(LivingEntity owner) {
        PackHuntCharge mark = MARKS.get(owner);
        if (mark == null) return null;
        if (!(owner.level() instanceof ServerLevel level) || !owner.isAlive()
                || owner.isRemoved() || !mark.active(level.getGameTime())) { MARKS.remove(owner); return null; }
        // The UUID is looked up in the owner's level only, so prey in another level resolves to
        // nothing and drops the mark.
        Entity entity = level.getEntity(mark.target());
        if (!(entity instanceof LivingEntity prey) || !prey.isAlive() || prey.isRemoved()
                || owner.distanceToSqr(prey) > MAX_RANGE * MAX_RANGE
                || !canHarm(owner, prey)) { MARKS.remove(owner); return null; }
        return prey;
    }

    /** Game time until which the draw reward earned by an arrow's first hit stays ready, or 0. */
    public static long readyUntil(LivingEntity owner) {
        long until = DRAW_READY.getOrDefault(owner, 0L);
        // Expiry is exclusive: a reward set at time 1000 lasts until 1100, and at 1100 this
        // returns 0 and drops the entry.
        if (!owner.isAlive() || owner.isRemoved() || until <= owner.level().getGameTime()) {
            DRAW_READY.remove(owner); return 0;
        }
        return until;
    }

    public static int charge(LivingEntity owner) {
        // target() runs first so a stale mark is removed; a non-null result guarantees the map
        // entry exists.
        return target(owner) == null ? 0 : MARKS.get(owner).hits();
    }

    public static boolean canHarm(LivingEntity owner, LivingEntity prey) {
        // A trial-protected Dunereaver is shielded from that player before the general halberd
        // rule is consulted.
        if (owner instanceof Player player && prey instanceof DunereaverEntity own
                && TrialProtection.blocks(own, player)) return false;
        return prey.isAlive() && !prey.isSpectator() && HalberdCombatEvents.canHarm(owner, prey);
    }

    @SubscribeEvent public static void hit(LivingDamageEvent.Post event) {
        // Needs positive damage from an arrow shot by the pack-hunt bow, with a living shooter in
        // the victim's server level, within range and allowed to harm it.
        if (event.getNewDamage() <= 0 || !(event.getSource().getDirectEntity()
                instanceof AbstractArrow projectile)
                || projectile.getWeaponItem() == null
                || !projectile.getWeaponItem().is(ModItems.PACK_HUNT_BOW.get())
                || !(projectile.getOwner() instanceof LivingEntity shooter)
                || !shooter.isAlive() || !(shooter.level() instanceof ServerLevel shotLevel)
                || event.getEntity().level() != shotLevel || shooter.distanceToSqr(event.getEntity())
                    > MAX_RANGE * MAX_RANGE || !canHarm(shooter, event.getEntity())) return;
        // The persistent flag means each arrow grants the draw reward only on its first qualifying
        // hit.
        if (!projectile.getPersistentData().getBoolean("BestiaryDrawReward")) {
            projectile.getPersistentData().putBoolean("BestiaryDrawReward", true);
            DRAW_READY.put(shooter, shotLevel.getGameTime() + PackHuntCharge.MARK_TICKS);
        }
        // Only resonance arrows stack marks; a bounced arrow counts only against the owner's
        // current mark, and consumePackHuntHit must also return true.
        if (!(projectile instanceof ResonanceArrowEntity arrow)
                || !(arrow.getOwner() instanceof LivingEntity owner)
                || !(owner.level() instanceof ServerLevel level)
                || event.getEntity().level() != level || !owner.isAlive()
                || event.getEntity().isSpectator() || !canHarm(owner, event.getEntity())
                || owner.distanceToSqr(event.getEntity()) > MAX_RANGE * MAX_RANGE
                || (arrow.bounceCount() > 0 && target(owner) != event.getEntity())
                || !arrow.consumePackHuntHit()) return;
        // With no mark, the empty charge makes this hit the first, with count 1.
        PackHuntCharge previous = MARKS.getOrDefault(owner, PackHuntCharge.empty());
        PackHuntCharge.Hit result = previous.hit(event.getEntity().getUUID(), level.getGameTime());
        // A burst still stores the prey with 0 hits and fresh expiry, so the next hit on it starts
        // again at 1.
        MARKS.put(owner, result.next());
        PackHuntSynergy.onMark(owner, event.getEntity());
        showMark(level, owner, event.getEntity(), result.next().hits());
        if (result.burst()) PENDING.add(new Burst(owner, level, event.getEntity().getBoundingBox()));
        else {
            Vec3 p = event.getEntity().getBoundingBox().getCenter();
            // Pitch climbs with stacks: 3 hits gives 0.65 + 0.45 = 1.1.
            level.playSound(null, p.x, p.y, p.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS,
                    0.6f, 0.65f + result.next().hits() * 0.15f);
        }
    }

    /** Adds a pack-member assist to the shooter's current mark on the prey. */
    public static boolean contribute(LivingEntity shooter, LivingEntity prey) {
        // Identity comparison: the assist counts only when the shooter's live, valid mark is this
        // exact prey.
        if (!(shooter.level() instanceof ServerLevel level) || prey.level() != level
                || target(shooter) != prey) return false;
        PackHuntCharge.Hit result = MARKS.get(shooter).packHit(prey.getUUID(), level.getGameTime());
        // Null means the mark expired, points elsewhere or already used its PACK_SHARE assists,
        // and the caller is told nothing was added.
        if (result == null) return false;
        MARKS.put(shooter, result.next());
        showMark(level, shooter, prey, result.next().hits());
        Vec3 p = prey.getBoundingBox().getCenter();
        // An assist can finish a burst, for example a mark at 5 hits plus one assist reaches 6.
        if (result.burst()) PENDING.add(new Burst(shooter, level, prey.getBoundingBox()));
        else level.playSound(null, p.x, p.y, p.z, SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 0.5f, 0.7f + result.next().hits() * 0.15f);
        return true;
    }

    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent.Post event) {
        // Copying before clearing makes bursts queued while these bursts deal damage wait for the
        // next tick instead of changing the list being iterated.
        ArrayList<Burst> pending = new ArrayList<>(PENDING); PENDING.clear();
        pending.forEach(PackHuntService::burst);
        // Iterates a copy of the keys because target() may remove entries.
        for (LivingEntity owner : new ArrayList<>(MARKS.keySet())) {
            LivingEntity prey = target(owner); if (prey == null) continue;
            // The cast holds because target() returns non-null only when the owner is in a
            // ServerLevel.
            ServerLevel level = (ServerLevel) owner.level();
            PackHuntCharge mark = MARKS.get(owner);
            if (level.getGameTime() % 4 == 0) showMark(level, owner, prey, mark.hits());
        }
    }

    /** Sends the mark to the owner's own client when it has the hunt-mark channel. */
    private static void showMark(ServerLevel level, LivingEntity owner,
                                 LivingEntity prey, int hits) {
        // Only server players whose client has the hunt-mark channel get the payload; other owners
        // get nothing.
        if (!(owner instanceof ServerPlayer player)
                || !Packets.hasChannel(player, HuntMarkPayload.TYPE)) return;
        Packets.sendToPlayer(player,
                new HuntMarkPayload(prey.getId(), prey.getUUID(), hits));
    }

    /**
     * Draws one rune pair and ember per hit at 0.86 of the radius, 60 degrees apart from a quarter
     * turn past spin, so six hits close the circle.
     */
    private static void glyphs(ServerLevel level, ServerPlayer player,
                               PackHuntVfxLayout seal, int hits, double spin) {
        // For the largest radius of 1.5, size is 0.75 + 0.27 = 1.02.
        float size = (float) Math.min(2.5, 0.75 + seal.radius() * 0.18);
        // More hits warm the colour: at 6 hits green is 0.88 and blue is 0.62.
        DustParticleOptions ember = new DustParticleOptions(
                new Vector3f(1f, 0.64f + hits * 0.04f, 0.23f + hits * 0.065f), size);
        for (int i = 0; i < hits; i++) {
            double a = spin + Math.PI * 0.5 + i * Math.PI / 3.0;
            Vec3 p = seal.point(a, 0.86);
            Vec3 tangent = p.subtract(seal.center());
            oriented(level, player, ModParticles.HUNT_RUNE.get(), p, tangent);
            // The second rune's direction is perpendicular to the first within the disc, tilted
            // 0.45 back toward the radial direction.
            oriented(level, player, ModParticles.HUNT_RUNE.get(), p,
                    seal.normal().cross(tangent).add(tangent.scale(0.45)));
            level.sendParticles(player, ember, true, p.x, p.y, p.z, 1, 0, 0, 0, 0);
        }
    }

    private static void oriented(ServerLevel level, ServerPlayer player, ParticleOptions type,
                                 Vec3 point, Vec3 velocity) {
        // A count of 0 makes the offset values act as the particle's direction, scaled by speed
        // 1.0.
        level.sendParticles(player, type, true, point.x, point.y, point.z, 0,
                velocity.x, velocity.y, velocity.z, 1.0);
    }

    private static void burst(Burst burst) {
        LivingEntity owner = burst.owner(); ServerLevel level = burst.level();
        Vec3 p = burst.center();
        // The burst is dropped if the owner died, was removed or changed level since it was
        // queued.
        if (!owner.isAlive() || owner.isRemoved() || owner.level() != level) return;
        for (ServerPlayer viewer : level.players()) {
            // Each viewer within 64 blocks gets a layout built from their own eye, so the seal
            // faces every viewer.
            if (viewer.distanceToSqr(p) > 64 * 64) continue;
            PackHuntVfxLayout seal = PackHuntVfxLayout.at(
                    burst.bounds(), viewer.getEyePosition());
            oriented(level, viewer, ModParticles.RESONANCE_FLASH.get(),
                    seal.center(), seal.normal());
            oriented(level, viewer, ModParticles.HUNT_BURST.get(), seal.center(),
                    seal.normal().scale(seal.radius()));
            // Always draws the full six glyphs, with a slow spin taken from game time.
            glyphs(level, viewer, seal, PackHuntCharge.HITS_TO_BURST, level.getGameTime() * 0.012);
            // Eighteen dust motes 20 degrees apart at radius fractions cycling 0.55, 0.75, 0.95,
            // flying outward at 0.12 + 0.025 times the radius.
            for (int i = 0; i < 18; i++) {
                double a = i * Math.PI * 2 / 18.0;
                Vec3 point = seal.point(a, 0.55 + (i % 3) * 0.2);
                Vec3 velocity = point.subtract(seal.center()).normalize()
                        .scale(0.12 + seal.radius() * 0.025);
                DustParticleOptions dust = new DustParticleOptions(
                        new Vector3f(1f, 0.82f, 0.47f), 1.2f);
                level.sendParticles(viewer, dust, true, point.x, point.y, point.z,
                        0, velocity.x, velocity.y, velocity.z, 1.0);
            }
        }
        level.playSound(null, p.x, p.y, p.z, ResonanceBirdSounds.IMPACT.get(),
                SoundSource.PLAYERS, 1.2f, 0.75f);
        // The box query is a cube of half-side 2.5; the next check trims it to a sphere measured
        // to each victim's centre.
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(p, p).inflate(BURST_RADIUS), e -> canHarm(owner, e))) {
            if (victim.getBoundingBox().getCenter().distanceToSqr(p) > BURST_RADIUS * BURST_RADIUS) continue;
            // A victim is hurt only when ResonanceRicochet.clear accepts the path from the burst
            // centre to its centre.
            if (ResonanceRicochet.clear(level, p, victim.getBoundingBox().getCenter(), owner))
                victim.hurt(ForgeDamageSources.source(level, ModDamageTypes.PACK_HUNT_BURST, owner), BURST_DAMAGE);
        }
    }

    @SubscribeEvent public static void stop(ServerStoppedEvent event) {
        // Static state would otherwise outlive the server that created it.
        MARKS.clear(); DRAW_READY.clear(); PENDING.clear();
    }
    private PackHuntService() {}
}
