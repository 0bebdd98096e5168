package com.quarevik.client.frost;

import static com.quarevik.client.frost.FrostFog.grain;

import com.quarevik.client.gear.WhiteVeilClient;
import com.quarevik.forge.client.RenderBridge;
import com.quarevik.gear.WhiteVeilMath;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;

/**
 * The mist inside a white veil: a sheet settling over the ground, drifting banks, a rising
 * rim, luminous wisps with trailing tails, orbiting ribbon-wraiths and small motes, plus the
 * occasional phantom walking along the rim.
 *
 * <p>Everything is random-looking but deterministic: each element is derived from the veil's
 * seed, its grid cell and the game time, with staggered lifetimes per cell, so nothing needs
 * simulating ahead of rendering.
 */
public final class VeilMist {
    /** Coverage sheet grid: one quad per 2×2 block cell. */
    private static final int SHEET_CELL = 2;
    /** Drifting bank grid cell size, in blocks. */
    private static final int BANK_CELL = 6;
    /** Wisp grid: 9-block cells, one wisp each. Every wisp is drawn as a ribbon —
     *  a head chasing a fading tail around drifting bends. */
    private static final int WISP_CELL = 9;
    /** Mote grid: 4-block cells, most dark at any moment. */
    private static final int MOTE_CELL = 4;
    /** Wisps only catch the eye up close. */
    private static final double WISP_RANGE = 26;
    /**
     * Motes only show within this distance of the camera. They fade over the last 5 blocks.
     */
    private static final double MOTE_RANGE = 16;
    /** Carpet banks fade out with distance, going 28-40. */
    private static final double BANK_RANGE = 40;
    /** Tail length per wisp, in samples. */
    private static final int TRAIL = 18;
    /** Slow ribbon-wraiths orbiting inside the cloud. */
    private static final int ORBITERS = 6;
    /**
     * A packed lightmap value with block and sky light both at maximum, so mist ignores world
     * lighting.
     */
    private static final int BRIGHT = 0x00F000F0;

    /** Ground level under each column, cached so the mist doesn't probe a column repeatedly.
     *  Invalidated wholesale by age, and by a large set of cached entries. */
    private static final Map<Long, Double> GROUND = new HashMap<>();
    /**
     * Long.MIN_VALUE marks a cache that has never been stamped.
     */
    private static long groundStamp = Long.MIN_VALUE;

    /**
     * Resets both caches and the stamp, so the next tick rebuilds from nothing.
     */
    public static void clear() {
        GROUND.clear();
        NEXT_HOUND.clear();
        groundStamp = Long.MIN_VALUE;
    }

    /** When each veil next sends out its ground hound, keyed by the veil's owner. */
    private static final Map<UUID, Long> NEXT_HOUND = new HashMap<>();

    // ---- physics ------------------------------------------------------------

    /** The wind's bearing now: a slow sweeping turn with a quicker ripple on it, so the
     *  whole mass is always moving. */
    private static double windAngle(double now) {
        // Swings about 0.9 radians by up to ±0.45: a slow turn plus a faster ripple.
        return 0.9 + 0.3 * Math.sin(now * 0.0013) + 0.15 * Math.sin(now * 0.0041 + 2.0);
    }
    /** Horizontal wind, in blocks a tick, that every drifting thing is carried along by. */
    private static final double WIND = 0.02;

    /** Veil coverage at a column, scaled by the veil's presence. */
    private static double fill(WhiteVeilClient.Drawn d, double x, double z) {
        // Zero wherever the veil's density is zero, and scaled down while presence is below 1.
        return WhiteVeilMath.density(d.centre().x, d.centre().z, x, z, d.age()) * d.presence();
    }

    private VeilMist() {}

