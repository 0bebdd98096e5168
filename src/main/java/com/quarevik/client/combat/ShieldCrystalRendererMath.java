/*
 * Pure geometry for a crystal shell drawn over a shield plate, in plate pixel units with the plate
 * spanning ±6 by ±11. A fixed, ordered list of polygonal facets is revealed as a growing prefix as
 * a stack count rises from 0 to 5. facesFor turns each facet into a two-sided pyramid: one front
 * and one back triangle per outline edge, with both apexes pushed outward by the facet's relief
 * depth. emittedQuadCount predicts that triangle total. coverageRatio measures plate coverage by
 * grid sampling, and emittedNormalizedBounds scales facet extents into model units.
 */
package com.quarevik.client.combat;

import java.util.Arrays;
import java.util.List;

public final class ShieldCrystalRendererMath {
    public static final int MAX_STACKS = 5;
    public static final int VERTICES_PER_QUAD = 4;
    /**
     * Converts plate units to model units (1/16); for example the half width 6 becomes 0.375.
     */
    public static final float MODEL_UNIT_SCALE = 0.0625F;
    public static final float PLATE_HALF_WIDTH = 6.0F;
    public static final float PLATE_HALF_HEIGHT = 11.0F;
    public static final float PLATE_WIDTH = PLATE_HALF_WIDTH * 2.0F;
    public static final float PLATE_HEIGHT = PLATE_HALF_HEIGHT * 2.0F;
    public static final float SHIELD_PLATE_FRONT_Z = -2.0F;
    public static final float SHIELD_PLATE_BACK_Z = -1.0F;
    public static final float SHELL_BASE_OUTSET = 0.04F;
    /**
     * The shell sits 0.04 outside each plate face: front base −2.04 and back base −0.96.
     */
    public static final float FRONT_BASE_Z = SHIELD_PLATE_FRONT_Z - SHELL_BASE_OUTSET;
    public static final float BACK_BASE_Z = SHIELD_PLATE_BACK_Z + SHELL_BASE_OUTSET;
    /**
     * Midway between the two base planes: (−2.04 + −0.96) / 2 = −1.5.
     */
    public static final float SHELL_CENTER_Z = (FRONT_BASE_Z + BACK_BASE_Z) * 0.5F;
    public static final float SHARD_CENTER_Z = SHELL_CENTER_Z;

