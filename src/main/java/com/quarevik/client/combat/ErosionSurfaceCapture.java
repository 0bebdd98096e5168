/*
 * Serves as the buffer source while an entity mesh is drawn, so the mesh's faces can be copied
 * into a crystal coating and sampled for anchor points. Each requested RenderType is filtered by
 * its name and vertex format, and accepted ones get a Collector that groups incoming vertices into
 * triangles or quads and passes each finished face to face(). face() writes the face again into
 * the shared output consumer with a growth-based alpha and records larger faces as anchors.
 * Calling finish() after drawing commits the last pending vertices and reduces the anchors to at
 * most eight jittered points.
 */
package com.quarevik.client.combat;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

/** Captures entity mesh faces and re-emits them as a coating, collecting anchor points. */
final class ErosionSurfaceCapture implements EpicFightMeshCapture {
        // Caches each RenderType's toString() name per instance.
        private static final Map<RenderType, String> TYPE_NAMES = new WeakHashMap<>();

        /**
         * Receives every re-emitted coating vertex from all collectors.
         */
        private final VertexConsumer output;
        /**
         * Sets coating opacity as alpha = 255 × min(0.62, 0.24 + growth × 0.076), so growth 0
         * gives 61 and growth 5 or more hits the cap of 158.
         */
        private final float growth;
        /**
         * Mixed into each anchor's order hash, so the same mesh with a different seed sorts and
         * jitters its anchors differently.
         */
        private final int seed;
        /**
         * Position is a face centroid, normal a unit face normal, order a non-negative hash used
         * for sorting and jitter, and u and v are edge vectors along which finish() jitters the
         * point.
         */
        record Anchor(Vec3 position, Vec3 normal, int order, double area,
            Vec3 u, Vec3 v) {
        /**
         * Zero tangents mean finish() leaves such an anchor where it is.
         */
        Anchor(Vec3 position, Vec3 normal, int order, double area) {
            this(position, normal, order, area, Vec3.ZERO, Vec3.ZERO);
        }
    }
        /**
         * Holds one collector per accepted name and vertex count, so a buffer requested again
         * keeps filling the same partial face.
         */
        private final List<Collector> collectors = new ArrayList<>();
        private final List<Anchor> anchors = new ArrayList<>();
        /**
         * Counts every face passed to face(), including skipped ones, and is the base of each
         * face's order hash.
         */
        private int ordinal;

        ErosionSurfaceCapture(VertexConsumer output, float growth, int seed) {
            this.output = output;
            this.growth = growth;
            this.seed = seed;
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
        // Only the entity vertex format can be accepted; the grouping mode comes from the type.
        return captureBuffer(TYPE_NAMES.computeIfAbsent(type, RenderType::toString),
            type.format() == DefaultVertexFormat.NEW_ENTITY, type.mode());
        }

        @Override
        public VertexConsumer getTriangleBuffer(RenderType type) {
        // Forces triangle grouping, so the returned collector closes a face every three vertices.
        return captureBuffer(TYPE_NAMES.computeIfAbsent(type, RenderType::toString),
            type.format() == DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.TRIANGLES);
        }

        VertexConsumer captureBuffer(String type, boolean entityQuads) {
        return captureBuffer(type, entityQuads, VertexFormat.Mode.QUADS);
    }

    VertexConsumer captureBuffer(String type, boolean entityQuads,
            VertexFormat.Mode mode) {
            // Drops a leading RenderType[ so the prefix tests see the type's own name; the
            // exclusion tests below still scan the full string.
            String path = type.startsWith("RenderType[")
                ? type.substring("RenderType[".length()) : type;
            // Accepts entity-format quads or triangles from cutout, solid, translucent or
            // armour-cutout types, unless the string contains any listed substring; the
            // erosion_crystal test rejects types using this package's crystal texture ids, so
            // coating geometry is not captured again.
            boolean accepted = entityQuads
                && (mode == VertexFormat.Mode.QUADS || mode == VertexFormat.Mode.TRIANGLES)
                && (path.startsWith("entity_cutout")
                    || path.startsWith("entity_solid")
                    || path.startsWith("entity_translucent")
                    || path.startsWith("armor_cutout"))
                && !type.contains("emissive")
                && !type.contains("textures/atlas/")
                && !type.contains("textures/item/")
                && !type.contains("textures/entity/armorstand/")
                && !type.contains("erosion_crystal")
                && !type.contains("player_crystal_shell")
                && !type.contains("_emissive")
                && !type.contains("_eyes");
            if (accepted) {
                // A type seen in both quad and triangle mode gets two collectors, because faces of
                // different sizes cannot share one slot array count.
                int vertices = mode == VertexFormat.Mode.TRIANGLES ? 3 : 4;
                for (Collector existing : collectors) {
                    if (existing.name.equals(type) && existing.vertices == vertices) return existing;
                }
                Collector collector = new Collector(type, true, vertices);
                collectors.add(collector);
                return collector;
            }
            // Rejected types get a throwaway collector that ignores every vertex and is not kept.
            return new Collector("discard", false, 4);
        }

