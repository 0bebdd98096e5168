/*
 * Draws the snow drake through GeckoLib at half scale, with a frost-eyes layer and a wide shadow.
 * Each frame, render keeps a per-entity clock so the partial tick never moves backward, then hands
 * over to the GeckoLib pipeline. preRender has the trail and look helpers track the model's bones,
 * and postRender, on the first pass only, samples them and captures a ghost once every bone is
 * posed.
 */
package com.quarevik.client;

import com.quarevik.client.frost.DrakeGhosts;
import com.quarevik.client.frost.DrakeLooks;
import com.quarevik.entity.SnowDrakeEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtil;

public final class SnowDrakeRenderer extends GeoEntityRenderer<SnowDrakeEntity> {
    /**
     * Last drawn time, tickCount plus partial, per drake; weak keys let an entry go once nothing
     * else holds the entity.
     */
    private final Map<SnowDrakeEntity, Double> clocks = new WeakHashMap<>();

    public SnowDrakeRenderer(EntityRendererProvider.Context context) {
        super(context, new SnowDrakeModel());
        this.withScale(0.5F);
        this.shadowRadius = 2.2F;
        this.addRenderLayer(new DrakeFrostEyesLayer(this));
    }

    @Override
    protected float getDeathMaxRotation(SnowDrakeEntity entity) {
        // No death rotation is applied, so the renderer does not tip the model over as it dies.
        return 0F;
    }

    @Override
    public void render(SnowDrakeEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        // A partial that runs backward across frames would rewind the
        // animation clock. Keep going from the last drawn time instead,
        // capped at one tick past the current tick.
        double clock = entity.tickCount + partialTick;
        Double previous = clocks.get(entity);
        // Example: tickCount 100, stored 100.8, new partial 0.3 gives 100.3, so partial becomes
        // min(1.0, 0.8) = 0.8; with stored 102.5 the cap holds it at 1.0.
        if (previous != null && clock < previous) {
            partialTick = (float) Math.min(1.0, previous - entity.tickCount);
        }
        // The adjusted time is stored, so the next frame compares against what was actually drawn.
        clocks.put(entity, (double) entity.tickCount + partialTick);

        // The entity receives the same adjusted partial that GeckoLib animates with below.
        entity.renderPartial(partialTick);
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    public void preRender(PoseStack poseStack, SnowDrakeEntity animatable, BakedGeoModel model,
                          MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                          float partialTick, int packedLight, int packedOverlay, int colour) {
        // The ribbon and eye anchors need their bone matrices tracked this frame.
        SnowDrakeTrails.track(model);
        DrakeLooks.track(model);
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    /**
     * Re-render passes draw the bone's cubes and children directly, without
     * the usual per-bone handling of a first pass.
     */
    @Override
    public void renderRecursively(PoseStack poseStack, SnowDrakeEntity animatable, GeoBone bone,
                                  RenderType renderType,
                                  MultiBufferSource bufferSource, VertexConsumer buffer,
                                  boolean isReRender, float partialTick, int packedLight,
                                  int packedOverlay, int colour) {
        if (!isReRender) {
            super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer,
                    false, partialTick, packedLight, packedOverlay, colour);
            return;
        }
        poseStack.pushPose();
        // Push and pop keep this bone's transform from leaking into its siblings.
        RenderUtil.prepMatrixForBone(poseStack, bone);
        // Passing true tells the buffer check that this is a re-render pass.
        buffer = checkAndRefreshBuffer(true, buffer, bufferSource, renderType);
        renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
        // Children are also marked as re-render, so every descendant takes this short path.
        renderChildBones(poseStack, animatable, bone, renderType, bufferSource, buffer, true,
                partialTick, packedLight, packedOverlay, colour);
        poseStack.popPose();
    }

    @Override
    public void postRender(PoseStack poseStack, SnowDrakeEntity animatable, BakedGeoModel model,
                           MultiBufferSource bufferSource, VertexConsumer buffer,
                           boolean isReRender, float partialTick, int packedLight,
                           int packedOverlay, int colour) {
        super.postRender(poseStack, animatable, model, bufferSource, buffer, isReRender,
                partialTick, packedLight, packedOverlay, colour);

        // Sampling only on the first pass keeps re-render passes from sampling the same frame
        // twice.
        if (!isReRender) {
            // Every bone has been posed by now, so the tracked positions are current.
            SnowDrakeTrails.sample(animatable, model, partialTick);
            DrakeLooks.sample(animatable, model, partialTick);
            // The ghost is captured after both samples, with this renderer passed along for
            // drawing it.
            DrakeGhosts.capture(animatable, this, model, partialTick);
        }
    }
}
