/*
 * Decides from a medium, a list of foot contacts and a body position whether the body stands
 * firmly enough to attack. classify drops contacts that share a rounded horizontal position and
 * picks an environment from the medium and the contact count. It then builds a counterclockwise
 * convex hull of the contacts in the x-z plane with convexHull. containsOrOnHull and supportMargin
 * test the body position against that hull, and the three thresholds turn the results into the
 * stable and attackAllowed flags of a SupportState. Every method is static and keeps no state
 * between calls.
 */
package com.quarevik.client.locomotion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** Pure contact/support contract used to gate attacks against locomotion state. */
public final class ScorpionSupportMath {
    /**
     * Counted after duplicate contacts are removed, so four readings at the same foot spot count
     * as one.
     */
    public static final int MIN_STABLE_SUPPORT_FEET = 4;
    /**
     * Smallest distance, in blocks, the body position must keep from every hull edge line to count
     * as stable.
     */
    public static final double MIN_SUPPORT_MARGIN_BLOCKS = 0.08D;
    /**
     * Largest allowed difference between the highest and lowest contact y among the kept contacts.
     */
    public static final double MAX_SUPPORT_HEIGHT_SPREAD_BLOCKS = 0.55D;

    private ScorpionSupportMath() {
    }

    public enum Medium {
        DRY,
        WATER,
        AIR
    }

    public enum Environment {
        GROUNDED,
        WADING,
        SUBMERGED_UNSUPPORTED,
        AIRBORNE
    }

    public record Vec3(double x, double y, double z) {
        public Vec3 {
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
                throw new IllegalArgumentException("support vector must be finite");
            }
        }

