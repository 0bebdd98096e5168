/*
 * Keeps per-drake eye brightness on the client and draws the eye glow from eye positions handed to
 * seen. Each drake maps to a State in a weak map: seen copies both eyes' points, stamps the time
 * and grows a short trail. tick fades level toward a target chosen from death, rage, the frost fog
 * and the roar clip, decays the flash and spawns embers. render draws trails, streaks and halos in
 * three batches, but only for drakes whose eyes were reported at the current frame's time, so seen
 * must run earlier in the same frame than the AFTER_PARTICLES stage.
 */
package com.quarevik.client.frost;

import com.quarevik.QuareVik;
import com.quarevik.client.DrakeFrostFogClient;
import com.quarevik.entity.SnowDrakeAction;
import com.quarevik.entity.SnowDrakeEntity;
import com.quarevik.forge.client.RenderBridge;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;

import org.joml.Vector3f;

/**
 * Client-only eye brightness and glow for Snow Drake. Brightness follows rage,
 * the frost fog and the ultimate roar; halos, streaks, trails and embers are
 * drawn from the eye positions reported while the drake is rendered.
 */
public final class DrakeEyes {

    public static final ResourceLocation GLOW_MASK = QuareVik.id(
            "textures/entity/snow_drake_glowmask.png");

    /**
     * Packed RGB colours: CORE for the innermost halo and thin streak, EYE for the mid layers,
     * embers and outer streak, and HALO for the widest halo.
     */
    private static final int CORE = 0xE6FFFF;
    private static final int EYE = 0x6FE8FF;
    private static final int HALO = 0x2A8CFF;

    /**
     * Trail samples older than this many ticks are dropped, and the same span turns a sample's age
     * into the 0..1 fade used in drawTrails.
     */
    private static final double TRAIL_TICKS = 9.0D;
    /**
     * Caps the trail even if samples arrive often within one nine-tick span; the oldest are
     * dropped first.
     */
    private static final int MAX_SAMPLES = 64;

    /**
     * time is game ticks plus the partial tick; first and second are the two eye positions at that
     * moment.
     */
    private record Sample(double time, Vec3 first, Vec3 second) {}

    /**
     * level is the faded brightness, target where it is heading, flash a decaying add-on; ticked
     * is MIN_VALUE until the first tick, seenAt is -1 until the first report, and the eye arrays
     * stay null until then.
     */
    private static final class State {
        float level;
        float target;
        float flash;
        long ticked = Long.MIN_VALUE;
        double seenAt = -1.0D;
        final Vec3[] at = new Vec3[2];
        final Vec3[] back = new Vec3[2];
        final Vec3[] out = new Vec3[2];
        final List<Sample> trail = new ArrayList<>();
    }

    /**
     * Weak keys let entries go once a drake is no longer referenced elsewhere; tick also prunes
     * removed drakes and those from another level.
     */
    private static final Map<SnowDrakeEntity, State> STATES = new WeakHashMap<>();

    private DrakeEyes() {
    }

    /**
     * Dead wins over everything (0); rage or the frost fog gives full brightness (1); otherwise
     * eyes idle at 0.25.
     */
    static float targetLevel(boolean dead, boolean enraged,
                             boolean freezing) {
        if (dead) {
            return 0.0F;
        }
        return enraged || freezing ? 1.0F : 0.25F;
    }

    /**
     * After clearing, the next seen builds a fresh State and its first tick snaps level straight
     * to the target.
     */
    public static void clear() {
        STATES.clear();
    }

    public static String debugStatus(SnowDrakeEntity drake) {
        State state = STATES.get(drake);
        if (state == null) {
            return "unsampled";
        }
        return "level=" + state.level
                + ", target=" + state.target
                + ", seenAt=" + state.seenAt
                + ", eye=" + state.at[0]
                + ", fog=" + DrakeFrostFogClient.inside(drake);
    }

    /**
     * Returns the current brightness including any transient flash. It does
     * not advance the fade state.
     */
    public static float level(SnowDrakeEntity drake, float partialTick) {
        State state = STATES.get(drake);
        if (state == null) {
            // Without a State this falls back to the idle or dead value of targetLevel, so rage
            // and fog do not show until the drake has been sampled and ticked.
            return drake.isAlive() ? 0.25F : 0.0F;
        }
        // Capped so a flash cannot push too far: level 1.0 plus flash 0.55 gives 1.3, not 1.55.
        return Math.min(1.3F, state.level + state.flash);
    }

