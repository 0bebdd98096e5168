package com.quarevik.client.combat;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.floats.FloatArrayList;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The skin faces of a player as its renderer posed them at one instant, held in world space. Captured
 * through an {@link EpicFightMeshCapture}, so Epic Fight's skinned mesh counts as well as the vanilla
 * model; re-emitted for ghost images and eye glow, and sampled by skin UV.
 */
public final class PosedMeshSnapshot {
    // Per corner: x y z, nx ny nz, u v. Four corners per face; a triangle repeats its last corner.
    private static final int STRIDE = 8;
    private static final int FACE = 4 * STRIDE;
    private static boolean capturing;

    /** A point on the posed skin and the way it faces, in world space. */
    public record Sample(Vec3 position, Vec3 normal) {
    }

    private final float[] faces;

    private PosedMeshSnapshot(float[] faces) {
        this.faces = faces;
    }

    /** True while a capture renders the player; layers that would capture again stay out. */
    public static boolean isCapturing() {
        return capturing;
    }

    /** Renders the player once into a capture; null when nothing of its skin was drawn. */
    @Nullable
    public static PosedMeshSnapshot capture(AbstractClientPlayer player, float partial, Vec3 camera,
            Matrix4f localView) {
        if (capturing) return null;
        Minecraft mc = Minecraft.getInstance();
        EntityRenderer<? super AbstractClientPlayer> renderer = mc.getEntityRenderDispatcher().getRenderer(player);
        Vec3 at = player.getPosition(partial);
        Vec3 offset = renderer.getRenderOffset(player, partial);
        PoseStack poses = new PoseStack();
        poses.last().pose().set(localView);
        poses.last().normal().set(new Matrix3f(localView));
        poses.translate(at.x - camera.x + offset.x, at.y - camera.y + offset.y, at.z - camera.z + offset.z);
        Capture capture = new Capture(player.getSkin().texture().toString());
        capturing = true;
        try {
            renderer.render(player, Mth.rotLerp(partial, player.yRotO, player.getYRot()), partial, poses,
                    capture, LightTexture.FULL_BRIGHT);
        } finally {
            capturing = false;
        }
        float[] faces = capture.finish();
        if (faces.length == 0) return null;
        // Render space back to the world: undo the view, then add the camera.
        Matrix4f toWorld = new Matrix4f().translation((float) camera.x, (float) camera.y, (float) camera.z)
                .mul(new Matrix4f(localView).invert());
        Vector3f p = new Vector3f();
        Vector3f n = new Vector3f();
        for (int i = 0; i < faces.length; i += STRIDE) {
            toWorld.transformPosition(faces[i], faces[i + 1], faces[i + 2], p);
            toWorld.transformDirection(faces[i + 3], faces[i + 4], faces[i + 5], n);
            if (n.lengthSquared() > 1.0e-12F) n.normalize();
            faces[i] = p.x;
            faces[i + 1] = p.y;
            faces[i + 2] = p.z;
            faces[i + 3] = n.x;
            faces[i + 4] = n.y;
            faces[i + 5] = n.z;
        }
        return new PosedMeshSnapshot(faces);
    }

    /** Draws the faces as quads, moved by {@code worldToRender}, in one colour and light. */
    public void emit(VertexConsumer out, Matrix4f worldToRender, int colour, int light) {
        Vector3f p = new Vector3f();
        Vector3f n = new Vector3f();
        for (int i = 0; i < faces.length; i += STRIDE) {
            worldToRender.transformPosition(faces[i], faces[i + 1], faces[i + 2], p);
            worldToRender.transformDirection(faces[i + 3], faces[i + 4], faces[i + 5], n);
            if (n.lengthSquared() > 1.0e-12F) n.normalize();
            out.addVertex(p.x, p.y, p.z)
                    .setColor(colour)
                    .setUv(faces[i + 6], faces[i + 7])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(n.x, n.y, n.z);
        }
    }

