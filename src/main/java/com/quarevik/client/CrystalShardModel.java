/*
 * Builds a fixed mesh of four floating crystal clusters once, when the class loads, and draws it
 * through a Minecraft vertex consumer. buildCuboids lays out three stacked cuboids per cluster.
 * Each cuboid has a base, middle or tip stage, a color and a rotation shared with the rest of its
 * cluster. buildFaces then turns every cuboid into six rotated quads, each with an outward normal
 * and atlas UVs picked by dorsalUv. Both lists are kept as unmodifiable statics, so render only
 * walks the prebuilt faces and adds the per-call pose, alpha and light.
 */
package com.quarevik.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

/**
 * Geometry of the Crystal Scorpion's floating dorsal shards.
 *
 * <p>Each cluster is made of three stacked cuboids (base, middle and tip). Every face takes
 * its own rectangle from the dorsal atlas, chosen by the cuboid's hue, stage and face axis.
 */
public final class CrystalShardModel {
    public static final int CLUSTER_COUNT = 4;
    public static final int MINOR_CLUSTER_COUNT = 3;
    /** One cuboid for each of four clusters and three stacked segments. */
    public static final int CUBOID_COUNT = 12;

    /** Per-vertex color; {@code purple} selects the violet atlas rectangles. */
    public record Color(int red, int green, int blue, boolean cyan, boolean purple) {
        /**
         * Clamps every channel into 0..255 before the fields are set, so 300 becomes 255 and -5
         * becomes 0, and render can pass the values straight to setColor.
         */
        public Color {
            red = clamp(red);
            green = clamp(green);
            blue = clamp(blue);
        }

        private static int clamp(int value) {
            return Math.max(0, Math.min(255, value));
        }
    }

    /** {@code rotation} is given in degrees around {@code origin}. */
    public record Cuboid(
            Vec3 from, Vec3 to, Vec3 origin, Vec3 rotation,
            Color color, int clusterIndex, int stage) {
        /**
         * Component-wise extent of the box, to minus from, measured before rotation is applied.
         */
        public Vec3 size() {
            return to.subtract(from);
        }
    }

    /**
     * One baked corner in model space, already rotated, with its face's normalized normal and
     * atlas UVs that fall inside 0..1 after the division by 1024.
     */
    public record Vertex(
            float x, float y, float z, float normalX, float normalY, float normalZ,
            float u, float v) {

        /**
         * Compares coordinates with Float.compare, so 0.0f and -0.0f count as different and NaN
         * matches NaN; a null argument gives false.
         */
        public boolean samePosition(Vertex other) {
            return other != null
                    && Float.compare(x, other.x) == 0
                    && Float.compare(y, other.y) == 0
                    && Float.compare(z, other.z) == 0;
        }

        /**
         * Euclidean length of the stored normal; for normals built by buildFaces this is 1 up to
         * float rounding.
         */
        public float normalLength() {
            return (float) Math.sqrt(normalX * normalX + normalY * normalY + normalZ * normalZ);
        }
    }

    public record Face(List<Vertex> vertices, Color color, int clusterIndex, int stage) {
        /**
         * Copies the list before checking it, so later changes to the caller's list cannot alter
         * the face, and rejects anything but a quad, since render emits exactly four vertices per
         * face.
         */
        public Face {
            vertices = List.copyOf(vertices);
            if (vertices.size() != 4) {
                throw new IllegalArgumentException("cuboid face must have four vertices");
            }
        }
    }

    private static final Color CYAN = new Color(255, 255, 255, true, false);
    /**
     * BLUE and DEEP_PURPLE are the same instances as CYAN and PURPLE, so cuboids given either name
     * get identical white vertex color and the same atlas table.
     */
    private static final Color BLUE = CYAN;
    private static final Color PURPLE = new Color(255, 255, 255, false, true);
    private static final Color DEEP_PURPLE = PURPLE;

    /**
     * Static fields initialize in textual order, so the color constants above are already set when
     * buildCuboids runs, and CUBOIDS exists before buildFaces reads it.
     */
    private static final List<Cuboid> CUBOIDS = buildCuboids();
    private static final List<Face> FACES = buildFaces(CUBOIDS);

    private CrystalShardModel() {
    }

    public static List<Cuboid> cuboids() {
        return CUBOIDS;
    }

