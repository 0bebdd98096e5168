/*
 * Plans ricochet shots in a Minecraft level. Pure vector math reflects directions, turns them by a
 * bounded angle and finds the mirror-image bank point on a wall plane, while the level-aware
 * methods cast block rays to test that paths are loaded and unobstructed. findChain fans probe
 * rays toward the target, follows their reflections across walls and scores each stop that can see
 * the target. When no chain of two or more bounces exists, it falls back to findBank's
 * single-bounce search. Results are Plan records holding the ordered wall contacts and the total
 * path length.
 */
package com.quarevik.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Geometry helpers for steering shots and planning bounces off walls.
 */
public final class ResonanceRicochet {
    /**
     * Upper bound on wall contacts followed per probe ray in findChain, so a chain plan holds at
     * most five surfaces.
     */
    public static final int MAX_MOB_BOUNCES = 5;

    public record Surface(Vec3 point, Vec3 normal) {}

    public record Plan(List<Surface> surfaces, double length) {
        public Plan {
            // List.copyOf gives the plan its own unmodifiable list and rejects null entries, which
            // matters because findChain keeps appending to the same list after building a plan
            // from it.
            surfaces = List.copyOf(surfaces);
        }

        public Plan(Vec3 point, Vec3 normal, double length) {
            this(List.of(new Surface(point, normal)), length);
        }

        /**
         * The first wall struck; a plan built with an empty surface list throws here because
         * getFirst has no element.
         */
        public Vec3 point() { return surfaces.getFirst().point(); }
        public Vec3 normal() { return surfaces.getFirst().normal(); }
    }

    private ResonanceRicochet() {}

    /**
     * Subtracts twice the component along the unit normal, so the normal may have any length:
     * incoming (1,-1,0) off normal (0,2,0) gives dot -1 and result (1,1,0).
     */
    public static Vec3 reflect(Vec3 incoming, Vec3 normal) {
        Vec3 n = normal.normalize();
        return incoming.subtract(n.scale(2.0 * incoming.dot(n)));
    }

    /**
     * Rotate {@code current} toward {@code desired} by at most {@code maxDegrees}.
     * The result is a unit vector.
     */
    public static Vec3 turnTowards(Vec3 current, Vec3 desired, double maxDegrees) {
        Vec3 a = current.normalize();
        Vec3 b = desired.normalize();
        // An input that does not normalize to about unit length leaves the current direction
        // unchanged.
        if (a.lengthSqr() < 0.5 || b.lengthSqr() < 0.5) return a;
        // Clamping keeps acos from returning NaN when rounding pushes the dot product past plus or
        // minus one.
        double dot = Math.clamp(a.dot(b), -1.0, 1.0);
        double angle = Math.acos(dot);
        double step = Math.min(angle, Math.toRadians(maxDegrees));
        if (angle < 1.0e-6) return b;
        // The part of b perpendicular to a fixes the plane of rotation; it vanishes only when b
        // points straight back along a, since near-equal directions returned above.
        Vec3 side = b.subtract(a.scale(dot));
        if (side.lengthSqr() < 1.0e-8) {
            // For opposite vectors any perpendicular works, so a is crossed with the up axis, or
            // with the x axis when a is nearly vertical and that cross product would be tiny.
            side = a.cross(Math.abs(a.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0));
        }
        // Turning (1,0,0) toward (0,0,1) by at most 30 degrees gives angle 90, step 30 and result
        // (0.866,0,0.5).
        return a.scale(Math.cos(step)).add(side.normalize().scale(Math.sin(step))).normalize();
    }

    /** Use the desired direction when it is within the given angle of the reflection, else the reflection. */
    public static Vec3 guide(Vec3 reflected, Vec3 desired, double maxErrorDegrees) {
        Vec3 r = reflected.normalize();
        Vec3 d = desired.normalize();
        // With a 20 degree limit the dot product of the two unit vectors must reach about 0.94.
        boolean reachable = d.lengthSqr() > 0.5
                && r.dot(d) >= Math.cos(Math.toRadians(maxErrorDegrees));
        return reachable ? d : r;
    }

