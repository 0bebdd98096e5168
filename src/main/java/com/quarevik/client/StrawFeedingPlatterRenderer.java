/*
 * Draws the food pile on a straw feeding platter block entity. It asks the platter layout how many
 * pieces to show, places the pile at the block's centre turned to the block's facing and shrunk by
 * TRAY_SCALE, and hands the shown foods to PlatterSolids.pile with the block atlas.
 */
package com.quarevik.client;

import com.quarevik.block.StrawFeedingPlatterBlock;
import com.quarevik.block.StrawFeedingPlatterBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.Direction;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class StrawFeedingPlatterRenderer implements BlockEntityRenderer<StrawFeedingPlatterBlockEntity> {

    /** 托盘及其上食物的整体缩放比例。 */
    public static final float TRAY_SCALE = 0.7f;

    public StrawFeedingPlatterRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(StrawFeedingPlatterBlockEntity blockEntity, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight, int packedOverlay) {
        int shown = blockEntity.shownCount();
        // When the platter is not bound, the shown count also serves as the required count.
        int visible = DunereaverPlatterLayout.visiblePieces(shown, blockEntity.bound() ? blockEntity.required() : shown);
        // Returning before pushPose keeps the pose stack balanced when nothing is drawn.
        if (visible <= 0) {
            return;
        }

        // A block state without FACING falls back to north instead of throwing.
        Direction facing = blockEntity.getBlockState().getOptionalValue(StrawFeedingPlatterBlock.FACING).orElse(Direction.NORTH);
        poseStack.pushPose();
        // 以方块中心为原点，再加一点抬高量0.02，视觉上托盘像是贴在桌面而不是"缩在地中"
        poseStack.translate(0.5, 0.02, 0.5);
        // The rotation is the negated facing angle, so the pile turns with the block.
        poseStack.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
        // 缩放是在旋转之后（即在盘子自己的局部系），所以散布落点也会一起缩
        poseStack.scale(TRAY_SCALE, TRAY_SCALE, TRAY_SCALE);
        // The no-cull cutout type draws both faces of the block-atlas quads.
        VertexConsumer consumer = buffer.getBuffer(RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS));
        PlatterSolids.pile(poseStack, consumer, packedLight, blockEntity.shownFoods(), visible);
        poseStack.popPose();
    }
}
