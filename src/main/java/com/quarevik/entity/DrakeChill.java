package com.quarevik.entity;

import com.quarevik.network.DrakeChillPayload;
import com.quarevik.registry.ModEffects;
import com.quarevik.registry.SnowDrakeSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * The drake's chill: the fill of each of its formations and the end handed out once one is full, and
 * the chill stacks and frozen shells on everything a bite has reached. State is kept on the server and
 * sent to nearby clients.
 */
final class DrakeChill {

    /** How much of a fill a single application adds, scaled by its intensity. */
    static final float FILL = 0.08F;
    /** How much it empties per tick when nothing touches it. */
    static final float DECAY = 0.02F;
    /** Ticks untouched before it starts to drain. */
    static final int DECAY_AFTER = 30;

    /** Ticks between a formation being primed and its end, by kind. */
    static final int WALL_WINDUP = 6;
    static final int PILLAR_WINDUP = 5;

    /** Stacks needed to freeze. */
    static final int STACKS = 6;
    /** How long stacks are kept after the last hit, in ticks. */
    static final int CHILL_HOLD = 40;
    /** How long the shell lasts if nobody breaks it. */
    static final int FREEZE = 30;
    /** Ticks a new swing or a new crouch takes off the shell. */
    static final int SWING_OUT = 5;
    static final int CROUCH_OUT = 4;

    /** Damage multiplier when the shell breaks. */
    static final float SHELL_DAMAGE = 0.6F;

    /** Ticks between sends to clients. */
    private static final int SEND_EVERY = 2;

    private final SnowDrakeEntity drake;

    /** Formations whose state the client needs. */
    private final Set<Long> dirty = new HashSet<>();
    /** Formations the client is currently told about, so one that vanished can be cleared. */
    private final Set<Long> shown = new HashSet<>();

    private final Map<UUID, Body> bodies = new HashMap<>();
    private final Map<Integer, DrakeChillPayload.Body> bodyNews = new HashMap<>();

    private static final class Body {
        final UUID id;
        int entity;
        int stacks;
        /** -1 while only building stacks. */
        long frozenAt = -1;
        long frozenUntil = -1;
        /** Counts toward the shell breaking. */
        int brokeOut;
        boolean wasSwinging;
        /** The last swing time seen, so a restarted swing is recognised as a new one. */
        int lastSwingTime;
        boolean wasCrouching;
        long lastHit = -1;

        Body(UUID id) {
            this.id = id;
        }

        boolean frozen() {
            return frozenUntil >= 0;
        }
    }

    DrakeChill(SnowDrakeEntity drake) {
        this.drake = drake;
    }

    static int windupTicks(DrakeIceField.Kind kind) {
        return kind == DrakeIceField.Kind.WALL || kind == DrakeIceField.Kind.RAMPART
            ? WALL_WINDUP : PILLAR_WINDUP;
    }

    // --- filling -------------------------------------------------------------------------------

    /** Adds chill to an idle formation and accumulates the direction it is pushed in. */
    void expose(DrakeIceField.Formation f, double intensity, Vec3 towardDrake, long now) {
        if (f.chillStage != 0 || intensity <= 0) {
            return;
        }
        f.chill = Math.min(1.0F, f.chill + (float) (FILL * intensity));
        f.chillTouched = now;

        Vec3 dir = new Vec3(towardDrake.x, 0, towardDrake.z);
        if (dir.lengthSqr() > 1.0E-6) {
            // The pressure accumulates, it does not overwrite. A volley from two angles reads as two angles.
            f.chillPush = f.chillPush.add(dir.normalize().scale(intensity));
        }
        dirty.add(f.id);

        if (f.chill >= 1.0F) {
            prime(f, now);
        }
    }

    /** Write the fill directly. */
    void set(DrakeIceField.Formation f, float chill, Vec3 fromDrake, long now) {
        f.chill = Math.max(0.0F, Math.min(1.0F, chill));
        f.chillTouched = now;
        f.chillPush = new Vec3(fromDrake.x, 0, fromDrake.z);
        dirty.add(f.id);
        if (f.chill >= 1.0F && f.chillStage == 0) {
            prime(f, now);
        }
    }

    private void prime(DrakeIceField.Formation f, long now) {
        f.chillStage = 1;
        f.primedAt = now;
        dirty.add(f.id);
        Vec3 c = f.centre();
        drake.playAt(c, SnowDrakeSounds.SHATTER_CRYSTAL.get(), 1.4F, 0.55F);
        drake.playAt(c, SnowDrakeSounds.WARN.get(), 1.6F, 1.3F);
    }

    float windup(DrakeIceField.Formation f, long now) {
        if (f.chillStage != 1) {
            return 0;
        }
        return Math.max(0, Math.min(1, (now - f.primedAt) / (float) windupTicks(f.kind)));
    }

