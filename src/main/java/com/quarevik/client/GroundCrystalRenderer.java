/*
 * Draws a ground crystal as a shard model that grows out of the ground, and adds a crack overlay
 * once crack progress is positive. For eruptions, growth comes from the entity's eruption height;
 * otherwise it comes from age over 3 ticks for weapon trails or over 10 ticks, clamped to 0 to 1.
 * Nothing is drawn while growth is zero or negative.
 */
package com.quarevik.client;

import com.quarevik.QuareVik;
import com.quarevik.entity.GroundCrystalEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public final class GroundCrystalRenderer extends EntityRenderer<GroundCrystalEntity> {
    private static final ResourceLocation TEXTURE =
            QuareVik.id("textures/entity/crystal_scorpion.png");
    private static final ResourceLocation[] CRACKS = {
            QuareVik.id("textures/entity/crystal_shard_cracks_1.png"),
            QuareVik.id("textures/entity/crystal_shard_cracks_2.png"),
            QuareVik.id("textures/entity/crystal_shard_cracks_3.png")
    };

    public GroundCrystalRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.18F;
    }

    @Override
    public void render(GroundCrystalEntity entity, float yaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource buffer, int light) {
        float age = entity.getAge() + partialTicks;
        // A plain crystal at age 5 gives rise 0.5, while a weapon trail at that age clamps to 1.
        float rise = entity.isEruption()
                ? entity.eruptionHeight(partialTicks)
                : clamp(age / (entity.isWeaponTrail() ? 3.0F : 10.0F), 0.0F, 1.0F);
        if (rise <= 0.0F) {
            return;
        }
        poseStack.pushPose();
        float width = entity.isEruption() ? 1.5F : 1.0F;
        // Height scales directly with rise, while width starts at 1.48 and swells to 1.64 at full
        // rise; eruptions are 1.5 times wider.
        poseStack.scale((1.48F + 0.16F * rise) * width, 1.48F * rise,
                (1.48F + 0.16F * rise) * width);
        // Yaw comes from the entity id, so neighbouring shards differ while each one keeps its
        // angle across frames; floorMod keeps negative products within 0 to 359.
        poseStack.mulPose(Axis.YP.rotationDegrees(Math.floorMod(entity.getId() * 37, 360)));
        VertexConsumer consumer = buffer.getBuffer(RenderType.entityTranslucent(TEXTURE));
        CrystalShardModel.render(poseStack.last(), consumer, light, 1.0F);
        float crack = entity.getCrackProgress(partialTicks);
        if (crack > 0.0F) {
            // Crack 0.5 maps to stage 1; crack 1.0 would give 3, and the cap of 2 keeps it within
            // the three textures.
            int stage = Math.min(2, (int) (crack * 3.0F));
            // The slight enlargement draws the crack layer just outside the shard surface so the
            // two layers do not fight for the same depth.
            poseStack.scale(1.004F, 1.004F, 1.004F);
            CrystalShardModel.render(poseStack.last(),
                    buffer.getBuffer(RenderType.entityTranslucent(CRACKS[stage])), light, 1.0F);
        }
        poseStack.popPose();
        super.render(entity, yaw, partialTicks, poseStack, buffer, light);
    }

    @Override
    public ResourceLocation getTextureLocation(GroundCrystalEntity entity) {
        return TEXTURE;
    }

    /**
     * Fades linearly from 1 at fadeStart to 0 at fadeEnd; age 15 with bounds 10 and 20 gives 0.5.
     * If the bounds are equal, one of the early returns always applies, so the division is never
     * reached.
     */
    static float fadeAfter(float age, float fadeStart, float fadeEnd) {
        if (age <= fadeStart) {
            return 1.0F;
        }
        if (age >= fadeEnd) {
            return 0.0F;
        }
        return (fadeEnd - age) / (fadeEnd - fadeStart);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
