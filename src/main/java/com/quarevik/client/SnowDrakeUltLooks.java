/*
 * Client-side visuals for a drake's ultimate actions. Each client tick finds drakes near the
 * player and advances a clip clock for each one. When that clock crosses fixed beat ticks, it
 * spawns particles and ground rings and records furrows, marks, puffs, camera shakes and roars in
 * static lists. The camera, FOV and GUI-overlay handlers read the shakes and roars to sway, zoom
 * and tint the view, and the level-render handler draws furrows, marks and puffs as translucent
 * ground geometry. All this state belongs to one ClientLevel: tick clears it when the level
 * changes, and each of the other handlers returns early unless its level matches. Clip-space
 * coordinates become world positions through the clip's root track and the drake's yaw.
 */
package com.quarevik.client;

import com.quarevik.QuareVik;
import com.quarevik.client.vfx.GroundRings;
import com.quarevik.entity.SnowDrakeAction;
import com.quarevik.entity.SnowDrakeEntity;
import com.quarevik.entity.SnowDrakeMotion;
import com.quarevik.entity.SnowDrakeTactics;
import com.quarevik.forge.client.RenderBridge;
import com.quarevik.forge.client.gui.RenderGuiLayerEvent;
import com.quarevik.forge.client.gui.VanillaGuiLayers;
import com.quarevik.registry.ModParticles;
import com.quarevik.vfx.VfxParticleOptions;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;

/**
 * Client-only effects for the Snow Drake's ultimate actions. Every effect is fired on a beat
 * of the action's clip, so it lands on the frame the animation names.
 */
public final class SnowDrakeUltLooks {

    /**
     * Texture for every piece of world geometry here. Each vertex samples UV 0.5,0.5, so the look
     * comes from the vertex colours and alphas.
     */
    private static final ResourceLocation WHITE = QuareVik.id("textures/effect/drake_ice_white.png");
    /**
     * Packed 0xRRGGBB colours with no alpha byte. The quad, disc, billboard and ring helpers split
     * them into channels and take alpha separately.
     */
    private static final int NAVY = 0x1E3A56, FROST = 0xEEF7FA, ICE = 0xA9DCEC, SNOW = 0xD8E9F1;
    /**
     * Lifetimes are in game ticks. MAX_FURROWS caps the furrow list, which drops its oldest
     * entries first, and MAX_PUFFS caps the puff list.
     */
    private static final int FURROW_LIFE = 160, CRATER_LIFE = 140, MAX_FURROWS = 900, MAX_PUFFS = 220;
    /** Watching reach around the player. */
    private static final double WATCH = 64.0, SHAKE_NEAR = 16.0;
    /** Peak camera shake of the roar, in degrees. */
    private static final float ROAR_SHAKE = 3.5f;
    /** The roar's distance band: full strength within near, none beyond far. */
    private static final double ROAR_NEAR = 12.0, ROAR_FAR = 40.0;

    /**
     * One straight drag segment from a to b, with the game time it was made and its width in
     * blocks.
     */
    private record Furrow(Vec3 a, Vec3 b, long born, double width) {}
    /**
     * A ground mark. kind 0 is a footfall crater, 1 a crack pattern and 2 the roar's ring, and
     * drawMark ignores any other kind. seed fixes the crack layout so it stays the same from frame
     * to frame.
     */
    private record Mark(Vec3 centre, double radius, long born, int life, int kind, int seed) {}
    /** A patch of breath lying on the ground: it drifts, spreads and settles to a resting height. */
    private static final class Puff {
        /**
         * pos, vel, radius and height change on every stepPuffs call. height never drops below
         * rest.
         */
        Vec3 pos, vel; double radius, height; final double rest;
        final long born; final int life; final float alpha;
        Puff(Vec3 pos, Vec3 vel, double radius, double height, double rest,
                long born, int life, float alpha) {
            this.pos = pos; this.vel = vel; this.radius = radius; this.height = height;
            this.rest = rest; this.born = born; this.life = life; this.alpha = alpha;
        }
    }
    /**
     * A camera shake starting at game time start and lasting ticks. amplitude already carries the
     * distance falloff, and phase offsets the sine waves so stacked shakes differ.
     */
    private record Shake(double start, int ticks, float amplitude, float phase) {}
    /** The roar's inhale and voice times for one drake, and where it stood. */
    private static final class Roar {
        /**
         * NaN marks a stage that has not happened yet. Set times are fractional game ticks,
         * back-dated to the exact beat.
         */
        double inhale = Double.NaN, voice = Double.NaN;
        /**
         * drake is the entity id. at is the drake's position when recorded, used when the entity
         * can no longer be found.
         */
        int drake; Vec3 at;
    }
    /**
     * Per-drake progress. action and start identify one run of an action, seen is the last clip
     * time processed, and feet holds each foot's last ground point while it slides (null
     * otherwise).
     */
    private static final class Watch {
        SnowDrakeAction action; long start; double seen;
        final Vec3[] feet = new Vec3[4];
    }

    private static final List<Furrow> FURROWS = new ArrayList<>();
    private static final List<Mark> MARKS = new ArrayList<>();
    private static final List<Puff> PUFFS = new ArrayList<>();
    private static final List<Shake> SHAKES = new ArrayList<>();
    private static final List<Roar> ROARS = new ArrayList<>();
    /**
     * Keyed by entity id. Entries are dropped when the drake leaves range or stops an ultimate
     * action.
     */
    private static final Map<Integer, Watch> WATCHES = new HashMap<>();
    /**
     * The level all the lists belong to. Every handler compares it with the current level before
     * touching the lists.
     */
    private static ClientLevel world;
    /**
     * Last game time processed by tick. Long.MIN_VALUE means nothing has been processed yet.
     */
    private static long stepped = Long.MIN_VALUE;

    private SnowDrakeUltLooks() {}

    /** Forgets every effect and the world they belonged to. */
    public static void clear() {
        FURROWS.clear();
        MARKS.clear();
        PUFFS.clear();
        SHAKES.clear();
        ROARS.clear();
        WATCHES.clear();
        // With world null, the next tick adopts the current level as new.
        world = null;
        stepped = Long.MIN_VALUE;
    }

    // ---- observing ----------------------------------------------------------------------