        /**
         * Distance in the x-z plane only; y is ignored.
         */
        public double horizontalDistanceTo(Vec3 other) {
            double dx = x - other.x;
            double dz = z - other.z;
            return Math.sqrt(dx * dx + dz * dz);
        }
    }

    public record SupportState(
            Medium medium,
            Environment environment,
            int supportedFeet,
            Vec3 supportCentroid,
            double supportMarginBlocks,
            double heightSpreadBlocks,
            boolean stable,
            boolean attackAllowed) {
        /**
         * Rejects negative or non-finite measurements. Also rejects any AIRBORNE or
         * SUBMERGED_UNSUPPORTED state flagged stable or attack-allowed, so no SupportState can
         * carry those combinations.
         */
        public SupportState {
            Objects.requireNonNull(medium, "medium");
            Objects.requireNonNull(environment, "environment");
            Objects.requireNonNull(supportCentroid, "supportCentroid");
            if (supportedFeet < 0
                    || !Double.isFinite(supportMarginBlocks)
                    || !Double.isFinite(heightSpreadBlocks)
                    || supportMarginBlocks < 0.0D
                    || heightSpreadBlocks < 0.0D) {
                throw new IllegalArgumentException("invalid support state");
            }
            if ((environment == Environment.AIRBORNE || environment == Environment.SUBMERGED_UNSUPPORTED)
                    && (stable || attackAllowed)) {
                throw new IllegalArgumentException("unsupported environment cannot be stable");
            }
        }

        /**
         * Ignores every field of this state and recomputes everything through classify with the
         * new inputs.
         */
        public SupportState revalidate(Medium nextMedium, List<Vec3> nextContacts, Vec3 bodyPosition) {
            return classify(nextMedium, nextContacts, bodyPosition);
        }
    }

    public static SupportState classify(Medium medium, List<Vec3> contacts, Vec3 bodyPosition) {
        Objects.requireNonNull(medium, "medium");
        Objects.requireNonNull(contacts, "contacts");
        Objects.requireNonNull(bodyPosition, "bodyPosition");
        List<Vec3> finiteContacts = new ArrayList<>(contacts.size());
        Set<ContactKey> uniqueContacts = new HashSet<>();
        double minimumY = Double.POSITIVE_INFINITY;
        double maximumY = Double.NEGATIVE_INFINITY;
        // Duplicates keep the first contact seen. The key ignores y, so two contacts at the same x
        // and z but different heights count once, and only the first height enters minimumY and
        // maximumY.
        for (Vec3 contact : contacts) {
            Objects.requireNonNull(contact, "contacts cannot contain null");
            if (uniqueContacts.add(ContactKey.of(contact))) {
                finiteContacts.add(contact);
                minimumY = Math.min(minimumY, contact.y());
                maximumY = Math.max(maximumY, contact.y());
            }
        }

        int count = finiteContacts.size();
        Environment environment;
        // AIR is AIRBORNE whatever the contacts. Water with no contacts becomes
        // SUBMERGED_UNSUPPORTED, and dry ground with none becomes AIRBORNE.
        if (medium == Medium.AIR) {
            environment = Environment.AIRBORNE;
        } else if (medium == Medium.WATER) {
            environment = count == 0 ? Environment.SUBMERGED_UNSUPPORTED : Environment.WADING;
        } else {
            environment = count == 0 ? Environment.AIRBORNE : Environment.GROUNDED;
        }

        Vec3 centroid = centroid(finiteContacts, bodyPosition);
        // With no contacts the extremes stay infinite, so the spread is forced to zero instead of
        // being computed.
        double heightSpread = count == 0 ? 0.0D : Math.max(0.0D, maximumY - minimumY);
        List<Vec3> hull = convexHull(finiteContacts);
        double margin = supportMargin(hull, bodyPosition);
        boolean hullContainsBody = containsOrOnHull(hull, bodyPosition);
        // Example: on DRY, contacts at (±0.5, 0, ±0.5) with the body at the origin give count 4, a
        // square hull containing the body, margin 0.5 and spread 0, so stable is true.
        boolean stable = environment != Environment.AIRBORNE
                && environment != Environment.SUBMERGED_UNSUPPORTED
                && count >= MIN_STABLE_SUPPORT_FEET
                && hullContainsBody
                && margin >= MIN_SUPPORT_MARGIN_BLOCKS
                && heightSpread <= MAX_SUPPORT_HEIGHT_SPREAD_BLOCKS;
        boolean attackAllowed = stable && environment != Environment.SUBMERGED_UNSUPPORTED
                && environment != Environment.AIRBORNE;
        return new SupportState(
                medium,
                environment,
                count,
                centroid,
                margin,
                heightSpread,
                stable,
                attackAllowed);
    }

    /** Horizontal contact position rounded to millionths of a block, used to drop duplicate contacts. */
    private record ContactKey(long x, long z) {
        /**
         * Example: x values 1.0000001 and 1.0000004 both round to 1000000, so contacts at those x
         * with equal z merge into one.
         */
        private static ContactKey of(Vec3 point) {
            return new ContactKey(Math.round(point.x() * 1_000_000.0D), Math.round(point.z() * 1_000_000.0D));
        }
    }

    /**
     * Returns the body position itself when there are no contacts, so a SupportState always gets a
     * centroid.
     */
    private static Vec3 centroid(List<Vec3> contacts, Vec3 fallback) {
        if (contacts.isEmpty()) {
            return fallback;
        }
        double x = 0.0D;
        double y = 0.0D;
        double z = 0.0D;
        for (Vec3 contact : contacts) {
            x += contact.x();
            y += contact.y();
            z += contact.z();
        }
        double divisor = contacts.size();
        return new Vec3(x / divisor, y / divisor, z / divisor);
    }

    /**
     * Monotone chain over points sorted by x then z; the result runs counterclockwise in the x-z
     * plane with no repeated first point. Points that turn clockwise or lie within 1.0E-9 of a
     * straight line are popped, so collinear contacts are dropped and all-collinear input yields
     * just its two end points.
     */
    private static List<Vec3> convexHull(List<Vec3> points) {
        if (points.size() <= 1) {
            return List.copyOf(points);
        }
        List<Vec3> sorted = new ArrayList<>(points);
        sorted.sort(Comparator.comparingDouble(Vec3::x).thenComparingDouble(Vec3::z));
        List<Vec3> lower = new ArrayList<>();
        for (Vec3 point : sorted) {
            while (lower.size() >= 2
                    && cross(lower.get(lower.size() - 2), lower.get(lower.size() - 1), point) <= 1.0E-9D) {
                lower.remove(lower.size() - 1);
            }
            lower.add(point);
        }
        List<Vec3> upper = new ArrayList<>();
        for (int index = sorted.size() - 1; index >= 0; index--) {
            Vec3 point = sorted.get(index);
            while (upper.size() >= 2
                    && cross(upper.get(upper.size() - 2), upper.get(upper.size() - 1), point) <= 1.0E-9D) {
                upper.remove(upper.size() - 1);
            }
            upper.add(point);
        }
        // Each chain ends on the point where the other starts, so removing both last entries
        // avoids listing the two extreme points twice.
        lower.remove(lower.size() - 1);
        upper.remove(upper.size() - 1);
        lower.addAll(upper);
        return List.copyOf(lower);
    }

    /**
     * Twice the signed area of triangle a-b-c in the x-z plane; positive when c lies left of a→b,
     * a counterclockwise turn.
     */
    private static double cross(Vec3 a, Vec3 b, Vec3 c) {
        return (b.x() - a.x()) * (c.z() - a.z()) - (b.z() - a.z()) * (c.x() - a.x());
    }

    private static boolean containsOrOnHull(List<Vec3> hull, Vec3 point) {
        // Fewer than three hull points enclose no area, so the body is never counted as inside
        // them.
        if (hull.size() < 3) {
            return false;
        }
        boolean positive = false;
        boolean negative = false;
        for (int index = 0; index < hull.size(); index++) {
            double value = cross(hull.get(index), hull.get((index + 1) % hull.size()), point);
            // Points on an edge give values within the tolerance and set neither flag, which is
            // why boundary points count as inside. Only a mix of signs means outside, so either
            // winding works.
            positive |= value > 1.0E-9D;
            negative |= value < -1.0E-9D;
            if (positive && negative) {
                return false;
            }
        }
        return true;
    }

    /**
     * Because the body lies inside a convex hull, its smallest distance to the infinite edge lines
     * equals its distance to the hull boundary. Outside or degenerate hulls yield 0.
     */
    private static double supportMargin(List<Vec3> hull, Vec3 bodyPosition) {
        if (hull.size() < 3 || !containsOrOnHull(hull, bodyPosition)) {
            return 0.0D;
        }
        double minimum = Double.POSITIVE_INFINITY;
        for (int index = 0; index < hull.size(); index++) {
            Vec3 a = hull.get(index);
            Vec3 b = hull.get((index + 1) % hull.size());
            double dx = b.x() - a.x();
            double dz = b.z() - a.z();
            double length = Math.sqrt(dx * dx + dz * dz);
            // Skips edges of near-zero length so the division below never uses a zero length.
            if (length <= 1.0E-9D) {
                continue;
            }
            // Cross product of the edge with the vector to the body, divided by the edge length,
            // gives the perpendicular distance. Example: edge (-0.5,-0.5)→(0.5,-0.5) and body at
            // the origin give |0.5·0 − 0.5·1| / 1 = 0.5.
            double distance = Math.abs((bodyPosition.x() - a.x()) * dz - (bodyPosition.z() - a.z()) * dx)
                    / length;
            minimum = Math.min(minimum, distance);
        }
        // If every edge was skipped, minimum stays infinite and the margin becomes 0.
        return Double.isFinite(minimum) ? Math.max(0.0D, minimum) : 0.0D;
    }
}
