package com.quarevik.client.combat;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/**
 * A buffer source that captures the mesh a renderer draws into it, Epic Fight's skinned meshes included:
 * model quads arrive through {@link #getBuffer}, a skinned mesh's triangles through {@link #getTriangleBuffer}.
 */
interface EpicFightMeshCapture extends MultiBufferSource {
    VertexConsumer getTriangleBuffer(RenderType type);
}
