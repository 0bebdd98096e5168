/*
 * Records frost ribbon samples from bone world positions while a strike window is open and draws
 * them in world space. The per-render call path runs through sample, which asks striking which
 * ribbon keys ("_L", "_R", "tail") are open. It then reads claw/paw or tail5/tail6 world
 * positions, which track makes available, and feeds one RibbonTrail per drake per key. Separately,
 * render runs at the AFTER_PARTICLES stage, prunes trails of removed or other-level drakes, and
 * draws every live ribbon twice, a soft pass then a glow pass. Both static maps are keyed weakly
 * by entity, and clear empties both.
 */
package com.quarevik.client;

import com.quarevik.QuareVik;
import com.quarevik.client.frost.FrostRenderTypes;
import com.quarevik.client.vfx.RibbonTrail;
import com.quarevik.entity.SnowDrakeAction;
import com.quarevik.entity.SnowDrakeEntity;
import com.quarevik.entity.SnowDrakeMotion;
import com.quarevik.forge.client.RenderBridge;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3d;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

/**
 * Frost ribbons left behind the drake's front claws and tail tip while a
 * strike window is open. Samples are taken from the tracked bone positions
 * after each render and drawn in world space after particles, once as a
 * soft body and once as a glow.
 */
final class SnowDrakeTrails {
    private static final ResourceLocation SLASH = QuareVik.id("textures/effect/frost/slash.png");

    // Ribbon lifetimes, in ticks.
    private static final double LIFE = 6.0;
    /**
     * Tail ribbons are built with this value and claw ribbons with LIFE, so the two can be tuned
     * apart.
     */
    private static final double TAIL_LIFE = 6.0;
    // Tip speed per tick below which a ribbon end counts as resting and adds no sample.
    private static final double SWEEP = 0.16;

    /**
     * Per drake, one ribbon per active key; weak keys let an entity that is no longer referenced
     * drop out without explicit cleanup.
     */
    private static final Map<SnowDrakeEntity, Map<String, RibbonTrail>> TRAILS = new WeakHashMap<>();
    /**
     * Tip position from the previous sample call, per key; it feeds the per-frame speed check in
     * sample and is cleared whenever no window is open, so each new window starts without history.
     */
    private static final Map<SnowDrakeEntity, Map<String, Vec3>> LAST_TIP = new WeakHashMap<>();

    private SnowDrakeTrails() {}

    /** Drops all ribbons and tip history. */
    static void clear() {
        TRAILS.clear();
        LAST_TIP.clear();
    }

    /**
     * Which ribbons may draw this frame. "_L"/"_R" are the front claw
     * ribbons, "tail" is the tail ribbon. Most actions use fixed windows on
     * the clip clock; the remaining claw strikes open from the clip's
     * "strike" phase (or four ticks before the first hit) until two ticks
     * after the first hit's contact.
     */
    static List<String> striking(SnowDrakeEntity drake, float partial) {
        SnowDrakeAction action = drake.getAction();
        // t is in clip ticks; for example ULT_SNATCH at t = 10 falls inside 7..14 and returns both
        // claw keys.
        double t = drake.clipClock(drake.clipAge(partial));
        List<String> sides = List.of("_L", "_R");
        List<String> tail = List.of("tail");
        if (action == SnowDrakeAction.ULT_RAKE_L || action == SnowDrakeAction.ULT_RAKE_R)
            return t >= 13 && t <= 22 ? sides : List.of();
        if (action == SnowDrakeAction.ULT_SNATCH)
            return t >= 7 && t <= 14 ? sides : List.of();
        if (action == SnowDrakeAction.ULT_FLIP)
            return t >= 15 && t <= 25 ? tail : List.of();
        if (action == SnowDrakeAction.PIVOT_CLAW_L || action == SnowDrakeAction.PIVOT_CLAW_R)
            return t >= 4 && t <= 12 ? sides : List.of();
        if (action == SnowDrakeAction.TAIL_SWEEP_L || action == SnowDrakeAction.TAIL_SWEEP_R)
            return t >= 13 && t <= 24 ? tail : List.of();
        if (action == SnowDrakeAction.TAIL_SLAM_L || action == SnowDrakeAction.TAIL_SLAM_R)
            return t >= 15 && t <= 23 ? tail : List.of();
        if (action == SnowDrakeAction.HIP_CHECK_L || action == SnowDrakeAction.HIP_CHECK_R)
            return t >= 6 && t <= 16 ? tail : List.of();
        if (action == SnowDrakeAction.ICE_RING)
            return t >= 8 && t <= 25 ? tail : List.of();
        if (action == SnowDrakeAction.TAIL_SWEEP_L || action == SnowDrakeAction.TAIL_SWEEP_R)
            return tail;
        // Actions not handled above take their side from this switch; ICE_RAISE uses the "both"
        // marker, which maps to both claw keys on return.
        String side;
        switch (action) {
            case ICE_SMASH_L, SLAM_L, ICE_RAISE_L, ICE_STAMP_L -> side = "_L";
            case SLAM_R, ICE_RAISE_R -> side = "_R";
            case ICE_RAISE -> side = "both";
            default -> side = null;
        }
        if (side == null) return List.of();
        SnowDrakeMotion.Clip clip = action.clip();
        if (clip == null || clip.hits().isEmpty()) return List.of();
        int contact = clip.hits().getFirst().contact();
        int[] strike = clip.phases().get("strike");
        // Example: first contact at 10 with no "strike" phase gives a window of 6..12; a "strike"
        // phase starting at 8 moves the start to 7.
        int from = strike != null ? strike[0] - 1 : contact - 4;
        if (t < from || t > contact + 2) return List.of();
        return side.equals("both") ? sides : List.of(side);
    }

