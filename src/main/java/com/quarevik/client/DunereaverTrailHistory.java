/*
 * Records recent positions for a trail. sample appends points and restarts the history when time
 * runs backwards or the position jumps more than 6 blocks. It then trims points older than twelve
 * ticks and keeps at most 28. visible returns the points within twelve ticks of a given time.
 */
package com.quarevik.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Bounded position history: at most one point per 0.45 ticks, kept for twelve ticks. */
final class DunereaverTrailHistory {
    record Point(double time, Vec3 position) {}

    private final List<Point> points = new ArrayList<>();

    void sample(double now, Vec3 position) {
        if (!points.isEmpty()) {
            Point last = points.getLast();
            // A squared distance of 36 is a 6-block jump, which clears the history instead of
            // joining a long segment.
            if (now < last.time() || position.distanceToSqr(last.position()) > 36.0) {
                points.clear();
            } else if (now - last.time() < 0.45) {
                return;
            }
        }
        points.add(new Point(now, position));
        points.removeIf(point -> now - point.time() > 12.0);
        // Spacing of at least 0.45 over twelve ticks allows at most 27 points, so this cap of 28
        // normally does not trigger.
        while (points.size() > 28) {
            points.removeFirst();
        }
    }

    List<Point> visible(double now) {
        return points.stream()
                .filter(point -> now - point.time() <= 12.0 && now >= point.time())
                .toList();
    }

    Point latest() {
        return points.isEmpty() ? null : points.getLast();
    }

    void clear() {
        points.clear();
    }
}
