// Stand-in for Minecraft's PostChain: only the members this mod calls; uniforms are kept, nothing is drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class PostChain implements AutoCloseable {
    private final ResourceLocation name;
    private final Map<String, Float> uniforms = new HashMap<>();
    private int width;
    private int height;

    /**
     * Loads nothing here, while Minecraft's constructor reads the chain's JSON and its passes and
     * throws IOException on failure.
     */
    public PostChain(TextureManager textures, ResourceManager resources, RenderTarget target, ResourceLocation name) {
        this.name = name;
        this.width = target.width;
        this.height = target.height;
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setUniform(String name, float value) {
        uniforms.put(name, value);
    }

    public void process(float partialTick) {
    }

    @Override
    public void close() {
    }
}
