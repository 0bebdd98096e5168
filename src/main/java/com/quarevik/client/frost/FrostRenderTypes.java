/*
 * Builds the frost render types, one cached instance per texture and look. Each of the five
 * memoized factories assembles a composite state from RenderType's protected shards and create
 * method, which this class can reach because it extends RenderType. The public accessors only look
 * up those caches. The ghost type's texturing shard reads the static ghostU and ghostV each time
 * the type is set up, so the renderer must write them before drawing ghosts.
 */
package com.quarevik.client.frost;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * Render types of the frost looks over {@link FrostShaders}' shaders, one per texture: soft translucent
 * sheets, additive glows, scrolling ghost streaks, and the faint body shade and eye glow drawn on models.
 * None writes depth, so the layers composite over each other.
 */
public final class FrostRenderTypes extends RenderType {
    /** Scroll of the ghost streak texture, set once per frame before ghosts are drawn. */
    public static float ghostU;
    /**
     * Vertical half of the scroll. Setup builds a plain translation from both fields, so a value
     * of 0.25 shifts the sampled texture coordinates by a quarter of the texture.
     */
    public static float ghostV;

    /**
     * These shards hold method references rather than shader instances, so FrostShaders is asked
     * for its shader only when a type is applied, not when this class loads.
     */
    private static final ShaderStateShard SOFT_SHADER = new ShaderStateShard(FrostShaders::soft);
    private static final ShaderStateShard GLOW_SHADER = new ShaderStateShard(FrostShaders::glow);
    private static final ShaderStateShard GHOST_SHADER = new ShaderStateShard(FrostShaders::ghost);
    /**
     * Clearing resets the texture matrix so that types drawn after a ghost batch are not scrolled
     * too.
     */
    private static final TexturingStateShard GHOST_SCROLL = new TexturingStateShard("bestiary_frost_ghost_scroll",
            () -> RenderSystem.setTextureMatrix(new Matrix4f().translation(ghostU, ghostV, 0.0F)),
            RenderSystem::resetTextureMatrix);

    /**
     * Nothing in this class calls it; it exists only to satisfy the superclass constructor.
     */
    private FrostRenderTypes() {
        super("bestiary_frost_unused", DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 256,
                false, true, () -> { }, () -> { });
    }

    /**
     * Util.memoize keeps one RenderType per texture, so equal ResourceLocations reuse one instance
     * every frame. The create arguments mean no block-crumbling overlay, with the quads sorted on
     * upload. The particle format with a lightmap lets these sheets take world light.
     */
    private static final Function<ResourceLocation, RenderType> SOFT = Util.memoize(texture -> create(
            "bestiary_frost_soft", DefaultVertexFormat.PARTICLE, VertexFormat.Mode.QUADS, 8192, false, true,
            CompositeState.builder()
                    .setShaderState(SOFT_SHADER)
                    .setTextureState(new TextureStateShard(texture, false, false))
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setLightmapState(LIGHTMAP)
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(false)));

    /**
     * Glows have no lightmap, so they ignore world light. Lightning transparency blends them
     * additively onto what is already drawn.
     */
    private static final Function<ResourceLocation, RenderType> GLOW = Util.memoize(texture -> create(
            "bestiary_frost_glow", DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 8192, false, true,
            CompositeState.builder()
                    .setShaderState(GLOW_SHADER)
                    .setTextureState(new TextureStateShard(texture, false, false))
                    .setTransparencyState(LIGHTNING_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(false)));

    /**
     * Uses the entity vertex format so it can be fed model quads, with lightmap and overlay.
     * GHOST_SCROLL is the only texturing shard among these types.
     */
    private static final Function<ResourceLocation, RenderType> GHOST = Util.memoize(texture -> create(
            "bestiary_frost_ghost", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 8192, false, true,
            CompositeState.builder()
                    .setShaderState(GHOST_SHADER)
                    .setTextureState(new TextureStateShard(texture, false, false))
                    .setTexturingState(GHOST_SCROLL)
                    .setTransparencyState(LIGHTNING_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setLightmapState(LIGHTMAP)
                    .setOverlayState(OVERLAY)
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(false)));

    /**
     * Uses the vanilla translucent entity shader, with normal alpha blending rather than additive.
     */
    private static final Function<ResourceLocation, RenderType> SHADE = Util.memoize(texture -> create(
            "bestiary_frost_shade", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 8192, false, true,
            CompositeState.builder()
                    .setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_SHADER)
                    .setTextureState(new TextureStateShard(texture, false, false))
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setLightmapState(LIGHTMAP)
                    .setOverlayState(OVERLAY)
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(false)));

    /**
     * A smaller 1536-byte buffer than the 8192 of the other types. It has no lightmap, so the eyes
     * stay bright in the dark.
     */
    private static final Function<ResourceLocation, RenderType> EYES = Util.memoize(texture -> create(
            "bestiary_frost_eyes", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, false, true,
            CompositeState.builder()
                    .setShaderState(RENDERTYPE_EYES_SHADER)
                    .setTextureState(new TextureStateShard(texture, false, false))
                    .setTransparencyState(LIGHTNING_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(false)));

    /** Soft translucent sheets (particle format, lit). */
    public static RenderType soft(ResourceLocation texture) {
        // Every accessor goes through a memo that is never cleared, so each distinct texture stays
        // cached for the whole session.
        return SOFT.apply(texture);
    }

    /** Additive glows (position, texture, colour). */
    public static RenderType glow(ResourceLocation texture) {
        return GLOW.apply(texture);
    }

    /** Additive ghost streaks on a model, the texture scrolled by {@link #ghostU} and {@link #ghostV}. */
    public static RenderType ghost(ResourceLocation texture) {
        return GHOST.apply(texture);
    }

    /** The faint translucent body of a ghost, in its own skin. */
    public static RenderType shade(ResourceLocation texture) {
        return SHADE.apply(texture);
    }

    /** Additive eye glow through a mask texture, drawn on the model. */
    public static RenderType eyes(ResourceLocation texture) {
        // Any texture can serve as the mask; a new one simply adds another cached type.
        return EYES.apply(texture);
    }
}
