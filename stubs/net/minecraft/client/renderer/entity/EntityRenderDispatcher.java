// Stand-in for Minecraft's EntityRenderDispatcher: only the members this mod calls; renderers kept by entity type.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final Quaternionf cameraOrientation = new Quaternionf();

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }

    public <T extends Entity> int getPackedLightCoords(T entity, float partialTick) {
        return 0;
    }

    public Quaternionf cameraOrientation() {
        return cameraOrientation;
    }
}
