/*
 * Draws a crystal scorpion's beam in offsets from the scorpion's interpolated position, and draws
 * nothing in the IDLE and RECOVER stages. Outside FIRE it draws one camera-facing cap at the beam
 * origin that grows as the charge progresses. In FIRE it draws two textured tubes along the beam,
 * a wide scrolling outer layer and a narrower reverse-scrolling inner one, plus a cap at each end.
 * render builds two unit vectors perpendicular to the beam axis and passes them to tube, which
 * cuts the beam into segments and rings of quads. tube and billboard both emit every vertex
 * through vertex at full light.
 */
package com.quarevik.client;

import com.quarevik.QuareVik;
import com.quarevik.combat.ScorpionBeamController;
import com.quarevik.entity.CrystalScorpionEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

final class CrystalBeamVisual {
    private static final ResourceLocation CORE =
            QuareVik.id("textures/effect/crystal_beam_core.png");
    private static final ResourceLocation FLOW =
            QuareVik.id("textures/effect/crystal_beam_flow.png");
    private static final ResourceLocation CAP =
            QuareVik.id("textures/effect/crystal_beam_cap.png");

    private CrystalBeamVisual() {
    }

    static void render(CrystalScorpionEntity scorpion, PoseStack poseStack,
            MultiBufferSource buffers, float partialTick) {
        ScorpionBeamController.Stage stage = scorpion.getBeamStage();
        if (stage == ScorpionBeamController.Stage.IDLE
                || stage == ScorpionBeamController.Stage.RECOVER) {
            return;
        }
        // Beam points arrive in world space; subtracting the interpolated entity position turns
        // them into offsets from the entity, the space the rest of render draws in.
        Vec3 entityPosition = scorpion.getPosition(partialTick);
        Vec3 origin = scorpion.getBeamOrigin().subtract(entityPosition);
        Vec3 end = scorpion.getBeamEndpoint().subtract(entityPosition);
        // Non-finite points would reach the vertex buffer, so the whole beam is skipped for that
        // frame.
        if (!finite(origin) || !finite(end)) {
            return;
        }
        Vec3 latestRootDelta = ScorpionBeamPoseHook.latestWorldDelta(scorpion);
        // Only small pose corrections under 0.25 blocks are applied to the origin; a larger or
        // non-finite delta is ignored and the stored origin is used.
        if (finite(latestRootDelta) && latestRootDelta.length() < 0.25) {
            origin = origin.add(latestRootDelta);
        }
        Vec3 axis = end.subtract(origin).normalize();
        // Vec3.normalize returns the zero vector for a near-zero length, so coincident origin and
        // end give lengthSqr 0 and are rejected here.
        if (axis.lengthSqr() < 0.5) {
            return;
        }
        float time = scorpion.tickCount + partialTick;
        // The helper vector must not be near-parallel to the axis or the cross product collapses;
        // a beam pointing straight down (y = -1) uses the x axis instead.
        Vec3 up = Math.abs(axis.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 side = axis.cross(up).normalize();
        // Crossing again gives an up that is exactly perpendicular to both axis and side, so tube
        // rings are circular.
        up = axis.cross(side).normalize();
        if (stage != ScorpionBeamController.Stage.FIRE) {
            // Charge fraction clamped to 1; if chargeTicks returned 30 and 20 ticks had elapsed,
            // 20/40 = 0.5 gives a cap radius of 0.25 + 0.4 = 0.65, and 1.05 at most.
            float charge = Math.min(1f,
                    (scorpion.getBeamElapsed() + partialTick)
                            / (10 + ScorpionBeamController.chargeTicks(scorpion.isPhaseTwo())));
            VertexConsumer cap = buffers.getBuffer(RenderType.entityTranslucentEmissive(CAP));
            billboard(poseStack, cap, origin, 0.25 + charge * 0.80, 220);
            return;
        }
        double radius = 0.90;
        // Pulse varies the outer radius between about 0.869 and 0.932 blocks.
        double pulse = 1.0 + 0.035 * Math.sin(time * 2.4);
        // Outer layer: 8-sided tinted tube, texture scrolling one way.
        tube(poseStack.last(), buffers.getBuffer(RenderType.entityTranslucentEmissive(FLOW)),
                origin, end, side, up, radius * pulse, time * 0.075f, 72, 198, 255, 185, 8);
        // Inner layer: 4-sided white tube at 0.558 radius, scrolling the other way about twice as
        // fast.
        tube(poseStack.last(), buffers.getBuffer(RenderType.entityTranslucentEmissive(CORE)),
                origin, end, side, up, radius * 0.62, -time * 0.16f, 255, 255, 255, 255, 4);
        VertexConsumer cap = buffers.getBuffer(RenderType.entityTranslucentEmissive(CAP));
        billboard(poseStack, cap, origin, radius * 1.65, 245);
        // End cap radius swings between 0.90 × 1.58 and 0.90 × 1.82 blocks.
        billboard(poseStack, cap, end, radius * (1.70 + 0.12 * Math.sin(time * 3.0f)), 245);
    }

    private static void tube(PoseStack.Pose pose, VertexConsumer out, Vec3 from, Vec3 to,
            Vec3 side, Vec3 up, double radius, float scroll, int r, int g, int b, int a,
            int sides) {
        double length = from.distanceTo(to);
        // One slice per 3 blocks, rounded up; a 10-block beam gives 4 slices, and zero length
        // still gives 1.
        int slices = Math.max(1, (int) Math.ceil(length / 3.0));
        for (int slice = 0; slice < slices; slice++) {
            double t0 = slice / (double) slices;
            double t1 = (slice + 1) / (double) slices;
            Vec3 center0 = from.lerp(to, t0);
            Vec3 center1 = from.lerp(to, t1);
            // v advances 0.45 per block so the texture repeats along the beam, and scroll slides
            // it over time.
            float v0 = (float) (t0 * length * 0.45) + scroll;
            float v1 = (float) (t1 * length * 0.45) + scroll;
            for (int face = 0; face < sides; face++) {
                // With 8 sides each face spans 45 degrees.
                double angle0 = Math.PI * 2.0 * face / sides;
                double angle1 = Math.PI * 2.0 * (face + 1) / sides;
                Vec3 offset0 = side.scale(Math.cos(angle0) * radius)
                        .add(up.scale(Math.sin(angle0) * radius));
                Vec3 offset1 = side.scale(Math.cos(angle1) * radius)
                        .add(up.scale(Math.sin(angle1) * radius));
                // Four corners emitted in loop order form one quad between adjacent ring points of
                // two slices.
                vertex(pose, out, center0.add(offset0), 0, v0, r, g, b, a);
                vertex(pose, out, center0.add(offset1), 1, v0, r, g, b, a);
                vertex(pose, out, center1.add(offset1), 1, v1, r, g, b, a);
                vertex(pose, out, center1.add(offset0), 0, v1, r, g, b, a);
            }
        }
    }

    private static void billboard(PoseStack poseStack, VertexConsumer out, Vec3 center,
            double radius, int alpha) {
        poseStack.pushPose();
        poseStack.translate(center.x, center.y, center.z);
        // Rotating by the camera orientation makes the flat quad face the viewer wherever the
        // point sits.
        poseStack.mulPose(Minecraft.getInstance().getEntityRenderDispatcher().cameraOrientation());
        PoseStack.Pose pose = poseStack.last();
        vertex(pose, out, new Vec3(-radius, -radius, 0), 0, 1, 255, 255, 255, alpha);
        vertex(pose, out, new Vec3(radius, -radius, 0), 1, 1, 255, 255, 255, alpha);
        vertex(pose, out, new Vec3(radius, radius, 0), 1, 0, 255, 255, 255, alpha);
        vertex(pose, out, new Vec3(-radius, radius, 0), 0, 0, 255, 255, 255, alpha);
        poseStack.popPose();
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer out, Vec3 position,
            float u, float v, int r, int g, int b, int a) {
        // 15 << 20 | 15 << 4 packs full sky and block light, and every vertex shares one upward
        // normal.
        out.addVertex(pose, (float) position.x, (float) position.y, (float) position.z)
                .setColor(r, g, b, a)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(15 << 20 | 15 << 4)
                .setNormal(pose, 0, 1, 0);
    }

    /**
     * False for null as well as any NaN or infinite component.
     */
    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.x)
                && Double.isFinite(value.y) && Double.isFinite(value.z);
    }
}
