package com.quarevik.client;

import com.quarevik.block.DrakeIceBlockEntity;
import com.quarevik.entity.DrakeIceField;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoBlockRenderer;

/**
 * Draws a drake ice formation from its anchor block: the look of its kind, turned like its layout,
 * with its growth bones scaled to the chill the server last sent.
 */
public final class DrakeIceRenderer extends GeoBlockRenderer<DrakeIceBlockEntity> {
    /**
     * Set just before super.render so that rotateBlock, which is only handed a facing, can read
     * this entity's kind, axis and yaw during the same draw.
     */
    private DrakeIceBlockEntity current;

    public DrakeIceRenderer(BlockEntityRendererProvider.Context context) {
        super(new Model());
    }

    @Override
    public void render(DrakeIceBlockEntity entity, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // The anchor draws the whole formation; a broken one is left to the shatter effects.
        if (!entity.isAnchor() || DrakeIceEffects.broken(entity.formationId())) {
            return;
        }
        DrakeChillLooks.seen(entity.formationId(), entity.getBlockPos(), entity.kind());
        current = entity;
        super.render(entity, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
    }

    /** A wall turns with its axis and a rampart with its yaw; the other kinds stay put. */
    @Override
    protected void rotateBlock(Direction facing, PoseStack poseStack) {
        if (current != null) {
            poseStack.mulPose(Axis.YP.rotationDegrees(yaw(current.kind(), current.axis(), current.yaw())));
        }
    }

    /**
     * The kind must be a DrakeIceField.Kind ordinal, so reordering that enum changes which stored
     * kinds turn. A rampart keeps its own yaw, a wall uses its axis's yaw, and every other kind
     * gets 0.
     */
    static float yaw(int kind, Direction.Axis axis, float yaw) {
        if (kind == DrakeIceField.Kind.RAMPART.ordinal()) {
            return yaw;
        }
        return kind == DrakeIceField.Kind.WALL.ordinal() ? DrakeIceField.axisYaw(axis) : 0.0F;
    }

    private static final class Model extends GeoModel<DrakeIceBlockEntity> {
        @Override
        public ResourceLocation getModelResource(DrakeIceBlockEntity entity) {
            return DrakeIceLooks.model(DrakeIceLooks.index(entity.kind()));
        }

        @Override
        public ResourceLocation getTextureResource(DrakeIceBlockEntity entity) {
            return DrakeIceLooks.texture(DrakeIceLooks.index(entity.kind()));
        }

        @Override
        public ResourceLocation getAnimationResource(DrakeIceBlockEntity entity) {
            return DrakeIceLooks.animation(DrakeIceLooks.index(entity.kind()));
        }

        @Override
        public void setCustomAnimations(DrakeIceBlockEntity entity, long instanceId,
                                        AnimationState<DrakeIceBlockEntity> state) {
            super.setCustomAnimations(entity, instanceId, state);
            // Game time plus the partial tick lets growth move smoothly between ticks. With no
            // level, time is 0.
            double now = entity.getLevel() == null ? 0.0 : entity.getLevel().getGameTime() + (double) state.getPartialTick();
            DrakeChillLooks.apply(this, getModelResource(entity), entity.formationId(), entity.kind(), now, -1.0F);
        }
    }
}