        List<Anchor> finish() {
            // A vertex is committed only when the next one starts, so each collector's last
            // vertex, and with it the last face, is completed here.
            for (Collector collector : collectors) collector.flush();
            // Orders are hashes, so this sort shuffles faces into a seed-dependent but repeatable
            // order that decides which anchors are kept.
            anchors.sort(Comparator.comparingInt(Anchor::order));
            List<Anchor> separated = new ArrayList<>();
            for (Anchor candidateBase : anchors) {
                Anchor candidate = candidateBase;
                // Move to the outermost nearby anchor facing the same way.
                for (Anchor upper : anchors) {
                    // Nearby means a squared distance under 0.025 (about 0.16 units) with normals
                    // within about 26 degrees; the candidate ends as the qualifying anchor
                    // furthest along the base normal.
                    if (upper.normal.dot(candidateBase.normal) > 0.90
                        && upper.position.distanceToSqr(candidateBase.position) < 0.025
                        && upper.position.subtract(candidate.position)
                        .dot(candidateBase.normal) > 0.0) {
                        candidate = upper;
                    }
                }
                boolean duplicate = false;
                // Drops a candidate within the same squared distance of an anchor already kept,
                // which also removes bases that climbed to the same outer anchor.
                for (Anchor existing : separated) {
                    if (existing.position.distanceToSqr(candidate.position) < 0.025) {
                        duplicate = true;
                        break;
                    }
                }
                if (!duplicate) {
                    // Keeps the base's order, so the jitter below comes from the base face even
                    // when the position comes from the outer one.
                    separated.add(new Anchor(candidate.position, candidate.normal,
                        candidateBase.order, candidate.area, candidate.u, candidate.v));
                }
                if (separated.size() >= 8) break;
            }
            return separated.stream().map(anchor -> {
                // The low byte of order sets du and the next byte sets dv, each mapped to -0.325
                // through +0.325: byte 255 gives 0.5 × 0.65 = 0.325 and byte 0 gives -0.325,
                // scaling the face's edge vectors.
                double du = (((anchor.order & 255) / 255.0) - 0.5) * 0.65;
                double dv = (((anchor.order >>> 8 & 255) / 255.0) - 0.5) * 0.65;
                return new Anchor(anchor.position.add(anchor.u.scale(du))
                    .add(anchor.v.scale(dv)), anchor.normal, anchor.order,
                    anchor.area, anchor.u, anchor.v);
            }).toList();
        }