    public static Optional<Vec3> bankPoint(Vec3 start, Vec3 target,
                                           Vec3 surface, Vec3 normal) {
        Vec3 n = normal.normalize();
        double startSide = start.subtract(surface).dot(n);
        double targetSide = target.subtract(surface).dot(n);
        // Both points must lie more than 0.05 in front of the plane through surface; the plane is
        // treated as infinite, so callers must check the real wall.
        if (startSide <= 0.05 || targetSide <= 0.05) return Optional.empty();

        // Mirror the target across the surface plane and intersect the ray from the
        // start to that mirror image with the plane.
        Vec3 mirrored = target.subtract(n.scale(2.0 * targetSide));
        Vec3 direction = mirrored.subtract(start);
        double denominator = direction.dot(n);
        if (Math.abs(denominator) < 1.0e-8) return Optional.empty();
        // The mirror lies targetSide behind the plane, so the fraction equals startSide over
        // startSide plus targetSide: a start 2 and a target 6 from the wall bank a quarter of the
        // way along.
        double fraction = -startSide / denominator;
        if (!(fraction > 0.0 && fraction < 1.0)) return Optional.empty();
        return Optional.of(start.add(direction.scale(fraction)));
    }

    public static boolean loaded(Level level, Vec3 a, Vec3 b) {
        // A 10-block span gives ceil(2.5) = 3 segments and 4 sampled positions, both ends
        // included.
        int samples = Math.max(1, (int) Math.ceil(a.distanceTo(b) / 4.0));
        for (int i = 0; i <= samples; i++) {
            if (!level.hasChunkAt(BlockPos.containing(a.lerp(b, i / (double) samples)))) return false;
        }
        return true;
    }

    public static boolean clear(Level level, Vec3 a, Vec3 b, Entity source) {
        // Only collision shapes block and fluids are ignored; the clip runs only once every
        // sampled chunk is loaded.
        return loaded(level, a, b) && level.clip(new ClipContext(
                a, b, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source))
                .getType() == HitResult.Type.MISS;
    }

    /**
     * Probes 48 rays of length 8, every 22.5 degrees at three tilts, and uses each struck wall as
     * the plane for a single bounce, keeping the shortest verified path.
     */
    public static Optional<Plan> findBank(Level level, Vec3 start, Vec3 target, Entity source) {
        Plan best = null;
        for (int i = 0; i < 16; i++) {
            for (double vertical : new double[] {-0.3, 0.0, 0.3}) {
                double angle = i * Math.PI / 8.0;
                Vec3 direction = new Vec3(Math.cos(angle), vertical, Math.sin(angle)).normalize();
                Vec3 end = start.add(direction.scale(8.0));
                if (!loaded(level, start, end)) continue;
                BlockHitResult hit = level.clip(new ClipContext(
                        start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source));
                if (hit.getType() == HitResult.Type.MISS) continue;
                Vec3 normal = Vec3.atLowerCornerOf(hit.getDirection().getNormal());
                if (normal.y != 0.0) continue;

                Optional<Vec3> point = bankPoint(start, target, hit.getLocation(), normal);
                if (point.isEmpty()) continue;
                Vec3 bounce = point.get();
                // The second leg starts 0.06 off the face so its ray does not begin on the block
                // surface.
                Vec3 launch = bounce.add(normal.scale(0.06));
                double first = start.distanceTo(bounce);
                double second = bounce.distanceTo(target);
                double length = first + second;
                // Both legs must have a usable length, the total must stay in range,
                // and only a shorter plan replaces the current best.
                if (first < 1.0 || first > 8.0 || second < 1.0
                        || length > 22.0
                        || (best != null && length >= best.length())) continue;
                if (!loaded(level, start, bounce)) continue;
                // The straight shot must actually strike the same face at the bank point.
                BlockHitResult firstHit = level.clip(new ClipContext(
                        start, bounce.subtract(normal.scale(0.02)),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source));
                // The check ray ends 0.02 inside the wall so it registers the face, and must hit
                // that face within 0.15 blocks of the bank point, rejecting planes whose wall does
                // not reach it.
                if (firstHit.getType() == HitResult.Type.MISS
                        || firstHit.getDirection() != hit.getDirection()
                        || firstHit.getLocation().distanceToSqr(bounce) > 0.0225) continue;
                if (!clear(level, launch, target, source)) continue;
                // Equal lengths were rejected above, so ties keep the earlier candidate.
                best = new Plan(bounce, normal, length);
            }
        }
        return Optional.ofNullable(best);
    }

