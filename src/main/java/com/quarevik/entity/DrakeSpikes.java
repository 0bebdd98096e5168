package com.quarevik.entity;

import com.quarevik.forge.network.Packets;
import com.quarevik.network.DrakeSpikePayload;
import com.quarevik.registry.SnowDrakeSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side spikes for one drake: lays them in runs, raises them on their tick, hurts or roots
 * what they rise under, fills and bursts chill meters, and tells clients about each change.
 */
final class DrakeSpikes {

    /**
     * Flags are bits combined with |; test them with Spike.has.
     */
    static final int ROOT = 0b000010;   // roots what it rises under instead of hurting it
    static final int HEDGE = 0b000100;
    static final int SMALL = 0b001000;  // hits softer, with less knockback

    static final double FOOT = 0.55;
    /** Rooting reach — ROOT spikes reach a little further than the sweep hurt. */
    static final double SHACKLE_REACH = 1.35;
    static final float BURST = 0.5F;
    /** Chill added per unit of exposure. */
    static final float CHILL_FILL = 0.08F;
    static final float CHILL_BURST = 0.6F;
    static final int CHILL_WINDUP = 6;
    static final double CHILL_REACH = 1.6;
    static final int CHILL_STRIKE_EVERY = 10;

    private final SnowDrakeEntity drake;

    static final class Spike {
        /**
         * Spikes with the same run were laid together, and each victim is hit only once per run.
         */
        final int id, run, life, seed, flags;
        final Vec3 base;
        final double height;
        final float leanYaw, lean; // lean degrees off vertical
        /**
         * rise is the tick it comes up; life counts from rise.
         */
        final long rise;
        boolean risen, gone, visualOnly;
        float chill;                 // 0..1
        long chillTouched = -1;      // last tick it took chill
        long primedAt = -1;          // tick its windup began

        Spike(int id, int run, Vec3 base, double height, float leanYaw, float lean,
                long rise, int life, int seed, int flags) {
            this.id = id;
            this.run = run;
            this.base = base;
            this.height = height;
            this.leanYaw = leanYaw;
            this.lean = lean;
            this.rise = rise;
            this.life = life;
            this.seed = seed;
            this.flags = flags;
        }

        /**
         * Unit vector tilted lean degrees from vertical toward leanYaw: lean 0 gives (0, 1, 0);
         * lean 30 keeps 0.866 upward.
         */
        Vec3 axis() {
            double l = Math.toRadians(lean);
            Vec3 d = SnowDrakeTactics.offset(leanYaw, 1, 0);
            return new Vec3(d.x * Math.sin(l), Math.cos(l), d.z * Math.sin(l));
        }

        Vec3 tip() {
            return base.add(axis().scale(height));
        }

        /** The spot the chill sounds and the burst come from. */
        Vec3 heart() {
            // 55% of the way up the axis.
            return base.add(axis().scale(height * 0.55));
        }

        /**
         * Needs the risen flag, which only tick sets, so a spike isn't standing until its rising
         * tick has been handled, even when now >= rise.
         */
        boolean standing(long now) {
            return risen && !gone && now < rise + life;
        }

        boolean has(int flag) {
            return (flags & flag) != 0;
        }

        DrakeSpikePayload.Spike wire() {
            return new DrakeSpikePayload.Spike(id, (float) base.x, (float) base.y, (float) base.z,
                    (float) height, leanYaw, lean, rise, life, seed, flags);
        }
    }

    private final List<Spike> spikes = new ArrayList<>();
    private final List<Spike> unsent = new ArrayList<>();
    /** Entity victims each run has already struck, per run id. */
    private final Map<Integer, Set<UUID>> struck = new HashMap<>();
    /** Rooted creatures, mapped to the tick the root lets go. */
    private final Map<UUID, Long> rooted = new HashMap<>();
    /** Per-victim cooldown for chill bursts, so a crowd isn't vaporised in one tick. */
    private final Map<UUID, Long> chillStruck = new HashMap<>();
    /** Chill meters that changed since they were last sent. */
    private final Set<Integer> chillDirty = new HashSet<>();
    private int nextId = 1;
    private int nextRun = 1;

    DrakeSpikes(SnowDrakeEntity drake) {
        this.drake = drake;
    }

    int newRun() {
        return nextRun++;
    }