    /**
     * Enables matrix tracking only on the six bones that sample reads, so their world positions
     * are filled in; bones the model lacks are skipped by ifPresent.
     */
    static void track(BakedGeoModel model) {
        // Only the bones the ribbons read.
        for (String name : new String[] {
                "front_claw2_L", "front_paw_L",
                "front_claw2_R", "front_paw_R",
                "tail5", "tail6" }) {
            model.getBone(name).ifPresent(bone -> bone.setTrackingMatrices(true));
        }
    }

    static void sample(SnowDrakeEntity drake, BakedGeoModel model, float partial) {
        List<String> active = striking(drake, partial);
        if (active.isEmpty()) {
            LAST_TIP.remove(drake);
            return;
        }

        // Same game-time-plus-partial clock that render uses for fading, so sample times and fade
        // ages line up.
        double time = drake.level().getGameTime() + (double) partial;
        Map<String, RibbonTrail> mine = TRAILS.computeIfAbsent(drake, owner -> new HashMap<>());
        Map<String, Vec3> lastTip = LAST_TIP.computeIfAbsent(drake, owner -> new HashMap<>());

        for (String key : active) {
            Vec3 tip, pivot;
            if (key.equals("tail")) {
                Optional<GeoBone> tipBone = model.getBone("tail6");
                Optional<GeoBone> prevBone = model.getBone("tail5");
                if (tipBone.isEmpty() || prevBone.isEmpty()) continue;
                Vector3d end = tipBone.get().getWorldPosition();
                Vector3d before = prevBone.get().getWorldPosition();
                Vec3 joint = new Vec3(end.x, end.y, end.z);
                Vec3 back = new Vec3(before.x, before.y, before.z);
                // No bone sits at the tail's free end, so extend the last segment past tail6.
                tip = joint.add(joint.subtract(back).scale(1.25));
                pivot = joint;
            } else {
                Optional<GeoBone> tipBone = model.getBone("front_claw2" + key);
                Optional<GeoBone> baseBone = model.getBone("front_paw" + key);
                if (tipBone.isEmpty() || baseBone.isEmpty()) continue;
                Vector3d claw = tipBone.get().getWorldPosition();
                Vector3d wrist = baseBone.get().getWorldPosition();
                tip = new Vec3(claw.x, claw.y, claw.z);
                pivot = new Vec3(wrist.x, wrist.y, wrist.z);
            }

            // The new tip is stored even when the sample below is skipped, so the next frame
            // measures speed from this frame.
            Vec3 prev = lastTip.put(key, tip);
            RibbonTrail ribbon = mine.computeIfAbsent(key, k -> new RibbonTrail(k.equals("tail") ? TAIL_LIFE : LIFE));
            RibbonTrail.Sample last = ribbon.head();
            // Ticks since the ribbon's newest sample; 1.0 when the ribbon is empty, and floored at
            // 0.001 so the division below cannot be by zero.
            double elapsed = last == null ? 1.0 : Math.max(0.001, time - last.time());
            // A tip that has barely moved since the last frame and the last sample adds nothing.
            if (prev != null && prev.distanceTo(tip) / Math.max(elapsed, 0.05) < SWEEP
                    && (last == null || last.tip().distanceTo(tip) / elapsed < SWEEP)) continue;
            ribbon.sample(time, tip, pivot);
        }
    }