    public static void seen(
            SnowDrakeEntity drake, Vector3f[] at, Vector3f[] back,
            Vector3f[] out, float partialTick) {
        FrostVisualObservation.eyeSample(true);
        // The first report for a drake creates its State; tick only ever updates existing entries.
        State state = STATES.computeIfAbsent(drake, unused -> new State());
        // Both eyes are copied into new Vec3 values, so each argument array needs two non-null
        // entries, and later changes to the caller's vectors leave the stored points alone.
        for (int eye = 0; eye < 2; eye++) {
            state.at[eye] = new Vec3(at[eye].x, at[eye].y, at[eye].z);
            state.back[eye] = new Vec3(
                    back[eye].x, back[eye].y, back[eye].z);
            state.out[eye] = new Vec3(out[eye].x, out[eye].y, out[eye].z);
        }
        // Fractional time, e.g. game time 1000 with partial tick 0.4 gives 1000.4; fresh later
        // compares this to the render time.
        double time = drake.level().getGameTime() + (double) partialTick;
        state.seenAt = time;
        // Same 0.45 threshold as drawTrails, so once level climbs past it the trail starts again
        // from empty.
        if (state.level < 0.45F) {
            // No trail while the eyes are dim.
            state.trail.clear();
            return;
        }
        // A report under 0.1 ticks after the last one replaces it instead of adding a point, e.g.
        // two reports at 1000.40 leave one sample.
        if (!state.trail.isEmpty()) {
            Sample previous = state.trail.getLast();
            // A restart is time running backwards beyond a tiny tolerance, or the first eye
            // jumping more than 1.5 blocks (squared distance over 2.25).
            boolean restarted = time < previous.time - 1.0E-6D
                    || previous.first.distanceToSqr(state.at[0]) > 1.5D * 1.5D;
            if (restarted) {
                // Leaving/re-entering view is a continuity break, not valid
                // motion. Do not draw a chord across it.
                state.trail.clear();
            } else if (time - previous.time < 0.1D) {
                // Coalesce duplicate positions from multiple visible passes
                // while preserving true multi-tick motion.
                state.trail.removeLast();
            }
        }
        state.trail.add(new Sample(time, state.at[0], state.at[1]));
        // Age check is strict: at time 1010.0 a sample from 1000.5 (age 9.5) goes, one from 1001.0
        // (age 9.0) stays.
        state.trail.removeIf(sample -> time - sample.time > TRAIL_TICKS);
        while (state.trail.size() > MAX_SAMPLES) {
            state.trail.removeFirst();
        }
    }

