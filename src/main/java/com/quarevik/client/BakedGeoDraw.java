/*
 * Draws a baked GeckoLib model by walking its bone tree and writing each cube's quads as vertices
 * straight into a VertexConsumer. draw starts at the top-level bones. bone pushes a pose, rotates
 * and scales about the bone's pivot, draws its cubes, recurses into its children and pops. cube
 * applies the cube's own pivot rotation and then transforms every vertex position and normal by
 * the current pose. One light, overlay and colour apply to the whole model, while BoneScale
 * decides the scale of each bone.
 */
package com.quarevik.client;

import com.quarevik.QuareVik;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;

/**
 * Emits the textured faces of a baked GeckoLib model directly into a vertex
 * consumer, applying each bone's pivot, rotation and a caller-supplied scale.
 */
public final class BakedGeoDraw {
    /**
     * Only static helpers, so instances are not allowed.
     */
    private BakedGeoDraw() {
    }

    public static void draw(VertexConsumer out, PoseStack poses, BakedGeoModel model, int light, int overlay,
            int argb, BoneScale scale) {
        for (GeoBone bone : model.topLevelBones()) {
            bone(out, poses, bone, light, overlay, argb, scale);
        }
    }

    private static void bone(VertexConsumer out, PoseStack poses, GeoBone bone, int light, int overlay, int argb,
            BoneScale scale) {
        // Returns before pushPose, so a bone scaled to, say, 0 is hidden along with all of its
        // descendants, and the stack stays balanced.
        float s = scale.of(bone);
        if (s < 0.01f) {
            return;
        }
        poses.pushPose();
        // Pivots are in model units of 1/16 block; a pivot of 8 becomes 0.5.
        poses.translate(bone.getPivotX() / 16f, bone.getPivotY() / 16f, bone.getPivotZ() / 16f);
        // Rotations are applied in Z, Y, X order, and zero angles are skipped.
        if (bone.getRotZ() != 0) {
            poses.mulPose(Axis.ZP.rotation(bone.getRotZ()));
        }
        if (bone.getRotY() != 0) {
            poses.mulPose(Axis.YP.rotation(bone.getRotY()));
        }
        if (bone.getRotX() != 0) {
            poses.mulPose(Axis.XP.rotation(bone.getRotX()));
        }
        // The scale is applied after the rotation and before the translation back, so the bone
        // scales about its pivot, and its child bones inherit it.
        if (s != 1f) {
            poses.scale(s, s, s);
        }
        poses.translate(-bone.getPivotX() / 16f, -bone.getPivotY() / 16f, -bone.getPivotZ() / 16f);
        for (GeoCube cube : bone.getCubes()) {
            cube(out, poses, cube, light, overlay, argb);
        }
        // Children are drawn inside the parent's pushed pose, so they inherit its pivot rotation
        // and scale.
        for (GeoBone child : bone.getChildBones()) {
            bone(out, poses, child, light, overlay, argb, scale);
        }
        poses.popPose();
    }

    private static void cube(VertexConsumer out, PoseStack poses, GeoCube cube, int light, int overlay, int argb) {
        poses.pushPose();
        Vec3 p = cube.pivot();
        Vec3 r = cube.rotation();
        poses.translate(p.x / 16, p.y / 16, p.z / 16);
        if (r.z != 0) {
            // Uses the same Z, Y, X rotation order as the bones, but cubes are never scaled.
            poses.mulPose(new Quaternionf().rotationZ((float) r.z));
        }
        if (r.y != 0) {
            poses.mulPose(new Quaternionf().rotationY((float) r.y));
        }
        if (r.x != 0) {
            poses.mulPose(new Quaternionf().rotationX((float) r.x));
        }
        poses.translate(-p.x / 16, -p.y / 16, -p.z / 16);
        PoseStack.Pose pose = poses.last();
        for (GeoQuad quad : cube.quads()) {
            // Null entries in a cube's quad array are skipped.
            if (quad == null) {
                continue;
            }
            // The normal matrix transforms a fresh copy, so the quad's stored normal is left
            // untouched.
            Vector3f n = pose.normal().transform(new Vector3f(quad.normal()));
            for (GeoVertex v : quad.vertices()) {
                // w is 1 so that the translation part of the pose matrix applies to the position.
                Vector4f at = pose.pose().transform(new Vector4f(v.position().x(), v.position().y(), v.position().z(), 1));
                out.addVertex(at.x(), at.y(), at.z(), argb, v.texU(), v.texV(), overlay, light, n.x(), n.y(), n.z());
            }
        }
        poses.popPose();
    }

    /** Per-bone scale; bones scaled below 0.01 are skipped together with their children. */
    @FunctionalInterface
    public interface BoneScale {
        float of(GeoBone bone);
    }

    @Nullable
    static BakedGeoModel model(String path) {
        // Returns null when no baked model is registered under the id built from this path.
        return GeckoLibCache.getBakedModels().get(QuareVik.id(path));
    }

    static ResourceLocation texture(String path) {
        return QuareVik.id(path);
    }
}
