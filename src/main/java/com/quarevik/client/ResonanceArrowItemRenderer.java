/*
 * Renders the resonance arrow item with the shared hunt-weapon GeckoLib model, lifted by 0.6 units
 * on the y axis.
 */
package com.quarevik.client;

import com.quarevik.item.ResonanceArrowItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;

public final class ResonanceArrowItemRenderer extends GeoItemRenderer<ResonanceArrowItem> {
    public ResonanceArrowItemRenderer() {
        super(new HuntWeaponGeoModel<>("resonance_arrow"));
    }

    @Override
    public void preRender(PoseStack poseStack, ResonanceArrowItem animatable, BakedGeoModel model,
            MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
            int packedLight, int packedOverlay, int colour) {
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick,
                packedLight, packedOverlay, colour);
        // The lift runs after the superclass setup and only on the first pass, not on re-renders,
        // so it is added once per draw.
        if (!isReRender) poseStack.translate(0.0, 0.6, 0.0);
    }
}
