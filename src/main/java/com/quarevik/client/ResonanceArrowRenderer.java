/*
 * Renders the resonance arrow entity with the shared hunt-weapon GeckoLib model, no shadow, its
 * own interpolated orientation, a stretched scale and a wobble while shakeTime is positive.
 */
package com.quarevik.client;

import com.quarevik.entity.ResonanceArrowEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class ResonanceArrowRenderer extends GeoEntityRenderer<ResonanceArrowEntity> {
    public ResonanceArrowRenderer(EntityRendererProvider.Context context) {
        super(context, new HuntWeaponGeoModel<>("resonance_arrow"));
        this.shadowRadius = 0.0F;
    }

    @Override
    protected void applyRotations(ResonanceArrowEntity entity, PoseStack poseStack, float ageInTicks,
            float rotationYaw, float partialTick, float scale) {
        // Yaw and pitch are interpolated between the previous and current tick; rotLerp takes the
        // short way round, so 350 to 10 passes through 0. The superclass rotations are not
        // applied.
        poseStack.mulPose(ResonanceArrowPose.rotation(
                Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot()),
                Mth.lerp(partialTick, entity.xRotO, entity.getXRot())));
        poseStack.scale(2.4F, 1.5F, 2.4F);
        float shake = (float) entity.shakeTime - partialTick;
        // Wobbles about Z with an amplitude in degrees equal to the remaining shake, so 6 gives up
        // to 6 degrees, shrinking as shake falls.
        if (shake > 0.0F) poseStack.mulPose(Axis.ZP.rotationDegrees(-Mth.sin(shake * 3.0F) * shake));
    }
}
