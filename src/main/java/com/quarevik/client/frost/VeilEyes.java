/*
 * Keeps a per-player glow state for white-veil eyes and draws glowing sockets, flame streaks and a
 * fading afterimage ribbon. tick() runs once per client tick: it adds state for active holders,
 * drops removed or other-level players, eases each level toward 1 or 0, decays the flash set
 * through flare(), and spawns drifting glow particles. seen() receives the two eye sockets'
 * positions each frame and appends trail samples. render() then draws, at the after-particles
 * stage, only those states that seen() refreshed in the same frame. STATES and FLARES are shared
 * static state, and clear() empties both.
 */
package com.quarevik.client.frost;

import com.quarevik.client.gear.WhiteVeilClient;
import com.quarevik.forge.client.RenderBridge;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;

import org.joml.Vector3f;

/**
 * Eye renderer and afterimage trail for any white-veil holder.
 * Trail capacity is bounded by sample count and age.
 */
public final class VeilEyes {
    private static final int CORE = 0xE6FFFF;
    private static final int EYE = 0x6FE8FF;
    private static final int HALO = 0x2A8CFF;
    /**
     * Trail samples older than this many ticks are dropped in seen(), and drawTrails fades a
     * sample's alpha to zero at the same age.
     */
    private static final double TRAIL_TICKS = 8.0;
    private static final int MAX_SAMPLES = 48;

    /**
     * Per-player state: level is the eased brightness and flash a decaying boost. ticked is the
     * last game tick processed, with MIN_VALUE meaning never. seenAt is the partial-tick time of
     * the last seen(), with -1 meaning none. Index 0 and 1 of at/back/out are the two eyes: back
     * minus at gives the streak direction, and out minus at gives the socket normal.
     */
    private static final class State {
        float level;
        float flash;
        long ticked = Long.MIN_VALUE;
        double seenAt = -1;
        final Vec3[] at = new Vec3[2];
        final Vec3[] back = new Vec3[2];
        final Vec3[] out = new Vec3[2];
        final List<Sample> trail = new ArrayList<>();
    }

    /**
     * a and b are eye 0 and eye 1 positions at time, which is game time plus partial tick.
     */
    private record Sample(double time, Vec3 a, Vec3 b) {
    }

    /**
     * Weak keys let unloaded players drop out, but tick() also prunes removed and other-level
     * players explicitly.
     */
    private static final Map<Player, State> STATES = new WeakHashMap<>();
    /**
     * Entity ids waiting for a flash; an id is removed only when tick() reaches a state whose
     * player has that id.
     */
    private static final Set<Integer> FLARES = new HashSet<>();

    private VeilEyes() {
    }

    public static void clear() {
        STATES.clear();
        FLARES.clear();
    }

    public static void flare(int entity) {
        FLARES.add(entity);
    }

    public static float level(Player player) {
        State s = STATES.get(player);
        if (s == null)
            // No state yet: active holders get a faint default level
            return WhiteVeilClient.active(player) ? 0.2f : 0f;
        // Level can reach 1 and flash starts at 0.6, so the 1.6 sum is capped at 1.4; render
        // methods apply the same cap.
        return Math.min(1.4f, s.level + s.flash);
    }

    /**
     * Each array must hold at least two vectors, one per eye; they are copied into Vec3 so state
     * survives caller reuse of the vectors.
     */
    public static void seen(Player player, org.joml.Vector3f[] at,
                            org.joml.Vector3f[] back, org.joml.Vector3f[] out, float partial) {
        FrostVisualObservation.eyeSample(false);
        State s = STATES.computeIfAbsent(player, k -> new State());
        for (int k = 0; k < 2; k++) {
            s.at[k] = new Vec3(at[k].x, at[k].y, at[k].z);
            s.back[k] = new Vec3(back[k].x, back[k].y, back[k].z);
            s.out[k] = new Vec3(out[k].x, out[k].y, out[k].z);
        }
        double time = player.level().getGameTime() + (double) partial;
        s.seenAt = time;
        // Below 0.4 no trail is drawn (drawTrails uses the same threshold), so samples are
        // discarded instead of kept.
        if (s.level < 0.4f) {
            s.trail.clear();
            return;
        }
        // Time went backwards or the eye jumped too far: start a new trail.
        if (!s.trail.isEmpty()) {
            Sample last = s.trail.getLast();
            // A squared distance of 1.5 means a jump of about 1.22 blocks, such as a teleport,
            // which would otherwise draw a long bridging ribbon.
            if (time < last.time - 1.0E-6 || last.a.distanceToSqr(s.at[0]) > 1.5)
                s.trail.clear();
            else if (time - last.time < 0.1)
                s.trail.removeLast(); // Nearly the same moment; replace the last sample.
        }
        s.trail.add(new Sample(time, s.at[0], s.at[1]));
        // Example: at time 100.0 a sample from 91.9 has age 8.1 and is removed, one from 92.5
        // stays.
        s.trail.removeIf(x -> time - x.time > TRAIL_TICKS);
        while (s.trail.size() > MAX_SAMPLES)
            s.trail.removeFirst();
    }

