// Stand-in for Minecraft's ShaderInstance: only the members this mod calls; no program is compiled.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance implements AutoCloseable {
    private final ResourceLocation name;
    private final VertexFormat format;

    public ShaderInstance(ResourceProvider resources, ResourceLocation name, VertexFormat format) throws java.io.IOException {
        this.name = name;
        this.format = format;
    }

    @Override
    public void close() {
    }
}
