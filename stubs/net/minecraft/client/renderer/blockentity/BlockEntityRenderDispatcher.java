// Stand-in for Minecraft's BlockEntityRenderDispatcher: only the members this mod calls; renderers kept by type, made
// from the registered providers on the resource load.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockEntityRenderDispatcher implements ResourceManagerReloadListener {
    private Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = Map.of();

    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        renderers = Map.copyOf(BlockEntityRenderers.createEntityRenderers(new BlockEntityRendererProvider.Context()));
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
        return (BlockEntityRenderer<E>) renderers.get(blockEntity.getType());
    }

    /** Its renderer draws it, lit by the light at its place. */
    public <E extends BlockEntity> void render(E blockEntity, float partialTick, PoseStack poseStack,
            MultiBufferSource bufferSource) {
        BlockEntityRenderer<E> renderer = getRenderer(blockEntity);
        // Unlike Minecraft's, this skips the renderer's shouldRender distance check against the
        // camera, so every block entity with a renderer and a level is drawn.
        if (renderer != null && blockEntity.getLevel() != null) {
            renderer.render(blockEntity, partialTick, poseStack, bufferSource,
                    LevelRenderer.getLightColor(blockEntity.getLevel(), blockEntity.getBlockPos()),
                    OverlayTexture.NO_OVERLAY);
        }
    }
}