    /** Adds one spike grounded at {@code at}; null where there is no ground. */
    @Nullable
    Spike add(int run, Vec3 at, double height, float leanYaw, float lean, long rise, int life, int flags) {
        Vec3 base = ground(at);
        if (base == null) {
            return null;
        }
        Spike s = new Spike(nextId++, run, base, height, leanYaw, lean, rise, life,
                drake.getRandom().nextInt(), flags);
        spikes.add(s);
        unsent.add(s);
        return s;
    }

    /** Sends everything laid since the last flush, in chunks of 64. */
    void flush() {
        // Off the server nothing is sent and unsent is kept.
        if (unsent.isEmpty() || !(drake.level() instanceof ServerLevel level)) {
            return;
        }
        // Each chunk of up to 64 goes near its own first spike: 130 unsent give packets of 64, 64
        // and 2.
        for (int i = 0; i < unsent.size(); i += 64) {
            List<DrakeSpikePayload.Spike> batch = new ArrayList<>();
            for (Spike s : unsent.subList(i, Math.min(unsent.size(), i + 64))) {
                batch.add(s.wire());
            }
            // kind 0: newly laid spikes
            DrakeSpikePayload.sendNear(level, unsent.get(i).base,
                    new DrakeSpikePayload(drake.getId(), 0, level.getGameTime(),
                            batch, Vec3.ZERO, 0));
        }
        unsent.clear();
    }

    /** The currently standing spikes, visual-only ones excluded. */
    List<Spike> standing(long now) {
        List<Spike> out = new ArrayList<>();
        for (Spike s : spikes) {
            if (!s.visualOnly && s.standing(now)) {
                out.add(s);
            }
        }
        return out;
    }

    boolean any() {
        return !spikes.isEmpty() || !rooted.isEmpty();
    }

    void tick(ServerLevel level, long now) {
        // Flush first so clients learn of spikes laid since the last tick before any of them rises
        // or is removed.
        flush();
        Iterator<Spike> it = spikes.iterator();
        while (it.hasNext()) {
            Spike s = it.next();
            if (!s.risen && now >= s.rise) {
                s.risen = true;
                burst(level, s, now);
            }
            // A primed spike bursts CHILL_WINDUP ticks after priming, even past its life; a spike
            // already flung, broken or released never bursts.
            if (!s.gone && s.primedAt >= 0 && now - s.primedAt >= CHILL_WINDUP) {
                chillBurst(level, s, now);
            } else if (s.chill > 0 && s.primedAt < 0 && now - s.chillTouched > 30) {
                s.chill = Math.max(0, s.chill - 0.02F); // slowly thaws if nobody keeps hitting it
                chillDirty.add(s.id);
            }
            // Gone spikes go at once; expired ones go only if unprimed (&& binds tighter than ||),
            // so a primed spike outlives its life until its windup bursts it.
            if (s.gone || now >= s.rise + s.life && s.primedAt < 0) {
                it.remove();
                // Drop the run's struck set once no spike of that run is left, so the map only
                // holds live runs.
                if (spikes.stream().noneMatch(o -> o.run == s.run)) {
                    struck.remove(s.run);
                }
            }
        }
        // Entries older than CHILL_STRIKE_EVERY ticks no longer block a hit, so they are dropped.
        chillStruck.values().removeIf(t -> now - t >= CHILL_STRIKE_EVERY);
        // Chill changes are gathered and sent at most every other tick.
        if (now % 2 == 0 && !chillDirty.isEmpty()) {
            sendChill(level, now);
        }
        tickRoots(level, now);
    }