    /** Per-tick upkeep: the ground cache, hounds spawned around each veil's rim, and ambient
     *  glow particles around the player. */
    public static void tick(ClientLevel level, List<WhiteVeilClient.Drawn> veils) {
        long now = level.getGameTime();
        // No veils left: drop the cached columns and hound clocks.
        if (veils.isEmpty()) {
            // The hound clocks are cleared even when the ground cache is already empty.
            if (!GROUND.isEmpty()) GROUND.clear();
            NEXT_HOUND.clear();
            return;
        }
        // The explicit sentinel test must come first, because now minus Long.MIN_VALUE overflows
        // to a negative number and would never pass the 100-tick age test.
        if (groundStamp == Long.MIN_VALUE || now - groundStamp > 100 || GROUND.size() > 40_000) {
            GROUND.clear();
            groundStamp = now;
        }
        RandomSource random = level.random;
        for (WhiteVeilClient.Drawn d : veils) {
            // Only a fully present veil sends out hounds.
            if (d.presence() < 1f) continue;
            // A ground hound walks along the settled cloud's rim — each veil on its own clock.
            UUID id = d.veil().owner();
            // A newly seen veil waits 50 ticks before its first hound instead of sending one at
            // once.
            long due = NEXT_HOUND.computeIfAbsent(id, k -> now + 50);
            if (now < due) continue;
            // A hound needs r > 6, so the veil's radius must exceed 8.5 blocks.
            double r = WhiteVeilMath.radius(d.age()) - 2.5;
            if (r > 6) {
                // A visiting form, not a mob.
                DrakeGhosts.ensureModel();
                double a = random.nextDouble() * Math.PI * 2;
                double turn = random.nextBoolean() ? 1 : -1;
                Vec3 at = d.centre().add(Math.cos(a) * r, 0, Math.sin(a) * r);
                // A tangent to the circle at angle a, with turn choosing clockwise or
                // counter-clockwise travel along the rim.
                Vec3 dir = new Vec3(-Math.sin(a) * turn, 0, Math.cos(a) * turn);
                Vec3 g = new Vec3(at.x, ground(level, at.x, at.z, d.centre().y), at.z);
                DrakeGhosts.phantom(g, dir, 0.42, 40, 0.3f, 0.55f);
            }
            // Rescheduled 110 to 199 ticks ahead even when the rim was too small for a hound, so
            // small veils don't retry every tick.
            NEXT_HOUND.put(id, now + 110 + random.nextInt(90));
        }
        // Drops the clocks of owners no longer in the list, so a veil that returns starts on a
        // fresh 50-tick delay.
        NEXT_HOUND.keySet().removeIf(id -> veils.stream().noneMatch(v -> v.veil().owner().equals(id)));
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        for (int i = 0; i < FrostFx.count(2); i++) {
            // Samples a 14 × 14 area, 1 to 5 blocks above the player, and keeps only points with
            // density above 0.1.
            Vec3 at = player.position().add((random.nextDouble() - 0.5) * 14,
                1 + random.nextDouble() * 4, (random.nextDouble() - 0.5) * 14);
            if (WhiteVeilClient.density(at, 0f) <= 0.1) continue;
            FrostFx.glow(at)
                .vel(0.01, -0.01 - random.nextDouble() * 0.01, -0.006)
                .drag(1).size(0.03f + random.nextFloat() * 0.03f)
                .life(50 + random.nextInt(40))
                .tint(random.nextInt(3) == 0 ? 0xBFEFFF : 0xEAF7FF)
                .alpha(0.7f).twinkle(0.5f).sway(0.006f).fade(10, 18);
        }
    }

    // ---- field render -------------------------------------------------------

    /**
     * Draws every visible veil's mist layers after particles, one batch per layer type.
     */
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;

        // The partial tick makes positions tied to game time move smoothly between ticks.
        float partial = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        List<WhiteVeilClient.Drawn> veils = WhiteVeilClient.drawn(partial);
        if (veils.isEmpty()) return;

        // Layers are tinted by the moonlight.
        double now = level.getGameTime() + (double) partial;
        Camera camera = event.getCamera();
        Vec3 cam = camera.getPosition();
        Vector3f left = camera.getLeftVector(), up = camera.getUpVector();

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        PoseStack poses = RenderBridge.pose(event);
        poses.pushPose();
        // Shifting by the camera lets every layer emit world coordinates directly.
        poses.translate(-cam.x, -cam.y, -cam.z);
        PoseStack.Pose pose = poses.last();

        float[] moon = FrostFog.light(level, now);