    public static List<Face> faces() {
        return FACES;
    }

    /**
     * Exact number of per-vertex Minecraft builder calls emitted by {@link #render}.
     */
    public static int emittedVertexCount() {
        // Twelve cuboids times six faces gives 72 faces, so this returns 288.
        return FACES.size() * 4;
    }

    public static void render(
            PoseStack.Pose pose, VertexConsumer consumer, int packedLight, float alpha) {
        // Maps alpha in 0..1 to a byte: 0.5 gives 127.5, which rounds to 128; values above 1 clamp
        // to 255 and negatives clamp to 0.
        int alphaByte = Math.max(0, Math.min(255, Math.round(alpha * 255.0f)));
        // Faces and vertices are emitted in stored order, four per face, with positions and
        // normals transformed by the pose; color comes from the face, while alpha, light and
        // overlay are the same for every vertex.
        for (Face face : FACES) {
            for (Vertex vertex : face.vertices()) {
                consumer.addVertex(pose, vertex.x(), vertex.y(), vertex.z())
                        .setColor(face.color().red(), face.color().green(),
                                face.color().blue(), alphaByte)
                        .setUv(vertex.u(), vertex.v())
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(packedLight)
                        .setNormal(pose, vertex.normalX(), vertex.normalY(),
                                vertex.normalZ());
            }
        }
    }

    private static List<Cuboid> buildCuboids() {
        List<Cuboid> cubes = new ArrayList<>(CUBOID_COUNT);
        // Arguments are three pivot origins, then the from and to corners for base, middle and
        // tip, one rotation in degrees, and colors in stage order. In cluster 0 the middle spans y
        // 0.50 to 1.28 and so overlaps the base top at 0.62.
        addStack(cubes, 0,
                new Vec3(0.0, 0.0, 0.0), new Vec3(0.0, 0.58, 0.0), new Vec3(0.0, 1.18, 0.0),
                new Vec3(-0.36, 0.0, -0.24), new Vec3(0.36, 0.62, 0.24),
                new Vec3(-0.28, 0.50, -0.18), new Vec3(0.28, 1.28, 0.18),
                new Vec3(-0.16, 1.12, -0.11), new Vec3(0.16, 1.72, 0.11),
                new Vec3(8.0, -5.0, 4.0),
                new Color[]{CYAN, BLUE, PURPLE});
        addStack(cubes, 1,
                new Vec3(-0.48, 0.0, -0.03), new Vec3(-0.48, 0.40, -0.03),
                new Vec3(-0.48, 0.86, -0.03),
                new Vec3(-0.70, 0.0, -0.17), new Vec3(-0.32, 0.42, 0.13),
                new Vec3(-0.64, 0.32, -0.13), new Vec3(-0.33, 0.94, 0.10),
                new Vec3(-0.56, 0.82, -0.09), new Vec3(-0.36, 1.30, 0.08),
                new Vec3(18.0, -20.0, -13.0),
                new Color[]{PURPLE, CYAN, DEEP_PURPLE});
        addStack(cubes, 2,
                new Vec3(0.48, 0.0, -0.02), new Vec3(0.48, 0.42, -0.02),
                new Vec3(0.48, 0.88, -0.02),
                new Vec3(0.31, 0.0, -0.15), new Vec3(0.70, 0.45, 0.14),
                new Vec3(0.34, 0.33, -0.12), new Vec3(0.66, 0.98, 0.10),
                new Vec3(0.40, 0.86, -0.08), new Vec3(0.60, 1.34, 0.08),
                new Vec3(14.0, 19.0, 11.0),
                new Color[]{BLUE, PURPLE, CYAN});
        addStack(cubes, 3,
                new Vec3(0.02, 0.0, 0.40), new Vec3(0.02, 0.38, 0.40),
                new Vec3(0.02, 0.80, 0.40),
                new Vec3(-0.17, 0.0, 0.24), new Vec3(0.21, 0.40, 0.58),
                new Vec3(-0.14, 0.30, 0.27), new Vec3(0.17, 0.88, 0.54),
                new Vec3(-0.09, 0.76, 0.34), new Vec3(0.14, 1.22, 0.49),
                new Vec3(20.0, -8.0, 27.0),
                new Color[]{CYAN, DEEP_PURPLE, PURPLE});
        // Unmodifiable, so callers of cuboids() cannot change the shared layout that FACES was
        // built from.
        return List.copyOf(cubes);
    }

