/*
 * Builds and caches a translucent entity render type that draws a given texture without back-face
 * culling, with lightmap and overlay, and on a view-offset layer so the coating is drawn in front
 * of the surface it covers.
 */
package com.quarevik.client.combat;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Translucent, unculled, view-offset coating render type, memoized per texture.
 */
final class ErosionRenderType extends RenderType {
    private ErosionRenderType() {
        super("unused_erosion", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536,
            true, true, () -> { }, () -> { });
    }

    /**
     * Util.memoize keeps one RenderType per texture location, so repeated calls for a texture
     * return the same instance; it uses the entity vertex format, quads, a 1536-byte buffer and no
     * outline.
     */
    private static final Function<ResourceLocation, RenderType> TYPES =
        Util.memoize(texture -> create("codex_erosion_surface",
            DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, true, true,
            RenderType.CompositeState.builder()
                .setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_SHADER)
                .setTextureState(new RenderStateShard.TextureStateShard(texture, false, false))
                .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                .setCullState(NO_CULL)
                .setLightmapState(LIGHTMAP)
                .setOverlayState(OVERLAY)
                .setLayeringState(VIEW_OFFSET_Z_LAYERING)
                .createCompositeState(false)));

    static RenderType coating(ResourceLocation texture) {
        // One render type per texture.
        return TYPES.apply(texture);
    }
}
