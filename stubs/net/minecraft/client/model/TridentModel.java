// Stand-in for Minecraft's TridentModel: only the members this mod calls; its part draws nothing.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public class TridentModel {
    private final ModelPart root;

    public TridentModel(ModelPart root) {
        this.root = root;
    }

    /**
     * The game's trident model gives entitySolid here, but this stub gives a cutout type.
     */
    public RenderType renderType(ResourceLocation texture) {
        return RenderType.entityCutout(texture);
    }

    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay,
            int color) {
        root.render(poseStack, buffer, packedLight, packedOverlay, color);
    }
}