    public static void tick(TickEvent.ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Returning while paused freezes easing and flash decay along with the game.
        if (mc.level == null || mc.isPaused())
            return;
        long now = mc.level.getGameTime();
        for (Player p : mc.level.players())
            if (WhiteVeilClient.active(p))
                STATES.computeIfAbsent(p, k -> new State());
        // Runs after the additions so a player who just left the level is not kept.
        STATES.keySet().removeIf(p -> p.isRemoved() || p.level() != mc.level);
        for (var e : STATES.entrySet()) {
            Player player = e.getKey();
            State s = e.getValue();
            // Guards against processing the same game tick twice, which would double the easing
            // and decay.
            if (s.ticked == now)
                continue;
            boolean first = s.ticked == Long.MIN_VALUE;
            s.ticked = now;
            float target = WhiteVeilClient.active(player) && player.isAlive() ? 1f : 0f;
            if (FLARES.remove(player.getId()))
                s.flash = 0.6f;
            // A fresh viewer or re-entry starts below, never at, full opacity.
            if (first)
                s.level = target * 0.3f;
            // Rises at 0.06 per tick and falls at 0.03: from 0.3 to 1 takes 12 ticks, from 1 to 0
            // takes 34.
            float rate = target > s.level ? 0.06f : 0.03f;
            s.level += Mth.clamp(target - s.level, -rate, rate);
            // Flash 0.6 falls to about 0.17 after 10 ticks (0.88^10 ≈ 0.28).
            s.flash *= 0.88f;
            // Particles need a bright eye seen within the last 3 ticks, and only every third tick;
            // adding the entity id staggers players so they don't all emit on the same tick.
            if (s.level > 0.55f && s.seenAt >= 0 && now - s.seenAt < 3
                    && (now + player.getId()) % 3 == 0)
                for (int k = 0; k < 2; k++) {
                    if (s.at[k] == null)
                        continue;
                    // Particles start 0.3 to 0.8 of the way toward the back point and drift 5% of
                    // that vector per tick plus small jitter with an upward bias; each eye emits
                    // with a 1 in 2 chance.
                    Vec3 back = s.back[k].subtract(s.at[k]);
                    RandomSource random = FrostFx.random();
                    if (random.nextInt(2) == 0)
                        continue;
                    FrostFx.glow(s.at[k].add(back.scale(0.3 + random.nextDouble() * 0.5)))
                            .vel(back.scale(0.05).add((random.nextDouble() - 0.5) * 0.006,
                                    0.004 + random.nextDouble() * 0.006, (random.nextDouble() - 0.5) * 0.006))
                            .size(0.035f + random.nextFloat() * 0.025f, 0.010f)
                            .life(12 + random.nextInt(8))
                            .tint(EYE)
                            .alpha(0.85f * s.level)
                            .drag(0.95f)
                            .twinkle(0.5f)
                            .fade(20f, 56f);
                }
        }
        // Active holders keep their state even at zero level, so level() keeps returning their
        // eased value.
        STATES.entrySet().removeIf(e -> e.getValue().level <= 0.001f && e.getValue().flash <= 0.01f && !WhiteVeilClient.active(e.getKey()));
    }

    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || STATES.isEmpty())
            return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null)
            return;
        float partial = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        double now = mc.level.getGameTime() + (double) partial;
        Camera camera = event.getCamera();
        Vec3 cam = camera.getPosition();
        Vector3f left = camera.getLeftVector();
        Vector3f up = camera.getUpVector();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        PoseStack poses = RenderBridge.pose(event);
        poses.pushPose();
        // Positions are in world coordinates, so shifting by minus the camera makes vertices
        // camera-relative.
        poses.translate(-cam.x, -cam.y, -cam.z);
        PoseStack.Pose pose = poses.last();

        // Trails first (they sit behind the eyes), then flame streaks, then
        // glows; one batch apiece.
        VertexConsumer wisp = buffers.getBuffer(FrostRenderTypes.glow(FrostFx.WISP));
        for (State s : STATES.values())
            drawTrails(wisp, pose, s, now, cam);
        buffers.endBatch(FrostRenderTypes.glow(FrostFx.WISP));

        VertexConsumer flare = buffers.getBuffer(FrostRenderTypes.glow(FrostFx.FLARE));
        for (State s : STATES.values())
            drawStreaks(flare, pose, s, now, cam);
        buffers.endBatch(FrostRenderTypes.glow(FrostFx.FLARE));

        VertexConsumer glow = buffers.getBuffer(FrostRenderTypes.glow(FrostFx.GLOW));
        for (var e : STATES.entrySet())
            drawHalos(glow, pose, e.getKey(), e.getValue(), now, cam, left, up);
        buffers.endBatch(FrostRenderTypes.glow(FrostFx.GLOW));
        poses.popPose();
    }

    /**
     * True only if seen() ran with time within 0.01 of now, that is in this frame; players whose
     * eyes were not fed this frame draw nothing.
     */
    private static boolean fresh(State s, double now) {
        return s.seenAt >= 0 && Math.abs(now - s.seenAt) < 0.01 && s.at[0] != null;
    }

    /** How squarely a socket faces the camera, 0 = grazing edge, 1 = head-on. */
    private static float facing(State s, int k, Vec3 cam) {
        Vec3 normal = s.out[k].subtract(s.at[k]);
        if (normal.lengthSqr() < 1.0E-10)
            return 1f;
        double dot = normal.normalize().dot(cam.subtract(s.at[k]).normalize());
        // The dot product of the normal and the direction to the camera maps from [-0.3, 0.3] to
        // [0, 1]: dot 0 gives 0.5. A zero-length normal counts as fully facing.
        return (float) Math.clamp((dot + 0.3) / 0.6, 0.0, 1.0);
    }

    private static void drawHalos(VertexConsumer out, PoseStack.Pose pose, Player player,
                                  State s, double now, Vec3 cam, Vector3f left, Vector3f up) {
        if (!fresh(s, now))
            return;
        float level = Math.min(1.4f, s.level + s.flash);
        if (level <= 0.02f)
            return;
        // Brightness pulses between 0.8 and 1.0, phase-shifted by entity id so players don't pulse
        // together.
        double pulse = 0.9 + 0.1 * Math.sin(now * 0.12 + player.getId());
        for (int k = 0; k < 2; k++) {
            float face = facing(s, k, cam);
            if (face <= 0.01f)
                continue;
            FrostVisualObservation.halo(false);
            Vec3 at = s.at[k];
            double d = at.distanceTo(cam);
            float fade = FrostFx.distanceFade(d, 24, 64) * face;
            // Pull the halo slightly toward the camera
            Vec3 c = at.add(cam.subtract(at).normalize().scale(0.060));
            // Beyond 14 blocks the sprite size grows linearly with distance: at 28 blocks it
            // doubles.
            float grow = (float) Math.max(1.0, d / 14.0); // keep on-screen size steady
            float a = (float) (level * pulse) * fade;
            // Stack: pinhole, eye, then a wider two-tier aura that only shows
            // above half level.
            FrostFx.billboard(out, pose, c, 0.070f * grow, 0.0f, left, up, CORE, Math.min(1.0f, a), 0, false);
            FrostFx.billboard(out, pose, c, 0.200f * grow, 0.0f, left, up, EYE, a * 0.6f, 0, false);
            // Aura alpha scales with level minus 0.3, so at level 1 it is 0.7 times the base
            // factor and it grows further with flash.
            if (level > 0.5f) {
                FrostFx.billboard(out, pose, c, 0.480f * grow, 0.0f, left, up, EYE,
                        a * 0.20f * (level - 0.3f), 0, false);
                FrostFx.billboard(out, pose, c, 1.050f * grow, 0.0f, left, up, HALO,
                        a * 0.14f * (level - 0.3f), 0, false);
            }
        }
    }

    private static void drawStreaks(VertexConsumer out, PoseStack.Pose pose, State s,
                                    double now, Vec3 cam) {
        if (!fresh(s, now))
            return;
        float level = Math.min(1.4f, s.level + s.flash);
        if (level <= 0.30f)
            return;
        for (int k = 0; k < 2; k++) {
            float face = facing(s, k, cam);
            Vec3 at = s.at[k];
            Vec3 dir = s.back[k].subtract(at);
            if (dir.lengthSqr() < 1.0E-10)
                continue;
            // Alpha ramps from 0 at level 0.3 to 1 at level 1; facing only scales it between 0.35
            // and 1, so grazing eyes still show a dimmer streak.
            float a = (level - 0.3f) / 0.7f * (0.35f + 0.65f * face)
                    * FrostFx.distanceFade(at.distanceTo(cam), 24, 64);
            // Streak length sways slowly over time, out of phase per eye
            double len = 0.55 + 0.12 * Math.sin(now * 0.07 + k * 2);
            // The streak starts slightly in front of the socket, 14% of its length opposite the
            // back direction; the core streak reaches half as far as the wide one.
            Vec3 from = at.subtract(dir.normalize().scale(len * 0.14));
            Vec3 to = at.add(dir.normalize().scale(len));
            FrostFx.streak(out, pose, from, to, 0.120f, cam, EYE, a * 0.85f);
            FrostFx.streak(out, pose, from, at.add(dir.normalize().scale(len * 0.5)), 0.035f, cam, CORE, a);
        }
    }

    private static void drawTrails(VertexConsumer out, PoseStack.Pose pose, State s,
                                   double now, Vec3 cam) {
        if (s.trail.size() < 2 || s.level < 0.4f || !fresh(s, now))
            return;
        // Strength is 0 at level 0.4 and reaches 1 at level 0.85.
        float strength = Math.min(1f, (s.level - 0.4f) / 0.45f);
        for (int k = 0; k < 2; k++) {
            float face = 0.45f + 0.55f * facing(s, k, cam);
            Vec3 prevPoint = null, prevSide = null;
            float prevA = 0, prevU = 0;
            // Walks from newest to oldest sample, joining each sample to the previous (newer) one
            // with a quad.
            for (int i = s.trail.size() - 1; i >= 0; i--) {
                Sample sample = s.trail.get(i);
                Vec3 p = k == 0 ? sample.a : sample.b;
                double age = now - sample.time;
                float u = (float) Math.clamp(age / TRAIL_TICKS, 0.0, 1.0);
                // Quadratic falloff: at age 4 ticks u is 0.5, so alpha is 0.25 times strength and
                // facing; width narrows from 0.065 to 0.013 at age 8.
                float a = (1f - u) * (1f - u) * strength * face;
                float width = 0.065f * (1f - u * 0.8f);
                // Ribbon side is perpendicular to both the trail and the view direction
                Vec3 tangent = prevPoint == null
                        ? (i > 0 ? p.subtract(k == 0 ? s.trail.get(i - 1).a : s.trail.get(i - 1).b) : Vec3.ZERO)
                        : prevPoint.subtract(p);
                Vec3 side = tangent.cross(p.subtract(cam));
                // When the tangent is zero or parallel to the view, the previous side is reused,
                // or for the newest sample a vertical offset.
                side = side.lengthSqr() < 1.0E-12
                        ? (prevSide == null ? new Vec3(0, width * 0.5, 0) : prevSide)
                        : side.normalize().scale(width * 0.5);
                // Near-duplicate points are skipped, but their point and side still replace the
                // previous ones.
                if (prevPoint != null && prevPoint.distanceToSqr(p) > 1.0E-7) {
                    // u counts trail age times 2.5 for texture repetition along the ribbon, and v
                    // runs 0 to 1 across its width.
                    float ua = prevU * 2.5f, ub = u * 2.5f;
                    corner(out, pose, prevPoint.subtract(prevSide), ua, 0, prevA);
                    corner(out, pose, prevPoint.add(prevSide), ua, 1, prevA);
                    corner(out, pose, p.add(side), ub, 1, a);
                    corner(out, pose, p.subtract(side), ub, 0, a);
                }
                prevPoint = p;
                prevSide = side;
                prevA = a;
                prevU = u;
            }
        }
    }

    private static void corner(VertexConsumer out, PoseStack.Pose pose, Vec3 p, float u, float v, float a) {
        // The RGB values equal EYE's channels divided by 255; alpha is clamped because trail alpha
        // can exceed 1 when strength and facing are both high.
        out.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                .setUv(u, v).setColor(0.43529412f, 0.9098039f, 1.0f, Math.clamp(a, 0f, 1f));
    }
}
