/*
 * Geometry for drake attack hits. activeSpan clips one step's progress interval to an active
 * window. sweepContact finds a moving sphere's closest approach to a box. fanContact measures
 * horizontal offsets between a mass's corners and a body: it hulls them, clips the hull to a fan
 * of half-planes through the origin, then tests the origin for overlap or finds the nearest
 * boundary point. Each Contact pairs a source on the attacker side with a target on the body.
 */
package com.quarevik.entity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Continuous collision and fan clipping geometry used by drake attacks. */
public final class DrakeHitGeometry {
    private DrakeHitGeometry() {}

    /**
     * distance is full 3D for sweeps, horizontal only for fans.
     */
    public record Contact(Vec3 source, Vec3 target, double distance) {}

    public record ActiveSpan(double from, double to) {}

    /** Clips a motion interval to the active span; null means they don't overlap. */
    public static ActiveSpan activeSpan(double previous, double current, double first, double last) {
        // Example: previous 0.2, current 0.6, first 0.3, last 0.5 gives 0.3 to 0.5; backward
        // motion gives null.
        if (current < previous) {
            return null;
        }
        if (last < first || current < first || previous > last) {
            return null;
        }
        // An interval starting exactly at last and moving past it gives null, so it isn't reported
        // again after an interval ending at last; a stationary interval at last still gets a
        // zero-width span.
        if (previous == last && current > last) {
            return null;
        }
        return new ActiveSpan(Math.max(previous, first), Math.min(current, last));
    }

    public static Vec3 closest(AABB box, Vec3 point) {
        return new Vec3(
                Math.clamp(point.x, box.minX, box.maxX),
                Math.clamp(point.y, box.minY, box.maxY),
                Math.clamp(point.z, box.minZ, box.maxZ));
    }

