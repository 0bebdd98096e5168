// Stand-in for Minecraft's MultiBufferSource: only the members this mod calls; buffers discard what they get.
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

        private static final VertexConsumer DISCARD = new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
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

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return DISCARD;
        }

        public void endBatch() {
        }

        public void endBatch(RenderType type) {
        }
    }
}
