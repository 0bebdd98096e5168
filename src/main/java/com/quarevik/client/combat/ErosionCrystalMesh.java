/*
 * Writes the quads for a small crystal into a VertexConsumer. render builds an orthonormal frame
 * around the given normal and places a wider lower prism with a narrower, shifted upper one on top
 * of it. prism computes four bottom and four top corners and emits four sides plus top and bottom
 * caps through face. face writes four vertices that share one flat normal and the caller's light
 * and alpha. The seed chooses between two fixed colour palettes.
 */
package com.quarevik.client.combat;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

/** Tiny faceted erosion crystals built from two stacked square prisms. */
final class ErosionCrystalMesh {
    private ErosionCrystalMesh() {
    }

    static void render(VertexConsumer out, Vec3 base, Vec3 normal, double length, int seed,
            int light, float alpha) {
        Vec3 n = normal.normalize();
        // When n is close to vertical, crossing with Y would give a near-zero vector that
        // normalizes badly, so X is used instead.
        Vec3 u = n.cross(Math.abs(n.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
        Vec3 v = n.cross(u).normalize();
        // For length 1 the lower prism spans 0 to 0.74 with radius 0.24, and the upper spans 0.72
        // to 1.0 with radius 0.165, shifted 0.035 along u; the 0.02 overlap hides the seam.
        prism(out, base, n, u, v, length * 0.74, length * 0.24, seed, light, alpha);
        prism(out, base.add(n.scale(length * 0.72)).add(u.scale(length * 0.035)), n, u, v,
                length * 0.28, length * 0.165, seed + 1, light, alpha);
    }

    private static void prism(VertexConsumer out, Vec3 base, Vec3 n, Vec3 u, Vec3 v,
            double height, double radius, int seed, int light, float alpha) {
        Vec3[] bottom = new Vec3[4];
        Vec3[] top = new Vec3[4];
        for (int i = 0; i < 4; i++) {
            // Corners sit at 45, 135, 225 and 315 degrees, so radius is the corner distance and
            // each side is perpendicular to u or v.
            double angle = Math.PI * 0.5D * i + Math.PI * 0.25D;
            Vec3 r = u.scale(Math.cos(angle) * radius).add(v.scale(Math.sin(angle) * radius));
            bottom[i] = base.add(r);
            top[i] = base.add(n.scale(height)).add(r);
        }
        // Only a remainder of 0 selects the first palette, and negative multiples of 4 count too;
        // the upper prism gets seed + 1, so exactly one of the two prisms uses the first palette.
        int[] colors = seed % 4 == 0
                ? new int[] {0x554375, 0x846DB0, 0xA798D0, 0x6B5A94}
                : new int[] {0x28627F, 0x4697AF, 0x8CD5DC, 0x397A9B};
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            // Side i takes colour i, and j wraps to 0 to close the ring.
            face(out, bottom[i], bottom[j], top[j], top[i], colors[i], light, alpha);
        }
        face(out, top[0], top[1], top[2], top[3], colors[2], light, alpha);
        // The bottom cap lists its corners in reverse, so its normal points along -n while the top
        // cap's points along +n.
        face(out, bottom[3], bottom[2], bottom[1], bottom[0], colors[0], light, alpha);
    }

    private static void face(VertexConsumer out, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
            int rgb, int light, float alpha) {
        // The normal comes from the first three corners; all four are coplanar, so one normal
        // serves the whole face.
        Vec3 normal = b.subtract(a).cross(c.subtract(a)).normalize();
        for (Vec3 p : new Vec3[] {a, b, c, d}) {
            out.addVertex((float) p.x, (float) p.y, (float) p.z)
                    .setColor((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff,
                            (int) (alpha * 255.0F))
                    .setUv(0.9921875F, 0.9921875F)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal((float) normal.x, (float) normal.y, (float) normal.z);
        }
    }
}
