/*
 * Draws the thrown netherite trident with the vanilla trident model, baked once in the
 * constructor. Each frame it turns the model to the entity's interpolated yaw and pitch, and it
 * uses the same texture as the item renderer.
 */
package com.quarevik.client;

import com.quarevik.entity.NetheriteTridentEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.TridentModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** A thrown netherite trident: the trident model with the netherite texture, along its flight. */
public final class NetheriteTridentRenderer extends EntityRenderer<NetheriteTridentEntity> {
    private final TridentModel model;

    public NetheriteTridentRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new TridentModel(context.bakeLayer(ModelLayers.TRIDENT));
    }

    @Override
    public void render(NetheriteTridentEntity entity, float yaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int packedLight) {
        // Keeps both rotations local to the model draw; the matching popPose must come before the
        // base render call, or the rotations would carry into it.
        pose.pushPose();
        // The model lies along its y axis; turn it onto the flight direction.
        pose.mulPose(Axis.YP.rotationDegrees(Mth.lerp(partialTick, entity.yRotO, entity.getYRot()) - 90.0F));
        // Pitch is interpolated between the previous and current tick like yaw, so a partialTick
        // of 0.5 lands halfway between the two.
        pose.mulPose(Axis.ZP.rotationDegrees(Mth.lerp(partialTick, entity.xRotO, entity.getXRot()) + 90.0F));
        // A colour of -1 packs all channels at full, leaving the texture untinted, and NO_OVERLAY
        // skips the damage overlay.
        model.renderToBuffer(pose, buffers.getBuffer(model.renderType(getTextureLocation(entity))),
                packedLight, OverlayTexture.NO_OVERLAY, -1);
        pose.popPose();
        // Runs after popPose so the base renderer draws its own extras, such as the name tag, in
        // the unrotated frame.
        super.render(entity, yaw, partialTick, pose, buffers, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(NetheriteTridentEntity entity) {
        return NetheriteTridentItemRenderer.TEXTURE;
    }
}
