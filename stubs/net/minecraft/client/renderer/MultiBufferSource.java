// Stand-in for Minecraft's MultiBufferSource: only the members this mod calls; the buffer source records what it is drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /// Implements the mod's accessor mixin as the woven class would: no weaving happens here.
    class BufferSource implements MultiBufferSource, com.quarevik.forge.mixin.BufferSourceAccessor {
        private final java.util.SequencedMap<RenderType, com.mojang.blaze3d.vertex.ByteBufferBuilder> fixedBuffers =
                new java.util.LinkedHashMap<>();

        @Override
        public java.util.SequencedMap<RenderType, com.mojang.blaze3d.vertex.ByteBufferBuilder> bestiary$fixedBuffers() {
            return fixedBuffers;
        }

        /// The record of the calls: vertices drawn so far, by render type.
        private final java.util.Map<RenderType, Integer> drawn = new java.util.concurrent.ConcurrentHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return new VertexConsumer() {
                @Override
                public VertexConsumer addVertex(float x, float y, float z) {
                    drawn.merge(type, 1, Integer::sum);
                    return this;
                }

                @Override
                public VertexConsumer setColor(int red, int green, int blue, int alpha) {
                    return this;
                }

                @Override
                public VertexConsumer setUv(float u, float v) {
                    return this;
                }

                @Override
                public VertexConsumer setUv1(int u, int v) {
                    return this;
                }

                @Override
                public VertexConsumer setUv2(int u, int v) {
                    return this;
                }

                @Override
                public VertexConsumer setNormal(float x, float y, float z) {
                    return this;
                }
            };
        }

        /// Vertices drawn through this source since the last call, by render type; the record starts over.
        public java.util.Map<RenderType, Integer> takeDrawn() {
            java.util.Map<RenderType, Integer> taken = new java.util.HashMap<>(drawn);
            drawn.keySet().removeAll(taken.keySet());
            return taken;
        }

        public void endBatch() {
        }

        public void endBatch(RenderType type) {
        }
    }
}
