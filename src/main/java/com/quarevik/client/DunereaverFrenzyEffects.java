/*
 * Keeps per-Dunereaver frenzy state in a weak map: two eye trail histories, a wave list, the last
 * enrage action and pulse, and a timestamped mouth position, all filled each frame by
 * DunereaverFrenzyLayer through state(). render runs on the after-particles stage. It drops
 * entries whose mob is removed or in another level, and wipes trails and waves of mobs that are
 * dead, invisible or not frenzied. It then draws eye trails as fading, rising segments and waves
 * as expanding rings moving along their direction, batching everything into the GLOW buffer and
 * flushing once at the end.
 */
package com.quarevik.client;

import com.quarevik.client.vfx.VfxRenderTypes;
import com.quarevik.entity.DunereaverEntity;
import com.quarevik.forge.client.RenderBridge;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

/**
 * Frenzy afterimages and waves are recorded in world space so they stay in place while the
 * camera moves. They are cleared once their Dunereaver stops being a visible, frenzied mob.
 */
public final class DunereaverFrenzyEffects {
    /**
     * A trail segment fades to zero once its newer point is this many ticks old.
     */
    private static final double AFTERIMAGE_TICKS = 12.0;
    /**
     * Wave lifetime in ticks; progress runs from 0 to 1 over this span and older waves are
     * removed.
     */
    private static final double WAVE_TICKS = 15.0;

    /**
     * Per-mob state; eyes[0] is the side -1 eye and eyes[1] the side 1 eye, and action and pulse
     * start at -1 so the first enrage and its first pulse both count as new.
     */
    static final class State {
        final DunereaverTrailHistory[] eyes = {
            new DunereaverTrailHistory(), new DunereaverTrailHistory()
        };
        final List<Wave> waves = new ArrayList<>();
        long action = -1L;
        int pulse = -1;
        private Vec3 mouth;
        private double mouthTime;

        void mouth(double time, Vec3 at) {
            mouth = at;
            mouthTime = time;
        }

        /**
         * Returns null if no mouth was ever recorded or the record is over 2 ticks old, e.g.
         * recorded at 100.0 and queried at 102.5.
         */
        Vec3 mouth(double now) {
            return mouth == null || now - mouthTime > 2.0 ? null : mouth;
        }
    }

    /**
     * born is game time plus partial tick; the centre travels progress * 4.6 blocks along
     * direction, which the layer normalizes before creating the wave.
     */
    record Wave(double born, Vec3 origin, Vec3 direction) {}

    /**
     * Weak keys let an entity be collected without this map holding it.
     */
    private static final Map<DunereaverEntity, State> STATES = new WeakHashMap<>();

    static State state(DunereaverEntity entity) {
        return STATES.computeIfAbsent(entity, ignored -> new State());
    }

    public static void clear() {
        STATES.clear();
    }

