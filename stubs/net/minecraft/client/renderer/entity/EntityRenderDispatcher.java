// Stand-in for Minecraft's EntityRenderDispatcher: only the members this mod calls; renderers kept by entity type.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class EntityRenderDispatcher implements ResourceManagerReloadListener {
    private Map<EntityType<?>, EntityRenderer<?>> renderers = Map.of();
    private Map<PlayerSkin.Model, EntityRenderer<? extends Player>> playerRenderers = Map.of();
    /// The game's own types: their renderers draw nothing here (their art is not stood in).
    private EntityRenderer<Entity> plain;
    private final Quaternionf cameraOrientation = new Quaternionf();

    /** Makes the renderers anew from the registered providers, and one player renderer per skin model. */
    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        EntityRendererProvider.Context context = new EntityRendererProvider.Context();
        renderers = EntityRenderers.createEntityRenderers(context);
        plain = new EntityRenderer<>(context) {
        };
        playerRenderers = EntityRenderers.createPlayerRenderers(context);
    }

    public Map<PlayerSkin.Model, EntityRenderer<? extends Player>> getSkinMap() {
        return playerRenderers;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer player) {
            return (EntityRenderer<? super T>) playerRenderers.get(player.getSkin().model());
        }
        return (EntityRenderer<? super T>) renderers.getOrDefault(entity.getType(), plain);
    }

    public <E extends Entity> boolean shouldRender(E entity, Frustum frustum, double camX, double camY, double camZ) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        return renderer != null && renderer.shouldRender(entity, frustum, camX, camY, camZ);
    }

    /** The entity's renderer draws it at {@code (x, y, z)} from the camera, moved by the renderer's offset. */
    public <E extends Entity> void render(E entity, double x, double y, double z, float rotationYaw,
            float partialTicks, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        Vec3 offset = renderer.getRenderOffset(entity, partialTicks);
        poseStack.pushPose();
        poseStack.translate(x + offset.x, y + offset.y, z + offset.z);
        renderer.render(entity, rotationYaw, partialTicks, poseStack, buffers, packedLight);
        poseStack.popPose();
    }

    public <T extends Entity> int getPackedLightCoords(T entity, float partialTick) {
        return 0;
    }

    public Quaternionf cameraOrientation() {
        return cameraOrientation;
    }
}
