/*
 * Holds fixed default-namespace keys for two HUD layers, for matching against RenderGuiLayerEvent
 * names.
 */
package com.quarevik.forge.client.gui;

import net.minecraft.resources.ResourceLocation;

/** Vanilla HUD layer keys. */
public final class VanillaGuiLayers {
    public static final ResourceLocation CAMERA_OVERLAYS =
            ResourceLocation.withDefaultNamespace("camera_overlays");
    public static final ResourceLocation VEHICLE_HEALTH =
            ResourceLocation.withDefaultNamespace("vehicle_health");

    /**
     * Private so this constant holder is never instantiated.
     */
    private VanillaGuiLayers() {
    }
}