    public static void tick(TickEvent.ClientTickEvent.Post event) {
        // Reconciles the level, works out how many game ticks have passed, watches each drake in
        // range, steps the puffs and expires old effects. Nothing runs while paused or without a
        // level and player.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.isPaused()) return;
        // Positions from another level mean nothing here, so all effects are dropped before the
        // new level is adopted.
        if (world != mc.level) { clear(); world = mc.level; }
        long now = world.getGameTime();
        // On the first run, or when game time goes backwards, stepped is reset so exactly one tick
        // counts.
        if (stepped == Long.MIN_VALUE || now < stepped) stepped = now - 1;
        // Elapsed ticks, capped at five. For example, stepped 100 and now 112 give 5, so puffs
        // advance five steps rather than twelve.
        int ticks = (int) Math.min(5, now - stepped);
        stepped = now;
        // No game time has passed since the last call, so no beats or steps are processed.
        if (ticks <= 0) return;

        // The search box is the player's bounding box grown by 64 blocks on every side.
        List<SnowDrakeEntity> drakes = world.getEntitiesOfClass(SnowDrakeEntity.class,
                mc.player.getBoundingBox().inflate(WATCH));
        for (SnowDrakeEntity drake : drakes) watch(drake, now);
        // Watches for drakes that are no longer found are dropped, so a drake coming back into
        // range counts as newly seen.
        WATCHES.keySet().removeIf(id -> drakes.stream().noneMatch(d -> d.getId() == id));

        // Puffs step once per elapsed game tick, at most five at a time.
        for (int k = 0; k < ticks; k++) stepPuffs(now);

        // Each list is pruned by its own lifetime. A shake is kept one tick past its end so frames
        // drawn between ticks still reach the zero of its envelope.
        FURROWS.removeIf(f -> now > f.born + FURROW_LIFE);
        MARKS.removeIf(m -> now > m.born + m.life);
        PUFFS.removeIf(p -> now > p.born + p.life);
        SHAKES.removeIf(s -> now > s.start + s.ticks + 1);
        // A roar with a voice lasts 80 ticks after the voice. A roar that only has an inhale lasts
        // 60 ticks after the inhale.
        ROARS.removeIf(r -> (!Double.isNaN(r.voice) && now > r.voice + 80)
                || (Double.isNaN(r.voice) && !Double.isNaN(r.inhale) && now > r.inhale + 60));
    }

    /**
     * Advances one drake's watch and fires the beats and furrows between the last processed clip
     * time and the current one.
     */
    private static void watch(SnowDrakeEntity drake, long now) {
        SnowDrakeAction action = drake.getAction();
        // A non-ultimate action ends the watch, so the next ultimate starts with a fresh one.
        if (!action.ultimate()) { WATCHES.remove(drake.getId()); return; }

        Watch w = WATCHES.computeIfAbsent(drake.getId(), id -> new Watch());
        double t = drake.clipClock(drake.clipAge(0f));
        // A different action, or the same action with a new start time, begins a new run.
        if (w.action != action || w.start != drake.getActionStart()) {
            // Joining an action already under way skips the beats that have passed.
            boolean fresh = w.action == null;
            w.action = action;
            w.start = drake.getActionStart();
            // On a first sighting past tick 1, seen jumps to t so passed beats stay silent. For
            // example, a roar first seen at t=30 fires neither beat 6 nor beat 21. Otherwise seen
            // is -1, so every beat up to t fires this tick.
            w.seen = fresh && t > 1 ? t : -1;
            // Foot trails from the previous run must not link to this one.
            Arrays.fill(w.feet, null);
        }
        // While the clip clock is negative, seen is left alone and no beat can fire.
        if (t < 0) return;
        SnowDrakeMotion.Clip clip = action.clip();
        double from = w.seen;
        w.seen = t;
        // Beats fire for the window (from, t]. Furrows then use t alone.
        events(drake, clip, action, from, t, now);
        furrows(drake, clip, w, t, now);
    }

    /** Fire each beat exactly once, on the tick the clock crossed it. */
    private static boolean crossed(double from, double to, double tick) {
        // The window is open at from and closed at to, with a small tolerance. For example, from
        // 20.4 to 21.3 fires beat 21, and the next window starting at 21.3 cannot fire it again.
        return from < tick && tick <= to + 1e-6;
    }

    private static void events(SnowDrakeEntity drake, SnowDrakeMotion.Clip clip,
            SnowDrakeAction action, double from, double t, long now) {
        switch (action) {
            case ULT_RAMPART -> {
                if (crossed(from, t, 25)) {
                    Vec3 o = point(drake, clip, "paws", 25);
                    // Searches two blocks above and below the paws point. The drake's own position
                    // is used when the clip has no "paws" point.
                    Vec3 g = ground(o != null ? o : drake.position(), 2);
                    // Two rings, cracks and a crater where the paws came down.
                    GroundRings.add(world, g, 14, 12, FROST, 0.85f);
                    GroundRings.add(world, g, 7, 18, ICE, 0.6f);
                    // The seed mixes the drake id with the game time, so each slam gets its own
                    // cracks that stay fixed across frames.
                    MARKS.add(new Mark(g, 2.6, now, 160, 1, drake.getId() * 31 + (int) now));
                    MARKS.add(new Mark(g, 1.6, now, CRATER_LIFE, 0, 0));
                    burstSnow(g, 26, 1.6);
                    // The shake only reaches a grounded player within SHAKE_NEAR.
                    shake(g, 1.4f);
                }
            }
            case ULT_ROAR -> {
                // The inhale and the voice are tracked apart; the camera and screen read both.
                if (crossed(from, t, 6)) {
                    Roar r = roar(drake);
                    // Back-dates the inhale to the moment the clock crossed 6. For example, now
                    // 1000 with t 7.5 gives 998.5, so the view envelopes start on the beat itself.
                    r.inhale = now - (t - 6);
                }
                if (crossed(from, t, 21)) {
                    Roar r = roar(drake);
                    r.voice = now - (t - 21);
                    // Stores where the drake stood, for near() to use if the entity is gone.
                    r.at = drake.position();
                    Vec3 g = ground(drake.position(), 2);
                    GroundRings.add(world, g, 7, 18, FROST, 0.7f);
                    MARKS.add(new Mark(g, 6.0, now, 140, 2, drake.getId()));
                }
            }
            case ULT_VAULT_L, ULT_VAULT_R -> {
                if (crossed(from, t, 8)) {
                    // Feet 2 and 3 land at tick 8. Feet 0 and 1 land at tick 24, which also shakes
                    // the camera.
                    crater(drake, clip, 8, 2);
                    crater(drake, clip, 8, 3);
                }
                if (crossed(from, t, 24)) {
                    crater(drake, clip, 24, 0);
                    crater(drake, clip, 24, 1);
                    Vec3 p = point(drake, clip, "paws", 24);
                    shake(p != null ? p : drake.position(), 1.0f);
                }
            }
            case ULT_FLIP -> {
                if (crossed(from, t, 6)) {
                    Vec3 p = point(drake, clip, "prop", 6);
                    // The burst only happens when the clip defines a "prop" point.
                    if (p != null) burstSnow(ground(p, 2), 10, 0.7);
                }
                if (crossed(from, t, 14)) {
                    crater(drake, clip, 14, 2);
                    crater(drake, clip, 14, 3);
                }
                if (crossed(from, t, 30)) shake(drake.position(), 0.9f);
            }
            case ULT_SNATCH -> {
                // All four feet make craters on tick 3.
                if (crossed(from, t, 3)) for (int f = 0; f < 4; f++) crater(drake, clip, 3, f);
            }
            case ULT_LAND_L, ULT_LAND_R -> {
                if (crossed(from, t, 3)) {
                    crater(drake, clip, 3, 0);
                    crater(drake, clip, 3, 1);
                    shake(drake.position(), 1.3f);
                }
                // Two breaths, one at tick 43 and one at tick 55. The floored time selects the
                // mouth track row.
                if (crossed(from, t, 43) || crossed(from, t, 55)) breath(drake, clip, Math.floor(t));
            }
            case ULT_SETTLE -> {
                if (crossed(from, t, 33)) breath(drake, clip, Math.floor(t));
            }
            default -> {}
        }
    }

