/*
 * Builds a disc frame between a target's box and a viewer's eye: normal points to the eye, right
 * and up span the disc, and point maps an angle and radius fraction onto it.
 */
package com.quarevik.combat;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Camera-facing orthonormal frame beside, not centered inside, a visible target. */
public record PackHuntVfxLayout(Vec3 center, Vec3 normal, Vec3 right, Vec3 up, double radius) {
    public static PackHuntVfxLayout at(AABB bounds, Vec3 eye) {
        Vec3 center = bounds.getCenter();
        Vec3 normal = eye.subtract(center).normalize();
        // An eye at the box centre normalizes to zero, so a fixed axis is used.
        if (normal.lengthSqr() < 0.01) normal = new Vec3(0, 0, 1);
        Vec3 right = normal.cross(new Vec3(0, 1, 0)).normalize();
        // Looking straight up or down makes the cross product with Y vanish.
        if (right.lengthSqr() < 0.01) right = new Vec3(1, 0, 0);
        Vec3 up = right.cross(normal).normalize();

        // Pushes the centre past the box's half-width along the normal, plus a margin.
        double clearance = extent(bounds, normal) + Math.max(0.12, bounds.getSize() * 0.045);
        double size = Math.max(bounds.getYsize(), Math.max(bounds.getXsize(), bounds.getZsize()));
        // A 0.6 by 1.8 box gives 0.15 + 0.486 = 0.636, clamped to 0.34 through 1.5.
        double radius = Math.min(1.5, Math.max(0.34, 0.15 + size * 0.27));
        return new PackHuntVfxLayout(center.add(normal.scale(clearance)), normal, right, up, radius);
    }

    private static double extent(AABB box, Vec3 axis) {
        return (Math.abs(axis.x) * box.getXsize() + Math.abs(axis.y) * box.getYsize()
                + Math.abs(axis.z) * box.getZsize()) * 0.5;
    }

    public Vec3 point(double angle, double fraction) {
        return center.add(right.scale(Math.cos(angle) * radius * fraction))
                .add(up.scale(Math.sin(angle) * radius * fraction));
    }
}