    /**
     * Each cuboid pivots about its own origin but all three share the rotation; stage indexes 0, 1
     * and 2 pick the dorsalUv row, so colors needs at least three entries in base, middle, tip
     * order.
     */
    private static void addStack(List<Cuboid> output, int clusterIndex,
                                 Vec3 baseOrigin, Vec3 middleOrigin, Vec3 tipOrigin,
                                 Vec3 baseFrom, Vec3 baseTo,
                                 Vec3 middleFrom, Vec3 middleTo,
                                 Vec3 tipFrom, Vec3 tipTo,
                                 Vec3 rotation, Color[] colors) {
        output.add(new Cuboid(baseFrom, baseTo, baseOrigin, rotation,
                colors[0], clusterIndex, 0));
        output.add(new Cuboid(middleFrom, middleTo, middleOrigin, rotation,
                colors[1], clusterIndex, 1));
        output.add(new Cuboid(tipFrom, tipTo, tipOrigin, rotation,
                colors[2], clusterIndex, 2));
    }

    private static List<Face> buildFaces(List<Cuboid> cuboids) {
        List<Face> faces = new ArrayList<>(cuboids.size() * 6);
        for (Cuboid cuboid : cuboids) {
            Vec3 from = cuboid.from();
            Vec3 to = cuboid.to();
            // Corner k takes x from to when k is 1, 2, 5 or 6, takes y from to when k is 2, 3, 6
            // or 7, and takes z from to when k is 4 to 7; each corner is rotated into model space
            // at once.
            Vec3[] corners = new Vec3[]{
                    point(cuboid, new Vec3(from.x(), from.y(), from.z())),
                    point(cuboid, new Vec3(to.x(), from.y(), from.z())),
                    point(cuboid, new Vec3(to.x(), to.y(), from.z())),
                    point(cuboid, new Vec3(from.x(), to.y(), from.z())),
                    point(cuboid, new Vec3(from.x(), from.y(), to.z())),
                    point(cuboid, new Vec3(to.x(), from.y(), to.z())),
                    point(cuboid, new Vec3(to.x(), to.y(), to.z())),
                    point(cuboid, new Vec3(from.x(), to.y(), to.z()))
            };
            // Sides come in pairs per axis: 0 and 1 are the x = from and x = to faces, 2 and 3 the
            // y faces, 4 and 5 the z faces, which is why faceIndex / 2 is the axis given to
            // dorsalUv.
            int[][] sides = new int[][]{
                    {0, 4, 7, 3}, {1, 2, 6, 5}, {0, 1, 5, 4},
                    {3, 7, 6, 2}, {0, 3, 2, 1}, {4, 5, 6, 7}
            };
            // Rotated centre of the box; the rotation is rigid, so it stays the centre and can be
            // compared with face centres below.
            Vec3 cuboidCenter = point(cuboid, from.add(to).scale(0.5));
            for (int faceIndex = 0; faceIndex < sides.length; faceIndex++) {
                int[] side = sides[faceIndex];
                // rect holds u-min, v-min, u-max and v-max in atlas pixels; for {310, 312, 355,
                // 335}, u runs from 310.5/1024 to 354.5/1024.
                int[] rect = dorsalUv(cuboid.color().purple(), cuboid.stage(),
                        faceIndex / 2);
                // Pull half a texel in from every rectangle so filtering does not
                // sample neighbouring atlas pixels.
                float u0 = (rect[0] + 0.5f) / 1024.0f;
                float u1 = (rect[2] - 0.5f) / 1024.0f;
                float v0 = (rect[1] + 0.5f) / 1024.0f;
                float v1 = (rect[3] - 0.5f) / 1024.0f;
                // UV slot i goes to vertex i of the quad as finally ordered, with the first vertex
                // at (u0, v1) and the fourth at (u0, v0), so a reversed quad shows its rectangle
                // mirrored.
                float[][] uv = new float[][]{
                        {u0, v1}, {u1, v1}, {u1, v0}, {u0, v0}
                };
                Vec3 first = corners[side[0]];
                Vec3 second = corners[side[1]];
                Vec3 third = corners[side[2]];
                Vec3 fourth = corners[side[3]];
                // Normal from the cross product of the first two edges out of the first corner, so
                // it follows the winding of the index order.
                Vec3 normal = second.subtract(first)
                        .cross(third.subtract(first)).normalize();
                // Reverse the winding when the normal points into the cuboid.
                Vec3 faceCenter = first.add(second).add(third).add(fourth).scale(0.25);
                // A negative dot product with the centre-to-face vector means the normal points
                // inward; reordering to fourth, third, second, first and recomputing flips it
                // outward.
                if (normal.dot(faceCenter.subtract(cuboidCenter)) < 0.0) {
                    Vec3 swap = first;
                    first = fourth;
                    fourth = swap;
                    swap = second;
                    second = third;
                    third = swap;
                    normal = second.subtract(first)
                            .cross(third.subtract(first)).normalize();
                }
                // Each face carries its cuboid's color, cluster and stage, so render and callers
                // of faces() need not look back at the cuboid.
                faces.add(new Face(List.of(
                        vertex(first, normal, uv[0][0], uv[0][1]),
                        vertex(second, normal, uv[1][0], uv[1][1]),
                        vertex(third, normal, uv[2][0], uv[2][1]),
                        vertex(fourth, normal, uv[3][0], uv[3][1])),
                        cuboid.color(), cuboid.clusterIndex(), cuboid.stage()));
            }
        }
        return List.copyOf(faces);
    }