    /**
     * Order matters because visibleFacets returns a prefix of this list. Inserting, removing or
     * reordering entries changes which facets appear at each stack. Each outline is a closed
     * polygon whose last point joins back to its first, and it must keep at least three points.
     */
    private static final List<ShellFacet> SHELL_FACETS = List.of(
        // Relief facets revealed over the first four stacks.
        facet(0.34F, Hue.CYAN, PatchKind.RELIEF, TextureSwatch.CYAN_PURPLE_STRIPE,
            p(-1.8F, -8.0F), p(-0.2F, -9.0F), p(1.8F, -8.0F), p(2.0F, -5.5F), p(0.6F, -4.1F), p(-1.6F, -4.8F)),
        facet(0.34F, Hue.CYAN, PatchKind.RELIEF, TextureSwatch.CYAN_LEFT_CLUSTER,
            p(-5.9F, -4.7F), p(-2.5F, -5.0F), p(-2.7F, -1.5F), p(-4.2F, 1.0F), p(-5.9F, -0.3F)),
        facet(0.36F, Hue.CYAN, PatchKind.RELIEF, TextureSwatch.CYAN_SKY_CLUSTER,
            p(-5.9F, 5.8F), p(-4.0F, 5.4F), p(-1.6F, 6.4F), p(-1.0F, 10.9F), p(-3.4F, 10.9F), p(-5.9F, 10.2F)),
        facet(0.36F, Hue.PURPLE, PatchKind.RELIEF, TextureSwatch.PURPLE_BLUE_CLUSTER,
            p(1.6F, 6.4F), p(4.0F, 5.4F), p(5.9F, 5.8F), p(5.9F, 10.2F), p(3.4F, 10.9F), p(1.0F, 10.9F)),
        facet(0.34F, Hue.PURPLE, PatchKind.RELIEF, TextureSwatch.PURPLE_CYAN_CLUSTER,
            p(-2.2F, 3.0F), p(-0.3F, 2.6F), p(1.8F, 3.8F), p(1.5F, 8.8F), p(-0.6F, 10.1F), p(-2.6F, 8.0F)),
        facet(0.34F, Hue.PURPLE, PatchKind.RELIEF, TextureSwatch.PURPLE_BLUE_CLUSTER,
            p(2.1F, -4.6F), p(5.8F, -4.8F), p(5.9F, -0.8F), p(4.3F, 1.4F), p(2.2F, 0.7F)),
        facet(0.34F, Hue.PURPLE, PatchKind.RELIEF, TextureSwatch.PURPLE_CYAN_CLUSTER,
            p(-5.8F, 0.8F), p(-2.7F, 1.0F), p(-1.9F, 4.3F), p(-3.0F, 8.0F), p(-5.6F, 7.1F), p(-5.9F, 3.7F)),
        facet(0.34F, Hue.CYAN, PatchKind.RELIEF, TextureSwatch.CYAN_BOTTOM_CLUSTER,
            p(1.9F, 0.9F), p(5.5F, 1.6F), p(5.9F, 5.0F), p(4.0F, 8.7F), p(1.4F, 7.4F), p(1.0F, 4.1F)),
        facet(0.32F, Hue.PURPLE, PatchKind.RELIEF, TextureSwatch.PURPLE_ACCENT,
            p(-2.5F, 5.0F), p(-0.4F, 4.4F), p(1.6F, 5.4F), p(1.3F, 9.3F), p(-0.8F, 10.4F), p(-3.0F, 8.5F)),

        // Perimeter facets along the plate edges.
        facet(0.28F, Hue.CYAN, PatchKind.PERIMETER, TextureSwatch.CYAN_SKY_CLUSTER,
            p(-5.95F, -10.9F), p(-5.4F, -10.9F), p(-4.8F, -8.0F), p(-5.0F, -5.2F), p(-5.9F, -4.5F)),
        facet(0.28F, Hue.PURPLE, PatchKind.PERIMETER, TextureSwatch.BLUE_PURPLE_CLUSTER,
            p(5.4F, -10.9F), p(5.95F, -10.9F), p(5.9F, -4.4F), p(5.1F, -5.2F), p(4.8F, -8.0F)),
        facet(0.28F, Hue.PURPLE, PatchKind.PERIMETER, TextureSwatch.PURPLE_CYAN_CLUSTER,
            p(-4.4F, -10.9F), p(-2.0F, -10.9F), p(-0.8F, -9.6F), p(-1.2F, -8.4F), p(-3.5F, -8.6F)),
        facet(0.28F, Hue.CYAN, PatchKind.PERIMETER, TextureSwatch.CYAN_BOTTOM_CLUSTER,
            p(0.8F, -9.6F), p(2.3F, -10.9F), p(4.6F, -10.9F), p(4.8F, -9.0F), p(2.6F, -8.4F)),
        facet(0.28F, Hue.CYAN, PatchKind.PERIMETER, TextureSwatch.CYAN_LEFT_CLUSTER,
            p(-5.95F, -1.0F), p(-5.0F, -1.3F), p(-4.0F, 1.8F), p(-4.8F, 4.6F), p(-5.95F, 4.2F)),
        facet(0.28F, Hue.PURPLE, PatchKind.PERIMETER, TextureSwatch.PURPLE_BLUE_CLUSTER,
            p(4.9F, -1.0F), p(5.95F, -0.8F), p(5.95F, 4.0F), p(4.9F, 4.8F), p(4.0F, 2.0F)),
        facet(0.28F, Hue.PURPLE, PatchKind.PERIMETER, TextureSwatch.PURPLE_ACCENT,
            p(-5.95F, 4.0F), p(-4.8F, 4.7F), p(-4.1F, 7.8F), p(-4.8F, 10.9F), p(-5.95F, 10.9F)),
        facet(0.28F, Hue.CYAN, PatchKind.PERIMETER, TextureSwatch.CYAN_SKY_CLUSTER,
            p(4.8F, 4.8F), p(5.95F, 4.0F), p(5.95F, 10.9F), p(4.8F, 10.9F), p(4.1F, 7.8F)),
        facet(0.28F, Hue.PURPLE, PatchKind.PERIMETER, TextureSwatch.PURPLE_CYAN_CLUSTER,
            p(-4.3F, 8.7F), p(-2.5F, 9.0F), p(-1.0F, 10.4F), p(-3.3F, 10.9F), p(-4.8F, 9.8F)),
        facet(0.28F, Hue.CYAN, PatchKind.PERIMETER, TextureSwatch.CYAN_BOTTOM_CLUSTER,
            p(1.0F, 10.9F), p(2.8F, 9.0F), p(4.6F, 8.6F), p(4.9F, 10.9F)),

        // Further relief and perimeter facets.
        facet(0.30F, Hue.CYAN, PatchKind.RELIEF, TextureSwatch.CYAN_SKY_CLUSTER,
            p(-1.6F, -7.5F), p(-0.2F, -8.6F), p(1.6F, -7.8F), p(1.8F, -5.2F), p(0.4F, -4.0F), p(-1.6F, -4.8F)),
        facet(0.30F, Hue.PURPLE, PatchKind.RELIEF, TextureSwatch.PURPLE_CYAN_CLUSTER,
            p(-1.7F, 3.8F), p(0.1F, 3.4F), p(1.8F, 4.7F), p(1.3F, 7.9F), p(-0.7F, 8.9F), p(-2.0F, 6.2F)),
        facet(0.30F, Hue.PURPLE, PatchKind.RELIEF, TextureSwatch.PURPLE_BLUE_CLUSTER,
            p(-4.5F, -3.5F), p(-2.2F, -3.8F), p(-1.7F, -1.2F), p(-2.8F, 1.0F), p(-4.8F, 0.3F)),
        facet(0.30F, Hue.CYAN, PatchKind.RELIEF, TextureSwatch.CYAN_BOTTOM_CLUSTER,
            p(2.0F, 5.0F), p(4.4F, 4.0F), p(4.8F, 6.9F), p(3.2F, 9.0F), p(1.3F, 8.0F)),
        facet(0.26F, Hue.PURPLE, PatchKind.PERIMETER, TextureSwatch.PURPLE_ACCENT,
            p(-4.8F, -10.9F), p(-2.4F, -10.9F), p(-1.1F, -10.2F), p(-2.0F, -9.8F), p(-4.6F, -10.0F)),
        facet(0.26F, Hue.CYAN, PatchKind.PERIMETER, TextureSwatch.CYAN_SKY_CLUSTER,
            p(0.0F, -10.2F), p(2.0F, -10.9F), p(4.8F, -10.9F), p(4.6F, -10.0F), p(2.0F, -9.8F)),
        facet(0.26F, Hue.CYAN, PatchKind.PERIMETER, TextureSwatch.CYAN_BOTTOM_CLUSTER,
            p(-4.2F, 10.2F), p(-1.8F, 10.0F), p(-0.2F, 10.4F), p(-1.4F, 10.9F), p(-4.5F, 10.9F)),
        facet(0.26F, Hue.PURPLE, PatchKind.PERIMETER, TextureSwatch.PURPLE_CYAN_CLUSTER,
            p(1.1F, 10.4F), p(2.8F, 10.0F), p(4.5F, 10.2F), p(4.5F, 10.9F), p(1.4F, 10.9F)),

        // Large relief facets completing the shell.
        facet(0.32F, Hue.CYAN, PatchKind.RELIEF, TextureSwatch.CYAN_SKY_CLUSTER,
            p(-5.6F, -10.3F), p(-2.9F, -10.4F), p(-1.2F, -8.2F), p(-1.8F, -5.2F), p(-4.7F, -4.5F), p(-5.9F, -7.1F)),
        facet(0.32F, Hue.PURPLE, PatchKind.RELIEF, TextureSwatch.BLUE_PURPLE_CLUSTER,
            p(1.0F, -8.5F), p(3.0F, -10.3F), p(5.5F, -9.3F), p(5.9F, -6.4F), p(4.0F, -4.6F), p(1.7F, -5.1F)),
        facet(0.32F, Hue.CYAN, PatchKind.RELIEF, TextureSwatch.CYAN_PURPLE_STRIPE,
            p(-2.5F, -4.5F), p(-0.6F, -5.1F), p(1.8F, -4.3F), p(1.9F, -1.3F), p(0.4F, 0.2F), p(-2.3F, -0.7F)),
        facet(0.32F, Hue.PURPLE, PatchKind.RELIEF, TextureSwatch.PURPLE_CYAN_CLUSTER,
            p(-2.5F, 0.0F), p(-0.5F, -0.7F), p(1.9F, 0.5F), p(2.4F, 3.1F), p(0.8F, 5.0F), p(-1.8F, 4.2F), p(-2.9F, 2.0F))
    );