    public static void render(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || mc.level == null) return;
        // Same clock as the layer's sampling (game time plus partial tick), so point and wave ages
        // line up.
        double time = mc.level.getGameTime() + (double) Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer out = buffers.getBuffer(VfxRenderTypes.GLOW);
        PoseStack poses = RenderBridge.pose(event);
        // Prune before the loop so the loop itself never changes the map's keys.
        STATES.entrySet().removeIf(e -> e.getKey().isRemoved() || e.getKey().level() != mc.level);
        for (Map.Entry<DunereaverEntity, State> entry : STATES.entrySet()) {
            DunereaverEntity entity = entry.getKey();
            State state = entry.getValue();
            // The entry is kept but its history is emptied, so a renewed frenzy starts fresh
            // trails instead of joining old positions.
            if (!entity.isAlive() || entity.isInvisible() || !entity.isFrenzied()) {
                state.waves.clear();
                for (DunereaverTrailHistory eye : state.eyes) eye.clear();
                continue;
            }
            float anger = Math.max(entity.rage(), entity.revenge());
            for (DunereaverTrailHistory eye : state.eyes) {
                // Consecutive points are joined pairwise; fewer than two points draw nothing.
                List<DunereaverTrailHistory.Point> points = eye.visible(time);
                for (int i = 1; i < points.size(); i++) {
                    DunereaverTrailHistory.Point pa = points.get(i - 1);
                    DunereaverTrailHistory.Point pb = points.get(i);
                    // Older points drift upward; the lift is applied only when drawing, the
                    // recorded history keeps its original positions.
                    double age = time - pb.time();
                    // Worked example: a 6-tick-old point gives (1 - 0.5)^1.5 ≈ 0.354, and 12 or
                    // more ticks gives 0.
                    double fade = Math.pow(Math.max(0.0, 1.0 - age / AFTERIMAGE_TICKS), 1.5);
                    // Lift is 0.009 blocks per tick of age, e.g. a point 10 ticks old is raised
                    // 0.09.
                    Vec3 a = pa.position().add(0.0, (time - pa.time()) * 0.009, 0.0);
                    Vec3 b = pb.position().add(0.0, age * 0.009, 0.0);
                    // Skips nearly coincident points (under about 0.009 blocks apart) to avoid
                    // degenerate quads.
                    if (a.distanceToSqr(b) < 8.0e-5) continue;
                    // At full fade and anger 1 the width is 0.053; three passes then draw a wide
                    // faint halo, the main body and a thin bright core.
                    double width = (0.026 + 0.027 * anger) * fade;
                    strand(out, poses, a, b, camera, width * 2.1, 1f, 0.060f, 0.015f, (float) (fade * 0.20));
                    strand(out, poses, a, b, camera, width, 1f, 0.180f, 0.025f, (float) (fade * 0.82));
                    strand(out, poses, a, b, camera, width * 0.30, 1f, 0.770f, 0.310f, (float) (fade * 0.80));
                }
            }
            state.waves.removeIf(w -> time - w.born() > WAVE_TICKS);
            for (Wave wave : state.waves) {
                double age = time - wave.born();
                // A wave stamped after this frame's time is skipped until the clock reaches it.
                if (age < 0) continue;
                double progress = age / WAVE_TICKS;
                // Radius grows from 0.18 to 2.88; at progress 0.5 it is 1.53 with the centre 2.3
                // blocks out.
                double radius = 0.18 + progress * 2.70;
                Vec3 center = wave.origin().add(wave.direction().scale(progress * 4.60));
                Vec3 right = wave.direction().cross(new Vec3(0, 1, 0)).normalize();
                // For a vertical direction the cross product with up is zero and normalizes to
                // zero, so X is used instead.
                if (right.lengthSqr() < 0.1) right = new Vec3(1, 0, 0);
                Vec3 up = right.cross(wave.direction()).normalize();
                // Opacity is 0.68 at birth and 0 at expiry; at progress 0.5 it is about 0.224.
                float opacity = (float) (0.68 * Math.pow(1.0 - progress, 1.60));
                // 36 chords of 10 degrees each close the ring.
                for (int i = 0; i < 36; i++) {
                    double aa = Math.PI * i / 18.0;
                    double ab = Math.PI * (i + 1) / 18.0;
                    Vec3 a = center.add(right.scale(Math.cos(aa) * radius)).add(up.scale(Math.sin(aa) * radius));
                    Vec3 b = center.add(right.scale(Math.cos(ab) * radius)).add(up.scale(Math.sin(ab) * radius));
                    strand(out, poses, a, b, camera, 0.26 + 0.22 * (1.0 - progress), 1f, 0.450f, 0.120f, opacity * 0.20f);
                    strand(out, poses, a, b, camera, 0.055 + 0.060 * (1.0 - progress), 1f, 0.710f, 0.350f, opacity);
                    strand(out, poses, a, b, camera, 0.018, 1f, 0.960f, 0.780f, opacity);
                }
            }
        }
        buffers.endBatch(VfxRenderTypes.GLOW);
    }

    /**
     * Builds a ribbon quad whose side vector is perpendicular to both the segment and the view
     * ray, so it faces the camera; width is the offset on each side.
     */
    private static void strand(VertexConsumer out, PoseStack poses, Vec3 a, Vec3 b, Vec3 camera,
                               double width, float r, float g, float blue, float alpha) {
        Vec3 tangent = b.subtract(a);
        Vec3 toEye = camera.subtract(a.add(b).scale(0.5));
        Vec3 side = tangent.cross(toEye).normalize().scale(width);
        // A zero-length segment or one pointing at the camera gives a zero side vector and is
        // skipped.
        if (side.lengthSqr() < 1.0e-10) return;
        for (Vec3 p : new Vec3[] {a.add(side), b.add(side), b.subtract(side), a.subtract(side)}) {
            // Vertices are made camera-relative before the pose matrix is applied.
            p = p.subtract(camera);
            out.addVertex(poses.last(), (float) p.x, (float) p.y, (float) p.z)
                .setColor(r, g, blue, alpha);
        }
    }
}
