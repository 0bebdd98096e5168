// Stand-in for Minecraft's ItemRenderer: only the members this mod calls, and the frame's drawing of a held stack.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public class ItemRenderer {
    private final BlockEntityWithoutLevelRenderer blockEntityRenderer = new BlockEntityWithoutLevelRenderer(null, null);

    /** The type's buffer; the stand-in draws no glint. */
    public static VertexConsumer getFoilBufferDirect(MultiBufferSource buffers, RenderType renderType,
            boolean noEntity, boolean withGlint) {
        return buffers.getBuffer(renderType);
    }

    public BlockEntityWithoutLevelRenderer getBlockEntityRenderer() {
        return blockEntityRenderer;
    }

    /**
     * A stack drawn in a display context: through its client extension's custom renderer where it has one (the
     * stand-in bakes no item models, so a stack without one draws nothing).
     */
    public void renderStatic(LivingEntity entity, ItemStack stack, ItemDisplayContext displayContext,
            boolean leftHand, PoseStack poseStack, MultiBufferSource buffers, Level level, int packedLight,
            int packedOverlay, int seed) {
        BlockEntityWithoutLevelRenderer renderer = IClientItemExtensions.of(stack).getCustomRenderer();
        if (!stack.isEmpty() && renderer != null) {
            renderer.renderByItem(stack, displayContext, poseStack, buffers, packedLight, packedOverlay);
        }
    }
}