    static void render(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Trails are drawn only at this stage, and nothing happens without a level or any stored
        // ribbon.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || mc.level == null || TRAILS.isEmpty()) {
            return;
        }
        double time = mc.level.getGameTime() + (double) mc.getTimer().getGameTimeDeltaPartialTick(false);
        // Drops drakes that are removed or belong to another level before drawing; LAST_TIP is
        // left to its weak keys.
        TRAILS.entrySet().removeIf(entry -> entry.getKey().isRemoved() || entry.getKey().level() != mc.level);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        Vec3 camera = event.getCamera().getPosition();
        PoseStack poses = RenderBridge.pose(event);

        // Each pass ends its batch before the next buffer is fetched, so all soft geometry is
        // flushed ahead of the glow geometry.
        VertexConsumer body = buffers.getBuffer(FrostRenderTypes.soft(SLASH));
        for (Map.Entry<SnowDrakeEntity, Map<String, RibbonTrail>> drake : TRAILS.entrySet()) {
            for (Map.Entry<String, RibbonTrail> trail : drake.getValue().entrySet()) {
                ribbon(body, poses.last(), camera, time, trail.getValue(), false, false);
            }
        }
        buffers.endBatch(FrostRenderTypes.soft(SLASH));

        VertexConsumer light = buffers.getBuffer(FrostRenderTypes.glow(SLASH));
        for (Map.Entry<SnowDrakeEntity, Map<String, RibbonTrail>> drake : TRAILS.entrySet()) {
            // Inside the frost fog the glow peak alpha rises from 0.55 to 0.95.
            boolean fog = DrakeFrostFogClient.inside(drake.getKey());
            for (Map.Entry<String, RibbonTrail> trail : drake.getValue().entrySet()) {
                ribbon(light, poses.last(), camera, time, trail.getValue(), true, fog);
            }
        }
        buffers.endBatch(FrostRenderTypes.glow(SLASH));
    }

    /**
     * Emits one quad per consecutive pair of live samples, with base at v = 0 and tip at v = 1.
     * Alpha is fade times peak, and u is how far that end has faded; for example, peak 0.8 and
     * fade 0.5 give alpha 0.4 and u = 0.5.
     */
    private static void ribbon(VertexConsumer out, PoseStack.Pose pose, Vec3 cam, double time, RibbonTrail trail,
                               boolean glow, boolean fog) {
        List<RibbonTrail.Sample> points = trail.live(time);
        // A single sample has no segment to draw.
        if (points.size() < 2) return;
        float r = glow ? 0.45F : 0.93F;
        float g = glow ? 0.88F : 0.97F;
        float b = 1.0F;
        float peak = glow ? (fog ? 0.95F : 0.55F) : 0.8F;
        for (int i = 1; i < points.size(); i++) {
            RibbonTrail.Sample older = points.get(i - 1);
            RibbonTrail.Sample newer = points.get(i);
            float olderAlpha = (float) trail.fade(time - older.time()) * peak;
            float newerAlpha = (float) trail.fade(time - newer.time()) * peak;
            // Segments whose two ends are both close to invisible are skipped.
            if (olderAlpha <= 0.003F && newerAlpha <= 0.003F) continue;
            float olderU = 1.0F - olderAlpha / Math.max(peak, 0.001F);
            float newerU = 1.0F - newerAlpha / Math.max(peak, 0.001F);
            vertex(out, pose, older.base(), cam, olderU, 0.0F, r, g, b, olderAlpha, glow);
            vertex(out, pose, older.tip(), cam, olderU, 1.0F, r, g, b, olderAlpha, glow);
            vertex(out, pose, newer.tip(), cam, newerU, 1.0F, r, g, b, newerAlpha, glow);
            vertex(out, pose, newer.base(), cam, newerU, 0.0F, r, g, b, newerAlpha, glow);
        }
    }

    private static void vertex(VertexConsumer out, PoseStack.Pose pose, Vec3 p, Vec3 cam, float u, float v,
                               float r, float g, float b, float a, boolean glow) {
        // Positions are offset by the camera position because the samples are in world coordinates
        // and the pose comes from the level render event.
        VertexConsumer vertex = out.addVertex(pose, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
                .setUv(u, v).setColor(r, g, b, a);
        // Only the soft pass sets a light value; the glow pass leaves it unset.
        if (!glow) {
            // Full brightness.
            vertex.setLight(15728880);
        }
    }
}