    /**
     * Fans 75 rays: 25 headings spaced pi/26, about 6.9 degrees, spanning roughly 83 degrees each
     * side of the target, at three tilts.
     */
    public static Optional<Plan> findChain(Level level, Vec3 start, Vec3 target, Entity source) {
        Plan best = null;
        Vec3 toTarget = target.subtract(start);
        double base = Math.atan2(toTarget.z, toTarget.x);
        for (int heading = -12; heading <= 12; heading++) {
            for (double vertical : new double[] {-0.12, 0.0, 0.12}) {
                double angle = base + heading * Math.PI / 26.0;
                Vec3 direction = new Vec3(Math.cos(angle), vertical, Math.sin(angle)).normalize();
                Vec3 cursor = start;
                double traveled = 0.0;
                List<Surface> surfaces = new ArrayList<>();
                for (int bounce = 0; bounce < MAX_MOB_BOUNCES; bounce++) {
                    // Legs reach at most 10 blocks within a 32-block budget; paths over 30 stop
                    // below, so this stays at least 2.
                    Vec3 end = cursor.add(direction.scale(Math.min(10.0, 32.0 - traveled)));
                    if (!loaded(level, cursor, end)) break;
                    BlockHitResult hit = level.clip(new ClipContext(
                            cursor, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source));
                    if (hit.getType() == HitResult.Type.MISS) break;
                    Vec3 point = hit.getLocation();
                    Vec3 normal = Vec3.atLowerCornerOf(hit.getDirection().getNormal());
                    double leg = cursor.distanceTo(point);
                    // Only wall contacts continue the chain; very short legs and overlong
                    // paths end it.
                    if (normal.y != 0.0 || leg < 0.4 || traveled + leg > 30.0) break;
                    traveled += leg;
                    surfaces.add(new Surface(point, normal));
                    // The next leg starts 0.07 off the wall with the reflected direction.
                    cursor = point.add(normal.scale(0.07));
                    direction = reflect(direction, normal).normalize();

                    // Failing the exit checks only skips recording and the ray keeps bouncing; the
                    // 110 degree limit needs a dot of at least about -0.34.
                    Vec3 finalLeg = target.subtract(cursor);
                    double length = traveled + finalLeg.length();
                    // Accept at least two bounces with a clear final leg leaving the last wall;
                    // prefer more bounces, then the shorter path.
                    if (surfaces.size() < 2 || finalLeg.length() <= 1.0 || length > 32.0
                            || finalLeg.normalize().dot(normal) <= 0.05
                            || direction.dot(finalLeg.normalize()) < Math.cos(Math.toRadians(110.0))
                            || !clear(level, cursor, target, source)) continue;
                    // More bounces beat fewer even when longer; equal counts compare length, ties
                    // keeping the earlier plan.
                    if (best == null || surfaces.size() > best.surfaces().size()
                            || (surfaces.size() == best.surfaces().size() && length < best.length())) {
                        best = new Plan(surfaces, length);
                    }
                }
            }
        }
        // The single-bank fallback may itself be empty.
        return best == null ? findBank(level, start, target, source) : Optional.of(best);
    }
}
