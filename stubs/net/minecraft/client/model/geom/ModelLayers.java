// Stand-in for Minecraft's ModelLayers: only the members this mod calls.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public final class ModelLayers {
    public static final ModelLayerLocation TRIDENT = new ModelLayerLocation(
            ResourceLocation.withDefaultNamespace("trident"), "main");

    private ModelLayers() {
    }
}
