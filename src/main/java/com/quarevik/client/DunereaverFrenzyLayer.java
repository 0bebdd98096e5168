/*
 * Runs once per frame for the head bone of a living, visible Dunereaver and records the mouth's
 * world position into the shared frenzy state. For frenzied alpha mobs it also draws each eye in
 * the head's pose space as a glowing cell grid plus three wavering flame wicks, and samples each
 * eye socket's world position into the trail histories that DunereaverFrenzyEffects draws. Between
 * ticks 31 and 48 of an ENRAGE action it adds one wave per 5-tick pulse and rings the mouth with
 * five flame lanes. World positions come from the renderer's worldTransform, while drawing uses
 * the bone pose stack directly.
 */
package com.quarevik.client;

import com.quarevik.client.vfx.VfxRenderTypes;
import com.quarevik.entity.DunereaverAction;
import com.quarevik.entity.DunereaverEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public final class DunereaverFrenzyLayer extends GeoRenderLayer<DunereaverEntity> {
    /**
     * Held with its concrete type to reach worldTransform and the model's jaw bone.
     */
    private final DunereaverRenderer owner;

    public DunereaverFrenzyLayer(DunereaverRenderer renderer) {
        super(renderer);
        owner = renderer;
    }

    @Override
    public void renderForBone(PoseStack poses, DunereaverEntity entity, GeoBone bone, RenderType type,
            MultiBufferSource buffers, VertexConsumer ignored, float partial, int light, int overlay) {
        if (!entity.isAlive() || entity.isInvisible() || bone.isHidden()) return;
        // Drawn once, in the head bone's pose; the jaw's opening only tilts the mouth direction.
        if (!bone.getName().equals("head")) return;

        double time = entity.level().getGameTime() + (double) partial;
        // Animation phase advances 0.16 per tick and drives flicker and wick motion.
        double phase = (entity.tickCount + partial) * 0.16;
        DunereaverFrenzyEffects.State state = DunereaverFrenzyEffects.state(entity);
        // Maps head-space points into world space through point().
        Matrix4f world = owner.worldTransform(poses, entity, partial);
        // Half the jaw's opening angle tips the mouth's forward direction downward.
        double halfJaw = owner.getGeoModel().getBone("jaw")
            .map(jaw -> Math.abs(jaw.getRotX()) * .5).orElse(0.0);
        // Unit vector along -Z tilted down; e.g. a jaw rotX of 0.6 gives halfJaw 0.3 and forward ≈
        // (0, -0.296, -0.955).
        Vec3 forward = new Vec3(0, -Math.sin(halfJaw), -Math.cos(halfJaw));
        // The fixed head-space point is pushed 42/64 along forward, so an opening jaw lowers the
        // mouth point.
        Vec3 mouthLocal = new Vec3(0, 21.0 / 16.0, -110.0 / 64.0).add(forward.scale(42.0 / 64.0));
        Vec3 mouth = point(world, mouthLocal);
        state.mouth(time, mouth);

        float anger = Math.max(entity.rage(), entity.revenge());
        boolean eyes = entity.isAlpha() && entity.isFrenzied();
        // Everything below, including the enrage waves, needs an alpha in frenzy.
        if (!eyes) return;
        VertexConsumer out = buffers.getBuffer(VfxRenderTypes.GLOW);
        // side -1 maps to eyes[0] and lands at +x, because the translation uses -side.
        for (int side : new int[] {-1, 1}) {
            // Move to each eye socket, turned 27 degrees inward.
            poses.pushPose();
            poses.translate(-side * 4.13 / 16.0, 24.55 / 16.0, -32.65 / 16.0);
            poses.mulPose(Axis.YP.rotationDegrees(-side * 27.0f));
            // Small sideways nudge along the socket's own X axis.
            poses.translate(-side * .22 / 16.0, 0, 0);
            // The socket origin in world space is sampled into that eye's trail each frame.
            Vec3 anchor = point(owner.worldTransform(poses, entity, partial), Vec3.ZERO);
            state.eyes[side < 0 ? 0 : 1].sample(time, anchor);
            eyeCore(out, poses, phase, side);
            // Three wicks of 9 segments each; wick index shifts the base along z and lengthens and
            // spreads the flame.
            for (int wick = 0; wick < 3; wick++) {
                Vec3 last = new Vec3(-side * .008, 0, wick * .012 - .012);
                double lastWidth = .034;
                for (int step = 1; step <= 9; step++) {
                    double u = step / 9.0;
                    // E.g. anger 1 on wick 2 gives 0.24 + 0.21 + 0.11 = 0.56.
                    double length = .24 + anger * .21 + wick * .055;
                    Vec3 p = new Vec3(
                        -side * (.018 + u * .075),
                        u * length + Math.sin(u * 9.0 - phase * 2.2 + wick) * .035 * u,
                        u * (.18 + wick * .08) + Math.sin(u * 8.0 - phase * 2.0 + wick * 2) * .035 * u);
                    // Width swells mid-flame and tapers to nothing at the tip.
                    double width = (.025 + anger * .014) * Math.sin(Math.PI * u) * (1.0 - u * .6);
                    // Each segment starts at the previous segment's end and width (0.034 at the
                    // base), so the wick is continuous.
                    flame(out, poses, last, p, lastWidth, width, .25f + wick * .13f, .92f);
                    last = p;
                    lastWidth = width;
                }
            }
            poses.popPose();
        }

        if (entity.getAction() == DunereaverAction.ENRAGE) {
            // A new action start means a new enrage, so the pulse counter resets and the first
            // pulse spawns a wave.
            if (state.action != entity.getActionStart()) {
                state.action = entity.getActionStart();
                state.pulse = -1;
            }
            double age = entity.actionTick() + partial;
            if (age >= 31.0 && age <= 48.0) {
                // Ages 31 to 48 give pulses 0 to 3, e.g. age 40 gives pulse 1, so at most four
                // waves per enrage.
                int pulse = (int) ((age - 31.0) / 5.0);
                // forward mapped to world space and normalized, so the wave follows the head's
                // rotation and jaw tilt.
                Vec3 direction = point(world, mouthLocal.add(forward)).subtract(mouth).normalize();
                // Every 5-tick pulse spawns one wave; five flame lanes ring the mouth meanwhile.
                if (pulse != state.pulse) {
                    state.pulse = pulse;
                    state.waves.add(new DunereaverFrenzyEffects.Wave(time, mouth, direction));
                }
                for (int i = 0; i < 5; i++) {
                    // Five lanes 72 degrees apart, rotated over time by phase; spread is
                    // perpendicular to forward, so the lanes ring the mouth axis.
                    double a = Math.PI * 2.0 * i / 5.0 + phase;
                    Vec3 spread = new Vec3(
                        Math.cos(a) * .18,
                        Math.sin(a) * Math.cos(halfJaw) * .18,
                        -Math.sin(a) * Math.sin(halfJaw) * .18);
                    Vec3 end = mouthLocal.add(forward.scale(.55)).add(spread);
                    // Thin tapering flames from 0.018 down to 0.002.
                    flame(out, poses, mouthLocal, end, .018, .002, .85f, .75f);
                }
            }
        }
    }

    /**
     * Transforms the point as a position, so translation applies.
     */
    private static Vec3 point(Matrix4f matrix, Vec3 p) {
        Vector3f v = matrix.transformPosition(p.toVector3f());
        return new Vec3(v.x, v.y, v.z);
    }

    /**
     * 52 cells (4, 6, 8, 8, 8, 8, 6, 4) lie in the socket's YZ plane at x = -side * 0.003,
     * spanning about 0.164 in y.
     */
    private static void eyeCore(VertexConsumer out, PoseStack poses, double phase, int side) {
        // A rounded 8-row grid of glowing cells, hottest at the centre; the phase flickers the colour.
        int[] widths = {4, 6, 8, 8, 8, 8, 6, 4};
        double cell = 0.0205;
        for (int row = 0; row < widths.length; row++) {
            int width = widths[row];
            for (int col = 0; col < width; col++) {
                double centerRow = row - 4;
                double y = centerRow * cell;
                double z = (col - width * .5) * cell;
                // Distance of the cell centre from the grid centre, in units of 0.083; e.g. a
                // top-row edge cell gives about 0.94, so heat is about 0.06 and green about 0.23
                // before flicker.
                double radius = Math.hypot((y + cell * .5) / 0.083, (z + cell * .5) / 0.083);
                double heat = Math.max(0.0, 1.0 - radius);
                float green = (float) (.19 + .66 * heat + .055 * Math.sin(phase * 2.7 + row * .8 + col * .5));
                float blue = (float) (.015 + .36 * heat * heat);
                for (Vec3 p : new Vec3[] {
                    new Vec3(0, y, z), new Vec3(0, y + cell, z),
                    new Vec3(0, y + cell, z + cell), new Vec3(0, y, z + cell)
                }) out.addVertex(poses.last(), (float) (-side * .003), (float) p.y, (float) p.z)
                    .setColor(1f, green, blue, 1f);
            }
        }
    }

    /**
     * Four crossed strips: a wide faint halo, the main body tinted by green, a strip in the
     * perpendicular plane, and a thin bright core.
     */
    private static void flame(VertexConsumer out, PoseStack poses, Vec3 a, Vec3 b,
                              double fromWidth, double toWidth, float green, float alpha) {
        Vec3 tangent = b.subtract(a).normalize();
        // Falls back to straight up when the segment runs along X.
        Vec3 normal = tangent.cross(new Vec3(1, 0, 0)).normalize();
        if (normal.lengthSqr() < .1) normal = new Vec3(0, 1, 0);
        // A second axis perpendicular to both the segment and normal gives the crossed plane.
        Vec3 across = tangent.cross(normal).normalize();
        strip(out, poses, a, b, normal, fromWidth * 1.7, toWidth * 1.7, 1f, .065f, .010f, alpha * .16f);
        strip(out, poses, a, b, normal, fromWidth, toWidth, 1f, green, .035f, alpha);
        strip(out, poses, a, b, across, fromWidth * .65, toWidth * .65, 1f, green + .10f, .055f, alpha * .70f);
        strip(out, poses, a, b, normal, fromWidth * .27, toWidth * .27, 1f, .91f, .43f, alpha * .90f);
    }

    /**
     * Tapered quad fixed in pose space, unlike the camera-facing strand; widths are half-widths
     * along normal at each end.
     */
    private static void strip(VertexConsumer out, PoseStack poses, Vec3 a, Vec3 b, Vec3 normal,
                              double fromWidth, double toWidth, float r, float g, float blue, float alpha) {
        Vec3 first = normal.scale(fromWidth), last = normal.scale(toWidth);
        for (Vec3 p : new Vec3[] {a.add(first), b.add(last), b.subtract(last), a.subtract(first)}) out
            .addVertex(poses.last(), (float) p.x, (float) p.y, (float) p.z).setColor(r, g, blue, alpha);
    }
}