    public static void tick(TickEvent.ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing advances while paused, so fades and the flash hold their values.
        if (mc.level == null || mc.isPaused()) {
            return;
        }
        long now = mc.level.getGameTime();
        // Pruning happens before iterating so stale drakes are neither faded nor given embers.
        STATES.keySet().removeIf(
                drake -> drake.isRemoved() || drake.level() != mc.level);

        for (Map.Entry<SnowDrakeEntity, State> entry : STATES.entrySet()) {
            SnowDrakeEntity drake = entry.getKey();
            State state = entry.getValue();
            // Guards against handling the same game tick twice, so fade rates stay per game tick.
            if (state.ticked == now) {
                continue;
            }
            boolean first = state.ticked == Long.MIN_VALUE;
            state.ticked = now;

            // The DEATH action counts as dead even while the entity is still alive, so the eyes
            // fade through the death animation.
            boolean dead = !drake.isAlive()
                    || drake.getAction() == SnowDrakeAction.DEATH;
            boolean frozen = DrakeFrostFogClient.inside(drake);
            state.target = targetLevel(dead, drake.isEnraged(), frozen);
            if (drake.getAction() == SnowDrakeAction.ULT_ROAR) {
                // During the roar the eyes power up once it is under way and
                // flash for a short span later on.
                double clip = drake.clipClock(drake.clipAge(0.0F));
                if (clip >= 19.0D && clip < 22.0D) {
                    state.flash = 0.55F;
                }
                // From clip 6 on the roar forces full brightness; before that it only lifts the
                // target to the idle 0.25.
                state.target = Math.max(
                        state.target, clip >= 6.0D ? 1.0F : 0.25F);
            }

            // The first tick snaps to the target so newly sampled drakes do not fade in from zero.
            if (first) {
                state.level = state.target;
            }
            // Per-tick step sizes: rising from 0.25 to 1.0 takes 15 ticks at 0.05, falling back
            // takes 38 at 0.02, and a death from 1.0 to 0 takes 40 at 0.025.
            float rate = dead ? 0.025F
                    : state.target > state.level ? 0.05F : 0.02F;
            // Clamping the difference means level lands exactly on the target instead of
            // overshooting.
            state.level += Mth.clamp(
                    state.target - state.level, -rate, rate);
            // Flash decays geometrically: 0.55 drops to about 0.19 after ten ticks.
            state.flash *= 0.9F;

            // Embers need bright eyes reported within the last three ticks, and fire every third
            // tick offset by entity id, e.g. id 7 at tick 1001 gives 1008, divisible by 3, so it
            // emits.
            if (state.level > 0.6F
                    && state.seenAt >= 0.0D
                    && now - state.seenAt < 3.0D
                    && (now + drake.getId()) % 3L == 0L) {
                for (int eye = 0; eye < 2; eye++) {
                    if (state.at[eye] == null) {
                        continue;
                    }
                    // Direction from the eye to its back point; embers start 0.3 to 0.8 of the way
                    // along it and drift at 3% of it plus a small upward, jittered push.
                    Vec3 out = state.back[eye].subtract(state.at[eye]);
                    RandomSource random = FrostFx.random();
                    // Each eye has an even chance of emitting on an ember tick.
                    if (random.nextInt(2) != 0) {
                        FrostFx.glow(state.at[eye].add(
                                        out.scale(0.3D + random.nextDouble()
                                                * 0.5D)))
                                .vel(out.scale(0.03D).add(
                                        (random.nextDouble() - 0.5D)
                                                * 0.01D,
                                        0.006D + random.nextDouble()
                                                * 0.008D,
                                        (random.nextDouble() - 0.5D)
                                                * 0.01D))
                                .size(0.07F + random.nextFloat() * 0.05F,
                                        0.02F)
                                .life(14 + random.nextInt(10))
                                .tint(EYE).alpha(0.85F * state.level)
                                .drag(0.95F).twinkle(0.5F)
                                .fade(24.0F, 64.0F);
                    }
                }
            }
        }
    }