    /**
     * Closest approach of a moving sphere to the box.
     * The path is split at all coordinate planes so each smooth piece contains its exact minimum.
     */
    public static Contact sweepContact(Vec3 from, Vec3 to, double radius, AABB body) {
        // Negative, NaN or infinite radius gives null.
        if (radius < 0.0 || !Double.isFinite(radius)) {
            return null;
        }
        double[] p0 = {from.x, from.y, from.z};
        double[] d = {to.x - from.x, to.y - from.y, to.z - from.z};
        double[] min = {body.minX, body.minY, body.minZ};
        double[] max = {body.maxX, body.maxY, body.maxZ};
        // Cuts are path parameters where a coordinate crosses a box face, so between cuts each
        // axis stays on one side of its slab and the squared distance is one quadratic. Nearly
        // static axes add no cuts; duplicate cuts only make empty pieces.
        List<Double> cuts = new ArrayList<>(8);
        cuts.add(0.0);
        cuts.add(1.0);
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(d[axis]) <= 1.0e-12) {
                continue;
            }
            for (double plane : new double[] {min[axis], max[axis]}) {
                double t = (plane - p0[axis]) / d[axis];
                if (t > 0.0 && t < 1.0) {
                    cuts.add(t);
                }
            }
        }
        cuts.sort(Double::compare);

        double best = Double.POSITIVE_INFINITY;
        double bestT = 0.0;
        for (int i = 1; i < cuts.size(); i++) {
            double a = cuts.get(i - 1);
            double b = cuts.get(i);
            // The midpoint classifies each axis for the whole piece; outside axes add (offset + d
            // t)^2, so the piece is a2 t^2 + 2 a1 t + constant, minimal at -a1/a2.
            double m = (a + b) * 0.5;
            double a2 = 0.0;
            double a1 = 0.0;
            for (int axis = 0; axis < 3; axis++) {
                double value = p0[axis] + d[axis] * m;
                boolean inside = value >= min[axis] && value <= max[axis];
                if (!inside) {
                    double offset = p0[axis] - (value < min[axis] ? min[axis] : max[axis]);
                    a2 += d[axis] * d[axis];
                    a1 += d[axis] * offset;
                }
            }
            double t;
            if (a2 < 1.0e-15) {
                // No moving axis lies outside the box on this piece, so the distance is constant.
                t = a;
            } else {
                t = Math.clamp(-a1 / a2, a, b);
            }
            // Distance is re-measured at the real point, so the quadratic's constant term is never
            // needed.
            Vec3 point = from.lerp(to, t);
            double distance = closest(body, point).distanceToSqr(point);
            if (distance < best) {
                best = distance;
                bestT = t;
            }
        }
        // Example: (-2,2,0.5) to (2,2,0.5) past the unit box cuts at 0.5 and 0.75; best is t = 0.5
        // at squared distance 1, so radius 1 returns source (0,2,0.5), target (0,1,0.5).
        if (best > radius * radius + 1.0e-10) {
            return null;
        }
        Vec3 source = from.lerp(to, bestT);
        return new Contact(source, closest(body, source), Math.sqrt(best));
    }

    /**
     * x and z are the horizontal offset from source to target; lerp moves both endpoints, so
     * clipped or projected offsets still carry real points.
     */
    private record Vertex(Vec3 source, Vec3 target) {
        double x() { return target.x - source.x; }
        double z() { return target.z - source.z; }
        double distanceSqr() { return x() * x() + z() * z(); }
        Vertex lerp(Vertex other, double t) {
            return new Vertex(source.lerp(other.source, t), target.lerp(other.target, t));
        }
        Contact contact() { return new Contact(source, target, Math.sqrt(distanceSqr())); }
    }

    public static Contact fanContact(
            DrakeIceBox mass,
            Vec3 direction,
            double reach,
            double halfCone,
            double verticalMargin,
            AABB body) {
        // Also null when the body lies wholly above or below the mass height widened by
        // verticalMargin.
        if (reach < 0.0 || !Double.isFinite(reach)
                || body.maxY < mass.base().y - verticalMargin
                || body.minY > mass.base().y + mass.height() + verticalMargin) {
            return null;
        }
        Vec3 flat = direction.multiply(1.0, 0.0, 1.0);
        // Radial means no direction limit: a near-full cone or no horizontal direction.
        boolean radial = halfCone >= 179.999 || flat.lengthSqr() < 1.0e-12;
        // The forward half-plane excludes directions over 90 degrees off, so wider cones split in
        // two; 120 becomes 60-degree cones centered at -60 and +60, nearer contact winning.
        if (!radial && halfCone > 90.0) {
            double half = halfCone * 0.5;
            Contact left = fanContact(mass, rotate(flat, -half), reach, half, verticalMargin, body);
            Contact right = fanContact(mass, rotate(flat, half), reach, half, verticalMargin, body);
            return left == null ? right
                    : (right == null || left.distance <= right.distance ? left : right);
        }

        // Source takes the body's center height clamped into the mass, target that height clamped
        // into the body, so only horizontal distance is compared.
        double sourceY = Math.clamp(body.getCenter().y, mass.base().y, mass.base().y + mass.height());
        double targetY = Math.clamp(sourceY, body.minY, body.maxY);
        // Four mass points times four body corners give 16 offsets; their hull holds every offset
        // between the two corner quadrilaterals.
        List<Vertex> points = new ArrayList<>(16);
        for (double along : new double[] {-mass.halfLength(), mass.halfLength()}) {
            for (double thick : new double[] {-mass.halfThick(), mass.halfThick()}) {
                Vec3 source = mass.point(along, sourceY - mass.base().y, thick);
                for (double x : new double[] {body.minX, body.maxX}) {
                    for (double z : new double[] {body.minZ, body.maxZ}) {
                        points.add(new Vertex(source, new Vec3(x, targetY, z)));
                    }
                }
            }
        }
        List<Vertex> polygon = hull(points);
        // Keeps offsets pointing forward and within halfCone on each side; the side normals are d
        // rotated by 90 - halfCone either way.
        if (!radial) {
            Vec3 d = flat.normalize();
            double s = Math.sin(Math.toRadians(Math.max(0.0, halfCone)));
            double c = Math.cos(Math.toRadians(Math.max(0.0, halfCone)));
            polygon = clip(polygon, d.x, d.z);
            polygon = clip(polygon, s * d.x - c * d.z, s * d.z + c * d.x);
            polygon = clip(polygon, s * d.x + c * d.z, s * d.z - c * d.x);
        }
        // Empty means no part of the body lies in the fan.
        if (polygon.isEmpty()) return null;
        Vertex a = polygon.getFirst();
        // Fan triangulation from the first vertex: u and v solve origin = a + u(b-a) + v(c-a).
        // Dividing by signed area works for either winding, and a hit means overlap at distance 0.
        for (int i = 1; i + 1 < polygon.size(); i++) {
            Vertex b = polygon.get(i);
            Vertex c = polygon.get(i + 1);
            double area = cross(b.x() - a.x(), b.z() - a.z(), c.x() - a.x(), c.z() - a.z());
            if (Math.abs(area) < 1.0e-12) continue;
            double u = cross(-a.x(), -a.z(), c.x() - a.x(), c.z() - a.z()) / area;
            double v = cross(b.x() - a.x(), b.z() - a.z(), -a.x(), -a.z()) / area;
            if (u >= -1.0e-10 && v >= -1.0e-10 && u + v <= 1.0 + 1.0e-10) {
                Vec3 source = a.source.scale(1.0 - u - v).add(b.source.scale(u)).add(c.source.scale(v));
                return new Contact(source, new Vec3(source.x, targetY, source.z), 0.0);
            }
        }
        // Otherwise the nearest point lies on an edge; clamped projection also handles one- or
        // two-vertex polygons.
        Vertex best = a;
        for (int i = 0; i < polygon.size(); i++) {
            Vertex p = polygon.get(i);
            Vertex q = polygon.get((i + 1) % polygon.size());
            double dx = q.x() - p.x();
            double dz = q.z() - p.z();
            double len = dx * dx + dz * dz;
            double u = len < 1.0e-12 ? 0.0 : Math.clamp(-(p.x() * dx + p.z() * dz) / len, 0.0, 1.0);
            Vertex candidate = p.lerp(q, u);
            if (candidate.distanceSqr() < best.distanceSqr()) best = candidate;
        }
        return best.distanceSqr() <= reach * reach + 1.0e-10 ? best.contact() : null;
    }

    /**
     * Rotates about the vertical axis and drops y.
     */
    private static Vec3 rotate(Vec3 direction, double degrees) {
        double r = Math.toRadians(degrees);
        double sin = Math.sin(r);
        double cos = Math.cos(r);
        return new Vec3(
                direction.x * cos - direction.z * sin,
                0.0,
                direction.x * sin + direction.z * cos);
    }

    private static double cross(double ax, double az, double bx, double bz) {
        return ax * bz - az * bx;
    }

    /**
     * Monotone chain hull that sorts the caller's list in place. Offsets within 1e-10 of the last
     * kept one are dropped, fewer than three survivors return unchanged, and removeLast drops the
     * repeated start.
     */
    private static List<Vertex> hull(List<Vertex> points) {
        points.sort(Comparator.comparingDouble(Vertex::x).thenComparingDouble(Vertex::z));
        List<Vertex> unique = new ArrayList<>();
        for (Vertex v : points) {
            if (unique.isEmpty()
                    || Math.abs(v.x() - unique.getLast().x()) > 1.0e-10
                    || Math.abs(v.z() - unique.getLast().z()) > 1.0e-10) {
                unique.add(v);
            }
        }
        if (unique.size() < 3) return unique;
        List<Vertex> hull = new ArrayList<>();
        for (Vertex v : unique) append(hull, v, 0);
        int lower = hull.size();
        for (int i = unique.size() - 2; i >= 0; i--) append(hull, unique.get(i), lower - 1);
        hull.removeLast();
        return hull;
    }

    private static void append(List<Vertex> hull, Vertex v, int start) {
        // Pops until a strict left turn, dropping collinear points; start keeps the upper chain
        // from popping the lower one.
        while (hull.size() >= start + 2) {
            Vertex a = hull.get(hull.size() - 2);
            Vertex b = hull.getLast();
            double turn = cross(b.x() - a.x(), b.z() - a.z(), v.x() - b.x(), v.z() - b.z());
            if (turn > 1.0e-10) break;
            hull.removeLast();
        }
        hull.add(v);
    }

    /**
     * Clips to the half-plane n · offset ≥ -1e-10; crossings interpolate at before / (before -
     * now), so before 2 and now -2 give the midpoint.
     */
    private static List<Vertex> clip(List<Vertex> polygon, double nx, double nz) {
        if (polygon.isEmpty()) return polygon;
        List<Vertex> result = new ArrayList<>();
        Vertex previous = polygon.getLast();
        double before = previous.x() * nx + previous.z() * nz;
        for (Vertex current : polygon) {
            double now = current.x() * nx + current.z() * nz;
            boolean insideBefore = before >= -1.0e-10;
            boolean insideNow = now >= -1.0e-10;
            if (insideBefore != insideNow) {
                result.add(previous.lerp(current, before / (before - now)));
            }
            if (insideNow) result.add(current);
            previous = current;
            before = now;
        }
        return result;
    }
}
