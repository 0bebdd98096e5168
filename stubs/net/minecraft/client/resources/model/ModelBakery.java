// Stand-in for Minecraft's ModelBakery: only the members this mod calls.
package net.minecraft.client.resources.model;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.client.renderer.RenderType;

public class ModelBakery {
    /** One crumbling type per destroy stage, 0 to 9. */
    public static final List<RenderType> DESTROY_TYPES = IntStream.range(0, 10)
            .mapToObj(stage -> RenderType.create("destroy_stage_" + stage, DefaultVertexFormat.BLOCK,
                    VertexFormat.Mode.QUADS, 1536, false, true, RenderType.CompositeState.builder()
                            .createCompositeState(false)))
            .toList();
}