    private ShieldCrystalRendererMath() {
    }

    private static Point2 p(float x, float y) {
        return new Point2(x, y);
    }

    /**
     * The varargs array is wrapped and handed to ShellFacet, whose constructor validates it and
     * takes its own copy.
     */
    private static ShellFacet facet(float reliefDepth, Hue hue, PatchKind kind, TextureSwatch swatch, Point2... outline) {
        return new ShellFacet(Arrays.asList(outline), reliefDepth, hue, kind, swatch);
    }

    /**
     * Keeps stacks within 0..MAX_STACKS; for example −3 becomes 0 and 9 becomes 5.
     */
    public static int clampStacks(int stacks) {
        return Math.max(0, Math.min(MAX_STACKS, stacks));
    }

    /**
     * Stacks 1 to 4 give 2, 4, 8 and 9 facets, all of them relief facets. Only the full stack of 5
     * adds the perimeter and later facets, by taking the whole list.
     */
    public static int visibleFacetCount(int stacks) {
        // Each stack stage reveals a longer prefix of SHELL_FACETS.
        return switch (clampStacks(stacks)) {
            case 0 -> 0;
            case 1 -> 2;
            case 2 -> 4;
            case 3 -> 8;
            case 4 -> 9;
            default -> SHELL_FACETS.size();
        };
    }

