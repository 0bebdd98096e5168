// Stand-in for Minecraft's RenderStateShard: only the members this mod calls.
package net.minecraft.client.renderer;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/**
 * Named render-state shards whose setup and clear steps do nothing, unlike Minecraft's, which
 * change the GL state (blending, culling, lightmap and so on) for each shard.
 */
public abstract class RenderStateShard {
    /**
     * These shader suppliers give null, unlike Minecraft's, which give the game's loaded shader
     * programs.
     */
    protected static final ShaderStateShard POSITION_COLOR_SHADER = new ShaderStateShard(() -> null);
    protected static final ShaderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_SHADER = new ShaderStateShard(() -> null);
    protected static final ShaderStateShard RENDERTYPE_EYES_SHADER = new ShaderStateShard(() -> null);
    protected static final RenderStateShard TRANSLUCENT_TRANSPARENCY = new Named("translucent_transparency");
    protected static final RenderStateShard LIGHTNING_TRANSPARENCY = new Named("lightning_transparency");
    protected static final RenderStateShard NO_CULL = new Named("no_cull");
    protected static final RenderStateShard COLOR_WRITE = new Named("color_write");
    protected static final RenderStateShard LIGHTMAP = new Named("lightmap");
    protected static final RenderStateShard OVERLAY = new Named("overlay");
    protected static final RenderStateShard VIEW_OFFSET_Z_LAYERING = new Named("view_offset_z_layering");

    protected final String name;
    private final Runnable setupState;
    private final Runnable clearState;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    @Override
    public String toString() {
        return name;
    }

    private static final class Named extends RenderStateShard {
        Named(String name) {
            super(name, () -> { }, () -> { });
        }
    }

    protected static class TextureStateShard extends RenderStateShard {
        final ResourceLocation texture;

        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            super("texture", () -> { }, () -> { });
            this.texture = texture;
        }

        @Override
        public String toString() {
            return name + "[" + texture + "]";
        }
    }

    protected static class ShaderStateShard extends RenderStateShard {
        final Supplier<ShaderInstance> shader;

        public ShaderStateShard(Supplier<ShaderInstance> shader) {
            super("shader", () -> { }, () -> { });
            this.shader = shader;
        }
    }

    protected static class TexturingStateShard extends RenderStateShard {
        public TexturingStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }
}
