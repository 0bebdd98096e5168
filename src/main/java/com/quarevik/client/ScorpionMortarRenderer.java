/*
 * Draws the mortar projectile as a crystal shard using the scorpion texture, pointed along its
 * current velocity and spun about that axis by tick age. The transforms are pushed and popped
 * around the shard draw, so the base renderer's call afterwards sees the untransformed pose.
 */
package com.quarevik.client;

import com.quarevik.QuareVik;
import com.quarevik.entity.ScorpionMortarEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Renders the mortar projectile as a spinning crystal shard. */
public final class ScorpionMortarRenderer extends EntityRenderer<ScorpionMortarEntity> {
    private static final ResourceLocation TEXTURE = QuareVik.id("textures/entity/crystal_scorpion.png");
    private static final Vector3f MODEL_UP = new Vector3f(0, 1, 0);

    public ScorpionMortarRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.08F;
    }

    @Override
    public void render(ScorpionMortarEntity entity, float yaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int packedLight) {
        pose.pushPose();
        Vec3 velocity = entity.getDeltaMovement();
        // Point the model's +Y axis along the flight direction while it moves.
        if (velocity.lengthSqr() > 1.0E-6D) {
            Vector3f heading = new Vector3f(
                    (float) velocity.x(), (float) velocity.y(), (float) velocity.z()).normalize();
            pose.mulPose(new Quaternionf().rotationTo(MODEL_UP, heading));
        }
        // Applied after the heading rotation, so the spin turns about the model's own Y axis, now
        // the flight axis; 4.5 degrees per tick is one full turn every 80 ticks, smoothed by
        // partialTick.
        pose.mulPose(Axis.YP.rotationDegrees((entity.tickCount + partialTick) * 4.5F));
        pose.scale(1.24F, 1.24F, 1.24F);
        VertexConsumer vertices = buffers.getBuffer(RenderType.entityTranslucent(TEXTURE));
        CrystalShardModel.render(pose.last(), vertices, packedLight, 1.0F);
        pose.popPose();
        super.render(entity, yaw, partialTick, pose, buffers, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(ScorpionMortarEntity entity) {
        return TEXTURE;
    }
}
