/*
 * Defines a GeckoLib renderer for a sliding ice formation entity. In place of the default
 * rotations it turns the model by DrakeIceRenderer.yaw, worked out from the kind ordinal, axis and
 * yaw. It then stretches the model vertically by the ring height at the partial tick. The inner
 * model picks the model, texture and animation assets through DrakeIceLooks by kind ordinal, and
 * afterwards applies DrakeChillLooks with a zero id and zero amounts.
 */
package com.quarevik.client;

import com.quarevik.entity.DrakeIceSlideEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** A sliding formation: the look of its kind, turned like its layout, a ring raised by its rise. */
public final class DrakeIceSlideRenderer extends GeoEntityRenderer<DrakeIceSlideEntity> {
    public DrakeIceSlideRenderer(EntityRendererProvider.Context context) {
        super(context, new Model());
    }

    @Override
    protected void applyRotations(DrakeIceSlideEntity entity, PoseStack poseStack, float ageInTicks,
                                  float rotationYaw, float partialTick, float nativeScale) {
        // Overrides without calling super, so only this yaw is applied to the pose.
        poseStack.mulPose(Axis.YP.rotationDegrees(
                DrakeIceRenderer.yaw(entity.kind().ordinal(), entity.axis(), entity.yaw())));
        // Only Y is scaled, and the height is read at partialTick so the rise moves smoothly
        // between game ticks.
        poseStack.scale(1.0F, entity.ringHeight(partialTick), 1.0F);
    }

    private static final class Model extends GeoModel<DrakeIceSlideEntity> {
        @Override
        public ResourceLocation getModelResource(DrakeIceSlideEntity entity) {
            // DrakeIceLooks.index clamps the ordinal, so a kind beyond the asset list uses the
            // last asset.
            return DrakeIceLooks.model(DrakeIceLooks.index(entity.kind().ordinal()));
        }

        @Override
        public ResourceLocation getTextureResource(DrakeIceSlideEntity entity) {
            return DrakeIceLooks.texture(DrakeIceLooks.index(entity.kind().ordinal()));
        }

        @Override
        public ResourceLocation getAnimationResource(DrakeIceSlideEntity entity) {
            return DrakeIceLooks.animation(DrakeIceLooks.index(entity.kind().ordinal()));
        }

        /** A lifted formation carries no chill, so its growth bones stay down. */
        @Override
        public void setCustomAnimations(DrakeIceSlideEntity entity, long instanceId,
                                        AnimationState<DrakeIceSlideEntity> state) {
            // Runs after the base animation setup, so the chill settings applied here are the last
            // ones this call leaves on the bones.
            super.setCustomAnimations(entity, instanceId, state);
            DrakeChillLooks.apply(this, getModelResource(entity), 0L, entity.kind().ordinal(), 0.0, 0.0F);
        }
    }
}
