// Stand-in for Minecraft's RenderType: only the members this mod calls; named instances, nothing is drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/**
 * Render types kept as named records of vertex format, draw mode and buffer size, with nothing set
 * up or drawn.
 */
public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> NAMED = new ConcurrentHashMap<>();

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        // Unlike Minecraft, this joins the state's text onto the name and never gives the type an
        // outline, even from a state built with the outline flag; the crumbling and sort-on-upload
        // flags are dropped.
        return new Composite(name + state, format, mode, bufferSize, affectsCrumbling, sortOnUpload, Optional.empty());
    }

    private static RenderType named(String name, VertexFormat format) {
        // Every type made here uses QUADS and a buffer of 1536, whereas Minecraft gives the solid
        // type a far larger buffer.
        return NAMED.computeIfAbsent(name, key -> new Composite(key, format, VertexFormat.Mode.QUADS, 1536, true, true,
                Optional.empty()));
    }

    /** An entity's render type of that texture: a glowing entity drawn in it is outlined in the texture's outline. */
    private static RenderType entity(String name, ResourceLocation texture) {
        Optional<RenderType> outline = Optional.of(outline(texture));
        return NAMED.computeIfAbsent(name + ":" + texture, key -> new Composite(key, DefaultVertexFormat.NEW_ENTITY,
                VertexFormat.Mode.QUADS, 1536, true, true, outline));
    }

    public static RenderType outline(ResourceLocation texture) {
        return named("outline:" + texture, DefaultVertexFormat.POSITION_TEX_COLOR);
    }

    public static RenderType solid() {
        return named("solid", DefaultVertexFormat.BLOCK);
    }

    public static RenderType lightning() {
        return named("lightning", DefaultVertexFormat.POSITION_COLOR);
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return entity("entity_cutout", texture);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return entity("entity_cutout_no_cull", texture);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return entity("entity_translucent", texture);
    }

    public static RenderType entityTranslucentCull(ResourceLocation texture) {
        return entity("entity_translucent_cull", texture);
    }

    public static RenderType entityTranslucentEmissive(ResourceLocation texture) {
        return entity("entity_translucent_emissive", texture);
    }

    public static RenderType eyes(ResourceLocation texture) {
        return entity("eyes", texture);
    }

    /** A block's crack, in the texture of its stage. */
    public static RenderType crumbling(ResourceLocation texture) {
        return named("crumbling:" + texture, DefaultVertexFormat.BLOCK);
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public int bufferSize() {
        return bufferSize;
    }

    /** The outline a glowing entity drawn in this type gets, if any. */
    public Optional<RenderType> outline() {
        return Optional.empty();
    }

    @Override
    public String toString() {
        return "RenderType[" + name + "]";
    }

    private static final class Composite extends RenderType {
        private final Optional<RenderType> outline;

        Composite(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                boolean affectsCrumbling, boolean sortOnUpload, Optional<RenderType> outline) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, () -> { }, () -> { });
            this.outline = outline;
        }

        @Override
        public Optional<RenderType> outline() {
            return outline;
        }
    }

    public static final class CompositeState {
        private final List<RenderStateShard> states;

        private CompositeState(List<RenderStateShard> states) {
            this.states = states;
        }

        public static Builder builder() {
            return new Builder();
        }

        @Override
        public String toString() {
            return states.toString();
        }

        public static final class Builder {
            private final List<RenderStateShard> states = new ArrayList<>();

            private Builder add(RenderStateShard state) {
                states.add(state);
                return this;
            }

            public Builder setShaderState(RenderStateShard.ShaderStateShard state) {
                return add(state);
            }

            public Builder setTextureState(RenderStateShard state) {
                return add(state);
            }

            public Builder setTexturingState(RenderStateShard.TexturingStateShard state) {
                return add(state);
            }

            public Builder setTransparencyState(RenderStateShard state) {
                return add(state);
            }

            public Builder setCullState(RenderStateShard state) {
                return add(state);
            }

            public Builder setLightmapState(RenderStateShard state) {
                return add(state);
            }

            public Builder setOverlayState(RenderStateShard state) {
                return add(state);
            }

            public Builder setLayeringState(RenderStateShard state) {
                return add(state);
            }

            public Builder setWriteMaskState(RenderStateShard state) {
                return add(state);
            }

            /**
             * The outline flag is ignored here; in Minecraft it decides whether a type created
             * from this state gets an outline.
             */
            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState(List.copyOf(states));
            }
        }
    }
}
