/*
 * Draws a platter's food pile as textured, tinted boxes. pile places each visible food at its
 * layout slot and passes each of the food's parts to solid, which looks up the material's sprite
 * on the block atlas, recolours cooked food and emits six quads through face, with UVs cropped to
 * the part's pixel size. Transforms are pushed and popped per piece and per part, so the caller's
 * pose stack ends as it started.
 */
package com.quarevik.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
final class PlatterSolids {
    private static final Map<DunereaverPlatterGeometry.Material, ResourceLocation> TEXTURES =
            new EnumMap<>(DunereaverPlatterGeometry.Material.class);
    static {
        for (DunereaverPlatterGeometry.Material material : DunereaverPlatterGeometry.Material.values()) {
            TEXTURES.put(material, ResourceLocation.withDefaultNamespace(material.texture));
        }
    }

    static void pile(PoseStack pose, VertexConsumer buffer, int packedLight,
                      List<ResourceLocation> foods, int foodCount) {
        // Clamping to the list size keeps a count larger than the food list from indexing past its
        // end; a count of zero or less draws nothing.
        int visible = Math.min(foodCount, foods.size());
        for (int i = 0; i < visible; i++) {
            DunereaverPlatterLayout.Piece piece = DunereaverPlatterLayout.piece(i);
            ResourceLocation food = foods.get(i);
            pose.pushPose();
            pose.translate(piece.x(), piece.y(), piece.z());
            // Yaw, then pitch, then roll; changing this order changes the resulting orientation.
            pose.mulPose(Axis.YP.rotationDegrees(piece.yawDegrees()));
            pose.mulPose(Axis.XP.rotationDegrees(piece.pitchDegrees()));
            pose.mulPose(Axis.ZP.rotationDegrees(piece.rollDegrees()));
            for (DunereaverPlatterGeometry.Part part : DunereaverPlatterGeometry.parts(
                    DunereaverPlatterGeometry.food(food.getPath()))) {
                // A food whose path starts with cooked_ is drawn with cooked colouring.
                solid(part, food.getPath().startsWith("cooked_"), pose, buffer, packedLight);
            }
            pose.popPose();
        }
    }

    static void solid(DunereaverPlatterGeometry.Part part, boolean cooked, PoseStack poses,
                       VertexConsumer vertices, int light) {
        DunereaverPlatterGeometry.Material material = part.material();
        // Cooked food turns every material brown except bone and fat, which keep their own texture
        // and tint.
        if (cooked && material != DunereaverPlatterGeometry.Material.BONE
                && material != DunereaverPlatterGeometry.Material.FAT) {
            material = DunereaverPlatterGeometry.Material.BROWN;
        }
        TextureAtlasSprite sprite = Minecraft.getInstance().getTextureAtlas(
                        TextureAtlas.LOCATION_BLOCKS)
                .apply(TEXTURES.get(material));
        poses.pushPose();
        // Part coordinates are in pixels; dividing by 16 converts them to block units and centres
        // the pose on the box, so a part at x 2 with width 4 is centred at 4/16 = 0.25.
        poses.translate((part.x() + part.width() / 2F) / 16F,
                (part.y() + part.height() / 2F) / 16F,
                (part.z() + part.depth() / 2F) / 16F);
        if (part.yaw() != 0F) {
            poses.mulPose(Axis.YP.rotationDegrees(part.yaw()));
        }
        // Half-extents in block units, width / 16 / 2, so the faces below are built around the
        // centred origin.
        float hx = part.width() / 32F;
        float hy = part.height() / 32F;
        float hz = part.depth() / 32F;
        PoseStack.Pose last = poses.last();
        face(vertices, last, sprite, material.tint, light, 0, 1, 0, part.width(), part.depth(),
                -hx, hy, -hz, -hx, hy, hz, hx, hy, hz, hx, hy, -hz);
        face(vertices, last, sprite, material.tint, light, 0, -1, 0, part.width(), part.depth(),
                -hx, -hy, hz, -hx, -hy, -hz, hx, -hy, -hz, hx, -hy, hz);
        face(vertices, last, sprite, material.tint, light, 0, 0, -1, part.width(), part.height(),
                -hx, -hy, -hz, -hx, hy, -hz, hx, hy, -hz, hx, -hy, -hz);
        face(vertices, last, sprite, material.tint, light, 0, 0, 1, part.width(), part.height(),
                hx, -hy, hz, hx, hy, hz, -hx, hy, hz, -hx, -hy, hz);
        face(vertices, last, sprite, material.tint, light, -1, 0, 0, part.depth(), part.height(),
                -hx, -hy, hz, -hx, hy, hz, -hx, hy, -hz, -hx, -hy, -hz);
        face(vertices, last, sprite, material.tint, light, 1, 0, 0, part.depth(), part.height(),
                hx, -hy, -hz, hx, hy, -hz, hx, hy, hz, hx, -hy, hz);
        poses.popPose();
    }

    private static void face(VertexConsumer vertices, PoseStack.Pose pose, TextureAtlasSprite sprite,
                              int tint, int light, float nx, float ny, float nz,
                              float pixelWidth, float pixelDepth, float... c) {
        float u0 = sprite.getU0();
        float v0 = sprite.getV0();
        // UVs cover only as much of the sprite as the face has pixels, capped at the full sprite:
        // a face 4 pixels by 8 uses a quarter of its width and half its height.
        float u1 = u0 + (sprite.getU1() - u0) * Math.min(1F, pixelWidth / 16F);
        float v1 = v0 + (sprite.getV1() - v0) * Math.min(1F, pixelDepth / 16F);
        // Tint is unpacked as 0xRRGGBB into channels; alpha is always fully opaque.
        int r = (tint >> 16) & 255;
        int g = (tint >> 8) & 255;
        int b = tint & 255;
        for (int i = 0; i < 4; i++) {
            // Corners are read three floats at a time, and the UV choice maps the four corners in
            // order to (u0,v0), (u0,v1), (u1,v1), (u1,v0).
            vertices.addVertex(pose, c[i * 3], c[i * 3 + 1], c[i * 3 + 2])
                    .setColor(r, g, b, 255)
                    .setUv(i < 2 ? u0 : u1, i == 1 || i == 2 ? v1 : v0)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(pose, nx, ny, nz);
        }
    }

    private PlatterSolids() {}
}