        for (WhiteVeilClient.Drawn d : veils) {
            // Skip veils more than 140 blocks away.
            if (cam.distanceToSqr(d.centre()) > 140.0 * 140.0) continue;
            // Rotating the low half before the XOR keeps a UUID whose two halves are equal from
            // folding to a zero seed.
            long seed = d.veil().owner().getMostSignificantBits()
                ^ Long.rotateLeft(d.veil().owner().getLeastSignificantBits(), 23);

            // Each layer is flushed before the next is drawn, so per veil the sheets land first,
            // then cards, wisps and motes.
            VertexConsumer sheet = buffers.getBuffer(FrostRenderTypes.soft(FrostFx.FOG_SHEET));
            sheets(sheet, pose, level, d, now, cam, moon);
            buffers.endBatch(FrostRenderTypes.soft(FrostFx.FOG_SHEET));

            // Carpet banks and the rising rim share the card texture and batch as one.
            VertexConsumer card = buffers.getBuffer(FrostRenderTypes.soft(FrostFx.FOG_CARD));
            banks(card, pose, level, d, seed, now, cam, moon);
            rim(card, pose, level, d, seed, now, cam, moon);
            buffers.endBatch(FrostRenderTypes.soft(FrostFx.FOG_CARD));

            VertexConsumer wisp = buffers.getBuffer(FrostRenderTypes.glow(FrostFx.WISP));
            wisps(wisp, pose, level, d, seed, now, cam);
            orbiters(wisp, pose, level, d, seed, now, cam);
            buffers.endBatch(FrostRenderTypes.glow(FrostFx.WISP));

            VertexConsumer mote = buffers.getBuffer(FrostRenderTypes.glow(FrostFx.GLOW));
            motes(mote, pose, level, d, seed, now, cam, left, up);
            buffers.endBatch(FrostRenderTypes.glow(FrostFx.GLOW));
        }
        poses.popPose();
    }

    /**
     * One continuous coverage field, drawn as layered sheets that follow the ground.
     * Each layer scrolls its texture with the wind and ripples gently; its alpha follows the
     * veil's coverage and the column profile above the ground.
     */
    private static void sheets(VertexConsumer out, PoseStack.Pose pose, ClientLevel level,
                               WhiteVeilClient.Drawn d, double now, Vec3 cam, float[] moon) {
        double reach = WhiteVeilMath.radius(d.age()) + 1;
        double cx = d.centre().x, cz = d.centre().z;
        double foot = d.centre().y;

        double wa = windAngle(now);
        double[][] layers = {
            // height, wave, scale, drift, alpha, tone
            {0.18, 0.45, 14, 1,    0.42, 0.78},   // the floor skin
            {0.62, 0.90, 21, -0.55, 0.24, 1.00},  // the cloud proper, opposite parallax
        };

        // Grid bounds in sheet cells. For example, cx = 10 and reach = 5 give x0 = 2 and x1 = 8,
        // so cells 2 to 7 cover x 4 to 16.
        int x0 = (int) Math.floor((cx - reach) / SHEET_CELL);
        int x1 = (int) Math.ceil((cx + reach) / SHEET_CELL);
        int z0 = (int) Math.floor((cz - reach) / SHEET_CELL);
        int z1 = (int) Math.ceil((cz + reach) / SHEET_CELL);
        for (double[] l : layers) {
            final double height = l[0], wave = l[1], scale = l[2], drift = l[3];
            final float strength = (float) l[4], tone = (float) l[5];
            // Each channel follows the moonlight scaled by 1.2, but never drops below a floor and
            // never exceeds 1.
            float lr = Math.min(1f, 0.80f * tone * Math.max(0.66f, moon[0] * 1.2f));
            float lg = Math.min(1f, 0.90f * (0.5f + 0.5f * tone) * Math.max(0.70f, moon[1] * 1.2f));
            float lb = Math.min(1f, Math.max(0.90f, moon[2] * 1.15f));
            // Texture scroll along the wind. A negative drift moves the upper layer against the
            // floor, and dividing by scale keeps the speed in blocks.
            double su = Math.cos(wa) * WIND * now * drift / scale;
            double sv = Math.sin(wa) * WIND * now * drift / scale;
            for (int i = x0; i < x1; i++) {
                for (int j = z0; j < z1; j++) {
                    double x = i * SHEET_CELL, z = j * SHEET_CELL;
                    double[] fx = {x, x + SHEET_CELL, x + SHEET_CELL, x};
                    double[] fz = {z, z, z + SHEET_CELL, z + SHEET_CELL};
                    float[] a = new float[4];
                    double[] gy = new double[4];
                    boolean any = false;
                    for (int k = 0; k < 4; k++) {
                        gy[k] = ground(level, fx[k], fz[k], foot);
                        double col = WhiteVeilMath.column(foot, gy[k] + height);
                        a[k] = (float) (fill(d, fx[k], fz[k]) * col) * strength;
                        // A cell is dropped only when all four corners are near zero, so quads
                        // that straddle the edge still feather out.
                        any |= a[k] > 0.002f;
                    }
                    if (!any) continue;
                    for (int k = 0; k < 4; k++) {
                        double y = gy[k] + height + wave * 0.12
                            * Math.sin(fx[k] * 0.29 + fz[k] * 0.21 + now * 0.022);
                        // Thinner when the camera is close to a layer's own plane, where
                        // edge-on alpha stacks and reads solid.
                        float near = (float) Math.clamp((Math.abs(cam.y - y) - 0.15) / 0.9, 0.25, 1.0);
                        FrostFx.corner(out, pose, fx[k], y, fz[k], (float) (fx[k] / scale + su), (float) (fz[k] / scale + sv),
                            lr, lg, lb, a[k] * near, BRIGHT, true);
                    }
                }
            }
        }
    }

    /**
     * The mist's own motion: soft banks drifting along with the wind, growing and
     * dissolving on their own clocks. Each owns one grid cell, with its own lifetime.
     */
    private static void banks(VertexConsumer out, PoseStack.Pose pose, ClientLevel level,
                              WhiteVeilClient.Drawn d, long seed, double now, Vec3 cam, float[] moon) {
        double reach = WhiteVeilMath.radius(d.age());
        double wa = windAngle(now);
        double windX = Math.cos(wa), windZ = Math.sin(wa);

        float cr = Math.min(1f, 0.78f * Math.max(0.64f, moon[0] * 1.2f));
        float cg = Math.min(1f, 0.88f * Math.max(0.68f, moon[1] * 1.2f));
        float cb = Math.min(1f, Math.max(0.90f, moon[2] * 1.15f));

        int i0 = (int) Math.floor((d.centre().x - reach) / BANK_CELL);
        int i1 = (int) Math.ceil((d.centre().x + reach) / BANK_CELL);
        int j0 = (int) Math.floor((d.centre().z - reach) / BANK_CELL);
        int j1 = (int) Math.ceil((d.centre().z + reach) / BANK_CELL);
        for (int i = i0; i <= i1; i++) {
            for (int j = j0; j <= j1; j++) {
                // Banks live 220 to 420 ticks. The per-cell phase offset keeps neighbouring cells
                // from renewing together.
                double life = 220 + grain(seed, i, j, 140) * 200;
                double t = now + grain(seed, i, j, 141) * life;
                int cycle = (int) Math.floor(t / life);
                double u = t / life - cycle;
                // The cycle number is folded into the cell index, so each life picks a new spot
                // inside the cell.
                double ox = grain(seed, i * 31 + cycle, j, 142) * BANK_CELL;
                double oz = grain(seed, i, j * 31 + cycle, 143) * BANK_CELL;
                // Over one life a bank slides from -3 to +3 blocks along the current wind.
                double travel = (u - 0.5) * BANK_CELL; // enters one side, leaves the other
                double x = i * BANK_CELL + ox + windX * travel;
                double z = j * BANK_CELL + oz + windZ * travel;
                double f = fill(d, x, z);
                if (f <= 0.02) continue;
                double dist = Math.hypot(x - cam.x, z - cam.z);
                if (dist > BANK_RANGE) continue;

                double width = 4 + grain(seed, i, j, 144) * 3;
                double height = 0.8 + grain(seed, i, j, 145) * 0.55;
                double gy = ground(level, x, z, d.centre().y) - 0.15;
                // Fade cards that come very close to the camera.
                float near = (float) Math.clamp((dist - 3.5) / 4.0, 0.0, 1.0);
                // The envelope is zero at both ends of a life, so the jump to a new offset when
                // the cycle rolls over is never visible.
                float env = (float) Math.sin(Math.PI * u);
                float a = (float) (0.20 + 0.10 * grain(seed, i, j, 146)) * (float) f * near * env
                    * FrostFx.distanceFade(dist, BANK_RANGE - 12, BANK_RANGE);
                if (a <= 0.003f) continue;

                // Face the camera but stand the card upright — a fog bank, not a hovering panel.
                Vec3 toCam = new Vec3(cam.x - x, 0, cam.z - z);
                // The camera is directly above the card, so there is no direction to face and a
                // fixed side axis is used.
                Vec3 side = toCam.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0)
                    : new Vec3(-toCam.z, 0, toCam.x).normalize();
                side = side.scale(width * 0.5);
                // Half the cells mirror the texture, so repeated cards look less alike.
                boolean flip = grain(seed, i, j, 147) < 0.5;
                float u0 = flip ? 1f : 0f, u1 = flip ? 0f : 1f;
                FrostFx.corner(out, pose, x - side.x, gy, z - side.z, u0, 1f, cr, cg, cb, a, 0x00F000F0, true);
                FrostFx.corner(out, pose, x - side.x, gy + height, z - side.z, u0, 0f, cr, cg, cb, a, 0x00F000F0, true);
                FrostFx.corner(out, pose, x + side.x, gy + height, z + side.z, u1, 0f, cr, cg, cb, a, 0x00F000F0, true);
                FrostFx.corner(out, pose, x + side.x, gy, z + side.z, u1, 1f, cr, cg, cb, a, 0x00F000F0, true);
            }
        }
    }

    /** Where the veil ends, mist climbs — never a hard edge. Rising cards wander
     *  and lean while staying planted, so the rim is a ragged living sheet. */
    private static void rim(VertexConsumer out, PoseStack.Pose pose, ClientLevel level,
                            WhiteVeilClient.Drawn d, long seed, double now, Vec3 cam, float[] moon) {
        double r = WhiteVeilMath.radius(d.age());
        if (r < 2) return;
        // A young, still spreading veil gets a taller, denser rim.
        boolean spreading = d.age() < 40L;

        // One card per 2.8 blocks of circumference, with at least 10. For example, r = 14 gives
        // 2π·14/2.8 ≈ 31.4, so 32 cards.
        int pieces = (int) Math.max(10, Math.ceil(2 * Math.PI * r / 2.8));
        float fr = Math.min(1f, 0.80f * Math.max(0.64f, moon[0] * 1.2f));
        float fg = Math.min(1f, 0.90f * Math.max(0.68f, moon[1] * 1.2f));
        float fb = Math.min(1f, Math.max(0.90f, moon[2] * 1.15f));
        double spin = now * 0.0012;
        for (int i = 0; i < pieces; i++) {
            // Each card is jittered by up to 0.45 of its slot, and the whole ring turns slowly
            // with spin.
            double a0 = Math.PI * 2 * (i + grain(seed, i, pieces, 160) * 0.45) / pieces + spin;
            double x = d.centre().x + Math.cos(a0) * r, z = d.centre().z + Math.sin(a0) * r;
            double dist = Math.hypot(x - cam.x, z - cam.z);
            if (dist > 80) continue;

            double roll = now * 0.045 + i * 1.9;
            // Height rolls over time, so the rim keeps moving.
            double height = (spreading ? 5.5 : 4.2) + 1.4 * Math.sin(roll) + grain(seed, i, 9, 161) * 2.6;
            double width = 4.4 + grain(seed, i, 9, 162) * 2.2;
            double gy = ground(level, x, z, d.centre().y) - 0.2;

            Vec3 toCam = new Vec3(cam.x - x, 0, cam.z - z);
            Vec3 side = toCam.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0)
                : new Vec3(-toCam.z, 0, toCam.x).normalize();
            side = side.scale(width * 0.5);
            // The sheet's crown leans outward and wanders — a steady one reads as laid on straight.
            Vec3 lean = new Vec3(Math.cos(a0), 0, Math.sin(a0))
                .scale(0.7 + 0.35 * Math.sin(roll * 0.7));

            float near = (float) Math.clamp((dist - 2) / 4.0, 0.0, 1.0);
            // Fades from 56 to 80 blocks, matching the hard cut at 80 above.
            float a = (float) ((spreading ? 0.42 : 0.30) * d.presence()) * near * FrostFx.distanceFade(dist, 56, 80);
            if (a <= 0.003f) continue;
            FrostFx.corner(out, pose, x - side.x, gy, z - side.z, 0f, 1f, fr, fg, fb, a, BRIGHT, true);
            FrostFx.corner(out, pose, x - side.x + lean.x, gy + height, z - side.z + lean.z, 0f, 0f, fr, fg, fb, a, BRIGHT, true);
            FrostFx.corner(out, pose, x + side.x + lean.x, gy + height, z + side.z + lean.z, 1f, 0f, fr, fg, fb, a, BRIGHT, true);
            FrostFx.corner(out, pose, x + side.x, gy, z + side.z, 1f, 1f, fr, fg, fb, a, BRIGHT, true);
        }
    }

    /**
     * Wisps from the grid cells around the camera. Each is a ribbon whose head follows a swaying
     * path along the wind, with the tail replaying earlier points on that path.
     */
    private static void wisps(VertexConsumer out, PoseStack.Pose pose, ClientLevel level,
                              WhiteVeilClient.Drawn d, long seed, double now, Vec3 cam) {
        int ci = (int) Math.floor(cam.x / WISP_CELL);
        int cj = (int) Math.floor(cam.z / WISP_CELL);
        // n = ceil(26 / 9) = 3, so a 7×7 block of cells around the camera is visited.
        int n = (int) Math.ceil(WISP_RANGE / WISP_CELL);
        for (int i = ci - n; i <= ci + n; i++) {
            for (int j = cj - n; j <= cj + n; j++) {
                // Each wisp lives inside its cell for a while, then quietly moves on — cells
                // carry no population, only these staggered lifetimes.
                double life = 70 + grain(seed, i, j, 110) * 60;
                double t = now + grain(seed, i, j, 111) * life;
                int cycle = (int) Math.floor(t / life);
                double u = t / life - cycle;
                // A fresh identity each life, so a wisp that returns is a different wisp.
                long s = seed ^ (cycle * 6364136223846793005L);
                Vec3 start = new Vec3((i + grain(s, i, j, 112)) * WISP_CELL, 0,
                    (j + grain(s, i, j, 113)) * WISP_CELL);

                // Wisps only start where the mist lives, and only near the camera.
                if (fill(d, start.x, start.z) <= 0.05D) continue;
                // Range is judged from the wisp's starting point, not from where its head has
                // drifted.
                if (start.distanceToSqr(new Vec3(cam.x, 0, cam.z)) > WISP_RANGE * WISP_RANGE) continue;
                double env = Math.sin(Math.PI * u);
                float alpha = (float) (env * env * (0.30 + 0.28 * grain(s, i, j, 114)));
                boolean bright = grain(s, i, j, 115) > 0.85;
                // About 15% of wisps are bright. Their peak alpha reaches about 0.93 (0.58 × 1.6).
                if (bright) alpha *= 1.6f;

                double heading = windAngle(now) + (grain(s, i, j, 116) - 0.5) * 1.6; // drift with the wind
                double speed = 0.10 + 0.10 * grain(s, i, j, 117);
                double height = 0.3 + 1.4 * grain(s, i, j, 118);
                double sway = 0.5 + 1.4 * grain(s, i, j, 119);
                double swayRate = 0.05 + 0.07 * grain(s, i, j, 120);
                double ph = grain(s, i, j, 121) * 6.28;
                double gy = ground(level, start.x, start.z, d.centre().y);
                float width = (float) (0.09 + 0.10 * grain(s, i, j, 122)) * (bright ? 1.6f : 1f);

                // The time at which the current life began, on the same shifted clock as t.
                double born = t - u * life;
                int m = 0;
                Vec3[] pts = new Vec3[TRAIL + 1];
                float[] alphas = new float[TRAIL + 1];
                for (int q = 0; q <= TRAIL; q++) {
                    // Samples are 1.1 ticks apart, so a full tail trails about 20 ticks behind the
                    // head.
                    double age = t - q * 1.1 - born; // one sample per 1.1 ticks
                    // Early in a life fewer than TRAIL + 1 samples exist, so m is passed to the
                    // ribbon as the true point count.
                    if (age < 0) break;                 // not yet born: the tail ends here
                    double cx = Math.cos(heading), cz = Math.sin(heading);
                    double lat = sway * Math.sin(age * swayRate + ph)
                        + 0.35 * sway * Math.sin(age * swayRate * 2.3 + ph * 1.7);
                    double rise = 0.4 * Math.sin(age * swayRate * 1.3 + ph * 0.6);
                    Vec3 p = new Vec3(start.x + cx * speed * age - cz * lat, gy + height + rise,
                        start.z + cz * speed * age + cx * lat);
                    // The tail fades toward its end, outside the mist and with distance.
                    float taper = 1f - (float) q / TRAIL;
                    alphas[m] = alpha * taper * taper * (float) Math.min(1, fill(d, p.x, p.z) * 1.5)
                        * FrostFx.distanceFade(p.distanceTo(cam), WISP_RANGE - 8, WISP_RANGE);
                    pts[m++] = p;
                }
                FrostFog.ribbon(out, pose, pts, alphas, m, width, now, cam, bright);
            }
        }
    }

    /**
     * Faint ribbon-wraiths circling inside the cloud.
     */
    private static void orbiters(VertexConsumer out, PoseStack.Pose pose, ClientLevel level,
                                 WhiteVeilClient.Drawn d, long seed, double now, Vec3 cam) {
        Vec3 c = d.centre();
        // Reaches full strength once the veil is 30 ticks old.
        float grow = (float) Math.min(1, d.age() / 30.0); // fade in over the first 30 ticks
        for (int k = 0; k < ORBITERS; k++) {
            double radius = 2.6 + grain(seed, k, 3, 130) * 6.5;
            // Even and odd orbiters circle in opposite directions.
            double rate = (0.022 + grain(seed, k, 3, 131) * 0.02) * (k % 2 == 0 ? 1 : -1);
            double phase = grain(seed, k, 3, 132) * Math.PI * 2;
            double height = 0.35 + grain(seed, k, 3, 133) * 1.8;
            double bob = 0.35 + grain(seed, k, 3, 134) * 0.5;
            Vec3[] pts = new Vec3[TRAIL + 1];
            float[] alphas = new float[TRAIL + 1];
            int n = 0;
            float alpha = (0.42f + 0.25f * (float) grain(seed, k, 3, 135)) * d.presence() * grow;
            for (int q = 0; q <= TRAIL; q++) {
                // Samples are 1.3 ticks apart, so the ribbon spans about 23 ticks of orbit.
                double t = now - q * 1.3;
                double a = phase + t * rate;
                double rr = radius * (1.0 + 0.12 * Math.sin(t * 0.03 + k)); // breathing orbit
                double gx = c.x + Math.cos(a) * rr, gz = c.z + Math.sin(a) * rr;
                Vec3 p = new Vec3(gx, c.y + height + bob * Math.sin(t * 0.04 + phase), gz);
                float taper = 1f - (float) q / TRAIL;
                alphas[n] = alpha * taper * taper * FrostFx.distanceFade(p.distanceTo(cam), 30, 48);
                pts[n++] = p;
            }
            // Only the first orbiter is drawn bright.
            FrostFog.ribbon(out, pose, pts, alphas, n, 0.12f, now, cam, k == 0);
        }
    }

    /**
     * Small twinkling points in the cells around the camera. Each drifts with the wind over a
     * staggered life and gets a faint halo when bright.
     */
    private static void motes(VertexConsumer out, PoseStack.Pose pose, ClientLevel level,
                              WhiteVeilClient.Drawn d, long seed, double now, Vec3 cam, Vector3f left, Vector3f up) {
        int ci = (int) Math.floor(cam.x / MOTE_CELL);
        int cj = (int) Math.floor(cam.z / MOTE_CELL);
        // n = ceil(16 / 4) = 4, so a 9×9 block of mote cells around the camera is visited.
        int n = (int) Math.ceil(MOTE_RANGE / MOTE_CELL);
        double wa = windAngle(now);
        for (int i = ci - n; i <= ci + n; i++) {
            for (int j = cj - n; j <= cj + n; j++) {
                double life = 90 + grain(seed, i, j, 150) * 110;
                double t = now + grain(seed, i, j, 151) * life;
                int cycle = (int) Math.floor(t / life);
                double u = t / life - cycle;
                // A different multiplier from the wisps keeps mote and wisp identities from lining
                // up in cells with the same indices.
                long s = seed ^ (cycle * 2685821657736338717L);
                // A mote drifts 2 blocks along the wind over its life.
                double x = (i + grain(s, i, j, 152)) * MOTE_CELL + Math.cos(wa) * u * 2.0;
                double z = (j + grain(s, i, j, 153)) * MOTE_CELL + Math.sin(wa) * u * 2.0;
                double f = fill(d, x, z);
                if (f <= 0.05) continue;
                double y = ground(level, x, z, d.centre().y) + 0.3 + grain(s, i, j, 154) * 2.8
                    + 0.3 * Math.sin(t * 0.05 + grain(s, i, j, 155) * 6.0);
                Vec3 p = new Vec3(x, y, z);
                double dist = p.distanceTo(cam);
                // Motes closer than 0.6 blocks are skipped rather than filling the view.
                if (dist > MOTE_RANGE || dist < 0.6) continue;
                double env = Math.sin(Math.PI * u);
                double twinkle = 0.55 + 0.45 * Math.sin(t * (0.15 + grain(s, i, j, 156) * 0.2)
                    + grain(s, i, j, 157) * 6.0);
                float a = (float) (env * twinkle * f * 0.85)
                    * FrostFx.distanceFade(dist, MOTE_RANGE - 5, MOTE_RANGE);
                if (a <= 0.003f) continue;
                float size = (float) (0.06 + 0.08 * grain(s, i, j, 158));
                int rgb = grain(s, i, j, 159) > 0.7 ? 0xE6FFFF : 0x8FE4FF;
                FrostFx.billboard(out, pose, p, size, 0f, left, up, rgb, a, 0, false);
                // Only stronger motes get a halo: four times the size, at 16% of their alpha.
                if (a > 0.25f) {
                    FrostFx.billboard(out, pose, p, size * 4f, 0f, left, up, 0x3F9FFF, a * 0.16f, 0, false);
                }
            }
        }
    }

    /** The block top under a column — the mist's floor — cached and bounded. */
    static double ground(ClientLevel level, double x, double z, double foot) {
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        // The Y of the key is fixed at 0, so each column holds one entry whatever height it was
        // probed from.
        long key = BlockPos.asLong(bx, 0, bz);
        Double cached = GROUND.get(key);
        // Reuse a cached height only while it lies near the current foot level.
        if (cached != null && Math.abs(cached - foot) < 9.0) return cached;

        // The probe runs from 4 blocks above the foot to 8 below it, through the centre of the
        // block column.
        Vec3 from = new Vec3(bx + 0.5, foot + 4, bz + 0.5);
        Vec3 to = from.add(0, -12, 0);
        double y = foot;
        // In an unloaded chunk the floor falls back to the foot level, and that guess is cached
        // like a real hit.
        if (level.hasChunkAt(BlockPos.containing(from))) {
            BlockHitResult hit = level.clip(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                CollisionContext.empty()));
            // A miss stores foot - 30. The 9-block check above never accepts that value for the
            // same foot, so such a column is probed again on every call rather than served from
            // the cache.
            y = hit.getType() == HitResult.Type.BLOCK ? hit.getLocation().y + 0.03 : foot - 30;
        }
        GROUND.put(key, y);
        return y;
    }

}
