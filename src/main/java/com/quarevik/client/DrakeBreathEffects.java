package com.quarevik.client;

import com.quarevik.QuareVik;
import com.quarevik.forge.client.RenderBridge;
import com.quarevik.forge.network.PayloadContext;
import com.quarevik.network.DrakeBreathPayload;
import com.quarevik.registry.ModParticles;
import com.quarevik.vfx.VfxParticleOptions;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;

/**
 * Client side of the drake's ice breath, driven by {@link DrakeBreathPayload}. The server sends the mouth
 * position, the aim, the fan's half angle, how far each ray reaches and where the breath touches; the
 * particles, the frost stains on the ground and the breath sheets are all produced here.
 *
 * <p>The gust itself is drawn as three translucent sheets straight into the world
 * ({@link RenderLevelStageEvent}), each a fan of rays from the mouth, clipped to the lengths the server
 * traced.</p>
 */
public final class DrakeBreathEffects {

    private static final ResourceLocation TEXTURE = QuareVik.id("textures/effect/drake_breath.png");
    /** Plain white texture for the frost stains, so their vertex colours show as they are. */
    private static final ResourceLocation WHITE = QuareVik.id("textures/effect/drake_ice_white.png");

    private static final int NAVY = 0x1E3A56;
    private static final int BODY = 0xA9DCEC;
    private static final int FROST = 0xEEF7FA;
    private static final int GROUND_FROST = 0x9DB8CC;

    /**
     * Rays per layer. The server sends two layers, so stops hold 2 * RAYS values.
     */
    private static final int RAYS = 9;
    private static final int FADE_TICKS = 8;
    /** How long the gust backs up before it fires — the wind gathering at the mouth. */
    private static final int INHALE_TICKS = 30;
    /** Frost stains kept alive at once. */
    private static final int MAX_STAINS = 64;

    /** Ticks between server updates; the gust eases from one update to the next over this span. */
    private static final int SEND_EVERY = 2;
    /** Length along the column, in blocks, over which the texture repeats once. */
    private static final double REPEAT = 4.0;
    /**
     * Blocks per tick the sheet texture scrolls outward.
     */
    private static final double FLOW = 0.6;
    /** Blocks the front of the gust advances per tick. */
    private static final double OPEN = 3.0;

    /**
     * born is the game tick it was laid and life is its length in ticks.
     */
    private record Stain(Vec3 centre, double radius, long born, int life) {}

    private static final class Gust {
        /** From the step before, so the whole gust eases between sends instead of snapping. */
        float fromYaw, fromPitch, toYaw, toPitch;
        float half;
        float[] stops = new float[0];
        List<Vec3> touches = List.of();
        Vec3 fromMouth = Vec3.ZERO, toMouth = Vec3.ZERO;
        long updated, began = -1, over = -1, inhale = -1;

        double between(double now) {
            // Fraction of the way from the previous send to the latest, held in 0..1: updated 100
            // and now 101.5 give 0.75. After SEND_EVERY ticks without news the gust rests on the
            // last aim.
            return Math.clamp((now - updated) / SEND_EVERY, 0, 1);
        }

        float yaw(double now) {
            // wrapDegrees turns the yaw the short way round: from 350 to 10 moves by +20, not
            // -340.
            return fromYaw + (float) (Mth.wrapDegrees(toYaw - fromYaw) * between(now));
        }

        float pitch(double now) {
            return fromPitch + (float) ((toPitch - fromPitch) * between(now));
        }

        Vec3 mouth(double now) {
            return fromMouth.lerp(toMouth, between(now));
        }

        float stop(int layer, int i) {
            int k = layer * RAYS + i;
            // Stops are laid out layer by layer, RAYS per layer: layer 1, ray 3 is index 12. A ray
            // the server did not send counts as length 0, so it draws nothing.
            return k < stops.length ? stops[k] : 0;
        }

        /** Outer sheets follow their own layer; the middle sheet stops at the nearer of the two. */
        float sheetStop(int sheet, int i) {
            // Sheet 0 sits on the lower layer and sheet 2 on the upper one, matching the -4.5 and
            // +4.5 degree offsets used for layers 0 and 1 in tick.
            return sheet == 0 ? stop(0, i) : sheet == 2 ? stop(1, i) : Math.min(stop(0, i), stop(1, i));
        }
    }

    /**
     * Gusts by drake entity id.
     */
    private static final Map<Integer, Gust> GUSTS = new HashMap<>();
    private static final List<Stain> STAINS = new ArrayList<>();
    /**
     * Level the gusts and stains belong to. A different level clears them.
     */
    private static ClientLevel world;

