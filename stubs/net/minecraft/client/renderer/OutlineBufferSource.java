// Stand-in for Minecraft's OutlineBufferSource: what a glowing entity is drawn through. Each vertex drawn in a render
// type that has an outline is drawn again in that outline, in the team colour, into the same recording buffers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public class OutlineBufferSource implements MultiBufferSource {
    private final MultiBufferSource.BufferSource bufferSource;
    private int teamR = 255;
    private int teamG = 255;
    private int teamB = 255;
    private int teamA = 255;

    public OutlineBufferSource(MultiBufferSource.BufferSource bufferSource) {
        this.bufferSource = bufferSource;
    }

    public void setColor(int red, int green, int blue, int alpha) {
        teamR = red;
        teamG = green;
        teamB = blue;
        teamA = alpha;
    }

    @Override
    public VertexConsumer getBuffer(RenderType type) {
        VertexConsumer main = bufferSource.getBuffer(type);
        if (type.outline().isEmpty()) return main;
        // Outline vertices go into the same buffers as the main ones here, while Minecraft's keeps
        // separate outline buffers that it draws when its outline batch ends.
        VertexConsumer outline = bufferSource.getBuffer(type.outline().get());
        int red = teamR, green = teamG, blue = teamB, alpha = teamA;
        return new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                main.addVertex(x, y, z);
                outline.addVertex(x, y, z).setColor(red, green, blue, alpha);
                return this;
            }

            @Override
            public VertexConsumer setColor(int r, int g, int b, int a) {
                main.setColor(r, g, b, a);
                return this;
            }

            @Override
            public VertexConsumer setUv(float u, float v) {
                main.setUv(u, v);
                outline.setUv(u, v);
                return this;
            }

            @Override
            public VertexConsumer setUv1(int u, int v) {
                main.setUv1(u, v);
                return this;
            }

            @Override
            public VertexConsumer setUv2(int u, int v) {
                main.setUv2(u, v);
                return this;
            }

            @Override
            public VertexConsumer setNormal(float x, float y, float z) {
                main.setNormal(x, y, z);
                return this;
            }
        };
    }
}
