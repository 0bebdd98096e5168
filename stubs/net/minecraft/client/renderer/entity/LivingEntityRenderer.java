// Stand-in for Minecraft's LivingEntityRenderer: only the members this mod calls; keeps its model and layers.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M model;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public final boolean addLayer(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    /** Draws nothing of its own model; each added layer renders over the entity. */
    @Override
    public void render(T entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers,
            int packedLight) {
        for (RenderLayer<T, M> layer : layers) {
            // Limb swing, its amount and head yaw reach every layer as zero here, whereas
            // Minecraft works them out from the entity's walk animation and head turn.
            layer.render(poseStack, buffers, packedLight, entity, 0.0F, 0.0F, partialTick,
                    entity.tickCount + partialTick, 0.0F, entity.getXRot());
        }
    }

    @Override
    public M getModel() {
        return model;
    }
}
