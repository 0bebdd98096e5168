// Stand-in for Minecraft's BlockRenderDispatcher: only the members this mod calls; it draws a
// block's breaking texture as its cube, and nothing else.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

public class BlockRenderDispatcher {
    public void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource buffers, int packedLight,
            int packedOverlay) {
    }

    public void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource buffers, int packedLight,
            int packedOverlay, ModelData modelData, RenderType renderType) {
    }

    /** The block's cube, face by face, in the pose, each face's texture over it from 0 to 1. */
    public void renderBreakingTexture(BlockState state, BlockPos pos, BlockGetter level, PoseStack poseStack,
            VertexConsumer consumer, ModelData modelData) {
        PoseStack.Pose pose = poseStack.last();
        for (Direction face : Direction.values()) {
            int axis = face.getAxis().ordinal();
            for (int corner = 0; corner < 4; corner++) {
                float[] at = new float[3];
                at[axis] = face.getStepX() + face.getStepY() + face.getStepZ() > 0 ? 1.0F : 0.0F;
                at[(axis + 1) % 3] = corner == 1 || corner == 2 ? 1.0F : 0.0F;
                at[(axis + 2) % 3] = corner >= 2 ? 1.0F : 0.0F;
                consumer.addVertex(pose, at[0], at[1], at[2]).setColor(-1)
                        .setUv(at[(axis + 1) % 3], at[(axis + 2) % 3])
                        .setNormal(pose, face.getStepX(), face.getStepY(), face.getStepZ());
            }
        }
    }
}