    /** One burst at a spike's base as it rises. SMALL hits softer. */
    private void burst(ServerLevel level, Spike s, long now) {
        if (s.visualOnly) {
            return;
        }
        // Half-width 0.65 for a hurting spike; the box runs 0.2 below the base up to 0.9 of the
        // height, and at least 1.0.
        double reach = s.has(ROOT) ? SHACKLE_REACH : 0.65;
        AABB foot = new AABB(s.base.x - reach, s.base.y - 0.2,
                s.base.z - reach, s.base.x + reach, s.base.y + Math.max(1.0, s.height * 0.9),
                s.base.z + reach);
        // One set per run, shared by all its spikes, so a victim is hit once however many of the
        // run's spikes rise under it.
        Set<UUID> done = struck.computeIfAbsent(s.run, k -> new HashSet<>());

        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, foot,
                e -> e != drake && e.isAlive() && !e.isSpectator() && !(e instanceof SnowDrakeEntity)
                        && !(e instanceof Player p && p.isCreative()))) {
            // ROOT spikes never hurt and never enter the run's struck set, so every ROOT spike of
            // a run roots the same victim again.
            if (s.has(ROOT)) {
                // the radius is a box; a shackle only grabs entities inside the true reach
                if (Math.hypot(victim.getX() - s.base.x, victim.getZ() - s.base.z) > SHACKLE_REACH) {
                    continue;
                }
                root(victim, s.life, now); // shackles can keep gripping
                continue;
            }
            if (!done.add(victim.getUUID())) {
                continue; // one hit per victim per run, as the spikes sweep past
            }
            // Push horizontally away from the base; a victim right on the base is pushed along the
            // lean instead, which is zero for an upright spike.
            Vec3 out = victim.position().subtract(s.base).multiply(1, 0, 1);
            out = out.lengthSqr() < 1.0E-4 ? s.axis().multiply(1, 0, 1) : out.normalize();
            // A SMALL spike deals 0.3 instead of 0.5 and knocks back 0.35 instead of 0.55.
            drake.damage(victim, BURST * (s.has(SMALL) ? 0.6F : 1F), out.scale(0.25),
                    s.has(SMALL) ? 0.35 : 0.55);
        }

        // Thins the rise sounds to even ids, shackles and tall spikes. Pitch falls with height:
        // 2.0 tall gives 1.55 - 0.36 = 1.19; from about 2.78 up it stays at 1.05.
        if (s.id % 2 == 0 || s.has(ROOT) || s.height > 2.2) {
            drake.playAt(s.base.add(0, 0.5, 0), SnowDrakeSounds.RISE_CRYSTAL.get(),
                    s.has(SMALL) ? 0.9F : 1.3F, (float) (1.55 - Math.min(0.5, s.height * 0.18)));
        }
        if (s.id % 3 == 0) {
            drake.playAt(s.base, SnowDrakeSounds.RISE_SNOW.get(), 1F, 1.2F);
        }
    }

    // ---- rooting: shackles hold creatures fast; expiry lets them go ----

    /** Roots an entity, or holds an existing root for another {@code ticks}. */
    void root(LivingEntity victim, int ticks, long now) {
        long until = now + ticks;
        if (!hasRestraint(victim)) {
            // The map still holds an expiry but the modifier is gone, so drop that old time;
            // otherwise the merge below could keep it.
            rooted.remove(victim.getUUID()); // its modifier was removed elsewhere; start afresh
        }
        // Roots only lengthen: a shorter new hold never cuts an existing one short.
        rooted.merge(victim.getUUID(), until, Math::max);
        apply(victim.getAttribute(Attributes.MOVEMENT_SPEED));
        apply(victim.getAttribute(Attributes.JUMP_STRENGTH));
        // stop horizontal and upward motion, keep any fall
        victim.setDeltaMovement(0, Math.min(0, victim.getDeltaMovement().y), 0);
        victim.hurtMarked = true;
    }

    boolean isRooted(LivingEntity victim) {
        return rooted.containsKey(victim.getUUID()) && hasRestraint(victim);
    }

    private boolean hasRestraint(LivingEntity victim) {
        // The modifier id comes from this drake's UUID, so each drake adds and removes only its
        // own restraint.
        ResourceLocation id = DrakeSpikeRestraint.modifierId(drake.getUUID());
        AttributeInstance speed = victim.getAttribute(Attributes.MOVEMENT_SPEED);
        AttributeInstance jump = victim.getAttribute(Attributes.JUMP_STRENGTH);
        return speed != null && speed.hasModifier(id) || jump != null && jump.hasModifier(id);
    }

    private void apply(@Nullable AttributeInstance a) {
        ResourceLocation id = DrakeSpikeRestraint.modifierId(drake.getUUID());
        if (a != null && !a.hasModifier(id)) {
            // An amount of -1.0 with ADD_MULTIPLIED_TOTAL multiplies the final value by (1 - 1) =
            // 0, so speed and jump are zero while the modifier stays.
            a.addTransientModifier(new AttributeModifier(id, -1.0,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    private void release(@Nullable LivingEntity victim) {
        if (victim == null) return;
        ResourceLocation id = DrakeSpikeRestraint.modifierId(drake.getUUID());
        AttributeInstance a = victim.getAttribute(Attributes.MOVEMENT_SPEED);
        if (a != null) a.removeModifier(id);
        AttributeInstance j = victim.getAttribute(Attributes.JUMP_STRENGTH);
        if (j != null) j.removeModifier(id);
    }

    private void tickRoots(ServerLevel level, long now) {
        Iterator<Map.Entry<UUID, Long>> it = rooted.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> e = it.next();
            Entity entity = level.getEntity(e.getKey());
            if (entity == null) {
                // The entity may have changed level; finding it elsewhere lets the level check
                // below remove its modifier rather than leave it restrained.
                for (ServerLevel other : level.getServer().getAllLevels()) {
                    entity = other.getEntity(e.getKey());
                    if (entity != null) break;
                }
            }
            LivingEntity victim = entity instanceof LivingEntity living ? living : null;
            // Release on vanishing, death, changing level, losing the modifier elsewhere, or
            // expiry; release does nothing for a null victim, and the entry is dropped either way.
            if (victim == null || victim.level() != level || !victim.isAlive() || !hasRestraint(victim)
                    || now >= e.getValue()) {
                release(victim);
                it.remove();
                continue;
            }
            // players are held by the modifiers alone
            if (!(victim instanceof Player)) {
                victim.setDeltaMovement(0, Math.min(0, victim.getDeltaMovement().y), 0);
            }
        }
    }

    // ---- chill: exposure fills a spike's meter; a full one winds up and bursts ----

    /** Adds chill to the standing spike with this id; a full meter primes it. */
    void expose(int id, double intensity, long now) {
        if (intensity <= 0) {
            return;
        }
        for (Spike s : spikes) {
            if (s.id != id) {
                continue;
            }
            if (s.standing(now) && s.primedAt < 0) {
                // Reaching a full meter here primes the spike on the same call.
                s.chill = Math.min(1, s.chill + (float) (CHILL_FILL * intensity));
                s.chillTouched = now;
                chillDirty.add(s.id);
                if (s.chill >= 1) {
                    prime(s, now);
                }
            }
            return;
        }
    }

    /** Starts the windup; the spike bursts {@link #CHILL_WINDUP} ticks later. */
    void prime(Spike s, long now) {
        // Priming twice does nothing; chill is pinned at 1 so the meter reads full through the
        // windup.
        if (s.gone || s.primedAt >= 0) {
            return;
        }
        s.chill = 1;
        s.chillTouched = now;
        s.primedAt = now;
        chillDirty.add(s.id);
        drake.playAt(s.heart(), SnowDrakeSounds.SHATTER_CRYSTAL.get(), 1, 0.7F);
    }

    private void sendChill(ServerLevel level, long now) {
        List<DrakeSpikePayload.Spike> out = new ArrayList<>();
        Vec3 at = drake.position();
        for (Spike s : spikes) {
            // Dirty ids of spikes already removed drop out here, since only listed spikes are
            // checked; every packet goes near the last dirty spike, or the drake when none is
            // found.
            if (chillDirty.contains(s.id) && !s.gone) {
                // Windup as a 0..1 fraction: 3 ticks after priming gives 3 / 6 = 0.5.
                float windup = s.primedAt < 0 ? 0
                        : Math.min(1, (now - s.primedAt) / (float) CHILL_WINDUP);
                out.add(DrakeSpikePayload.Spike.ofChill(s.id, Math.max(0, Math.min(1, s.chill)), windup));
                at = s.base;
            }
        }
        chillDirty.clear();
        for (int i = 0; i < out.size(); i += 64) {
            // kind 3: chill meters and windup
            DrakeSpikePayload.sendNear(level, at,
                    new DrakeSpikePayload(drake.getId(), 3, now,
                            out.subList(i, Math.min(out.size(), i + 64)),
                            Vec3.ZERO, 0));
        }
    }

    /** A primed spike bursts: chill strikes every creature near it and the spike vanishes. */
    private void chillBurst(ServerLevel level, Spike s, long now) {
        // Marked gone first, so this tick's removal check drops it right after the burst.
        s.gone = true;
        Vec3 heart = s.heart();
        // The inflated box is only a coarse filter; the distance test below decides.
        AABB zone = new AABB(s.base, s.tip()).inflate(2.1);
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, zone,
                e -> e != drake && e.isAlive() && !e.isSpectator() && !(e instanceof SnowDrakeEntity)
                        && !(e instanceof Player p && p.isCreative()))) {
            // Measure from the victim's middle, but no higher than half the spike, against the
            // spike's axis, less half the victim's width.
            Vec3 body = victim.position().add(0, Math.min(victim.getBbHeight() * 0.5, s.height * 0.5), 0);
            if (distanceToSegment(body, s.base, s.tip()) - victim.getBbWidth() * 0.5 > CHILL_REACH) {
                continue;
            }
            // The cooldown is per victim across all spikes, so bursting neighbours hit a creature
            // at most once per CHILL_STRIKE_EVERY ticks.
            Long last = chillStruck.get(victim.getUUID());
            if (last != null && now - last < CHILL_STRIKE_EVERY) {
                continue;
            }
            chillStruck.put(victim.getUUID(), now);
            Vec3 out = victim.position().subtract(s.base).multiply(1, 0, 1);
            out = out.lengthSqr() < 1.0E-4 ? Vec3.ZERO : out.normalize();
            // Clears the hurt cooldown so this hit lands even right after another one.
            victim.invulnerableTime = 0; // ignores the usual hurt cooldown
            drake.damage(victim, CHILL_BURST, out.scale(0.45), 0.3);
        }

        // Kind 1 with to = true, so every player in the level with the channel hears of it, not
        // only those near the heart.
        sendChanges(level, heart, 1, now,
                List.of(DrakeSpikePayload.Spike.ofId(s.id)), Vec3.ZERO, 0F, true);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.PACKED_ICE.defaultBlockState()),
                heart.x, heart.y, heart.z, 18, 0.3, s.height * 0.3, 0.3, 0.25);
        drake.playAt(heart, SnowDrakeSounds.SHATTER_CRYSTAL.get(), 1.6F, 1.2F);
        drake.playAt(heart, SnowDrakeSounds.SHATTER.get(), 1.2F, 1.4F);
    }

    /** Removes every spike on the clients and lets every rooted creature go. */
    void clear(ServerLevel level) {
        List<DrakeSpikePayload.Spike> ids = new ArrayList<>();
        for (Spike s : spikes) {
            if (!s.gone) {
                ids.add(DrakeSpikePayload.Spike.ofId(s.id));
            }
        }
        sendChanges(level, drake.position(), 1, level.getGameTime(), ids, Vec3.ZERO, 0F, true);
        spikes.clear();
        unsent.clear();
        struck.clear();
        chillStruck.clear();
        chillDirty.clear();
        for (UUID id : rooted.keySet()) {
            release(level.getEntity(id) instanceof LivingEntity living ? living : null);
        }
        rooted.clear();
    }

    /** Sends spike changes in chunks of 64, to every player with the channel or only to those near {@code at}.
     * Kinds: 1 removes, 2 flings. */
    private void sendChanges(ServerLevel level, Vec3 at, int kind, long now,
            List<DrakeSpikePayload.Spike> out, Vec3 dir, float spread, boolean to) {
        for (int i = 0; i < out.size(); i += 64) {
            var p = new DrakeSpikePayload(drake.getId(), kind, now,
                    out.subList(i, Math.min(out.size(), i + 64)),
                    dir, spread);
            if (to) {
                for (ServerPlayer pl : level.players()) {
                    if (Packets.hasChannel(pl, DrakeSpikePayload.TYPE)) {
                        Packets.sendToPlayer(pl, p);
                    }
                }
            } else {
                DrakeSpikePayload.sendNear(level, at, p);
            }
        }
    }

    /**
     * Flings every standing spike inside the box ahead of {@code from} along
     * {@code dir}; returns how many went.
     */
    int fling(ServerLevel level, Vec3 from, Vec3 dir, double length, double halfWidth, float damage, double reach) {
        long now = level.getGameTime();
        Vec3 d = dir.multiply(1, 0, 1).normalize();
        List<DrakeSpikePayload.Spike> ids = new ArrayList<>();
        Vec3 sum = Vec3.ZERO;
        for (Spike s : spikes) {
            if (!s.standing(now)) {
                continue;
            }
            Vec3 rel = s.base.subtract(from).multiply(1, 0, 1);
            double along = rel.dot(d);
            // Perpendicular distance from the heading line, as a 2D cross product with the unit
            // heading. With heading (1, 0, 0) a spike at (3, 0, -0.4) is 3 along and 0.4 aside.
            double aside = Math.abs(rel.x * d.z - rel.z * d.x);
            // Spikes up to 1 behind from are taken too.
            if (along < -1.0 || along > length || aside > halfWidth) {
                continue;
            }
            s.gone = true;
            ids.add(DrakeSpikePayload.Spike.ofId(s.id));
            sum = sum.add(s.base);
        }
        if (ids.isEmpty()) {
            return 0;
        }
        Vec3 centre = sum.scale(1.0 / ids.size());
        sendChanges(level, centre, 2, now, ids, d, 0.55F,true);
        // Damage grows 0.08 per flung spike, capped at 1.6: 1.0 with 5 spikes gives 1.4, with 8 it
        // stops at 1.6.
        drake.flingPieces(centre, d, reach, 24.0,
                Math.min(1.6F, damage + 0.08F * ids.size()), 0L);
        return ids.size();
    }

    /** Breaks every standing spike within {@code radius} of {@code centre}, measured horizontally. */
    int breakNear(ServerLevel level, Vec3 centre, double radius) {
        long now = level.getGameTime();
        List<DrakeSpikePayload.Spike> ids = new ArrayList<>();
        for (Spike s : spikes) {
            if (s.standing(now) && Math.hypot(s.base.x - centre.x, s.base.z - centre.z) <= radius) {
                s.gone = true;
                ids.add(DrakeSpikePayload.Spike.ofId(s.id));
            }
        }
        // An empty list sends nothing.
        sendChanges(level, centre, 1, now, ids, Vec3.ZERO, 0F,true);
        return ids.size();
    }

    // ---- lance hits test each standing spike's slanted axis ----

    /** The nearest spike a thrust segment touches, with the point of contact. */
    @Nullable
    Hit firstLance(Vec3 from, Vec3 to, long now) {
        Hit best = null;
        double reach = from.distanceTo(to);
        for (Spike s : spikes) {
            // A spike whose base is farther than the thrust plus its height plus 1 can't be
            // touched, so skip the sampling.
            if (!s.standing(now) || s.base.distanceTo(from) > reach + s.height + 1.0) {
                continue;
            }
            Optional<Vec3> at = capsule(from, to, s.base, s.tip(), 0.44000000000000006);
            if (at.isEmpty()) {
                continue;
            }
            // Squared distance, only compared with other squared distances.
            double d = at.get().distanceToSqr(from);
            if (best == null || d < best.distance) {
                best = new Hit(s, at.get(), d);
            }
        }
        return best;
    }

    record Hit(Spike spike, Vec3 at, double distance) {
    }

    /** First sampled point of the thrust segment within {@code radius} of the spike axis; empty when clear. */
    static Optional<Vec3> capsule(Vec3 from, Vec3 to, Vec3 a, Vec3 b, double radius) {
        Vec3 d = to.subtract(from);
        double length = d.length();
        if (length < 1.0E-6) {
            return Optional.empty();
        }
        // Samples at most 0.25 apart and at least 3 points: a thrust of 1.0 gives n = 4, points at
        // 0, 0.25, 0.5, 0.75 and 1.0. The first point found is the one nearest from.
        int n = Math.max(2, (int) Math.ceil(length / 0.25));
        for (int i = 0; i <= n; i++) {
            Vec3 p = from.add(d.scale((double) i / n));
            if (distanceToSegment(p, a, b) <= radius) {
                return Optional.of(p);
            }
        }
        return Optional.empty();
    }

    static double distanceToSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        // Projection clamped to the segment; a segment of near-zero length counts as its start
        // point.
        double t = ab.lengthSqr() < 1.0E-9 ? 0 : Math.clamp(p.subtract(a).dot(ab) / ab.lengthSqr(), 0, 1);
        return p.distanceTo(a.add(ab.scale(t)));
    }

    // ---- arrangements: each returns the run of spikes it laid ----

    /** Straight spike-line along the horizontal heading. */
    List<Spike> line(Vec3 from, Vec3 to, double spacing, long first, double step,
            double h0, double h1, int life, int flags) {
        return path(from, to, spacing, 0, first, step, h0, h1, life, flags);
    }

    /** The line weaving side to side. */
    List<Spike> zigzag(Vec3 from, Vec3 to, double spacing, double amplitude, long first,
            double step, double h0, double h1, int life, int flags) {
        return path(from, to, spacing, amplitude, first, step, h0, h1, life, flags);
    }

    /** Shared by line and zigzag: linear height ramp, lean following the weave. */
    private List<Spike> path(Vec3 from, Vec3 to, double spacing, double amplitude, long first,
            double step, double h0, double h1, int life, int flags) {
        // A run id is used up even when nothing is laid.
        int run = newRun();
        List<Spike> laid = new ArrayList<>();
        Vec3 d = to.subtract(from).multiply(1, 0, 1);
        double length = d.length();
        if (length < 0.5) {
            return laid;
        }
        Vec3 dir = d.scale(1 / length);
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        float heading = SnowDrakeTactics.yawToward(dir.x, dir.z);
        DrakeIceField field = DrakeIceField.get((ServerLevel) drake.level());
        // The first spike stands one spacing out, not at from: length 5 with spacing 1.2 gives 4
        // spikes at 1.2, 2.4, 3.6 and 4.8, the last one h1 tall.
        int n = (int) Math.floor(length / spacing);
        double lastY = from.y;
        for (int i = 1; i <= n; i++) {
            double u = (double) i / n;
            // Alternates sides, starting with -1 at i = 1; with amplitude 0 it makes no
            // difference.
            int sign = (i % 2 == 0) ? 1 : -1;
            Vec3 at = from.add(dir.scale(i * spacing)).add(side.scale(amplitude * sign));
            // Searches from half a block above the last ground, so the line follows the slope step
            // by step.
            Vec3 base = ground(new Vec3(at.x, lastY + 0.5, at.z));
            if (base == null || Math.abs(base.y - lastY) > 1.1) {
                break; // cliff or fall; the line stays connected
            }
            // stop where the drake's ice field blocks the step
            if (field.firstOnSegment(drake.getUUID(), new Vec3(at.x, lastY + 0.4, at.z)
                    .subtract(dir.scale(spacing)), base.add(0, 0.4, 0), 0) != null) {
                break;
            }
            lastY = base.y;
            double h = h0 + (h1 - h0) * u;
            float lean = 14 + drake.getRandom().nextFloat() * 8;
            // A zigzag leans 35 degrees off the heading toward its own side; a straight line leans
            // at random within 15 degrees either way.
            float leanYaw = amplitude > 0 ? heading + sign * 35
                    : heading + (drake.getRandom().nextFloat() - 0.5F) * 30;
            Spike s = add(run, base, h, leanYaw, lean, first + Math.round(i * step), life, flags);
            if (s != null) {
                laid.add(s);
            }
        }
        return laid;
    }

    /** Curved wall along a circle around {@code centre}, tallest in the middle. */
    List<Spike> arc(Vec3 centre, double radius, float fromYaw, float toYaw, int count,
            long first, double step, double h0, double h1, int life, int flags) {
        int run = newRun();
        List<Spike> laid = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // A single spike sits at u = 0.5 and so gets h1; the ends of a longer arc get h0.
            double u = count == 1 ? 0.5 : (double) i / (count - 1);
            float yaw = fromYaw + (float) ((toYaw - fromYaw) * u);
            Vec3 at = centre.add(SnowDrakeTactics.offset(yaw,
                    radius + (drake.getRandom().nextDouble() - 0.5) * 0.5, 0));
            double h = h0 + (h1 - h0) * Math.sin(Math.PI * u); // crest in the middle
            Spike s = add(run, at, h, yaw, 18 + drake.getRandom().nextFloat() * 10,
                    first + Math.round(i * step), life, flags);
            if (s != null) {
                laid.add(s);
            }
        }
        return laid;
    }

    /** Filled disc: a tall centre spike, then rings rising outward one after another. */
    List<Spike> disc(Vec3 centre, double radius, float heading, long first, double step,
            double h0, double h1, int life, int flags) {
        int run = newRun();
        List<Spike> laid = new ArrayList<>();
        Spike middle = add(run, centre, h1, heading, 6, first, life, flags);
        if (middle != null) {
            laid.add(middle);
        }
        // One ring per 1.1 of radius and one spike per 1.1 of circumference, at least 3: radius 3
        // gives rings at 1, 2 and 3 with 6, 12 and 18 spikes, plus the centre.
        int rings = Math.max(1, (int) Math.ceil(radius / 1.1));
        for (int ring = 1; ring <= rings; ring++) {
            double r = radius * ring / rings;
            int count = Math.max(3, (int) Math.ceil(2 * Math.PI * r / 1.1));
            for (int i = 0; i < count; i++) {
                float yaw = heading + 360F * i / count;
                Vec3 at = centre.add(SnowDrakeTactics.offset(yaw, r, 0));
                double h = h1 + (h0 - h1) * ring / rings; // shorter toward the rim
                // Ring k starts 2k steps in and its spikes follow half a step apart, so a ring can
                // still be rising when the next begins.
                long rise = first + Math.round((ring * 2 + i * 0.5) * step);
                Spike s = add(run, at, h, yaw, 18 + drake.getRandom().nextFloat() * 10, rise, life,
                        flags);
                if (s != null) {
                    laid.add(s);
                }
            }
        }
        return laid;
    }

    /** Evenly spaced ring from a random start angle, leaning inward. */
    List<Spike> ring(Vec3 centre, double radius, int count, long first, double step,
            double h0, double h1, int life, int flags) {
        int run = newRun();
        List<Spike> laid = new ArrayList<>();
        float start = drake.getRandom().nextFloat() * 360;
        for (int i = 0; i < count; i++) {
            float yaw = start + 360F / count * i;
            Vec3 at = centre.add(SnowDrakeTactics.offset(yaw,
                    radius + (drake.getRandom().nextDouble() - 0.5) * 0.3, 0));
            double h = h0 + (h1 - h0) * drake.getRandom().nextDouble(); // ragged rim
            // yaw + 180 leans each spike toward the centre.
            Spike s = add(run, at, h, yaw + 180, 16 + drake.getRandom().nextFloat() * 8,
                    first + Math.round(i * step), life, flags);
            if (s != null) {
                laid.add(s);
            }
        }
        return laid;
    }

    /** Five short rooting spikes ringing {@code centre}, leaning inward. */
    List<Spike> shackle(Vec3 centre, long rise, int life) {
        return shackle(centre, rise, life, false);
    }

    /** {@code visualOnly} shackles are shown but never strike or root. */
    List<Spike> shackle(Vec3 centre, long rise, int life, boolean visualOnly) {
        int run = newRun();
        List<Spike> laid = new ArrayList<>();
        float start = drake.getRandom().nextFloat() * 72;
        for (int i = 0; i < 5; i++) {
            float yaw = start + 72 * i;
            Vec3 at = centre.add(SnowDrakeTactics.offset(yaw, 0.75, 0));
            // Five spikes 72 degrees apart, 0.75 out, 0.8 to 1.1 tall, leaning 34 degrees inward.
            Spike s = add(run, at, 0.8 + drake.getRandom().nextDouble() * 0.3, yaw + 180, 34,
                    rise, life, ROOT | SMALL);
            if (s != null) {
                // Set after add has queued the spike; clients get the same data either way.
                // Spike.standing still counts it, so fling, breakNear and firstLance treat it like
                // any other spike.
                s.visualOnly = visualOnly;
                laid.add(s);
            }
        }
        return laid;
    }

    /**
     * Drops a shackle's spikes at once; roots already gripped keep being
     * honoured by the modifiers until their own expiry.
     */
    void releaseShackle(List<Spike> shackles) {
        if (shackles.isEmpty() || !(drake.level() instanceof ServerLevel level)) {
            return;
        }
        for (Spike s : shackles) {
            s.gone = true;
        }
        sendChanges(level, shackles.getFirst().base, 1, level.getGameTime(),
                shackles.stream().map(s -> DrakeSpikePayload.Spike.ofId(s.id)).toList(), Vec3.ZERO, 0F,true);
        // Empties the caller's list, so it must be a mutable one.
        shackles.clear();
    }

    /** A tall centre spike with four leaning prongs around it. */
    List<Spike> cluster(Vec3 centre, long rise, int life) {
        int run = newRun();
        List<Spike> laid = new ArrayList<>();
        Spike middle = add(run, centre, 2.3 + drake.getRandom().nextDouble() * 0.4,
                drake.getRandom().nextFloat() * 360, 6, rise, life, 0);
        if (middle != null) {
            laid.add(middle);
        }
        float start = drake.getRandom().nextFloat() * 90;
        for (int i = 0; i < 4; i++) {
            float yaw = start + 90 * i;
            Spike s = add(run, centre.add(SnowDrakeTactics.offset(yaw, 0.8, 0)),
                    1.3 + drake.getRandom().nextDouble() * 0.5, yaw, 26, rise + 1, life, 0);
            if (s != null) {
                laid.add(s);
            }
        }
        return laid;
    }

    /** The ground point for {@code at} from the drake's ground search; null where there is none. */
    @Nullable Vec3 ground(Vec3 at) {
        BlockPos cell = drake.groundAt(at);
        // Keeps x and z from at and takes y from the found cell.
        return cell == null ? null : new Vec3(at.x, cell.getY(), at.z);
    }
}