    public static List<ShellFacet> visibleFacets(int stacks) {
        // A subList view of the immutable list, so it is unmodifiable. Zero stacks yields an empty
        // list.
        return SHELL_FACETS.subList(0, visibleFacetCount(stacks));
    }

    public static List<ShellFacet> allFacets() {
        return SHELL_FACETS;
    }

    /**
     * Patch-named aliases that return exactly the facet results.
     */
    public static int visiblePatchCount(int stacks) {
        return visibleFacetCount(stacks);
    }

    public static List<ShellFacet> visiblePatches(int stacks) {
        return visibleFacets(stacks);
    }

    public static List<ShellFacet> allPatches() {
        return allFacets();
    }

    /**
     * Samples the centre of each cell in a 120 × 220 grid, so the spacing is 12/120 = 22/220 = 0.1
     * on both axes. It returns the fraction of samples inside any visible facet, in the range
     * 0..1. For example, row 0 samples y = −11 + 0.5 × 22/220 = −10.95. Zero stacks gives 0.
     */
    public static float coverageRatio(int stacks) {
        int columns = 120;
        int rows = 220;
        int covered = 0;
        List<ShellFacet> facets = visibleFacets(stacks);
        for (int row = 0; row < rows; row++) {
            float y = -PLATE_HALF_HEIGHT + (row + 0.5F) * PLATE_HEIGHT / rows;
            for (int column = 0; column < columns; column++) {
                float x = -PLATE_HALF_WIDTH + (column + 0.5F) * PLATE_WIDTH / columns;
                // anyMatch counts a sample once even where facets overlap, so overlaps never push
                // the ratio above 1.
                if (facets.stream().anyMatch(facet -> contains(facet, x, y))) {
                    covered++;
                }
            }
        }
        return covered / (float) (columns * rows);
    }

