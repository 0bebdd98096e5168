package com.quarevik.client.vfx;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

/**
 * RenderTypes propios del VFX kit.
 */
public final class VfxRenderTypes extends RenderType {

    // Necesario solo para satisfacer el constructor de RenderType; esta clase no se instancia.
    private VfxRenderTypes() {
        super("bestiary_vfx_unused", DefaultVertexFormat.POSITION_COLOR,
                VertexFormat.Mode.QUADS, 256, false, true, () -> {}, () -> {});
    }

    /**
     * Quads POSITION_COLOR: transparencia translúcida, sin cull, sin textura,
     * solo escritura de color.
     */
    public static final RenderType GLOW = RenderType.create("bestiary_vfx_glow",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 8192,
            false, true, RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.POSITION_COLOR_SHADER)
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .createCompositeState(false));
}