    /** The drake's current roar, or a new one. */
    private static Roar roar(SnowDrakeEntity drake) {
        // Returns a roar of this drake that has no voice yet, or whose voice is under 40 ticks
        // old. So the inhale at 6 and the voice at 21 of one run share a record, and a later roar
        // gets a new one.
        for (Roar r : ROARS) if (r.drake == drake.getId() && (Double.isNaN(r.voice)
                || world.getGameTime() - r.voice < 40)) return r;
        Roar r = new Roar();
        r.drake = drake.getId();
        r.at = drake.position();
        ROARS.add(r);
        return r;
    }

    private static void shake(Vec3 at, float amplitude) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || !player.onGround()) return;   // only felt on the ground
        double d = player.position().distanceTo(at);
        if (d > SHAKE_NEAR) return;
        // Falloff is linear with distance and floored at a quarter. For example, 4 blocks away
        // gives 0.75, and 14 blocks would give 0.125 but is raised to 0.25.
        float near = (float) Math.clamp(1.0 - d / SHAKE_NEAR, 0.25, 1.0);
        // Every shake lasts 8 ticks. The phase is a random value in roughly [0, 2π).
        SHAKES.add(new Shake(world.getGameTime(), 8, amplitude * near, world.random.nextFloat() * 6.28f));
    }

    // ---- furrows --------------------------------------------------------------------------

    /** Drags a furrow behind each foot while the clip's "skids" track marks it as sliding. */
    private static void furrows(SnowDrakeEntity drake, SnowDrakeMotion.Clip clip,
            Watch w, double t, long now) {
        // Each skids row reads start, end, then one flag per foot. A foot slides while t lies in
        // [start, end] and its flag is at least 0.5.
        double[][] skids = clip.tracks().get("skids");
        // The feet row for the current whole tick holds three values per foot, so four feet need
        // twelve. The first two values are the forward and right clip coordinates.
        double[] row = clip.track("feet", (int) Math.floor(t));
        if (skids == null || row == null || row.length < 12) return;
        for (int f = 0; f < 4; f++) {
            boolean on = false;
            for (double[] s : skids) {
                if (t >= s[0] && t <= s[1] && s.length > 2 + f && s[2 + f] >= 0.5) { on = true; break; }
            }
            // A foot that stops sliding loses its trail, so its next slide starts a new line
            // instead of bridging the gap.
            if (!on) { w.feet[f] = null; continue; }

            Vec3 at = ground(clipPoint(drake, clip, t, row[3 * f], row[3 * f + 1], 0), 1.5);
            Vec3 was = w.feet[f];
            w.feet[f] = at;
            // A move under 0.05 blocks since the last tick (0.0025 is 0.05 squared) adds no
            // segment.
            if (was == null || was.distanceToSqr(at) < 0.0025) continue;
            // A jump of more than three blocks is not a drag.
            if (was.distanceToSqr(at) > 3.0 * 3.0) continue;

            // Feet 0 and 1 leave wider drags (0.8) than feet 2 and 3 (0.65).
            FURROWS.add(new Furrow(was, at, now, f < 2 ? 0.8 : 0.65));
            // Snow sprays off the foot in the direction it slides.
            Vec3 d = at.subtract(was).normalize();
            RandomSource random = world.random;
            // Each new segment has about a one-in-two chance of a dust particle and a one-in-three
            // chance of a grain particle.
            if (random.nextInt(2) == 0) {
                world.addParticle(VfxParticleOptions.of(ModParticles.VFX_DUST,
                        random.nextBoolean() ? FROST : SNOW, 0.5f + random.nextFloat() * 0.35f),
                        at.x, at.y + 0.1, at.z,
                        d.x * 0.12 + (random.nextDouble() - 0.5) * 0.1, 0.05 + random.nextDouble() * 0.06,
                        d.z * 0.12 + (random.nextDouble() - 0.5) * 0.1);
            }
            if (random.nextInt(3) == 0) {
                world.addParticle(VfxParticleOptions.of(ModParticles.VFX_GRAIN, FROST, 1f),
                        at.x, at.y + 0.15, at.z, d.x * 0.2, 0.14, d.z * 0.2);
            }
        }
        while (FURROWS.size() > MAX_FURROWS) FURROWS.removeFirst();
    }

    /** A crater and a burst of snow where the given foot is at the given tick. */
    private static void crater(SnowDrakeEntity drake, SnowDrakeMotion.Clip clip,
            double tick, int foot) {
        // The tick is truncated to pick the feet row, and at least twelve values are required.
        double[] row = clip.track("feet", (int) tick);
        if (row == null || row.length < 12) return;
        Vec3 at = ground(clipPoint(drake, clip, tick, row[3 * foot], row[3 * foot + 1], 0), 2.5);
        // Feet 0 and 1 leave a 0.95-block crater and feet 2 and 3 a 1.1-block one, each lasting
        // CRATER_LIFE ticks.
        MARKS.add(new Mark(at, foot < 2 ? 0.95 : 1.1, world.getGameTime(), CRATER_LIFE, 0, 0));
        burstSnow(at, 10, 0.6);
    }

    private static void burstSnow(Vec3 at, int count, double spread) {
        RandomSource random = world.random;
        // Vanilla block particles using the snow block's default state.
        BlockParticleOption snow = new BlockParticleOption(ParticleTypes.BLOCK, Blocks.SNOW_BLOCK.defaultBlockState());
        for (int i = 0; i < count; i++) {
            // Each particle gets a random angle and speed. It starts within spread of the centre
            // along that angle and flies outward on the same angle.
            double a = random.nextDouble() * Math.PI * 2;
            double s = 0.08 + random.nextDouble() * 0.2;
            double x = at.x + Math.cos(a) * spread * random.nextDouble();
            double z = at.z + Math.sin(a) * spread * random.nextDouble();
            world.addParticle(snow, x, at.y + 0.1, z, Math.cos(a) * s, 0.15 + random.nextDouble() * 0.2, Math.sin(a) * s);
            // Every second particle adds dust, and every fourth of those uses SNOW instead of
            // FROST.
            if (i % 2 == 0) world.addParticle(VfxParticleOptions.of(ModParticles.VFX_DUST, i % 4 == 0 ? SNOW : FROST, 0.55f + random.nextFloat() * 0.4f),
                    x, at.y + 0.1, z, Math.cos(a) * s * 0.6, 0.03 + random.nextDouble() * 0.05, Math.sin(a) * s * 0.6);
        }
    }

    // ---- the curtain ----------------------------------------------------------------------

    /** Lays puffs of breath on the ground in front of the mouth, plus frost at the mouth. */
    private static void curtain(SnowDrakeEntity drake, SnowDrakeMotion.Clip clip,
            double t, long now) {
        double[] m = clip.track("mouth", (int) Math.floor(t));
        if (m == null || m.length < 6) return;
        Vec3 mouth = clipPoint(drake, clip, t, m[0], m[1], m[2]);
        Vec3 dir = clipDir(drake, clip, t, m[3], m[4]);
        if (dir.lengthSqr() < 1e-6) dir = SnowDrakeTactics.offset(drake.getYRot(), 1, 0);
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        // The ground a stride and a half in front of the mouth.
        Vec3 g = ground(mouth.add(dir.scale(1.5)), 4);
        RandomSource random = world.random;
        int n = t < 30 ? 4 : 2;          // heavier flow early on
        double drop = Math.max(0.5, mouth.y - g.y);
        for (int i = 0; i < n && PUFFS.size() < MAX_PUFFS; i++) {
            double out = 0.20 + random.nextDouble() * 0.25 * (t < 30 ? 1.4 : 1.0);
            double across = (random.nextDouble() - 0.5) * 0.22;
            Vec3 vel = dir.scale(out).add(side.scale(across));
            Vec3 at = new Vec3(mouth.x, g.y, mouth.z)
                    .add(side.scale((random.nextDouble() - 0.5) * 0.6))
                    .add(dir.scale(random.nextDouble() * 0.8));
            PUFFS.add(new Puff(at, vel, 0.6 + random.nextDouble() * 0.5, drop,
                    0.15 + random.nextDouble() * 0.7, now,
                    150 + random.nextInt(40), 0.14f + random.nextFloat() * 0.1f));
        }
        if (random.nextInt(2) == 0) world.addParticle(ParticleTypes.SNOWFLAKE, mouth.x, mouth.y, mouth.z,
                dir.x * 0.25 + side.x * (random.nextDouble() - 0.5) * 0.2, -0.06,
                dir.z * 0.25 + side.z * (random.nextDouble() - 0.5) * 0.2);
        if (random.nextInt(3) == 0) world.addParticle(VfxParticleOptions.of(ModParticles.VFX_GLINT, FROST, 1f),
                g.x + (random.nextDouble() - 0.5) * 3, g.y + 0.3 + random.nextDouble(), g.z + (random.nextDouble() - 0.5) * 3,
                0, 0.01, 0);
    }

    /**
     * Moves every puff one step and pushes it away from nearby moving living entities, with dust
     * where they meet.
     */
    private static void stepPuffs(long now) {
        if (PUFFS.isEmpty()) return;
        // Only living entities that moved this tick push puffs aside.
        List<Entity> movers = new ArrayList<>();
        for (Entity e : world.entitiesForRendering()) {
            if (e instanceof LivingEntity && !e.isSpectator()) {
                // Speed is the horizontal distance moved since the last tick plus half the
                // vertical distance. Anything over 0.12 blocks counts as moving.
                double speed = Math.hypot(e.getX() - e.xo, e.getZ() - e.zo)
                        + Math.abs(e.getY() - e.yo) * 0.5;
                if (speed > 0.12) movers.add(e);
            }
        }
        RandomSource random = world.random;
        for (Puff p : PUFFS) {
            p.pos = p.pos.add(p.vel);
            // Velocity loses 7% per step. For example, 0.3 falls to about 0.145 after ten steps.
            p.vel = p.vel.scale(0.93);
            // The radius grows 0.018 per step and stops at 2.8.
            p.radius = Math.min(2.8, p.radius + 0.018);
            p.height = Math.max(p.rest, p.height - 0.11);     // settling toward its resting height
            for (Entity e : movers) {
                // A puff reaches an entity within its radius plus half the entity's width plus 0.4
                // blocks.
                double reach = p.radius + e.getBbWidth() * 0.5 + 0.4;
                double dx = p.pos.x - e.getX(), dz = p.pos.z - e.getZ();
                double d = Math.hypot(dx, dz);
                // Entities walking through, or falling onto it from above, push the puff.
                double above = e.getY() - (p.pos.y + p.height);
                // above is the entity's feet over the puff's top. low is anything under one block
                // above, including inside or below. falling is 1 to 4.5 blocks above while moving
                // down more than 0.05 this tick.
                boolean low = above < 1.0, falling = above >= 1.0 && above < 4.5 && e.getY() < e.yo - 0.05;
                // An entity exactly at the puff's centre is skipped, since the push direction
                // would divide by zero.
                if (d > reach || !(low || falling) || d < 1e-4) continue;
                // The push falls off linearly with distance. For example, d 1 with reach 2 for a
                // low entity adds 0.11 outward.
                double push = (1.0 - d / reach) * (low ? 0.22 : 0.12);
                p.vel = p.vel.add(dx / d * push, 0, dz / d * push);
                // Dust rises on the side of the puff facing the entity and drifts away from it.
                if (random.nextInt(4) == 0) world.addParticle(
                        VfxParticleOptions.of(ModParticles.VFX_DUST, FROST, 0.8f + random.nextFloat() * 0.5f),
                        p.pos.x - dx / d * p.radius * 0.6, p.pos.y + p.height,
                        p.pos.z - dz / d * p.radius * 0.6,
                        dx / d * 0.08, 0.03 + random.nextDouble() * 0.04, dz / d * 0.08);
            }
        }
    }

    /** A short puff of breath from the mouth. */
    private static void breath(SnowDrakeEntity drake, SnowDrakeMotion.Clip clip,
            double tick) {
        // The mouth row holds the position in its first three values, the direction's forward and
        // right in the next two, and a vertical term last. At least six values are required.
        double[] m = clip.track("mouth", (int) tick);
        if (m == null || m.length < 6) return;
        Vec3 mouth = clipPoint(drake, clip, tick, m[0], m[1], m[2]);
        Vec3 dir = clipDir(drake, clip, tick, m[3], m[4]).add(0, m[5], 0);
        RandomSource random = world.random;
        // Ten dust particles, each with a slightly different forward speed and a small sideways
        // jitter.
        for (int i = 0; i < 10; i++) {
            world.addParticle(VfxParticleOptions.of(ModParticles.VFX_DUST, FROST, 0.9f + random.nextFloat() * 0.6f),
                    mouth.x, mouth.y, mouth.z,
                    dir.x * (0.05 + random.nextDouble() * 0.06) + (random.nextDouble() - 0.5) * 0.03,
                    -0.01 + random.nextDouble() * 0.02,
                    dir.z * (0.05 + random.nextDouble() * 0.06) + (random.nextDouble() - 0.5) * 0.03);
        }
    }

    // ---- camera ----------------------------------------------------------------------------

    /** Adds the stomp shakes and the roar's sway to the camera angles. */
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        // Sums the sway of every active shake and voiced roar for this frame, then clamps each
        // axis.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || world != mc.level) return;
        if (SHAKES.isEmpty() && ROARS.isEmpty()) return;
        // Adding the partial tick makes the sway move smoothly between game ticks.
        double time = mc.level.getGameTime() + event.getPartialTick();
        double pitch = 0, yaw = 0, roll = 0;

        for (Shake s : SHAKES) {
            // Normalised age. The envelope fades quadratically; for example, amplitude 1.4 at u
            // 0.5 gives 0.35.
            double u = (time - s.start) / s.ticks;
            if (u < 0 || u > 1) continue;
            double env = (1 - u) * (1 - u) * s.amplitude;
            // Each axis uses its own frequency and phase multiplier, so the three axes do not move
            // in step.
            pitch += env * Math.sin(time * 2.1 + s.phase);
            yaw += env * 0.6 * Math.sin(time * 2.6 + s.phase * 1.7);
            roll += env * 0.4 * Math.sin(time * 3.1 + s.phase * 0.7);
        }

        for (Roar r : ROARS) {
            if (Double.isNaN(r.voice)) continue;      // the inhale does not shake
            double u = time - r.voice;
            if (u < 0 || u > 41) continue;
            // Ramps from 0 to 1 over 2 ticks, eases to 0.55 by tick 25, then falls to 0 by tick
            // 41. For example, u 13.5 gives 1 - 0.45 × 0.5 = 0.775.
            double env = u < 2 ? u / 2
                    : u < 25 ? 1.0 - 0.45 * (u - 2) / 23.0
                    : 0.55 * Math.max(0, 1 - (u - 25) / 16.0);
            double a = ROAR_SHAKE * env * near(r);
            // Each axis mixes a slow sine with a faster one, giving a wide sway with a tremor on
            // top.
            pitch += a * (Math.sin(time * 0.38) * 0.9 + Math.sin(time * 2.2 + 1.3) * 0.55);
            yaw += a * (Math.sin(time * 0.31 + 2.1) * 0.7 + Math.sin(time * 2.7) * 0.4);
            roll += a * (Math.sin(time * 0.45 + 0.6) * 0.45 + Math.sin(time * 3.3) * 0.25);
        }
        // Clamped per axis, so stacked shakes stay within ±6 pitch, ±5 yaw and ±3.5 roll degrees.
        event.setPitch(event.getPitch() + (float) Math.clamp(pitch, -6, 6));
        event.setYaw(event.getYaw() + (float) Math.clamp(yaw, -5, 5));
        event.setRoll(event.getRoll() + (float) Math.clamp(roll, -3.5, 3.5));
    }

    /** Narrows the view during the inhale and widens it on the voice, scaled by distance. */
    public static void fov(ViewportEvent.ComputeFov event) {
        Minecraft mc = Minecraft.getInstance();
        // Multiplies the FOV by each roar's factor. Without a matching level or any roar, it is
        // left alone.
        if (mc.level == null || world != mc.level || ROARS.isEmpty()) return;
        double time = mc.level.getGameTime() + event.getPartialTick();
        double factor = 1.0;
        for (Roar r : ROARS) {
            double near = near(r);
            if (!Double.isNaN(r.voice)) {
                double u = time - r.voice;
                // After the voice, the view widens by up to 12% times near, easing in over 3 ticks
                // and smoothly back to normal by tick 20. For example, near 1 at u 3 gives a
                // factor of 1.12.
                if (u >= 0 && u < 3) factor *= 1.0 + 0.12 * near * Math.sin(u / 3.0 * Math.PI / 2);
                else if (u >= 3 && u < 20) factor *= 1.0 + 0.12 * near * (1.0 - smooth((u - 3) / 17.0));
            } else if (!Double.isNaN(r.inhale)) {
                double u = time - r.inhale;
                // Before a voice exists, the inhale narrows the view by up to 6% times near over
                // 14 ticks. Past 16 ticks there is no change, and once the voice is set this
                // branch no longer applies.
                if (u >= 0 && u < 16) factor *= 1.0 - 0.06 * near * smooth(Math.min(1, u / 14.0));
            }
        }
        // The FOV is left untouched when no roar changed the factor.
        if (factor != 1.0) event.setFOV(event.getFOV() * factor);
    }

    // ---- screen overlay ----------------------------------------------------------------------

    /**
     * Screen overlays for the roar: a darkening vignette from the inhale on, a frost edge and a
     * brief pale flash on the voice.
     */
    public static void screen(RenderGuiLayerEvent.Post event) {
        // Draws only after the vanilla camera-overlay layer.
        if (!event.getName().equals(VanillaGuiLayers.CAMERA_OVERLAYS)) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || world != mc.level || ROARS.isEmpty()) return;

        double time = mc.level.getGameTime() + (double) Minecraft.getInstance()
                .getTimer().getGameTimeDeltaPartialTick(false);
        float flash = 0, frost = 0, dark = 0;
        for (Roar r : ROARS) {
            double near = near(r);
            if (!Double.isNaN(r.voice)) {
                double u = time - r.voice;
                // The flash starts at 0.45 times near and dies out by tick 7 along (1 - u/7)^1.5.
                // Overlapping roars use the largest value.
                if (u >= 0 && u < 7) flash = Math.max(flash, (float) (0.45 * near * Math.pow(1 - u / 7.0, 1.5)));
                if (u >= 0) {
                    // Frost eases in over 9 ticks, holds until tick 25, then fades linearly to
                    // zero at tick 49.
                    double f = u < 9 ? smooth(u / 9.0) : u < 25 ? 1
                            : Math.max(0, 1 - (u - 25) / 24.0);
                    frost = Math.max(frost, (float) (0.80 * near * f));
                    // The vignette rises quickly, then fades with a slow pulse.
                    double pulse = u < 3 ? u / 3.0
                            : Math.max(0, 1 - (u - 3) / 22.0) * (0.75 + 0.25 * Math.cos((u - 3) * 0.50));
                    dark = Math.max(dark, (float) (0.62 * near * pulse));
                }
            } else if (!Double.isNaN(r.inhale)) {
                double u = time - r.inhale;
                // The inhale alone darkens the edges by up to 0.30 times near over 14 ticks.
                if (u >= 0) dark = Math.max(dark, (float) (0.30 * near * smooth(Math.min(1, u / 14.0))));
            }
        }
        // Nearly invisible overlays are skipped, and no render state is touched.
        if (flash <= 0.003f && frost <= 0.003f && dark <= 0.003f) return;

        GuiGraphics g = event.getGuiGraphics();
        int w = g.guiWidth(), h = g.guiHeight();
        // With depth test and depth writes off, the overlays cover the whole screen. Both are
        // restored at the end.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        if (dark > 0.003f) {
            // Multiplies the screen by one minus the vignette colour, darkening the edges.
            RenderSystem.blendFuncSeparate(
                    GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR,
                    GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
            g.setColor(dark, dark, dark, 1f);
            g.blit(VIGNETTE, 0, 0, -90, 0, 0, w, h, w, h);
            // The default blend is restored before the frost edge, so that edge blends by its
            // alpha.
            RenderSystem.defaultBlendFunc();
        }
        if (frost > 0.003f) {
            // The frost edge gets a pale blue tint, with its strength as the alpha.
            g.setColor(0.82f, 0.94f, 1.0f, frost);
            g.blit(FROST_EDGE, 0, 0, -90, 0, 0, w, h, w, h);
        }
        // The colour is reset so the flash fill and later GUI drawing are not tinted.
        g.setColor(1f, 1f, 1f, 1f);
        // The flash strength becomes the top alpha byte. For example, 0.45 gives 114.
        if (flash > 0.003f) g.fill(0, 0, w, h, ((int) (flash * 255) << 24) | 0xDDF3FF);
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
    }

    /** How strongly a roar reaches the player: 1 within ROAR_NEAR, falling to 0 at ROAR_FAR. */
    private static double near(Roar r) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return 0;
        // The live entity's position is preferred, and the stored position is the fallback.
        Entity drake = world.getEntity(r.drake);
        Vec3 at = drake != null ? drake.position() : r.at;
        if (at == null) return 0;
        double d = mc.player.position().distanceTo(at);
        // Full strength within 12 blocks, zero beyond 40. For example, 26 blocks gives 1 - 14/28 =
        // 0.5.
        return Math.clamp(1.0 - (d - ROAR_NEAR) / (ROAR_FAR - ROAR_NEAR), 0, 1);
    }

    /**
     * Smoothstep on u clamped to [0, 1]. For example, 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    private static double smooth(double u) {
        u = Math.clamp(u, 0, 1);
        return u * u * (3 - 2 * u);
    }

    /**
     * Vanilla textures, drawn stretched across the whole GUI.
     */
    private static final ResourceLocation FROST_EDGE = ResourceLocation.withDefaultNamespace(
            "textures/misc/powder_snow_outline.png");
    private static final ResourceLocation VIGNETTE = ResourceLocation.withDefaultNamespace(
            "textures/misc/vignette.png");

    // ---- world rendering ---------------------------------------------------------------------

    public static void render(RenderLevelStageEvent event) {
        // Draws once per frame, at the after-particles stage only.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        if (world != mc.level || world == null) return;
        if (FURROWS.isEmpty() && MARKS.isEmpty() && PUFFS.isEmpty()) return;
        double now = world.getGameTime() + (double) Minecraft.getInstance()
                .getTimer().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        PoseStack poses = RenderBridge.pose(event);

        poses.pushPose();
        // Moving the origin to the camera lets world coordinates go straight into the vertices.
        poses.translate(-camera.x, -camera.y, -camera.z);
        // Every furrow, mark and puff shares this one translucent buffer, which is flushed before
        // the pose is popped.
        VertexConsumer out = buffers.getBuffer(RenderType.entityTranslucent(WHITE));
        PoseStack.Pose pose = poses.last();

        for (Furrow f : FURROWS) {
            double u = (now - f.born) / (double) FURROW_LIFE;
            if (u < 0 || u > 1) continue;
            // Full strength until 60% of life, then linear to zero. For example, u 0.8 gives 0.5.
            double fade = u > 0.6 ? (1 - u) / 0.4 : 1.0;
            // The lifts differ (0.006, 0.01, 0.012), so the overlapping layers never share a
            // plane.
            quad(out, pose, f.a, f.b, f.width, SNOW, (int) (120 * fade), 0.006);   // the wide drag
            quad(out, pose, f.a, f.b, 0.14, NAVY, (int) (150 * fade), 0.012);      // the centre line
            Vec3 d = f.b.subtract(f.a);
            double len = Math.hypot(d.x, d.z);
            if (len > 1e-4) {
                // The two thin edge lines sit 32% of the furrow width to either side of the
                // centre.
                Vec3 side = new Vec3(-d.z / len, 0, d.x / len).scale(f.width * 0.32);
                quad(out, pose, f.a.add(side), f.b.add(side), 0.05, NAVY, (int) (110 * fade), 0.01);
                quad(out, pose, f.a.subtract(side), f.b.subtract(side), 0.05, NAVY, (int) (110 * fade), 0.01);
            }
        }

        for (Mark m : MARKS) drawMark(out, pose, m, now);

        // Puffs: a flat disc on the ground and a camera-facing cloud at their height.
        Camera cam = event.getCamera();
        Vec3 left = new Vec3(cam.getLeftVector()), up = new Vec3(cam.getUpVector());
        for (Puff p : PUFFS) {
            double age = now - p.born;
            if (age < 0 || age > p.life) continue;
            // Fades in over 10 ticks, holds until 55% of life, then fades linearly. For example,
            // life 160 at age 120 gives 40/72 ≈ 0.56.
            double fade = Math.min(1, age / 10.0) * (age > p.life * 0.55 ? (p.life - age) / (p.life * 0.45) : 1.0);
            int alpha = (int) (255 * p.alpha * fade);
            Vec3 c = new Vec3(p.pos.x, p.pos.y + p.height, p.pos.z);
            // The disc sits 0.03 above the ground, 15% wider than the puff, at 55% of its alpha.
            // The cloud sits at the puff's height.
            disc(out, pose, p.pos.add(0, 0.03, 0), p.radius * 1.15, FROST, (int) (alpha * 0.55));
            billboard(out, pose, c, p.radius * 0.8, FROST, alpha, left, up);
        }

        buffers.endBatch(RenderType.entityTranslucent(WHITE));
        poses.popPose();
    }

    /**
     * Draws one mark by its kind, using the same fade as furrows: full until 60% of life, then
     * linear to zero.
     */
    private static void drawMark(VertexConsumer out, PoseStack.Pose pose, Mark m, double now) {
        double age = now - m.born;
        if (age < 0 || age > m.life) return;
        double u = age / m.life;
        double fade = u > 0.6 ? (1 - u) / 0.4 : 1.0;
        switch (m.kind) {
            case 0 -> {   // footfall crater: a bowl, a rim and a dark centre
                // The crater grows from 60% to full size over 3 ticks. Its dark centre grows from
                // nothing.
                double grow = Math.min(1, age / 3.0);
                disc(out, pose, m.centre, m.radius * (0.6 + 0.4 * grow), SNOW, (int) (150 * fade));
                ring(out, pose, m.centre, m.radius * 1.05 * (0.6 + 0.4 * grow), 0.22, FROST, (int) (170 * fade));
                disc(out, pose, m.centre.add(0, 0.004, 0), m.radius * 0.45 * grow, NAVY, (int) (120 * fade));
            }
            case 1 -> {   // cracks spreading out from the centre
                // Re-seeding each frame draws the same eleven cracks every frame. reach stretches
                // them to full length over 6 ticks.
                RandomSource random = RandomSource.create(m.seed);
                double reach = Math.min(1, age / 6.0);
                for (int i = 0; i < 11; i++) {
                    double a = random.nextDouble() * Math.PI * 2;
                    double len = (1.5 + random.nextDouble() * 4.5) * reach;
                    Vec3 mid = m.centre.add(Math.cos(a) * len * 0.5, 0, Math.sin(a) * len * 0.5)
                            .add((random.nextDouble() - 0.5) * 0.5, 0, (random.nextDouble() - 0.5) * 0.5);
                    Vec3 end = m.centre.add(Math.cos(a) * len, 0, Math.sin(a) * len);
                    quad(out, pose, m.centre, mid, 0.16, NAVY, (int) (200 * fade), 0.01);
                    quad(out, pose, mid, end, 0.09, NAVY, (int) (170 * fade), 0.01);
                }
                disc(out, pose, m.centre, m.radius, SNOW, (int) (110 * fade));
            }
            case 2 -> {   // roar: an expanding pale ring
                // Cubic ease-out over 10 ticks. For example, age 5 gives 1 - 0.125 = 0.875.
                double grow = 1 - Math.pow(1 - Math.min(1, age / 10.0), 3);
                ring(out, pose, m.centre, m.radius * grow, 0.9, SNOW, (int) (120 * fade));
            }
            default -> {}
        }
    }

    // ---- helpers ---------------------------------------------------------------------------

    private static Vec3 clipPoint(SnowDrakeEntity drake, SnowDrakeMotion.Clip clip,
            double time, double f, double r, double up) {
        // root holds the clip root's forward, right and yaw in degrees at this time. The point is
        // taken relative to the root and rotated by the root yaw. For example, at 90° a point 1 to
        // the right becomes 1 forward.
        double[] root = clip.root(time);
        double psi = Math.toRadians(root[2]);
        double df = f - root[0], dr = r - root[1];
        double forward = df * Math.cos(psi) + dr * Math.sin(psi);
        double right = -df * Math.sin(psi) + dr * Math.cos(psi);
        // The result is turned into a world offset from the drake's yaw and lifted by up.
        return drake.position().add(SnowDrakeTactics.offset(drake.getYRot(), forward, right)).add(0, up, 0);
    }

    private static Vec3 clipDir(SnowDrakeEntity drake, SnowDrakeMotion.Clip clip,
            double time, double f, double r) {
        double psi = Math.toRadians(clip.root(time)[2]);
        Vec3 d = SnowDrakeTactics.offset(drake.getYRot(), f * Math.cos(psi) + r * Math.sin(psi),
                -f * Math.sin(psi) + r * Math.cos(psi));
        // A zero-length direction comes back as Vec3.ZERO rather than being normalised.
        return d.lengthSqr() < 1e-8 ? Vec3.ZERO : d.normalize();
    }

    @Nullable
    private static Vec3 point(SnowDrakeEntity drake, SnowDrakeMotion.Clip clip,
            String name, double tick) {
        double[] p = clip.point(name);
        // Uses values 1 and 2 of the named point as forward and right, at ground level.
        return p == null ? null : clipPoint(drake, clip, tick, p[1], p[2], 0);
    }

    /** Drops a point onto the block surface beneath it, lifted slightly; keeps its height if nothing is hit. */
    private static Vec3 ground(Vec3 at, double search) {
        // Casts down against block outlines, ignoring fluids. It runs from search above the point
        // to search + 2 below; for example, search 2 tests from +2 to -4.
        BlockHitResult hit = world.clip(new ClipContext(at.add(0, search, 0), at.add(0, -search - 2, 0),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, CollisionContext.empty()));
        return new Vec3(at.x, (hit.getType() == HitResult.Type.BLOCK ? hit.getLocation().y : at.y) + 0.02, at.z);
    }

    private static void quad(VertexConsumer out, PoseStack.Pose pose, Vec3 a, Vec3 b,
            double width, int rgb, int alpha, double lift) {
        Vec3 d = b.subtract(a);
        double len = Math.hypot(d.x, d.z);
        // Segments with no horizontal length, or fully transparent ones, draw nothing.
        if (len < 1e-4 || alpha <= 0) return;
        // The half-width offset is perpendicular to the segment in the horizontal plane.
        Vec3 side = new Vec3(-d.z / len, 0, d.x / len).scale(width * 0.5);
        // Light is sampled 0.3 blocks above the start point, and the whole quad uses it.
        int light = LevelRenderer.getLightColor(world, BlockPos.containing(a.x, a.y + 0.3, a.z));
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, bl = rgb & 0xFF;
        Vec3 up = new Vec3(0, lift, 0);
        vertex(out, pose, a.subtract(side).add(up), r, g, bl, alpha, light);
        vertex(out, pose, a.add(side).add(up), r, g, bl, alpha, light);
        vertex(out, pose, b.add(side).add(up), r, g, bl, alpha, light);
        vertex(out, pose, b.subtract(side).add(up), r, g, bl, alpha, light);
    }

    /** A flat disc on the ground: a solid hub and a feathered edge. */
    private static void disc(VertexConsumer out, PoseStack.Pose pose, Vec3 c, double radius,
            int rgb, int alpha) {
        if (alpha <= 0 || radius <= 1e-3) return;
        int light = LevelRenderer.getLightColor(world, BlockPos.containing(c.x, c.y + 0.3, c.z));
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        // The buffer takes four vertices per shape. Each segment emits a hub piece, which repeats
        // the centre to make a triangle, and an edge band fading to alpha 0 at the rim.
        int segments = 16;
        double inner = radius * 0.5;
        for (int i = 0; i < segments; i++) {
            double a0 = i * Math.PI * 2 / segments, a1 = (i + 1) * Math.PI * 2 / segments;
            Vec3 i0 = c.add(Math.cos(a0) * inner, 0, Math.sin(a0) * inner);
            Vec3 i1 = c.add(Math.cos(a1) * inner, 0, Math.sin(a1) * inner);
            Vec3 o0 = c.add(Math.cos(a0) * radius, 0, Math.sin(a0) * radius);
            Vec3 o1 = c.add(Math.cos(a1) * radius, 0, Math.sin(a1) * radius);
            vertex(out, pose, c, r, g, b, alpha, light);
            vertex(out, pose, i0, r, g, b, alpha, light);
            vertex(out, pose, i1, r, g, b, alpha, light);
            vertex(out, pose, c, r, g, b, alpha, light);  vertex(out, pose, i0, r, g, b, alpha, light);
            vertex(out, pose, o0, r, g, b, 0, light);
            vertex(out, pose, o1, r, g, b, 0, light);
            vertex(out, pose, i1, r, g, b, alpha, light);
        }
    }

    /** A soft round cloud facing the camera. */
    private static void billboard(VertexConsumer out, PoseStack.Pose pose, Vec3 c, double radius,
            int rgb, int alpha, Vec3 left, Vec3 up) {
        if (alpha <= 0 || radius <= 1e-3) return;
        int light = LevelRenderer.getLightColor(world, BlockPos.containing(c.x, c.y + 0.3, c.z));
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        // Same layout as disc, but spanned by the camera's left and up vectors with 12 segments.
        // The inner ring sits at 80% alpha.
        int segments = 12;
        double inner = radius * 0.45;
        for (int i = 0; i < segments; i++) {
            double a0 = i * Math.PI * 2 / segments, a1 = (i + 1) * Math.PI * 2 / segments;
            Vec3 d0 = left.scale(Math.cos(a0)).add(up.scale(Math.sin(a0)));
            Vec3 d1 = left.scale(Math.cos(a1)).add(up.scale(Math.sin(a1)));
            Vec3 i0 = c.add(d0.scale(inner)), i1 = c.add(d1.scale(inner));
            Vec3 o0 = c.add(d0.scale(radius)), o1 = c.add(d1.scale(radius));
            vertex(out, pose, c, r, g, b, alpha, light);
            vertex(out, pose, i0, r, g, b, (int) (alpha * 0.8), light);
            vertex(out, pose, i1, r, g, b, (int) (alpha * 0.8), light);
            vertex(out, pose, c, r, g, b, alpha, light); vertex(out, pose, i0, r, g, b, (int) (alpha * 0.8), light);
            vertex(out, pose, o0, r, g, b, 0, light); vertex(out, pose, o1, r, g, b, 0, light);
            vertex(out, pose, i1, r, g, b, (int) (alpha * 0.8), light);
        }
    }

    /** A flat ring on the ground, faded towards both edges. */
    private static void ring(VertexConsumer out, PoseStack.Pose pose, Vec3 c, double radius,
            double width, int rgb, int alpha) {
        if (alpha <= 0 || radius <= 1e-3) return;
        int light = LevelRenderer.getLightColor(world, BlockPos.containing(c.x, c.y + 0.3, c.z));
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        // Forty segments. Each has an inner band fading in from in to radius and an outer band
        // fading out to outR, all lifted 0.008.
        int segments = 40;
        // in is clamped at 0 when the width exceeds the radius, as early in the roar ring's
        // growth. The outer fade spans only 35% of the width, so the outer edge is sharper.
        double in = Math.max(0, radius - width), outR = radius + width * 0.35;
        for (int i = 0; i < segments; i++) {
            double a0 = i * Math.PI * 2 / segments, a1 = (i + 1) * Math.PI * 2 / segments;
            vertex(out, pose, c.add(Math.cos(a0) * in, 0.008, Math.sin(a0) * in), r, g, b, 0, light);
            vertex(out, pose, c.add(Math.cos(a0) * radius, 0.008, Math.sin(a0) * radius), r, g, b, alpha, light);
            vertex(out, pose, c.add(Math.cos(a1) * radius, 0.008, Math.sin(a1) * radius), r, g, b, alpha, light);
            vertex(out, pose, c.add(Math.cos(a1) * in, 0.008, Math.sin(a1) * in), r, g, b, 0, light);
            vertex(out, pose, c.add(Math.cos(a0) * radius, 0.008, Math.sin(a0) * radius), r, g, b, alpha, light);
            vertex(out, pose, c.add(Math.cos(a0) * outR, 0.008, Math.sin(a0) * outR), r, g, b, 0, light);
            vertex(out, pose, c.add(Math.cos(a1) * outR, 0.008, Math.sin(a1) * outR), r, g, b, 0, light);
            vertex(out, pose, c.add(Math.cos(a1) * radius, 0.008, Math.sin(a1) * radius), r, g, b, alpha, light);
        }
    }

    private static void vertex(VertexConsumer out, PoseStack.Pose pose, Vec3 p,
            int r, int g, int b, int a, int light) {
        // Alpha is clamped to 0–255, so the fade arithmetic can never overflow the channel. Every
        // vertex has an upward normal.
        out.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                .setColor(r, g, b, Math.clamp(a, 0, 255))
                .setUv(0.5f, 0.5f)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, 0, 1, 0);
    }
}