    /** Where the client should point it while it winds up. */
    static float pushYaw(DrakeIceField.Formation f) {
        Vec3 p = f.chillPush;
        if (p.lengthSqr() < 1.0E-6) {
            return 0;
        }
        return SnowDrakeTactics.yawToward(p.x, p.z);
    }

    // --- bodies --------------------------------------------------------------------------------

    /** A bite landed on something. */
    void chillBody(LivingEntity victim, long now) {
        if (victim instanceof Player p && (p.isCreative() || p.isSpectator())) {
            return;
        }
        Body b = bodies.computeIfAbsent(victim.getUUID(), Body::new);
        b.entity = victim.getId();
        if (b.frozen()) {
            return;
        }
        b.stacks = Math.min(STACKS, b.stacks + 1);
        b.lastHit = now;

        if (b.stacks >= STACKS) {
            freeze(victim, b, now);
        } else {
            victim.addEffect(new MobEffectInstance(ModEffects.DRAKE_CHILL.getHolder(), 60,
                b.stacks - 1, false, false, false));
        }
        news(b, now);
    }

    /** Whether the victim is currently held in a shell. */
    boolean frozen(LivingEntity victim) {
        Body b = bodies.get(victim.getUUID());
        return b != null && b.frozen();
    }

    private void freeze(LivingEntity victim, Body b, long now) {
        victim.removeEffect(ModEffects.DRAKE_CHILL.getHolder());
        b.stacks = 0;
        b.frozenAt = now;
        b.frozenUntil = now + FREEZE;
        b.brokeOut = 0;
        b.wasSwinging = victim.swinging;
        b.lastSwingTime = victim.swingTime;
        b.wasCrouching = victim.isShiftKeyDown();

        victim.addEffect(new MobEffectInstance(ModEffects.DRAKE_FROZEN.getHolder(), 70, 0,
            false, false, false));
        victim.setDeltaMovement(0, Math.min(0, victim.getDeltaMovement().y), 0);
        victim.hurtMarked = true;

        Vec3 at = victim.position().add(0, victim.getBbHeight() * 0.5, 0);
        drake.playAt(at, SnowDrakeSounds.PRISON_CLOSE.get(), 1.4F, 1.4F);
        drake.playAt(at, SnowDrakeSounds.RISE_CRYSTAL.get(), 1.6F, 0.8F);
        SnowDrakeAiLog.event(drake, "chill", drake.getAction(), victim, "frozen");
    }

    private void tickBodies(ServerLevel level, long now) {
        Iterator<Body> it = bodies.values().iterator();
        while (it.hasNext()) {
            Body b = it.next();
            Entity e = level.getEntity(b.id);
            if (!(e instanceof LivingEntity victim) || !victim.isAlive()) {
                bodyNews.put(b.entity, new DrakeChillPayload.Body(b.entity, (byte) 0, (byte) 0, (byte) 0));
                it.remove();
                continue;
            }

            if (b.frozen()) {
                boolean newSwing = victim.swinging && (!b.wasSwinging || victim.swingTime < b.lastSwingTime);
                boolean crouch = victim.isShiftKeyDown() && !b.wasCrouching;
                b.wasSwinging = victim.swinging;
                b.lastSwingTime = victim.swingTime;
                b.wasCrouching = victim.isShiftKeyDown();

                int out = (newSwing ? SWING_OUT : 0) + (crouch ? CROUCH_OUT : 0);
                if (out > 0) {
                    // Count down by shaving the deadline, so every threshold is unchanged.
                    b.frozenUntil -= out;
                    b.brokeOut += out;
                    drake.playAt(victim.position().add(0, 1, 0), SnowDrakeSounds.CRACK.get(), 0.9F, 1.4F);
                    news(b, now);
                }

                // The shell also falls when the frozen effect was cleared some other way.
                if (now >= b.frozenUntil || !victim.hasEffect(ModEffects.DRAKE_FROZEN.getHolder())) {
                    shatter(level, victim);
                    b.frozenUntil = -1;
                    b.frozenAt = -1;
                    bodyNews.put(b.entity, new DrakeChillPayload.Body(b.entity, (byte) 0, (byte) 0, (byte) 0));
                    it.remove();
                    continue;
                }
            } else if (now - b.lastHit > CHILL_HOLD || !victim.hasEffect(ModEffects.DRAKE_CHILL.getHolder())) {
                victim.removeEffect(ModEffects.DRAKE_CHILL.getHolder());
                bodyNews.put(b.entity, new DrakeChillPayload.Body(b.entity, (byte) 0, (byte) 0, (byte) 0));
                it.remove();
                continue;
            }

            if (now % 10 == 0) {
                news(b, now);
            }
        }
    }