    /**
     * Even-odd ray cast toward +x: each outline edge that straddles height y to the right of x
     * flips the result. Starting j at the last index makes the first edge join the last point back
     * to the first, closing the polygon.
     */
    private static boolean contains(ShellFacet facet, float x, float y) {
        boolean inside = false;
        List<Point2> outline = facet.outline();
        for (int i = 0, j = outline.size() - 1; i < outline.size(); j = i++) {
            Point2 current = outline.get(i);
            Point2 previous = outline.get(j);
            // Using a strict > test on both ends means horizontal edges never count. A vertex
            // shared by two edges is counted once. It also guarantees that the two y values differ
            // before the division below.
            boolean crosses = (current.y() > y) != (previous.y() > y);
            // Linear interpolation gives the x at which this edge crosses height y; only crossings
            // to the right of the sample toggle.
            if (crosses && x < (previous.x() - current.x()) * (y - current.y())
                / (previous.y() - current.y()) + current.x()) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Two quads per outline point match facesFor's front and back triangle per edge. For example,
     * at stack 1 the first two facets have 6 and 5 points, giving 22 quads and 88 vertices.
     */
    public static int emittedQuadCount(int stacks) {
        int quads = 0;
        for (ShellFacet facet : visibleFacets(stacks)) {
            quads += facet.outline().size() * 2;
        }
        return quads;
    }

    public static int emittedVertexCount(int stacks) {
        return emittedQuadCount(stacks) * VERTICES_PER_QUAD;
    }

    /**
     * Builds a fan around the vertex-average centre. The front apex lies at −2.04 − depth and the
     * back apex at −0.96 + depth. Front faces occupy the even slots and back faces the odd slots.
     * The back triangle lists next before current, which reverses its winding relative to the
     * front. The modulo wraps the last edge back to point 0.
     */
    public static List<Face> facesFor(ShellFacet facet) {
        int size = facet.outline().size();
        Point frontApex = new Point(facet.centerX(), facet.centerY(), FRONT_BASE_Z - facet.reliefDepth());
        Point backApex = new Point(facet.centerX(), facet.centerY(), BACK_BASE_Z + facet.reliefDepth());
        Face[] faces = new Face[size * 2];
        for (int index = 0; index < size; index++) {
            Point2 current = facet.outline().get(index);
            Point2 next = facet.outline().get((index + 1) % size);
            Point frontCurrent = new Point(current.x(), current.y(), FRONT_BASE_Z);
            Point frontNext = new Point(next.x(), next.y(), FRONT_BASE_Z);
            Point backCurrent = new Point(current.x(), current.y(), BACK_BASE_Z);
            Point backNext = new Point(next.x(), next.y(), BACK_BASE_Z);
            faces[index * 2] = new Face(frontApex, frontCurrent, frontNext);
            faces[index * 2 + 1] = new Face(backApex, backNext, backCurrent);
        }
        return List.of(faces);
    }

    /**
     * Uses the shell's mid-depth z of −1.5 rather than either apex depth.
     */
    public static Point facetCenter(ShellFacet facet) {
        return new Point(facet.centerX(), facet.centerY(), SHELL_CENTER_Z);
    }

    public static Point faceCentroid(Face face) {
        return new Point(
            (face.first().x() + face.second().x() + face.third().x()) / 3.0F,
            (face.first().y() + face.second().y() + face.third().y()) / 3.0F,
            (face.first().z() + face.second().z() + face.third().z()) / 3.0F);
    }

    public static Point outwardFaceNormal(Face face) {
        return outwardFaceNormal(face.first().x(), face.first().y(), face.first().z(),
            face.second().x(), face.second().y(), face.second().z(),
            face.third().x(), face.third().y(), face.third().z());
    }

    /**
     * Takes the negated cross product of the edges from the first vertex to the second and third,
     * then normalizes it. For example, (0,0,0), (1,0,0), (0,1,0) gives edges (1,0,0) and (0,1,0).
     * Their cross product is (0,0,1), which is returned as (0,0,−1). Swapping the second and third
     * points flips the result.
     */
    public static Point outwardFaceNormal(float x1, float y1, float z1,
                                          float x2, float y2, float z2,
                                          float x3, float y3, float z3) {
        float edgeAX = x2 - x1;
        float edgeAY = y2 - y1;
        float edgeAZ = z2 - z1;
        float edgeBX = x3 - x1;
        float edgeBY = y3 - y1;
        float edgeBZ = z3 - z1;
        float normalX = -(edgeAY * edgeBZ - edgeAZ * edgeBY);
        float normalY = -(edgeAZ * edgeBX - edgeAX * edgeBZ);
        float normalZ = -(edgeAX * edgeBY - edgeAY * edgeBX);
        float length = (float) Math.sqrt(normalX * normalX + normalY * normalY + normalZ * normalZ);
        // Coincident or collinear points give a near-zero length, and huge inputs can give a
        // non-finite one. Both fall back to +z instead of dividing.
        if (length <= 0.000001F || !Float.isFinite(length)) {
            return new Point(0.0F, 0.0F, 1.0F);
        }
        return new Point(normalX / length, normalY / length, normalZ / length);
    }

    /**
     * The x/y extents cover the outline points plus the centre, and the z extent runs from the
     * front apex to the back apex. Everything is then scaled by 1/16. For example, depth 0.34
     * gives z from −2.38 to −0.62, which becomes −0.14875 to −0.03875.
     */
    public static Bounds emittedNormalizedBounds(ShellFacet facet) {
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;
        for (Point2 point : facet.outline()) {
            minX = Math.min(minX, point.x());
            minY = Math.min(minY, point.y());
            maxX = Math.max(maxX, point.x());
            maxY = Math.max(maxY, point.y());
        }
        minX = Math.min(minX, facet.centerX());
        minY = Math.min(minY, facet.centerY());
        maxX = Math.max(maxX, facet.centerX());
        maxY = Math.max(maxY, facet.centerY());
        minZ = FRONT_BASE_Z - facet.reliefDepth();
        maxZ = BACK_BASE_Z + facet.reliefDepth();
        return new Bounds(
            minX * MODEL_UNIT_SCALE,
            minY * MODEL_UNIT_SCALE,
            minZ * MODEL_UNIT_SCALE,
            maxX * MODEL_UNIT_SCALE,
            maxY * MODEL_UNIT_SCALE,
            maxZ * MODEL_UNIT_SCALE);
    }

    public enum Hue {
        CYAN,
        PURPLE
    }

    public enum PatchKind {
        RELIEF,
        PERIMETER
    }

    /**
     * Each constant names a pixel rectangle in a texture that is 64 pixels on a side, and the u/v
     * accessors divide by 64. For example, CYAN_PURPLE_STRIPE spans u = 11/64 = 0.171875 to 17/64
     * = 0.265625.
     */
    public enum TextureSwatch {
        CYAN_PURPLE_STRIPE(11, 2, 17, 7),
        PURPLE_CYAN_CLUSTER(19, 37, 29, 51),
        CYAN_SKY_CLUSTER(1, 21, 11, 31),
        BLUE_PURPLE_CLUSTER(45, 42, 51, 47),
        CYAN_LEFT_CLUSTER(5, 38, 15, 47),
        PURPLE_BLUE_CLUSTER(27, 27, 35, 31),
        CYAN_BOTTOM_CLUSTER(50, 53, 57, 62),
        PURPLE_ACCENT(11, 2, 17, 7);

        private final int minPixelX;
        private final int minPixelY;
        private final int maxPixelX;
        private final int maxPixelY;

        TextureSwatch(int minPixelX, int minPixelY, int maxPixelX, int maxPixelY) {
            this.minPixelX = minPixelX;
            this.minPixelY = minPixelY;
            this.maxPixelX = maxPixelX;
            this.maxPixelY = maxPixelY;
        }

        public int minPixelX() {
            return minPixelX;
        }

        public int minPixelY() {
            return minPixelY;
        }

        public int maxPixelX() {
            return maxPixelX;
        }

        public int maxPixelY() {
            return maxPixelY;
        }

        public float uMin() {
            return minPixelX / 64.0F;
        }

        public float vMin() {
            return minPixelY / 64.0F;
        }

        public float uMax() {
            return maxPixelX / 64.0F;
        }

        public float vMax() {
            return maxPixelY / 64.0F;
        }
    }

    public record Point(float x, float y, float z) {
    }

    public record Bounds(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
    }

    /**
     * Rejecting NaN and infinite coordinates keeps the centre, containment and normal calculations
     * finite.
     */
    public record Point2(float x, float y) {
        public Point2 {
            if (!Float.isFinite(x) || !Float.isFinite(y)) {
                throw new IllegalArgumentException("shield facet point must be finite");
            }
        }
    }

    /**
     * All three corners are required, so centroid and normal code can read them without null
     * checks.
     */
    public record Face(Point first, Point second, Point third) {
        public Face {
            if (first == null || second == null || third == null) {
                throw new IllegalArgumentException("shield face points are required");
            }
        }
    }

    /**
     * The constructor runs its checks in order. The outline needs at least three points, and the
     * record stores an immutable copy (List.copyOf also rejects null elements). The depth must be
     * finite and greater than zero, and all three tags are required.
     */
    public record ShellFacet(List<Point2> outline, float reliefDepth, Hue hue, PatchKind kind, TextureSwatch swatch) {
        public ShellFacet {
            if (outline == null || outline.size() < 3) {
                throw new IllegalArgumentException("shield facet outline needs three points");
            }
            outline = List.copyOf(outline);
            if (!Float.isFinite(reliefDepth) || reliefDepth <= 0.0F) {
                throw new IllegalArgumentException("shield facet relief must be positive");
            }
            if (hue == null || kind == null || swatch == null) {
                throw new IllegalArgumentException("shield facet metadata is required");
            }
        }

        /**
         * The centre is the plain average of the outline points, not the area centroid. The orElse
         * fallback cannot be reached because the outline always has at least three points.
         */
        public float centerX() {
            return (float) outline.stream().mapToDouble(Point2::x).average().orElse(0.0D);
        }

        public float centerY() {
            return (float) outline.stream().mapToDouble(Point2::y).average().orElse(0.0D);
        }
    }
}