    private DrakeBreathEffects() {
    }

    public static void clear() {
        GUSTS.clear();
        STAINS.clear();
        world = null;
    }

    // ---------------------------------------------------------------- network

    public static void handle(DrakeBreathPayload payload, PayloadContext context) {
        // Enqueued rather than run here, since GUSTS and STAINS are plain collections also used by
        // tick and render.
        context.enqueueWork(() -> apply(payload));
    }

    static void apply(DrakeBreathPayload p) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // Gusts are keyed by entity id, so state from another level is dropped before it can match
        // an id here.
        if (world != level) {
            clear();
            world = level;
        }
        long now = level.getGameTime();
        Gust gust = GUSTS.computeIfAbsent(p.drake(), id -> new Gust());

        switch (p.phase()) {
            case 0 -> {
                // A fresh draw: the wind has to start where it is, not slide in from wherever the last
                // gust ended up, and the previous ray lengths are dropped.
                gust.inhale = now;
                gust.over = -1;
                gust.began = -1;
                gust.stops = new float[0];
                gust.fromMouth = gust.toMouth = p.mouth();
            }
            case 1 -> {
                boolean first = gust.began < 0;
                if (first) gust.began = now;
                gust.over = -1;
                // Each from value is taken from the eased state before the matching to value or
                // updated is overwritten below, so a new update starts from where the gust is
                // drawn now instead of jumping. The first update after a draw has nothing to ease
                // from and snaps to the sent aim.
                double was = now;
                gust.fromYaw = first ? p.yaw() : gust.yaw(was);
                gust.fromPitch = first ? p.pitch() : gust.pitch(was);
                gust.fromMouth = first ? p.mouth() : gust.mouth(was);
                gust.toYaw = p.yaw();
                gust.toPitch = p.pitch();
                gust.toMouth = p.mouth();
                gust.half = p.halfAngle();
                float[] stops = new float[p.stops().size()];
                for (int i = 0; i < stops.length; i++) stops[i] = p.stops().get(i);
                gust.stops = stops;
                gust.touches = p.touches();
                gust.updated = now;
            }
            // Any other phase ends the gust and starts its FADE_TICKS fade.
            default -> gust.over = now;
        }
    }

    // ---------------------------------------------------------------- tick

    /** Fan ray {@code i} of gust {@code g}, biased up or down off the middle spine. */
    private static Vec3 ray(Gust g, double now, int i, double pitchOff) {
        // Spreads the rays evenly over -half..+half around the aim: ray 0 at -half, ray 4 on the
        // spine, ray 8 at +half.
        double yaw = g.yaw(now) + (-g.half + 2.0 * g.half * i / (RAYS - 1));
        double pitch = Math.toRadians(g.pitch(now) + pitchOff);
        double a = Math.toRadians(yaw);
        // Unit vector. Yaw 0 points along +z and yaw 90 along -x. Positive pitch here tilts
        // upward.
        return new Vec3(-Math.sin(a) * Math.cos(pitch), Math.sin(pitch), Math.cos(a) * Math.cos(pitch));
    }

    private static long ticked = Long.MIN_VALUE;

    public static void tick(TickEvent.ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.isPaused()) return;
        if (world != mc.level) {
            clear();
            world = mc.level;
            return;
        }

        // Runs at most once per game tick. Nothing here depends on the partial tick, so a second call
        // inside one tick has nothing to add.
        long now = world.getGameTime();
        if (now == ticked) return;
        ticked = now;
        RandomSource random = world.random;

        Iterator<Gust> it = GUSTS.values().iterator();
        while (it.hasNext()) {
            Gust g = it.next();
            boolean over = g.over >= 0 && now > g.over + FADE_TICKS;
            // A gust that has fired but hears nothing for 20 ticks is dropped, so one whose end
            // message never came does not hang in the air.
            boolean vanished = g.over < 0 && g.began >= 0 && now - g.updated > SEND_EVERY * 10;
            if (over || vanished) {
                it.remove();
                continue;
            }
            // Inhale effects run for INHALE_TICKS + 10 ticks after a draw and stop once the gust
            // fires.
            if (g.began < 0 && g.inhale >= 0 && now - g.inhale < INHALE_TICKS + 10) {
                Vec3 m = g.toMouth;
                for (int i = 0; i < 2; i++) {
                    Vec3 from = m.add((random.nextDouble() - 0.5) * 1.6,
                            (random.nextDouble() - 0.3) * 0.8,
                            (random.nextDouble() - 0.5) * 1.6);
                    // Inhale particles spawn around the mouth and move toward it at 8% of their
                    // offset per tick, so the wind gathers inward.
                    Vec3 v = m.subtract(from).scale(0.08);
                    world.addParticle(options(ModParticles.VFX_DUST.get(),
                                    i == 0 ? FROST : BODY, 0.5f + random.nextFloat() * 0.3f),
                            from.x, from.y, from.z, v.x, v.y, v.z);
                }
                continue;
            }
            // Once over, no new particles spawn. Only the sheets fade out in render.
            if (g.over >= 0 || g.stops.length == 0) continue;

            Vec3 m = g.mouth(now);
            // Stop at the growing front, so particles do not run ahead of the gust itself.
            double open = (now - g.began) * OPEN;

            // Body of the stream — along the marching dashes so the flow has somewhere to go.
            for (int k = 0; k < 6; k++) {
                int i = random.nextInt(RAYS);
                int layer = random.nextInt(2);
                double stop = Math.min(open, g.stop(layer, i));
                if (stop < 0.5) continue;
                Vec3 dir = ray(g, now, i, (layer == 0 ? -1 : 1) * 4.5F * random.nextDouble());
                double f = random.nextDouble() * 0.35;
                Vec3 at = m.add(dir.scale(stop * f));
                // Starts in the first 35% of the ray and covers roughly the rest in about 7.7
                // ticks, ignoring drag: stop 10 and f 0.2 give about 1.04 blocks per tick before
                // the 0.75..1 jitter.
                Vec3 v = dir.scale(stop * (1 - f) / 7.7 * (0.75 + random.nextDouble() * 0.25));
                world.addParticle(options(ModParticles.VFX_DUST.get(),
                                k % 2 == 0 ? FROST : BODY, 0.7f + random.nextFloat() * 0.5f),
                        at.x, at.y, at.z, v.x, v.y, v.z);
            }

            // Flakes — the shape read: the storm carries ice, not mist.
            for (int k = 0; k < 2; k++) {
                int i = random.nextInt(RAYS);
                Vec3 dir = ray(g, now, i, (random.nextDouble() - 0.5) * 2 * 4.5);
                Vec3 v = dir.scale(0.45 + random.nextDouble() * 0.35);
                world.addParticle(options(ModParticles.VFX_GRAIN.get(), FROST,
                                0.8f + random.nextFloat() * 0.4f),
                        m.x, m.y, m.z, v.x, v.y, v.z);
            }

            // The leading edge: shards that read as the front rank of the storm.
            if (now % SEND_EVERY == 0) {
                for (int layer = 0; layer < 2; layer++) {
                    for (int i = 0; i < RAYS; i += 2) {
                        double stop = g.stop(layer, i);
                        // Shards only mark rays the front has already reached that ended short, at
                        // 11.5 blocks or less. Each one sits 0.1 short of the end so it is not
                        // buried in the block hit.
                        if (stop > open || stop > 11.5) continue;
                        Vec3 end = m.add(ray(g, now, i,
                                (layer == 0 ? -1 : 1) * 4.5F).scale(stop - 0.1));
                        world.addParticle(options(ModParticles.VFX_SHARD.get(),
                                        (i & 2) == 0 ? FROST : BODY, 0.6f + random.nextFloat() * 0.4f),
                                end.x, end.y, end.z,
                                (random.nextDouble() - 0.5) * 0.2, 0.04 + random.nextDouble() * 0.1,
                                (random.nextDouble() - 0.5) * 0.2);
                        // Lower layer only, and only on ticks divisible by 6, since this block
                        // already runs only on even ticks.
                        if (layer == 0 && now % 6 == 0) frostGround(end, now);
                    }
                }
            }

            // Sparkle where the breath touches.
            for (Vec3 at : g.touches) {
                if (at.distanceTo(m) > open) continue;
                world.addParticle(options(ModParticles.VFX_DUST.get(), FROST, 0.9f + random.nextFloat() * 0.4f),
                        at.x + (random.nextDouble() - 0.5) * 0.5,
                        at.y + (random.nextDouble() - 0.5) * 0.5,
                        at.z + (random.nextDouble() - 0.5) * 0.5,
                        0.0, 0.005, 0.0);
                if (now % 4 == 0) {
                    world.addParticle(options(ModParticles.VFX_GLINT.get(), FROST, 1.3f),
                            at.x, at.y, at.z, 0.0, 0.0, 0.0);
                }
                if (random.nextInt(3) == 0) {
                    world.addParticle(ParticleTypes.SNOWFLAKE, at.x, at.y, at.z,
                            (random.nextDouble() - 0.5) * 0.06, 0.02, (random.nextDouble() - 0.5) * 0.06);
                }
            }
        }

        STAINS.removeIf(s -> now > s.born + s.life);
    }

    /** Lay white on the block under the breath. Capped on two counts: how many stains live at once, and
     *  how close together they may sit — the ray passes over the same column for many ticks. */
    private static void frostGround(Vec3 at, long now) {
        // Looks from 0.3 above to 1.6 below the shard for the ground under it.
        BlockHitResult hit = world.clip(new ClipContext(at.add(0, 0.3, 0), at.add(0, -1.6, 0),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, CollisionContext.empty()));
        if (hit.getType() != HitResult.Type.BLOCK) return;
        // Lifted 0.02 so the stain does not flicker against the block face.
        Vec3 g = hit.getLocation().add(0, 0.02, 0);
        for (Stain st : STAINS) {
            // Within about 0.89 blocks (squared 0.8) of a living stain, no new one is laid.
            if (st.centre.distanceToSqr(g) < 0.8) return;
        }
        // Radius 0.55..0.9 blocks, life 120 ticks. Stains are appended, so removeFirst drops the
        // oldest.
        STAINS.add(new Stain(g, 0.55 + world.random.nextDouble() * 0.35, now, 120));
        while (STAINS.size() > MAX_STAINS) STAINS.removeFirst();
    }

    // ---------------------------------------------------------------- render

    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        if (world != mc.level || world == null) return;
        // STAINS is worth looking at too: a drake that stopped firing has cleared its gusts, and the
        // frost it laid is still standing on the ground, fading out in its own time.
        if (GUSTS.isEmpty() && STAINS.isEmpty()) return;

        // Partial tick lets the easing and scroll move between ticks.
        float partial = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        double now = world.getGameTime() + (double) partial;
        Vec3 camera = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        PoseStack poses = RenderBridge.pose(event);
        poses.pushPose();
        // Vertices are given in world coordinates, so the pose is shifted to camera-relative.
        poses.translate(-camera.x, -camera.y, -camera.z);

        // Frost stains first, then the breath sheets over them. flat() samples the centre of the white
        // texture, so the stains keep their vertex colours.
        VertexConsumer flat = buffers.getBuffer(RenderType.entityTranslucent(WHITE));
        for (Stain stain : STAINS) drawStain(flat, poses.last(), stain, now);
        // Stains are flushed before the sheets so the sheets draw over them.
        buffers.endBatch(RenderType.entityTranslucent(WHITE));

        VertexConsumer sheets = buffers.getBuffer(RenderType.entityTranslucent(TEXTURE));
        for (Gust gust : GUSTS.values()) drawGust(sheets, poses.last(), gust, now);
        buffers.endBatch(RenderType.entityTranslucent(TEXTURE));

        poses.popPose();
    }

    /** Pitch offset of each sheet, in units of 4.5 degrees, and its base alpha. */
    private static final double[] SHEET_PITCH = {-1.0, 0.0, 1.0};
    private static final int[] SHEET_ALPHA = {120, 170, 120};

    private static void drawGust(VertexConsumer out, PoseStack.Pose pose, Gust g, double now) {
        if (g.stops.length == 0 || g.began < 0) return;
        // Goes from 1 to 0 over FADE_TICKS after the end.
        double fade = g.over >= 0 ? Math.clamp(1.0 - (now - g.over) / FADE_TICKS, 0, 1) : 1;
        // How far the front has travelled since the gust began.
        double open = (now - g.began) * OPEN;
        if (fade <= 0 || open <= 0) return;
        // Once the gust ends, the sheets drift outward while they fade.
        double drift = g.over >= 0 ? (now - g.over) * 0.25 : 0;
        Vec3 m = g.mouth(now);
        double scroll = now * FLOW;

        for (int sheet = 0; sheet < 3; sheet++) {
            double pitchOff = SHEET_PITCH[sheet] * 4.5;
            // Offsets each sheet's texture so the three do not show the same pattern in step.
            double phase = sheet * 1.3;

            // Direction and clipped length of each fan ray for this sheet.
            Vec3[] dirs = new Vec3[RAYS];
            double[] len = new double[RAYS];
            for (int i = 0; i < RAYS; i++) {
                dirs[i] = ray(g, now, i, pitchOff);
                len[i] = Math.min(open, g.sheetStop(sheet, i));
            }

            for (int i = 0; i < RAYS - 1; i++) {
                float v0 = i / (float) (RAYS - 1);
                float v1 = (i + 1) / (float) (RAYS - 1);
                // Each band carries more alpha close in, fading toward the far end.
                for (int band = 0; band < 3; band++) {
                    double f0 = band / 3.0;
                    double f1 = (band + 1) / 3.0;
                    // Band alphas fall from 1.0 to 0.4 of the base along the ray: for the middle
                    // sheet, 170, 136, 102 and 68 at the band edges.
                    int a0 = (int) (SHEET_ALPHA[sheet] * fade * (1.0 - 0.6 * f0));
                    int a1 = (int) (SHEET_ALPHA[sheet] * fade * (1.0 - 0.6 * f1));
                    double s0 = drift + len[i] * f0;
                    double s1 = drift + len[i] * f1;
                    double t0 = drift + len[i + 1] * f0;
                    double t1 = drift + len[i + 1] * f1;
                    Vec3 p00 = m.add(dirs[i].scale(s0));
                    Vec3 p01 = m.add(dirs[i].scale(s1));
                    Vec3 p10 = m.add(dirs[i + 1].scale(t0));
                    Vec3 p11 = m.add(dirs[i + 1].scale(t1));
                    // u is distance minus scroll, so the pattern flows outward at FLOW blocks per
                    // tick. The four corners go round the quad in order.
                    vertex(out, pose, p00, (float) ((s0 - scroll) / REPEAT + phase), v0, a0);
                    vertex(out, pose, p01, (float) ((s1 - scroll) / REPEAT + phase), v0, a1);
                    vertex(out, pose, p11, (float) ((t1 - scroll) / REPEAT + phase), v1, a1);
                    vertex(out, pose, p10, (float) ((t0 - scroll) / REPEAT + phase), v1, a0);
                }
            }
        }
    }

    private static void drawStain(VertexConsumer out, PoseStack.Pose pose, Stain s, double now) {
        double u = (now - s.born) / s.life;
        if (u < 0 || u > 1) return;
        // Fades in over 4 ticks, holds at 130 and fades over the last 40% of life. With a life of
        // 120, at tick 96 u is 0.8 and alpha is 65.
        int alpha = (int) (130 * Math.min(1, (now - s.born) / 4.0) * (u > 0.6 ? (1 - u) / 0.4 : 1));
        int light = light(s.centre);
        int segments = 14;
        for (int i = 0; i < segments; i++) {
            double a0 = Math.PI * 2 * i / segments;
            double a1 = Math.PI * 2 * (i + 1) / segments;
            Vec3 o0 = s.centre.add(Math.cos(a0) * s.radius, 0, Math.sin(a0) * s.radius);
            Vec3 o1 = s.centre.add(Math.cos(a1) * s.radius, 0, Math.sin(a1) * s.radius);
            Vec3 e0 = s.centre.add(Math.cos(a0) * s.radius * 1.15, 0, Math.sin(a0) * s.radius * 1.15);
            Vec3 e1 = s.centre.add(Math.cos(a1) * s.radius * 1.15, 0, Math.sin(a1) * s.radius * 1.15);
            // Inner wedge, with the centre repeated because the buffer takes quads.
            flat(out, pose, s.centre, GROUND_FROST, alpha, light);
            flat(out, pose, o0, GROUND_FROST, alpha, light);
            flat(out, pose, o1, GROUND_FROST, alpha, light);
            flat(out, pose, s.centre, GROUND_FROST, alpha, light);
            // Outer rim from radius to 1.15 times radius, going from half alpha to 0 at the edge
            // so the stain has a soft border.
            flat(out, pose, o0, NAVY, alpha / 2, light);
            flat(out, pose, e0, NAVY, 0, light);
            flat(out, pose, e1, NAVY, 0, light);
            flat(out, pose, o1, NAVY, alpha / 2, light);
        }
    }

    private static int light(Vec3 at) {
        int light = LevelRenderer.getLightColor(world, BlockPos.containing(at));
        // Block light is held at 8 or more, so the frost still shows in the dark.
        return LightTexture.pack(Math.max(8, LightTexture.block(light)), LightTexture.sky(light));
    }

    private static final int ONE = 255;

    // White vertex colour leaves the texture's colour as it is; only the alpha varies per vertex.
    private static void vertex(VertexConsumer out, PoseStack.Pose pose, Vec3 p, float u, float v, int alpha) {
        out.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                .setColor(ONE, ONE, ONE, Math.max(0, alpha))
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light(p))
                .setNormal(pose, 0, 1, 0);
    }

    private static void flat(VertexConsumer out, PoseStack.Pose pose, Vec3 p, int rgb, int a, int light) {
        out.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                .setColor((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, a)
                .setUv(0.5f, 0.5f)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, 0, 1, 0);
    }

    private static VfxParticleOptions options(ParticleType<VfxParticleOptions> type, int rgb, float scale) {
        return new VfxParticleOptions(type, rgb, scale);
    }
}