    public static void render(RenderLevelStageEvent event) {
        // Draws only once per frame at the after-particles stage, and skips the work when no drake
        // has been sampled.
        if (event.getStage()
                != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || STATES.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        // Fractional time with the current partial tick, compared against seenAt to decide which
        // drakes were reported this frame.
        float partial = Minecraft.getInstance().getTimer()
                .getGameTimeDeltaPartialTick(false);
        double now = mc.level.getGameTime() + (double) partial;
        Camera camera = event.getCamera();
        Vec3 cam = camera.getPosition();
        Vector3f left = camera.getLeftVector();
        Vector3f up = camera.getUpVector();
        MultiBufferSource.BufferSource buffers =
                mc.renderBuffers().bufferSource();
        PoseStack poses = RenderBridge.pose(event);
        poses.pushPose();
        // Shifting by minus the camera lets the draw helpers pass world coordinates directly.
        poses.translate(-cam.x, -cam.y, -cam.z);
        PoseStack.Pose pose = poses.last();

        // Each layer has its own glow render type and is flushed before the next, so trails,
        // streaks and halos are submitted in that fixed order.
        VertexConsumer wisp = buffers.getBuffer(
                FrostRenderTypes.glow(FrostFx.WISP));
        for (Map.Entry<SnowDrakeEntity, State> entry : STATES.entrySet()) {
            drawTrails(wisp, pose, entry.getValue(), now, cam);
        }
        buffers.endBatch(FrostRenderTypes.glow(FrostFx.WISP));

        VertexConsumer flare = buffers.getBuffer(
                FrostRenderTypes.glow(FrostFx.FLARE));
        for (Map.Entry<SnowDrakeEntity, State> entry : STATES.entrySet()) {
            drawStreaks(flare, pose, entry.getKey(), entry.getValue(), now,
                    cam);
        }
        buffers.endBatch(FrostRenderTypes.glow(FrostFx.FLARE));

        VertexConsumer glow = buffers.getBuffer(
                FrostRenderTypes.glow(FrostFx.GLOW));
        for (Map.Entry<SnowDrakeEntity, State> entry : STATES.entrySet()) {
            drawHalos(glow, pose, entry.getKey(), entry.getValue(), now, cam,
                    left, up);
        }
        buffers.endBatch(FrostRenderTypes.glow(FrostFx.GLOW));
        // Restores the pose stack after the camera shift.
        poses.popPose();
    }

    /**
     * Fresh means the eyes were reported within 0.01 ticks of now, so a drake not reported this
     * frame draws nothing.
     */
    private static boolean fresh(State state, double now) {
        return state.seenAt >= 0.0D
                && Math.abs(now - state.seenAt) < 0.01D
                && state.at[0] != null;
    }

    /**
     * How much an eye faces the camera, from 0 (turned away) to 1; 1 when no
     * outward direction is known.
     */
    private static float facing(
            State state, int index, Vec3 cam) {
        // Direction from the eye to its out point; a near-zero length means no facing is known.
        Vec3 outward = state.out[index].subtract(state.at[index]);
        if (outward.lengthSqr() < 1.0E-8D) {
            return 1.0F;
        }
        double dot = outward.normalize().dot(
                cam.subtract(state.at[index]).normalize());
        // Maps the cosine so a dot of -0.35 or less gives 0 and 0.25 or more gives 1; a dot of 0
        // gives 0.35 / 0.6, about 0.58.
        return (float) Math.clamp((dot + 0.35D) / 0.6D, 0.0D, 1.0D);
    }

    private static void drawHalos(
            VertexConsumer out, PoseStack.Pose pose,
            SnowDrakeEntity drake, State state, double now, Vec3 cam,
            Vector3f left, Vector3f up) {
        if (!fresh(state, now)) {
            return;
        }
        float level = Math.min(1.3F, state.level + state.flash);
        if (level <= 0.02F) {
            return;
        }
        // Pulse swings between 0.8 and 1.0 over roughly 57 ticks, phase-shifted by entity id.
        double pulse = 0.9D
                + 0.1D * Math.sin(now * 0.11D + drake.getId());
        for (int eye = 0; eye < 2; eye++) {
            float front = facing(state, eye, cam);
            if (front <= 0.01F) {
                continue;
            }
            FrostVisualObservation.halo(true);
            Vec3 at = state.at[eye];
            double distance = at.distanceTo(cam);
            float fade = FrostFx.distanceFade(distance, 40.0D, 96.0D)
                    * front;
            // The halo centre sits 0.22 blocks from the eye toward the camera.
            Vec3 center = at.add(cam.subtract(at).normalize().scale(0.22D));
            // Beyond 18 blocks the sprites grow with distance, e.g. 36 blocks doubles them.
            float grow = (float) Math.max(1.0D, distance / 18.0D);
            float alpha = (float) (level * pulse) * fade;
            // Core alpha is clamped since level with flash can reach 1.3.
            FrostFx.billboard(out, pose, center, 0.20F * grow, 0.0F,
                    left, up, CORE, Math.min(1.0F, alpha), 0, false);
            FrostFx.billboard(out, pose, center, 0.62F * grow, 0.0F,
                    left, up, EYE, alpha * 0.62F, 0, false);
            // The two wide layers scale with level minus 0.3, e.g. 0.7 at level 1.0.
            if (level > 0.5F) {
                FrostFx.billboard(out, pose, center, 1.5F * grow, 0.0F,
                        left, up, EYE, alpha * 0.22F * (level - 0.3F), 0,
                        false);
                FrostFx.billboard(out, pose, center, 3.2F * grow, 0.0F,
                        left, up, HALO, alpha * 0.16F * (level - 0.3F), 0,
                        false);
            }
        }
    }

    private static void drawStreaks(
            VertexConsumer out, PoseStack.Pose pose,
            SnowDrakeEntity drake, State state, double now, Vec3 cam) {
        if (!fresh(state, now)) {
            return;
        }
        float level = Math.min(1.3F, state.level + state.flash);
        // Below 0.3 there is no streak, matching the zero point of the alpha ramp.
        if (level <= 0.3F) {
            return;
        }
        for (int eye = 0; eye < 2; eye++) {
            float front = facing(state, eye, cam);
            Vec3 at = state.at[eye];
            Vec3 outward = state.back[eye].subtract(at);
            if (outward.lengthSqr() < 1.0E-8D) {
                continue;
            }
            // Alpha ramps from 0 at level 0.3 to 1 at 1.0; facing only dims it down to 35%.
            float alpha = (level - 0.3F) / 0.7F
                    * (0.35F + 0.65F * front)
                    * FrostFx.distanceFade(
                    at.distanceTo(cam), 40.0D, 96.0D);
            // Length wobbles between 1.05 and 1.65 over about 90 ticks, the eyes two radians
            // apart.
            double length = 1.35D + 0.3D * Math.sin(now * 0.07D + eye * 2);
            // The streak starts slightly behind the eye, 16% of its length, and the bright core
            // runs only to half length.
            Vec3 start = at.subtract(
                    outward.normalize().scale(length * 0.16D));
            Vec3 end = at.add(outward.normalize().scale(length));
            FrostFx.streak(out, pose, start, end, 0.30F, cam, EYE,
                    alpha * 0.85F);
            FrostFx.streak(out, pose, start,
                    at.add(outward.normalize().scale(length * 0.5D)),
                    0.09F, cam, CORE, alpha);
        }
    }

    private static void drawTrails(
            VertexConsumer out, PoseStack.Pose pose,
            State state, double now, Vec3 cam) {
        // Needs at least two samples to form a segment, plus the same level and freshness rules as
        // the other layers.
        if (state.trail.size() < 2 || state.level < 0.45F
                || !fresh(state, now)) {
            return;
        }
        // Readiness ramps from 0 at level 0.45 to 1 at 0.90.
        float readiness = Math.min(1.0F,
                (state.level - 0.45F) / 0.45F);
        for (int eye = 0; eye < 2; eye++) {
            float front = 0.45F + 0.55F * facing(state, eye, cam);
            Vec3 previousPoint = null;
            Vec3 previousSide = null;
            float previousAlpha = 0.0F;
            float previousU = 0.0F;
            // Walks from the newest sample to the oldest, so previous values always belong to the
            // newer neighbour.
            for (int i = state.trail.size() - 1; i >= 0; i--) {
                Sample sample = state.trail.get(i);
                Vec3 point = eye == 0 ? sample.first : sample.second;
                double age = now - sample.time;
                float u = (float) Math.clamp(
                        age / TRAIL_TICKS, 0.0D, 1.0D);
                // Alpha falls with the square of age, and width narrows from 0.16 to 0.032 blocks
                // at the oldest end.
                float alpha = (1.0F - u) * (1.0F - u)
                        * readiness * front;
                float width = 0.16F * (1.0F - u * 0.8F);
                // For the newest point the direction comes from the next older sample; for the
                // others from the newer neighbour.
                Vec3 forward = previousPoint == null
                        ? (i > 0 ? point.subtract(
                        eye == 0
                                ? state.trail.get(i - 1).first
                                : state.trail.get(i - 1).second)
                        : Vec3.ZERO)
                        : previousPoint.subtract(point);
                // Crossing the direction of travel with the view ray makes the ribbon face the
                // camera; if they are parallel, the previous side or a vertical one is reused.
                Vec3 side = forward.cross(point.subtract(cam));
                if (side.lengthSqr() < 1.0E-10D) {
                    side = previousSide == null
                            ? new Vec3(0.0D, width * 0.5D, 0.0D)
                            : previousSide;
                } else {
                    side = side.normalize().scale(width * 0.5D);
                }
                // Points under 0.001 blocks from the newer neighbour add no quad but still become
                // the new neighbour.
                if (previousPoint != null
                        && previousPoint.distanceToSqr(point)
                        > 1.0E-6D) {
                    // Texture U repeats along the ribbon: age fraction 0..1 maps to 0..2.5.
                    float aheadU = previousU * 2.5F;
                    float behindU = u * 2.5F;
                    // Four corners in order around the quad: newer edge, then this point's edge in
                    // reverse.
                    corner(out, pose,
                            previousPoint.subtract(previousSide),
                            aheadU, 0.0F, previousAlpha);
                    corner(out, pose,
                            previousPoint.add(previousSide),
                            aheadU, 1.0F, previousAlpha);
                    corner(out, pose, point.add(side), behindU, 1.0F, alpha);
                    corner(out, pose, point.subtract(side), behindU, 0.0F,
                            alpha);
                }
                previousPoint = point;
                previousSide = side;
                previousAlpha = alpha;
                previousU = u;
            }
        }
    }

    private static void corner(
            VertexConsumer out, PoseStack.Pose pose, Vec3 point,
            float u, float v, float alpha) {
        // The fixed colour is EYE as floats (0x6F, 0xE8 and 0xFF over 255); only alpha varies,
        // clamped to 0..1.
        out.addVertex(pose, (float) point.x, (float) point.y, (float) point.z)
                .setUv(u, v)
                .setColor(0.43529412F, 0.9098039F, 1.0F,
                        Math.clamp(alpha, 0.0F, 1.0F));
    }
}
