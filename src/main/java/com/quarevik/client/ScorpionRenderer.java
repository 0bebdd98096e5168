/*
 * Renders the crystal scorpion through GeckoLib with its scorpion model, scaled and shadowed from
 * ScorpionDimensions. A crystal shell layer is added on top, and the beam is drawn after the model
 * each frame.
 */
package com.quarevik.client;

import com.quarevik.entity.CrystalScorpionEntity;
import com.quarevik.entity.ScorpionDimensions;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** The crystal scorpion: its GeckoLib model, the crystal shell over it, and its beam. */
public final class ScorpionRenderer extends GeoEntityRenderer<CrystalScorpionEntity> {
    public ScorpionRenderer(EntityRendererProvider.Context context) {
        super(context, new ScorpionModel());
        withScale(ScorpionDimensions.RENDER_SCALE);
        shadowRadius = ScorpionDimensions.SHADOW_RADIUS;
        addRenderLayer(new CrystalShellLayer(this));
    }

    @Override
    public void render(CrystalScorpionEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        // Runs after super.render, so the beam starts from the pose stack as the model render left
        // it.
        BeamRenderer.render(entity, poseStack, bufferSource, packedLight, partialTick);
    }
}
