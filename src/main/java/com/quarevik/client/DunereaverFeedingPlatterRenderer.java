/*
 * Draws a feeding platter entity with block-atlas textures through one cutout, no-cull buffer. A
 * fixed tray comes first, then a food pile whose number of visible pieces DunereaverPlatterLayout
 * derives from the deposited and required amounts. The name tag is always suppressed.
 */
package com.quarevik.client;

import com.quarevik.entity.DunereaverFeedingPlatterEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class DunereaverFeedingPlatterRenderer extends EntityRenderer<DunereaverFeedingPlatterEntity> {
    public DunereaverFeedingPlatterRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Shadow size and darkness are set once here and stay the same for every platter.
        this.shadowRadius = 0.66f;
        this.shadowStrength = 0.42f;
    }

    @Override
    public void render(DunereaverFeedingPlatterEntity entity, float yaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        // The cutout, no-cull render type keeps transparent texels out and draws faces seen from
        // either side.
        VertexConsumer cutout = buffers.getBuffer(
                RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS));
        for (DunereaverPlatterGeometry.Part part : DunereaverPlatterGeometry.TRAY) {
            PlatterSolids.solid(part, false, pose, cutout, light);
        }
        PlatterSolids.pile(pose, cutout, light, entity.getFoodItems(), DunereaverPlatterLayout.visiblePieces(
                entity.getDeposited(), entity.getRequired()));
        // The parent render still runs after the geometry is drawn.
        super.render(entity, yaw, partialTick, pose, buffers, light);
    }

    @Override
    protected boolean shouldShowName(DunereaverFeedingPlatterEntity entity) {
        return false;
    }

    @Override
    public ResourceLocation getTextureLocation(DunereaverFeedingPlatterEntity entity) {
        // Returns the block atlas, the same texture the geometry is drawn with.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
