/*
 * Keeps a bounded history of movement points in insertion order: add trims to CAPACITY and expire
 * drops points by age against a tick the caller supplies. closestTo finds a starting point near a
 * position, and next steps to the newest later point within link range, so repeated next calls
 * walk the trail toward its most recent end.
 */
package com.quarevik.entity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

/**
 * A bounded recent movement trail.  The oldest points are dropped beyond
 * {@link #CAPACITY}, and points older than {@link #LIFETIME} ticks expire.
 */
public final class ResonanceTremorTrail {
    public static final int CAPACITY = 64;
    public static final int LIFETIME = 600; // ticks
    static final double LINK = 3.0;
    static final double LINK_VERTICAL = 2.0;

    public record Point(double x, double y, double z, long time, double strength,
                        int source) {
        double distanceSqr(double px, double py, double pz) {
            double dx = x - px, dy = y - py, dz = z - pz;
            return dx * dx + dy * dy + dz * dz;
        }

        /**
         * Offsets dx 2, dz 2 give 8, within 9, and link; dx 3, dz 1 give 10 and do not.
         */
        boolean links(Point older) {
            double dx = x - older.x, dz = z - older.z;
            return dx * dx + dz * dz <= LINK * LINK
                    && Math.abs(y - older.y) <= LINK_VERTICAL;
        }
    }

    private final ArrayDeque<Point> points = new ArrayDeque<>();

    public void add(Point point) {
        // Trimming removes from the front, so the earliest added points go first whatever their
        // time values.
        points.addLast(point);
        while (points.size() > CAPACITY) points.removeFirst();
    }

    public void addAll(Collection<Point> more) {
        for (Point point : more) add(point);
    }

    public void expire(long now) {
        // A point exactly LIFETIME ticks old is kept; only strictly older ones expire.
        points.removeIf(point -> now - point.time() > LIFETIME);
    }

    void clear() { points.clear(); }
    int size() { return points.size(); }
    public List<Point> snapshot() { return new ArrayList<>(points); }

    @Nullable
    Point closestTo(double x, double y, double z, double maxDistance) {
        Point best = null;
        double bestSqr = maxDistance * maxDistance;
        for (Point point : points) {
            double distanceSqr = point.distanceSqr(x, y, z);
            // The inclusive test accepts a point at exactly maxDistance and lets a later point at
            // equal distance win; null means none was in range.
            if (distanceSqr <= bestSqr) {
                best = point;
                bestSqr = distanceSqr;
            }
        }
        return best;
    }

    @Nullable
    Point next(Point current) {
        Point best = null;
        for (Point candidate : points) {
            // Only strictly newer points qualify, so a walk of next calls always ends.
            if (candidate.time() <= current.time() || !candidate.links(current)) continue;
            // Prefer the newest linked point; among equal ticks take the strongest.
            if (best == null || candidate.time() > best.time()
                    || (candidate.time() == best.time()
                    && candidate.strength() > best.strength())) {
                best = candidate;
            }
        }
        return best;
    }
}