        private void face(Vertex[] quad, int vertexCount) {
            int order = ordinal++;
            Vertex a = quad[0];
            // The first vertex's normal is used for the whole face; a zero normal skips the face
            // without drawing or anchoring it.
            double nLength = inverseLength(a.nx, a.ny, a.nz);
            if (nLength == 0.0) return;
            float nx = (float) (a.nx * nLength);
            float ny = (float) (a.ny * nLength);
            float nz = (float) (a.nz * nLength);
            // Edge vectors from the first vertex to the second and to the last.
            double ux = quad[1].x - a.x;
            double uy = quad[1].y - a.y;
            double uz = quad[1].z - a.z;
            Vertex third = quad[vertexCount - 1];
            double vx = third.x - a.x;
            double vy = third.y - a.y;
            double vz = third.z - a.z;
            double cx = uy * vz - uz * vy;
            double cy = uz * vx - ux * vz;
            double cz = ux * vy - uy * vx;
            // Cross product of the two edges: for a quad this is the parallelogram area and for a
            // triangle half of it, so a unit square gives 1 and its half triangle 0.5.
            double area = Math.sqrt(cx * cx + cy * cy + cz * cz)
                * (vertexCount == 3 ? 0.5 : 1.0);
            if (area < 0.0001) return;

        // Re-emit the face pushed slightly outward along its normal.
        int alpha = (int) (255.0F * Math.min(0.62F,
          0.24F + growth * 0.076F));
        // Always writes four vertices; for a triangle the index is clamped so the third vertex
        // repeats, giving a degenerate quad for quad-mode output. Each vertex moves 0.0005 units
        // along its own unit normal, or stays put if that normal is zero.
        for (int i = 0; i < 4; i++) {
            Vertex vertex = quad[Math.min(i, vertexCount - 1)];
            double offset = inverseLength(vertex.nx, vertex.ny, vertex.nz) * 0.0005D;
            output.addVertex((float) (vertex.x + vertex.nx * offset),
                (float) (vertex.y + vertex.ny * offset),
                (float) (vertex.z + vertex.nz * offset))
            .setColor(255, 255, 255, alpha)
            // Tile the crystal texture twice per UV unit.
            .setUv(vertex.u * 2.0f, vertex.v * 2.0f)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(vertex.light)
            .setNormal(nx, ny, nz);
        }
        // Mixes the face ordinal with seed; the sign bit is masked off below so order stays
        // non-negative for sorting and byte extraction.
        int hash = order * -1640531527 ^ seed;
        hash = Integer.rotateLeft(hash, 13) * -2048144789;
            // Only faces larger than 0.0070 become anchors, placed at the average of their
            // vertices.
            if (area > 0.0070) {
                if (anchors.size() >= 2048) return;
                double x = 0;
                double y = 0;
                double z = 0;
                for (int i = 0; i < vertexCount; i++) {
                    Vertex vertex = quad[i];
                    x += vertex.x;
                    y += vertex.y;
                    z += vertex.z;
                }
                // Triangle edge vectors are shortened to 0.45 of their length, narrowing their
                // jitter range.
                double tangentScale = vertexCount == 3 ? 0.45 : 1.0;
                anchors.add(new Anchor(new Vec3(x / vertexCount, y / vertexCount,
                    z / vertexCount), new Vec3(a.nx * nLength, a.ny * nLength, a.nz * nLength),
                    hash & Integer.MAX_VALUE, area,
                    new Vec3(ux, uy, uz).scale(tangentScale),
                    new Vec3(vx, vy, vz).scale(tangentScale)));
            }
        }

        private static double inverseLength(double x, double y, double z) {
            double length = Math.sqrt(x * x + y * y + z * z);
            // Returns 0 instead of a huge factor for lengths under 0.0001; callers treat 0 as a
            // missing normal.
            return length < 0.0001 ? 0.0 : 1.0 / length;
        }

        private static final class Vertex {
            double x;
            double y;
            double z;
            double nx;
            double ny;
            double nz;
            float u;
            float v;
            int light;
        }

        /**
         * Vertex attributes arrive through chained setters after addVertex, so each vertex stays
         * pending in a slot of quad until the next addVertex or flush commits it; triangles use
         * the first three slots.
         */
        private final class Collector implements VertexConsumer {
            final String name;
            final boolean accepted;
                final int vertices;
            final Vertex[] quad = {
                new Vertex(), new Vertex(), new Vertex(), new Vertex()
            };
            Vertex pending;
            int count;

            Collector(String name, boolean accepted, int vertices) {
                this.name = name;
                this.accepted = accepted;
                    this.vertices = vertices;
            }

            void flush() {
                if (pending == null || !accepted) return;
                count++;
                pending = null;
                // Reaching the face size passes the filled slots to face() and restarts at slot 0.
                if (count == vertices) {
                    face(quad, vertices);
                    count = 0;
                }
            }

            @Override public VertexConsumer addVertex(float x, float y, float z) {
                if (accepted) {
                    flush();
                    // Clears the slot's attributes so a setter the caller skips leaves zero rather
                    // than the previous face's value.
                    pending = quad[count];
                    pending.x = x;
                    pending.y = y;
                    pending.z = z;
                    pending.nx = pending.ny = pending.nz = 0.0;
                    pending.u = pending.v = 0.0f;
                    pending.light = 0;
                }
                return this;
            }
            /**
             * Source colour is ignored; coating colour and alpha are set in face().
             */
            @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
            @Override public VertexConsumer setUv(float u, float v) {
                if (pending != null) {
                    pending.u = u;
                    pending.v = v;
                }
                return this;
            }
            @Override public VertexConsumer setUv1(int u, int v) { return this; }
            @Override public VertexConsumer setUv2(int u, int v) {
                // Packs block light into the low half and sky light into the high half, the form
                // setLight takes later; 240 and 240 give 0x00F000F0.
                if (pending != null) pending.light = u | v << 16;
                return this;
            }
            @Override public VertexConsumer setNormal(float x, float y, float z) {
                if (pending != null) {
                    pending.nx = x;
                    pending.ny = y;
                    pending.nz = z;
                }
                return this;
            }
        }
    }