    private void shatter(ServerLevel level, LivingEntity victim) {
        victim.removeEffect(ModEffects.DRAKE_FROZEN.getHolder());
        Vec3 at = victim.position().add(0, victim.getBbHeight() * 0.5, 0);
        // Let the shell damage land regardless of recent hits.
        victim.invulnerableTime = 0;
        drake.damage(victim, SHELL_DAMAGE, Vec3.ZERO, 0.2);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.PACKED_ICE.defaultBlockState()),
            at.x, at.y, at.z, 40, 0.35, 0.6, 0.35, 0.30);
        drake.playAt(at, SnowDrakeSounds.SHATTER_CRYSTAL.get(), 1.8F, 1.1F);
        drake.playAt(at, SnowDrakeSounds.SHATTER.get(), 1.4F, 1.2F);
        SnowDrakeAiLog.event(drake, "chill", drake.getAction(), victim, "shell broke");
    }

    private void news(Body b, long now) {
        int left = b.frozen() ? (int) Math.max(0, b.frozenUntil - now) : 0;
        int progress = b.frozen() ? Math.min(100, b.brokeOut * 100 / FREEZE) : 0;
        bodyNews.put(b.entity, new DrakeChillPayload.Body(b.entity, (byte) b.stacks,
            (byte) Math.min(127, left), (byte) progress));
    }

    // --- ending --------------------------------------------------------------------------------

    /** Whether there is anything left to tick or send. */
    boolean any(ServerLevel level) {
        if (!dirty.isEmpty() || !shown.isEmpty() || !bodies.isEmpty() || !bodyNews.isEmpty()) {
            return true;
        }
        for (DrakeIceField.Formation f : DrakeIceField.get(level).formations(drake.getUUID())) {
            if (f.chill > 0 || f.chillStage != 0) {
                return true;
            }
        }
        return false;
    }

    /** Drains, winds up and ends formations, ticks bodies, and sends what changed. */
    void tick(ServerLevel level, long now) {
        DrakeIceField field = DrakeIceField.get(level);

        List<DrakeIceField.Formation> going = new ArrayList<>();
        for (DrakeIceField.Formation f : field.formations(drake.getUUID())) {
            if (f.chill <= 0 && f.chillStage == 0) {
                continue;
            }
            if (f.chillStage == 0 && now - f.chillTouched > DECAY_AFTER) {
                f.chill = Math.max(0.0F, f.chill - DECAY);
                dirty.add(f.id);
            }
            if (f.chillStage == 1) {
                dirty.add(f.id);
                if (now - f.primedAt >= windupTicks(f.kind)) {
                    going.add(f);
                }
            }
        }
        for (DrakeIceField.Formation f : going) {
            finish(level, f, now);
        }

        // A formation removed from the field still has to be cleared on the client.
        for (long id : shown) {
            if (field.formation(id) == null) {
                dirty.add(id);
            }
        }

        tickBodies(level, now);

        if (now % SEND_EVERY == 0 && (!dirty.isEmpty() || !bodyNews.isEmpty())) {
            send(level, now);
        }
    }

    private void finish(ServerLevel level, DrakeIceField.Formation f, long now) {
        f.chillStage = 2;
        dirty.add(f.id);
        DrakeChillEnd.go(drake, level, f, now);
    }

    /** Releases every body and clears what the client was shown. */
    void clear(ServerLevel level) {
        for (Body b : bodies.values()) {
            Entity e = level.getEntity(b.id);
            if (e instanceof LivingEntity victim) {
                victim.removeEffect(ModEffects.DRAKE_CHILL.getHolder());
                victim.removeEffect(ModEffects.DRAKE_FROZEN.getHolder());
            }
            bodyNews.put(b.entity, new DrakeChillPayload.Body(b.entity, (byte) 0, (byte) 0, (byte) 0));
        }
        bodies.clear();
        dirty.addAll(shown);
        send(level, level.getGameTime());
    }

    private void send(ServerLevel level, long now) {
        DrakeIceField field = DrakeIceField.get(level);
        List<DrakeChillPayload.Formation> out = new ArrayList<>();
        Iterator<Long> it = dirty.iterator();
        while (it.hasNext() && out.size() < 64) {
            long id = it.next();
            it.remove();
            DrakeIceField.Formation f = field.formation(id);
            float chill = f == null ? 0 : f.chill;
            byte stage = (byte) (f == null ? 2 : f.chillStage);
            float windup = f == null ? 1 : windup(f, now);
            float yaw = f == null ? 0 : pushYaw(f);
            out.add(new DrakeChillPayload.Formation(id, chill, stage, windup, yaw));

            if (stage >= 2 || (chill <= 0 && stage == 0)) {
                shown.remove(id);
            } else {
                shown.add(id);
            }
        }
        List<DrakeChillPayload.Body> news = new ArrayList<>(bodyNews.values());
        bodyNews.clear();
        for (DrakeChillPayload packet : DrakeChillPayload.batches(out, news)) {
            DrakeChillPayload.sendNear(level, drake.position(), packet);
        }
    }
}
