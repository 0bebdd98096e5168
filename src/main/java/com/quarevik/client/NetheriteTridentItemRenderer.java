package com.quarevik.client;

import com.quarevik.QuareVik;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.TridentModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * The netherite trident in hand and in the inventory: the trident model with the netherite
 * texture. The model is baked again on every resource reload.
 */
public final class NetheriteTridentItemRenderer extends BlockEntityWithoutLevelRenderer
        implements ResourceManagerReloadListener {
    static final ResourceLocation TEXTURE = QuareVik.id("textures/entity/netherite_trident.png");

    private TridentModel model;

    public NetheriteTridentItemRenderer() {
        // Only the trident is drawn here; the dispatcher and model set of the base class go unused.
        super(null, null);
    }

    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        model = new TridentModel(Minecraft.getInstance().getEntityModels().bakeLayer(ModelLayers.TRIDENT));
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack,
            MultiBufferSource buffers, int packedLight, int packedOverlay) {
        if (model == null) {
            return;
        }
        poseStack.pushPose();
        // Entity models are built upside down.
        poseStack.scale(1.0F, -1.0F, -1.0F);
        model.renderToBuffer(poseStack, ItemRenderer.getFoilBufferDirect(buffers, model.renderType(TEXTURE),
                false, stack.hasFoil()), packedLight, packedOverlay, -1);
        poseStack.popPose();
    }
}