    /**
     * Indexes [stage][axis] in the violet or cyan table; stage and axis must each be 0..2, or the
     * array access throws.
     */
    private static int[] dorsalUv(boolean purple, int stage, int axis) {
        int[][][] cyan = {
                {{310, 312, 355, 335}, {313, 83, 342, 128}, {358, 312, 387, 335}},
                {{918, 482, 955, 492}, {776, 133, 790, 170}, {259, 496, 273, 506}},
                // The small stage uses one constant rectangle on every axis.
                {{541, 509, 549, 517}, {541, 509, 549, 517}, {541, 509, 549, 517}}
        };
        int[][][] violet = {
                {{958, 482, 989, 492}, {353, 216, 366, 247}, {309, 496, 322, 506}},
                {{2, 531, 29, 537}, {847, 251, 853, 278}, {889, 531, 895, 537}},
                {{889, 531, 895, 537}, {889, 531, 895, 537}, {889, 531, 895, 537}}
        };
        return (purple ? violet : cyan)[stage][axis];
    }

    /**
     * Rotates a local point about the cuboid origin by the X angle, then Y, then Z, and shifts it
     * back. With rotation (0, 0, 90), a point one unit along +x from the origin lands one unit
     * along +y.
     */
    private static Vec3 point(Cuboid cuboid, Vec3 local) {
        Vec3 relative = local.subtract(cuboid.origin());
        Vec3 rotation = cuboid.rotation();
        double rx = Math.toRadians(rotation.x());
        double ry = Math.toRadians(rotation.y());
        double rz = Math.toRadians(rotation.z());
        double cosX = Math.cos(rx);
        double sinX = Math.sin(rx);
        double y = relative.y() * cosX - relative.z() * sinX;
        double z = relative.y() * sinX + relative.z() * cosX;
        double x = relative.x();

        double cosY = Math.cos(ry);
        double sinY = Math.sin(ry);
        // The Y step uses the z already rotated about X, so swapping the order of the three steps
        // would change the result.
        double rotatedX = x * cosY + z * sinY;
        double rotatedZ = -x * sinY + z * cosY;
        x = rotatedX;
        z = rotatedZ;

        double cosZ = Math.cos(rz);
        double sinZ = Math.sin(rz);
        double rotatedFinalX = x * cosZ - y * sinZ;
        double rotatedFinalY = x * sinZ + y * cosZ;
        // z is final after the Y step because the Z rotation leaves it unchanged.
        return cuboid.origin().add(rotatedFinalX, rotatedFinalY, z);
    }

    /**
     * Narrows doubles to floats for the vertex consumer; all four corners share one normal, so
     * each face is flat-shaded.
     */
    private static Vertex vertex(Vec3 point, Vec3 normal, float u, float v) {
        return new Vertex((float) point.x(), (float) point.y(), (float) point.z(),
                (float) normal.x(), (float) normal.y(), (float) normal.z(), u, v);
    }
}
