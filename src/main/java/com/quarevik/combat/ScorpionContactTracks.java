/*
 * Loads the scorpion's per-action contact geometry from a JSON resource once, when the class
 * initialises, and answers pose queries against it. Each action becomes a Track holding frame
 * times, a root translation stream and one stream per contact family. Each family stream is a list
 * of capsule segments whose start and end points are decoded from delta-encoded fixed-point
 * integers. Lookups resolve an action id to a Track, turn a time in seconds into a bracketing pair
 * of frames plus a blend factor, and interpolate every segment from that pair. Static helpers then
 * rotate and scale local results into world space and test capsules against axis-aligned boxes.
 */
package com.quarevik.combat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Runtime access to the compressed per-frame action contact tracks.
 *
 * <p>Coordinates use the scorpion bone/model coordinate system. The
 * 16 units-per-block scale is applied once through {@link #worldPoint}; callers
 * must never multiply these points by the render scale a second time.</p>
 */
public final class ScorpionContactTracks {
    /**
     * Absolute classpath path, so getResourceAsStream resolves it from the classpath root rather
     * than relative to this package.
     */
    public static final String RESOURCE_PATH =
        "/data/bestiary_unbound/scorpion_contact_tracks.json";
    /**
     * Frame rate used by makeTimes to place regular samples at index / 60 seconds.
     */
    public static final int FPS = 60;
    public static final int TICKS_PER_SECOND = 20;
    /**
     * Divisor turning model units into blocks: at renderScale 1, a point 16 units out lands 1
     * block away.
     */
    public static final double MODEL_UNITS_PER_BLOCK_AT_SCALE_ONE = 16.0;

    /**
     * Prefix stripped from full action ids to form short ids, and prepended by track when a lookup
     * misses.
     */
    private static final String ACTION_PREFIX =
        "animation.codex_crystal_scorpion.";
    /**
     * Shared tolerance: treats near-zero axis deltas as parallel, snaps wrapped loop times to zero
     * and allows slight overshoot of the blend factor in lerp.
     */
    private static final double EPSILON = 1.0e-12;
    /**
     * Floats per packed point (x, y, z) in root and segment arrays.
     */
    private static final int VECTOR_STRIDE = 3;
    /**
     * Floats per packed segment sample: start x, y, z followed by end x, y, z.
     */
    private static final int SEGMENT_STRIDE = 6;
    /**
     * Built during class initialisation; any load failure surfaces as ExceptionInInitializerError
     * on first use of the class, and later uses then fail with NoClassDefFoundError.
     */
    private static final Database DATABASE = loadDatabase();

    private ScorpionContactTracks() {
    }

    /**
     * The ordinal indexes Track's contact array, and jsonName is the key read under each action's
     * "contacts" object.
     */
    public enum Contact {
        RIGHT_CLAW("right_claw"),
        LEFT_CLAW("left_claw"),
        TAIL("tail"),
        BODY("body");

        private final String jsonName;

        Contact(String jsonName) {
            this.jsonName = jsonName;
        }

        public String jsonName() {
            return jsonName;
        }
    }

    /**
     * Every construction passes the finiteness check, so any NaN or infinity produced by
     * interpolation, rotation or scaling fails right where the vector is built.
     */
    public record Vec3(double x, double y, double z) {
        public Vec3 {
            requireFinite(x, "x");
            requireFinite(y, "y");
            requireFinite(z, "z");
        }

        /**
         * Component-wise blend that delegates to the outer lerp, so the alpha range check applies
         * on each axis.
         */
        private static Vec3 lerp(Vec3 start, Vec3 end, double alpha) {
            return new Vec3(
                ScorpionContactTracks.lerp(start.x, end.x, alpha),
                ScorpionContactTracks.lerp(start.y, end.y, alpha),
                ScorpionContactTracks.lerp(start.z, end.z, alpha)
            );
        }
    }

    public record Segment(
        String name,
        Vec3 start,
        Vec3 end,
        double radiusModelUnits
    ) {
        /**
         * The radius stays in whatever unit the endpoints use; worldSegment scales both together,
         * and its scaled radius faces the same (0,32] bound here.
         */
        public Segment(
            String name,
            Vec3 start,
            Vec3 end,
            double radiusModelUnits
        ) {
            this.name = Objects.requireNonNull(name, "name");
            this.start = Objects.requireNonNull(start, "start");
            this.end = Objects.requireNonNull(end, "end");
            requireFinite(radiusModelUnits, "radiusModelUnits");
            // Zero, negative and anything above 32 are rejected; NaN never reaches this test
            // because requireFinite runs first.
            if (radiusModelUnits <= 0.0
                || radiusModelUnits > 32.0D) {
                throw new IllegalArgumentException(
                    "contact radius must be in (0,32] model units"
                );
            }
            this.radiusModelUnits = radiusModelUnits;
        }
    }

    public record ContactSample(
        Vec3 center,
        List<Segment> segments
    ) {
        /**
         * The segment list is copied, so later changes to the caller's list do not reach the
         * sample, and an empty list is rejected.
         */
        public ContactSample {
            center = Objects.requireNonNull(center, "center");
            segments = List.copyOf(Objects.requireNonNull(
                segments,
                "segments"
            ));
            if (segments.isEmpty()) {
                throw new IllegalArgumentException(
                    "contact samples need at least one swept segment"
                );
            }
        }
    }

    public record Sample(
        Vec3 rootTranslation,
        Map<Contact, ContactSample> contacts
    ) {
        /**
         * Copying into an EnumMap rejects null keys, and an empty map that is not an EnumMap fails
         * in that copy; the size check then demands all four families.
         */
        public Sample {
            rootTranslation = Objects.requireNonNull(
                rootTranslation,
                "rootTranslation"
            );
            contacts = Collections.unmodifiableMap(
                new EnumMap<>(Objects.requireNonNull(
                    contacts,
                    "contacts"
                ))
            );
            // Keys are Contact values, so a size equal to the enum count means each family appears
            // exactly once.
            if (contacts.size() != Contact.values().length) {
                throw new IllegalArgumentException(
                    "a pose must contain every contact family"
                );
            }
        }
    }

    /**
     * Min may equal max on any axis, which gives a flat or point box.
     */
    public record Aabb(Vec3 min, Vec3 max) {
        public Aabb(Vec3 min, Vec3 max) {
            this.min = Objects.requireNonNull(min, "min");
            this.max = Objects.requireNonNull(max, "max");
            if (min.x > max.x || min.y > max.y || min.z > max.z) {
                throw new IllegalArgumentException(
                    "AABB min must not exceed max"
                );
            }
        }

        /**
         * Grows each face outward by radius for the coarse capsule pre-test; a negative radius
         * large enough to invert the box would trip the min/max check.
         */
        private Aabb expand(double radius) {
            return new Aabb(
                new Vec3(min.x - radius, min.y - radius, min.z - radius),
                new Vec3(max.x + radius, max.y + radius, max.z + radius)
            );
        }
    }

    /**
     * One action's decoded streams; times, root and each contact stream share one sample index,
     * which the constructor enforces.
     */
    public static final class Track {
        private final String fullId;
        private final String shortId;
        private final double durationSeconds;
        private final boolean loop;
        private final double[] root;
        private final boolean rootConstant;
        private final double[] times;
        private final ContactStream[] contacts;

        private Track(
            String fullId,
            String shortId,
            double durationSeconds,
            boolean loop,
            double[] root,
            boolean rootConstant,
            double[] times,
            ContactStream[] contacts
        ) {
            this.fullId = Objects.requireNonNull(fullId, "fullId");
            this.shortId = Objects.requireNonNull(shortId, "shortId");
            // Finiteness is checked before the sign because NaN would pass the <= 0 test.
            requireFinite(durationSeconds, "durationSeconds");
            if (durationSeconds <= 0.0) {
                throw new IllegalArgumentException(
                    "track duration must be positive"
                );
            }
            this.durationSeconds = durationSeconds;
            this.loop = loop;
            // The arrays are cloned so the track does not share the arrays passed in; the contact
            // streams themselves are shared.
            this.root = root.clone();
            this.rootConstant = rootConstant;
            this.times = times.clone();
            this.contacts = contacts.clone();
            // Two samples let frame always bracket a time, and exactly one stream per Contact
            // keeps ordinal indexing valid.
            if (this.times.length < 2
                || this.contacts.length != Contact.values().length) {
                throw new IllegalArgumentException(
                    "track needs at least two samples and four contacts"
                );
            }
            // A contact with no segments fails here, since ContactStream.sampleCount reads its
            // first segment.
            for (ContactStream contact : this.contacts) {
                if (contact.sampleCount() != this.times.length) {
                    throw new IllegalArgumentException(
                        "contact stream length differs from track"
                    );
                }
            }
            // A constant root holds one xyz triple; otherwise there is one triple per sample.
            int expectedRootLength = rootConstant
                ? VECTOR_STRIDE
                : this.times.length * VECTOR_STRIDE;
            if (root.length != expectedRootLength) {
                throw new IllegalArgumentException(
                    "root stream length differs from track"
                );
            }
        }

        public String fullId() {
            return fullId;
        }

        public String shortId() {
            return shortId;
        }

        public double durationSeconds() {
            return durationSeconds;
        }

        public boolean loop() {
            return loop;
        }

        public int sampleCount() {
            return times.length;
        }

        /**
         * Looks up the frame once and reuses it for the root and all four contacts, so every part
         * of the pose comes from the same blend.
         */
        public Sample sample(double seconds) {
            Frame frame = frame(seconds);
            EnumMap<Contact, ContactSample> result =
                new EnumMap<>(Contact.class);
            for (Contact contact : Contact.values()) {
                result.put(
                    contact,
                    contacts[contact.ordinal()].sample(
                        frame.lower,
                        frame.upper,
                        frame.alpha
                    )
                );
            }
            return new Sample(
                rootAt(frame.lower, frame.upper, frame.alpha),
                result
            );
        }

        public Vec3 rootTranslation(double seconds) {
            Frame frame = frame(seconds);
            return rootAt(frame.lower, frame.upper, frame.alpha);
        }

        /**
         * Same frame lookup as sample, but interpolates only the requested family.
         */
        public ContactSample contact(Contact contact, double seconds) {
            Objects.requireNonNull(contact, "contact");
            Frame frame = frame(seconds);
            return contacts[contact.ordinal()].sample(
                frame.lower,
                frame.upper,
                frame.alpha
            );
        }

        /**
         * A constant root ignores the frame and returns the single stored triple.
         */
        private Vec3 rootAt(int lower, int upper, double alpha) {
            if (rootConstant) {
                return vectorAt(root, 0);
            }
            return interpolateVector(
                root,
                lower * VECTOR_STRIDE,
                upper * VECTOR_STRIDE,
                alpha
            );
        }

        /**
         * Maps a time to two sample indices and a blend factor in [0,1); exact hits and times at
         * or beyond either end give equal indices with alpha 0.
         */
        private Frame frame(double seconds) {
            requireFinite(seconds, "seconds");
            double time = normalizeTime(seconds);
            int last = times.length - 1;
            if (time <= times[0]) {
                return new Frame(0, 0, 0.0D);
            }
            // Catches time equal to the duration, including the repeated trailing times makeTimes
            // can produce, so below times[lower] < time < times[upper] and the division never sees
            // a zero span.
            if (time >= times[last]) {
                return new Frame(last, last, 0.0D);
            }
            int upper = Arrays.binarySearch(times, time);
            if (upper >= 0) {
                return new Frame(upper, upper, 0.0D);
            }
            // Decodes the insertion point: for times {0, 1/60, 2/60} and time 0.025, binarySearch
            // returns -3, so upper is 2, lower is 1 and alpha is (0.025 - 0.01667) / 0.01667 =
            // 0.5.
            upper = -upper - 1;
            int lower = upper - 1;
            double alpha =
                (time - times[lower])
                    / (times[upper] - times[lower]);
            return new Frame(lower, upper, alpha);
        }

        // Looping tracks wrap past the end; others clamp to the duration.
        private double normalizeTime(double seconds) {
            // Negative times clamp to the first sample for looping and non-looping tracks alike.
            if (seconds <= 0.0D) {
                return 0.0D;
            }
            // With duration 2.0 and seconds 5.0, a non-looping track returns 2.0.
            if (!loop || seconds <= durationSeconds) {
                return Math.min(seconds, durationSeconds);
            }
            // With duration 2.0, a looping track maps 5.0 to 1.0 and 4.0 to 0.0; tiny remainders
            // from floating-point modulo are also snapped to 0.
            double wrapped = seconds % durationSeconds;
            return wrapped <= EPSILON ? 0.0D : wrapped;
        }
    }

    /**
     * Bracketing sample indices and the blend factor, shared by root and contact interpolation.
     */
    private record Frame(
        int lower,
        int upper,
        double alpha
    ) {
    }

    /**
     * All segments of one family, interpolated together so centerFor picks its reference segment
     * from the same frame.
     */
    private static final class ContactStream {
        private final Contact contact;
        private final SegmentStream[] segments;

        private ContactStream(
            Contact contact,
            SegmentStream[] segments
        ) {
            this.contact = contact;
            this.segments = segments;
        }

        /**
         * Relies on parseTrack having checked that every segment in the action holds the same
         * number of samples.
         */
        private int sampleCount() {
            return segments[0].sampleCount();
        }

        private ContactSample sample(
            int lower,
            int upper,
            double alpha
        ) {
            List<Segment> sampled = new ArrayList<>(segments.length);
            for (SegmentStream segment : segments) {
                sampled.add(
                    segment.sample(lower, upper, alpha)
                );
            }
            Vec3 center = centerFor(contact, sampled);
            return new ContactSample(center, sampled);
        }
    }

    private static final class SegmentStream {
        private final String name;
        private final double radius;
        private final double[] values;

        private SegmentStream(
            String name,
            double radius,
            double[] values
        ) {
            this.name = name;
            this.radius = radius;
            this.values = values;
        }

        private int sampleCount() {
            return values.length / SEGMENT_STRIDE;
        }

        private Segment sample(
            int lower,
            int upper,
            double alpha
        ) {
            // Converts sample indices into offsets in the packed array; start reads the first
            // triple of each six-value block and end reads the second.
            int left = lower * SEGMENT_STRIDE;
            int right = upper * SEGMENT_STRIDE;
            Vec3 start = interpolateVector(
                values,
                left,
                right,
                alpha
            );
            Vec3 end = interpolateVector(
                values,
                left + VECTOR_STRIDE,
                right + VECTOR_STRIDE,
                alpha
            );
            return new Segment(name, start, end, radius);
        }
    }

    /**
     * An ordered list for iteration, plus an id map holding each track under its full id and, when
     * it differs, its short id.
     */
    private record Database(
        List<Track> tracks,
        Map<String, Track> byId
    ) {
    }

    /**
     * Returns the immutable list built at load time, in the order the "actions" JSON object lists
     * them.
     */
    public static List<Track> tracks() {
        return DATABASE.tracks;
    }

    /**
     * Tries the id as given first, so full and short ids both hit directly; only an unprefixed
     * miss is retried with ACTION_PREFIX prepended, and an id that is still unknown throws.
     */
    public static Track track(String actionId) {
        Objects.requireNonNull(actionId, "actionId");
        Track track = DATABASE.byId.get(actionId);
        if (track == null && !actionId.startsWith(ACTION_PREFIX)) {
            track = DATABASE.byId.get(ACTION_PREFIX + actionId);
        }
        if (track == null) {
            throw new IllegalArgumentException(
                "unknown scorpion action: " + actionId
            );
        }
        return track;
    }

    /**
     * Same lookup as track, since short ids are stored in the same map.
     */
    public static Track trackByShortId(String shortId) {
        return track(shortId);
    }

    public static Sample sample(String actionId, double seconds) {
        return track(actionId).sample(seconds);
    }

    public static ContactSample contact(
        String actionId,
        Contact contact,
        double seconds
    ) {
        return track(actionId).contact(contact, seconds);
    }

    /**
     * Rotates about the vertical axis by pi minus the body yaw and scales by renderScale / 16,
     * with no translation added. With yaw 0 the rotation is pi, so (x, y, z) becomes (-x, y, -z) /
     * 16 at scale 1.
     */
    public static Vec3 worldPoint(
        Vec3 local,
        double bodyYawRadians,
        double renderScale
    ) {
        Objects.requireNonNull(local, "local");
        requireFinite(bodyYawRadians, "bodyYawRadians");
        requirePositive(renderScale, "renderScale");
        double yaw = Math.PI - bodyYawRadians;
        double cos = Math.cos(yaw);
        double sin = Math.sin(yaw);
        double scale = renderScale
            / MODEL_UNITS_PER_BLOCK_AT_SCALE_ONE;
        return new Vec3(
            (cos * local.x + sin * local.z) * scale,
            local.y * scale,
            (-sin * local.x + cos * local.z) * scale
        );
    }

    /**
     * The radius is scaled by the same factor as the points, so capsule tests stay consistent in
     * world units; rotation leaves the radius unchanged.
     */
    public static Segment worldSegment(
        Segment local,
        double bodyYawRadians,
        double renderScale
    ) {
        Objects.requireNonNull(local, "local");
        Vec3 start = worldPoint(
            local.start,
            bodyYawRadians,
            renderScale
        );
        Vec3 end = worldPoint(
            local.end,
            bodyYawRadians,
            renderScale
        );
        return new Segment(
            local.name,
            start,
            end,
            local.radiusModelUnits
                * renderScale
                / MODEL_UNITS_PER_BLOCK_AT_SCALE_ONE
        );
    }

    /**
     * The center is transformed on its own rather than recomputed; because the map is linear, it
     * lands where recomputing would put it.
     */
    public static ContactSample worldContact(
        ContactSample local,
        double bodyYawRadians,
        double renderScale
    ) {
        Objects.requireNonNull(local, "local");
        List<Segment> segments =
            new ArrayList<>(local.segments.size());
        for (Segment segment : local.segments) {
            segments.add(
                worldSegment(
                    segment,
                    bodyYawRadians,
                    renderScale
                )
            );
        }
        return new ContactSample(
            worldPoint(local.center, bodyYawRadians, renderScale),
            segments
        );
    }

    /**
     * The slab test against the radius-grown box cheaply rejects most misses, but it is coarser
     * near box edges and corners, so the exact squared-distance check decides the rest. The radius
     * must be in the same units as the segment points, which worldSegment keeps true.
     */
    public static boolean capsuleIntersectsAabb(
        Segment capsule,
        Aabb target
    ) {
        Objects.requireNonNull(capsule, "capsule");
        Objects.requireNonNull(target, "target");
        if (!segmentIntersectsAabb(
            capsule.start,
            capsule.end,
            target.expand(capsule.radiusModelUnits)
        )) {
            return false;
        }
        // The small additive tolerance lets a capsule that just touches the box count as a hit
        // despite rounding.
        return segmentAabbDistanceSquared(
            capsule.start,
            capsule.end,
            target
        ) <= capsule.radiusModelUnits
            * capsule.radiusModelUnits
            + 1.0e-10D;
    }

    /**
     * Splits the segment at every box face plane it crosses and minimises the
     * squared distance, which is quadratic within each piece.
     */
    public static double segmentAabbDistanceSquared(
        Vec3 start,
        Vec3 end,
        Aabb target
    ) {
        // Parameterises the segment as from + delta * t for t in [0, 1].
        double[] from = {start.x, start.y, start.z};
        double[] delta = {
            end.x - start.x,
            end.y - start.y,
            end.z - start.z
        };
        double[] min = {target.min.x, target.min.y, target.min.z};
        double[] max = {target.max.x, target.max.y, target.max.z};
        // Room for both endpoints plus at most two face-plane crossings on each of the three axes.
        double[] cuts = new double[8];
        int count = 0;
        cuts[count++] = 0.0D;
        cuts[count++] = 1.0D;
        for (int axis = 0; axis < 3; axis++) {
            // An axis with no movement never crosses a face plane, and skipping it avoids dividing
            // by nearly zero.
            if (Math.abs(delta[axis]) <= EPSILON) {
                continue;
            }
            for (double plane : new double[]{min[axis], max[axis]}) {
                double t =
                    (plane - from[axis]) / delta[axis];
                // Crossings at or outside the endpoints add nothing, since 0 and 1 are already
                // cuts.
                if (t > 0.0D && t < 1.0D) {
                    cuts[count++] = t;
                }
            }
        }
        // Within each piece between consecutive cuts, every axis stays wholly below, inside or
        // above its slab, so the squared distance is a single quadratic per piece.
        Arrays.sort(cuts, 0, count);
        double best = Double.POSITIVE_INFINITY;
        // There is always at least one piece because 0 and 1 are cuts, so best ends finite.
        for (int index = 1; index < count; index++) {
            double lo = cuts[index - 1];
            double hi = cuts[index];
            // The midpoint classifies each axis for the whole piece; the piece ends may sit
            // exactly on a plane, where the class is ambiguous.
            double middle = (lo + hi) * 0.5D;
            double quadratic = 0.0D;
            double linear = 0.0D;
            for (int axis = 0; axis < 3; axis++) {
                double sample =
                    from[axis] + delta[axis] * middle;
                if (sample >= min[axis]
                    && sample <= max[axis]) {
                    continue;
                }
                // For an axis outside the slab, the gap is offset + delta * t, where offset
                // measures the start from the nearer face; summing the squares gives quadratic *
                // t^2 + 2 * linear * t + constant.
                double offset = from[axis]
                    - (sample < min[axis]
                        ? min[axis]
                        : max[axis]);
                quadratic += delta[axis] * delta[axis];
                linear += offset * delta[axis];
            }
            // Setting the derivative to zero gives t = -linear / quadratic, clamped into the
            // piece; a near-zero quadratic means the distance is constant, so lo serves. For
            // example, segment (2,0,0) to (4,0,0) against the unit box has one piece, where x
            // gives offset 1 and delta 2, so t = -2/4 clamps to 0 and the squared distance is 1.
            double t = quadratic <= 1.0e-20D
                ? lo
                : Math.max(lo, Math.min(hi, -linear / quadratic));
            double distance = 0.0D;
            for (int axis = 0; axis < 3; axis++) {
                double sample =
                    from[axis] + delta[axis] * t;
                // Recomputes the true per-axis gap at t instead of trusting the piece
                // classification; inside the slab both terms are at most zero, so the gap is 0.
                double separation = Math.max(
                    min[axis] - sample,
                    Math.max(
                        0.0D,
                        sample - max[axis]
                    )
                );
                distance += separation * separation;
            }
            best = Math.min(best, distance);
        }
        return best;
    }

    /**
     * Slab clipping narrows the parameter window [lower, upper], starting at the segment's own [0,
     * 1], axis by axis; an empty window means no contact, and touching a face counts as a hit.
     */
    public static boolean segmentIntersectsAabb(
        Vec3 start,
        Vec3 end,
        Aabb target
    ) {
        Objects.requireNonNull(start, "start");
        Objects.requireNonNull(end, "end");
        Objects.requireNonNull(target, "target");
        double[] from = {start.x, start.y, start.z};
        double[] delta = {
            end.x - start.x,
            end.y - start.y,
            end.z - start.z
        };
        double[] min = {target.min.x, target.min.y, target.min.z};
        double[] max = {target.max.x, target.max.y, target.max.z};
        double lower = 0.0D;
        double upper = 1.0D;
        for (int axis = 0; axis < 3; axis++) {
            // A segment parallel to this axis's slab hits only if its start lies between the
            // slab's planes, since that coordinate never changes.
            if (Math.abs(delta[axis]) <= EPSILON) {
                if (from[axis] < min[axis]
                    || from[axis] > max[axis]) {
                    return false;
                }
                continue;
            }
            double t0 =
                (min[axis] - from[axis]) / delta[axis];
            double t1 =
                (max[axis] - from[axis]) / delta[axis];
            // A negative delta reaches max before min, so entry and exit are put in order before
            // narrowing.
            if (t0 > t1) {
                double swap = t0;
                t0 = t1;
                t1 = swap;
            }
            lower = Math.max(lower, t0);
            upper = Math.min(upper, t1);
            if (lower > upper) {
                return false;
            }
        }
        return upper >= 0.0D && lower <= 1.0D;
    }

    /**
     * Picks one reference point per family: claws use the middle of the "distal" segment, the tail
     * uses the end of "needle" and the body the middle of "shell". Names must match exactly; when
     * a name is absent, claws and tail fall back to the last segment and the body to the first.
     */
    private static Vec3 centerFor(
        Contact contact,
        List<Segment> segments
    ) {
        return switch (contact) {
            case RIGHT_CLAW, LEFT_CLAW -> {
                Segment distal = segments.stream()
                    .filter(segment ->
                        segment.name.equals("distal")
                    )
                    .findFirst()
                    .orElse(segments.get(segments.size() - 1));
                yield midpoint(distal.start, distal.end);
            }
            case TAIL -> {
                Segment needle = segments.stream()
                    .filter(segment ->
                        segment.name.equals("needle")
                    )
                    .findFirst()
                    .orElse(segments.get(segments.size() - 1));
                yield needle.end;
            }
            case BODY -> {
                Segment shell = segments.stream()
                    .filter(segment ->
                        segment.name.equals("shell")
                    )
                    .findFirst()
                    .orElse(segments.get(0));
                yield midpoint(shell.start, shell.end);
            }
        };
    }

    private static Vec3 midpoint(Vec3 left, Vec3 right) {
        return new Vec3(
            (left.x + right.x) * 0.5D,
            (left.y + right.y) * 0.5D,
            (left.z + right.z) * 0.5D
        );
    }

    /**
     * Blends the triples that start at the two offsets, so each offset must leave three values in
     * the array.
     */
    private static Vec3 interpolateVector(
        double[] values,
        int lower,
        int upper,
        double alpha
    ) {
        return new Vec3(
            lerp(values[lower], values[upper], alpha),
            lerp(values[lower + 1], values[upper + 1], alpha),
            lerp(values[lower + 2], values[upper + 2], alpha)
        );
    }

    private static Vec3 vectorAt(double[] values, int offset) {
        return new Vec3(
            values[offset],
            values[offset + 1],
            values[offset + 2]
        );
    }

    /**
     * Throws for a non-finite result or for alpha outside [-1e-12, 1 + 1e-12].
     */
    private static double lerp(
        double lower,
        double upper,
        double alpha
    ) {
        double value = lower + (upper - lower) * alpha;
        if (!Double.isFinite(value)
            || alpha < -EPSILON
            || alpha > 1.0D + EPSILON) {
            throw new IllegalStateException(
                "invalid contact interpolation"
            );
        }
        return value;
    }

    /**
     * Opens the resource, parses the whole JSON, decodes and registers each action, then freezes
     * the list and the map.
     */
    private static Database loadDatabase() {
        try (
            InputStream stream = ScorpionContactTracks.class
                .getResourceAsStream(RESOURCE_PATH)
        ) {
            if (stream == null) {
                throw new IllegalStateException(
                    "missing contact track resource "
                        + RESOURCE_PATH
                );
            }
            try (
                Reader reader = new InputStreamReader(
                    stream,
                    StandardCharsets.UTF_8
                )
            ) {
                JsonObject root = JsonParser.parseReader(reader)
                    .getAsJsonObject();
                // Fixed-point divisor applied to every stored integer, so it must be positive; a
                // stored value of 250 with quantization 100 decodes to 2.5.
                int quantization = root.get("quantization")
                    .getAsInt();
                if (quantization <= 0) {
                    throw new IllegalStateException(
                        "invalid contact track quantization"
                    );
                }
                JsonObject actions = root.getAsJsonObject("actions");
                List<Track> tracks = new ArrayList<>(actions.size());
                Map<String, Track> byId = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> entry :
                    actions.entrySet()) {
                    Track track = parseTrack(
                        entry.getKey(),
                        entry.getValue().getAsJsonObject(),
                        quantization
                    );
                    // Registers the full id, and the short id when it differs, under the same
                    // track; any clash among these keys, including one track's short id matching
                    // another's full id, fails the load.
                    if (byId.put(track.fullId, track) != null
                        || (!track.shortId.equals(track.fullId)
                            && byId.put(track.shortId, track) != null)) {
                        throw new IllegalStateException(
                            "duplicate contact track id "
                                + track.fullId
                        );
                    }
                    tracks.add(track);
                }
                // copyOf makes both immutable; the map's order is not kept, which lookups do not
                // need.
                return new Database(List.copyOf(tracks), Map.copyOf(byId));
            }
        } catch (IOException | RuntimeException exception) {
            // IllegalStateException passes through unchanged, including ones from this loader and
            // from Gson's getAs conversions. IOException and other runtime failures, such as a
            // NullPointerException from a missing field, are wrapped with the resource path.
            if (exception instanceof IllegalStateException state) {
                throw state;
            }
            throw new IllegalStateException(
                "unable to load " + RESOURCE_PATH,
                exception
            );
        }
    }

    private static Track parseTrack(
        String fullId,
        JsonObject json,
        int quantization
    ) {
        // The short id is the part after ACTION_PREFIX, or the full id when the prefix is absent.
        String shortId = fullId.startsWith(ACTION_PREFIX)
            ? fullId.substring(ACTION_PREFIX.length())
            : fullId;
        double duration =
            json.get("duration").getAsDouble();
        // A missing "loop" key means the track does not loop.
        boolean loop = json.has("loop")
            && json.get("loop").getAsBoolean();
        JsonObject contactJson =
            json.getAsJsonObject("contacts");
        ContactStream[] contacts =
            new ContactStream[Contact.values().length];
        // The sample count comes from the first segment seen, and every later segment, across all
        // families, must match it.
        int sampleCount = -1;
        for (Contact contact : Contact.values()) {
            JsonObject contactObject =
                contactJson.getAsJsonObject(contact.jsonName);
            JsonArray segmentJson =
                contactObject.getAsJsonArray("segments");
            SegmentStream[] segments =
                new SegmentStream[segmentJson.size()];
            for (int index = 0; index < segmentJson.size(); index++) {
                JsonObject segment = segmentJson.get(index)
                    .getAsJsonObject();
                String name = segment.get("name").getAsString();
                double radius =
                    segment.get("radius").getAsDouble();
                double[] values = decodeDeltaStream(
                    segment.getAsJsonArray("samples"),
                    quantization
                );
                // Each sample must be a whole six-value block; a leftover value would misalign the
                // start and end triples.
                if (values.length % SEGMENT_STRIDE != 0) {
                    throw new IllegalStateException(
                        "invalid segment stride in "
                            + fullId
                            + "/"
                            + name
                    );
                }
                segments[index] = new SegmentStream(
                    name,
                    radius,
                    values
                );
                if (sampleCount < 0) {
                    sampleCount =
                        values.length / SEGMENT_STRIDE;
                } else if (sampleCount
                    != values.length / SEGMENT_STRIDE) {
                    throw new IllegalStateException(
                        "contact sample count mismatch in "
                            + fullId
                    );
                }
            }
            contacts[contact.ordinal()] = new ContactStream(
                contact,
                segments
            );
        }
        // Also catches an action where no family has any segment, which leaves the count at -1.
        if (sampleCount < 2) {
            throw new IllegalStateException(
                "contact action has too few samples: "
                    + fullId
            );
        }
        double[] times = makeTimes(duration, sampleCount);
        JsonObject root = json.getAsJsonObject("root");
        // A "constant" key wins over "samples", and the constant triple is read as plain quantized
        // values, not deltas.
        boolean rootConstant = root.has("constant");
        double[] rootValues = rootConstant
            ? jsonVector(
                root.getAsJsonArray("constant"),
                quantization
            )
            : decodeDeltaStream(
                root.getAsJsonArray("samples"),
                quantization
            );
        int expectedRootValues = rootConstant
            ? VECTOR_STRIDE
            : sampleCount * VECTOR_STRIDE;
        if (rootValues.length != expectedRootValues) {
            throw new IllegalStateException(
                "root sample count mismatch in " + fullId
            );
        }
        return new Track(
            fullId,
            shortId,
            duration,
            loop,
            rootValues,
            rootConstant,
            times,
            contacts
        );
    }

    /**
     * Places samples on the 60 fps grid and pins the last one to the exact duration. Duration 0.5
     * with 31 samples gives 0, 1/60, ..., 30/60 and a last time of 0.5. Duration 0.51 with 32
     * samples gives regularFrames 30, so indices 0 to 30 sit on the grid and index 31 is 0.51; any
     * samples past the grid all get the duration.
     */
    private static double[] makeTimes(
        double duration,
        int sampleCount
    ) {
        double[] times = new double[sampleCount];
        // The small offset keeps a duration whose product with 60 lands just under a whole number
        // from losing a grid frame.
        int regularFrames =
            (int) Math.floor(
                duration * FPS + 1.0e-8D
            );
        for (int index = 0; index < sampleCount; index++) {
            times[index] = index <= regularFrames
                ? (double) index / FPS
                : duration;
        }
        times[sampleCount - 1] = duration;
        return times;
    }

    // Values are stored as running deltas of fixed-point integers.
    private static double[] decodeDeltaStream(
        JsonArray encoded,
        int quantization
    ) {
        // Each entry adds to one running sum that the first entry sets, and the sum runs across
        // every component and sample in the array. With quantization 100, [100, 5, -3] decodes to
        // 1.0, 1.05 and 1.02.
        double[] values = new double[encoded.size()];
        long accumulator = 0L;
        for (int index = 0; index < encoded.size(); index++) {
            long delta = encoded.get(index).getAsLong();
            accumulator = index == 0
                ? delta
                : accumulator + delta;
            values[index] =
                accumulator / (double) quantization;
            if (!Double.isFinite(values[index])) {
                throw new IllegalStateException(
                    "non-finite contact stream"
                );
            }
        }
        return values;
    }

    private static double[] jsonVector(
        JsonArray values,
        int quantization
    ) {
        // A constant root must be exactly one xyz triple.
        if (values.size() != VECTOR_STRIDE) {
            throw new IllegalStateException(
                "constant vector must have three components"
            );
        }
        return new double[]{
            values.get(0).getAsDouble() / quantization,
            values.get(1).getAsDouble() / quantization,
            values.get(2).getAsDouble() / quantization
        };
    }

    private static void requireFinite(
        double value,
        String name
    ) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException(
                name + " must be finite"
            );
        }
    }

    private static void requirePositive(
        double value,
        String name
    ) {
        // Finiteness is checked first, so a value that passes is both finite and positive.
        requireFinite(value, name);
        if (value <= 0.0D) {
            throw new IllegalArgumentException(
                name + " must be positive"
            );
        }
    }

}