    /** The point of the skin drawn at texture coordinates (u, v), or null when no face covers them. */
    @Nullable
    public Sample sampleSkinUv(float u, float v) {
        for (int face = 0; face < faces.length; face += FACE) {
            Sample hit = sample(face, 0, 1, 2, u, v);
            if (hit == null) hit = sample(face, 0, 2, 3, u, v);
            if (hit != null) return hit;
        }
        return null;
    }

    private Sample sample(int face, int a, int b, int c, float u, float v) {
        int ia = face + a * STRIDE;
        int ib = face + b * STRIDE;
        int ic = face + c * STRIDE;
        // Barycentric weights of (u, v) in the corners' UV triangle.
        double ux = faces[ib + 6] - faces[ia + 6];
        double uy = faces[ib + 7] - faces[ia + 7];
        double vx = faces[ic + 6] - faces[ia + 6];
        double vy = faces[ic + 7] - faces[ia + 7];
        double det = ux * vy - uy * vx;
        if (Math.abs(det) < 1.0e-12) return null;
        double px = u - faces[ia + 6];
        double py = v - faces[ia + 7];
        double wb = (px * vy - py * vx) / det;
        double wc = (ux * py - uy * px) / det;
        double wa = 1.0 - wb - wc;
        if (wa < 0.0 || wb < 0.0 || wc < 0.0) return null;
        Vec3 position = corner(ia, 0).scale(wa).add(corner(ib, 0).scale(wb)).add(corner(ic, 0).scale(wc));
        Vec3 normal = corner(ia, 3).scale(wa).add(corner(ib, 3).scale(wb)).add(corner(ic, 3).scale(wc));
        return new Sample(position, normal.lengthSqr() < 1.0e-12 ? normal : normal.normalize());
    }

    private Vec3 corner(int index, int field) {
        return new Vec3(faces[index + field], faces[index + field + 1], faces[index + field + 2]);
    }

    /** Keeps the entity-format faces drawn with the player's skin; everything else is dropped. */
    private static final class Capture implements EpicFightMeshCapture {
        private static final VertexConsumer DISCARD = new Collector(null, 4);

        private final String skin;
        private final FloatArrayList faces = new FloatArrayList();
        private final Collector quads;
        private final Collector triangles;

        Capture(String skin) {
            this.skin = skin;
            this.quads = new Collector(faces, 4);
            this.triangles = new Collector(faces, 3);
        }

        private boolean skinned(RenderType type) {
            return type.format() == DefaultVertexFormat.NEW_ENTITY && type.toString().contains(skin);
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            if (!skinned(type)) return DISCARD;
            return type.mode() == VertexFormat.Mode.TRIANGLES ? triangles : quads;
        }

        @Override
        public VertexConsumer getTriangleBuffer(RenderType type) {
            return skinned(type) ? triangles : DISCARD;
        }

        float[] finish() {
            quads.commit();
            triangles.commit();
            return faces.toFloatArray();
        }
    }

    /** Gathers corners and writes each finished face to the shared list as four corners. */
    private static final class Collector implements VertexConsumer {
        private final FloatArrayList out;
        private final int corners;
        private final float[] face = new float[FACE];
        private int filled;
        private boolean pending;

        Collector(FloatArrayList out, int corners) {
            this.out = out;
            this.corners = corners;
        }

        void commit() {
            if (!pending) return;
            pending = false;
            if (++filled < corners) return;
            filled = 0;
            if (corners == 3) System.arraycopy(face, 2 * STRIDE, face, 3 * STRIDE, STRIDE);
            out.addElements(out.size(), face);
        }

        private int at() {
            return filled * STRIDE;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            if (out == null) return this;
            commit();
            int i = at();
            face[i] = x;
            face[i + 1] = y;
            face[i + 2] = z;
            face[i + 3] = face[i + 4] = face[i + 5] = face[i + 6] = face[i + 7] = 0.0F;
            pending = true;
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            if (pending) {
                face[at() + 6] = u;
                face[at() + 7] = v;
            }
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
            if (pending) {
                face[at() + 3] = x;
                face[at() + 4] = y;
                face[at() + 5] = z;
            }
            return this;
        }
    }
}
