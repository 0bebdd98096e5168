package com.quarevik.entity;

import java.util.Optional;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The solid of an ice formation: a box standing on {@code base} (its bottom centre), turned about
 * the vertical by {@code yaw}. Its length runs along {@link #along()}, its thickness along
 * {@link #across()}; at yaw 0 they are the x and z axes.
 */
public record DrakeIceBox(Vec3 base, double halfLength, double halfThick, double height, float yaw) {

    /** An unturned box filling the given bounds. */
    public static DrakeIceBox of(AABB box) {
        return new DrakeIceBox(new Vec3((box.minX + box.maxX) * 0.5, box.minY, (box.minZ + box.maxZ) * 0.5),
                (box.maxX - box.minX) * 0.5, (box.maxZ - box.minZ) * 0.5, box.maxY - box.minY, 0.0F);
    }

    /** The horizontal unit vector of the box's length. */
    public Vec3 along() {
        double a = Math.toRadians(yaw);
        return new Vec3(Math.cos(a), 0.0, -Math.sin(a));
    }

    /** The horizontal unit vector of the box's thickness. */
    public Vec3 across() {
        double a = Math.toRadians(yaw);
        return new Vec3(Math.sin(a), 0.0, Math.cos(a));
    }

    /** The block-aligned bounds that hold the turned box. */
    public AABB bounds() {
        Vec3 u = along();
        Vec3 v = across();
        double hx = Math.abs(u.x) * halfLength + Math.abs(v.x) * halfThick;
        double hz = Math.abs(u.z) * halfLength + Math.abs(v.z) * halfThick;
        return new AABB(base.x - hx, base.y, base.z - hz, base.x + hx, base.y + height, base.z + hz);
    }

    public Vec3 centre() {
        return new Vec3(base.x, base.y + height * 0.5, base.z);
    }

    /** The world point at the given distances along, up from the base and across. */
    public Vec3 point(double along, double up, double across) {
        Vec3 u = along();
        Vec3 v = across();
        return new Vec3(base.x + u.x * along + v.x * across, base.y + up, base.z + u.z * along + v.z * across);
    }

    /** The point in box space: {along, up from the base, across}. */
    public double[] local(Vec3 at) {
        double dx = at.x - base.x;
        double dz = at.z - base.z;
        Vec3 u = along();
        Vec3 v = across();
        return new double[] {dx * u.x + dz * u.z, at.y - base.y, dx * v.x + dz * v.z};
    }

    public boolean contains(Vec3 at) {
        double[] l = local(at);
        return Math.abs(l[0]) <= halfLength && l[1] >= 0.0 && l[1] <= height && Math.abs(l[2]) <= halfThick;
    }

    /** The point of the box nearest to {@code at}. */
    public Vec3 closest(Vec3 at) {
        double[] l = local(at);
        return point(Math.clamp(l[0], -halfLength, halfLength), Math.clamp(l[1], 0.0, height),
                Math.clamp(l[2], -halfThick, halfThick));
    }

    /** Where the segment first enters the box; empty when it misses or starts inside. */
    public Optional<Vec3> clip(Vec3 from, Vec3 to) {
        double[] a = local(from);
        double[] b = local(to);
        double[] min = {-halfLength, 0.0, -halfThick};
        double[] max = {halfLength, height, halfThick};
        double enter = 0.0;
        double exit = 1.0;
        boolean inside = true;
        for (int i = 0; i < 3; i++) {
            double d = b[i] - a[i];
            if (a[i] < min[i] || a[i] > max[i]) {
                inside = false;
            }
            if (Math.abs(d) < 1.0e-12) {
                if (a[i] < min[i] || a[i] > max[i]) {
                    return Optional.empty();
                }
                continue;
            }
            double t0 = (min[i] - a[i]) / d;
            double t1 = (max[i] - a[i]) / d;
            enter = Math.max(enter, Math.min(t0, t1));
            exit = Math.min(exit, Math.max(t0, t1));
            if (enter > exit) {
                return Optional.empty();
            }
        }
        if (inside) {
            return Optional.empty();
        }
        return Optional.of(from.add(to.subtract(from).scale(enter)));
    }

    /** Where the segment meets the box: its start when inside, else the entry, else the nearest point. */
    public Vec3 entry(Vec3 from, Vec3 to) {
        if (contains(from)) {
            return from;
        }
        return clip(from, to).orElseGet(() -> closest(from));
    }

    /** The {min, max} of the box projected on {@code direction}, measured from {@code origin}. */
    public double[] extent(Vec3 origin, Vec3 direction) {
        Vec3 c = centre();
        double mid = (c.x - origin.x) * direction.x + (c.y - origin.y) * direction.y
                + (c.z - origin.z) * direction.z;
        double half = halfLength * Math.abs(along().dot(direction)) + halfThick * Math.abs(across().dot(direction))
                + height * 0.5 * Math.abs(direction.y);
        return new double[] {mid - half, mid + half};
    }
}
