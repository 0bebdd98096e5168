package com.quarevik.entity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reader for {@code snow_drake_motion.json}: animation clips reduced to data. */
public final class SnowDrakeMotion {
    public static final String RESOURCE = "/data/bestiary_unbound/snow_drake_motion.json";

    /** Collision part names and, at the same index, their box sizes. */
    public static final String[] PART_NAMES = {"head", "neck", "hips", "tail_base", "tail_tip"};
    public static final float[] PART_SIZES = {1.7f, 1.8f, 2.4f, 1.4f, 1.0f};

    /** One sampled probe during a hit window. */
    public record Sample(int tick, double forward, double right, double up, double radius) {}

    /** A labelled hit window with its samples keyed by tick. */
    public record Hit(String label, int from, int to, int contact, Map<Integer, Sample> samples) {
        public Sample at(int tick) { return samples.get(tick); }
    }

    /**
     * One animation clip as read from the motion file.
     *
     * @param wallTarget wall box and first-contact point, or null
     * @param push       contact tick, contact point, direction and tolerances, or null
     */
    public record Clip(
            String name,
            int length,
            boolean loop,
            Map<String, int[]> phases,
            double speedPerTick,
            double[] rootEnd,
            double[][] rootTrack,
            List<Hit> hits,
            double[][] parts,
            double[] wallTarget,
            Map<String, double[]> points,
            Map<String, double[][]> tracks,
            Map<String, double[]> targets,
            double[] push,
            int enterWalkFrame,
            int enterPloughFrame
    ) {
        /** Whether the clip has a frame to enter at from walking. */
        public boolean entersFromWalk() { return enterWalkFrame >= 0; }
        /** Whether the clip has a frame to enter at from ploughing. */
        public boolean entersFromPlough() { return enterPloughFrame >= 0; }

        /** Whether this clip carries a root track. */
        public boolean hasRoot() { return rootTrack != null; }

        /** Root displacement interpolated at a fractional tick, clamped to the track. */
        public double[] root(double tick) {
            if (rootTrack == null) return new double[3];
            double t = Math.clamp(tick, 0, rootTrack.length - 1);
            int i = (int) Math.floor(t);
            if (i >= rootTrack.length - 1) return rootTrack[rootTrack.length - 1].clone();
            double u = t - i;
            double[] a = rootTrack[i], b = rootTrack[i + 1];
            return new double[] {a[0] + (b[0] - a[0]) * u, a[1] + (b[1] - a[1]) * u, a[2] + (b[2] - a[2]) * u};
        }

        /** Whether an animation tick lies inside a named phase. */
        public boolean in(String phase, int tick) {
            int[] p = phases.get(phase);
            return p != null && tick >= p[0] && tick <= p[1];
        }

        /** Start frame of a named phase, or the fallback when absent. */
        public int phaseStart(String phase, int fallback) {
            int[] p = phases.get(phase);
            return p == null ? fallback : p[0];
        }

        /** End frame of a named phase, or the fallback when absent. */
        public int phaseEnd(String phase, int fallback) {
            int[] p = phases.get(phase);
            return p == null ? fallback : p[1];
        }

        /** A named single position, or null. */
        public double[] point(String name) { return points.get(name); }

        /** One named position's frame track at a tick, clamped to the last frame; null when absent. */
        public double[] track(String name, int tick) {
            double[][] rows = tracks.get(name);
            return rows == null || rows.length == 0 ? null : rows[Math.clamp(tick, 0, rows.length - 1)];
        }

        /** Part data for one animation tick, wrapped for looping clips and otherwise clamped to the end. */
        public double[] partsAt(int tick) {
            if (parts == null || parts.length == 0) return null;
            int i = loop ? Math.floorMod(tick, parts.length) : Math.clamp(tick, 0, parts.length - 1);
            return parts[i];
        }
    }

    private SnowDrakeMotion() {}

    /** One named clip. */
    public static Clip clip(String name) {
        Clip clip = all().get(name);
        if (clip == null) throw new IllegalArgumentException("no snow drake clip " + name);
        return clip;
    }

    /** Whether the file ships a clip with this name. */
    public static boolean has(String name) { return all().containsKey(name); }

    private static volatile Map<String, Clip> clips;

    /** All clips by name. */
    public static Map<String, Clip> all() {
        Map<String, Clip> loaded = clips;
        if (loaded == null) {
            synchronized (SnowDrakeMotion.class) {
                if (clips == null) clips = load();
                loaded = clips;
            }
        }
        return loaded;
    }

    private static Map<String, Clip> load() {
        try (InputStream input = SnowDrakeMotion.class.getResourceAsStream(RESOURCE)) {
            if (input == null) throw new IllegalStateException("missing " + RESOURCE);
            JsonObject json = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            Map<String, Clip> out = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                if (entry.getKey().startsWith("_")) continue;
                out.put(entry.getKey(), parse(entry.getKey(), entry.getValue().getAsJsonObject()));
            }
            return Collections.unmodifiableMap(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Clip parse(String name, JsonObject o) {
        Map<String, int[]> phases = new HashMap<>();
        if (o.has("phases")) {
            for (Map.Entry<String, JsonElement> p : o.getAsJsonObject("phases").entrySet()) {
                JsonArray a = p.getValue().getAsJsonArray();
                phases.put(p.getKey(), new int[]{a.get(0).getAsInt(), a.get(1).getAsInt()});
            }
        }
        List<Hit> hits = new ArrayList<>();
        if (o.has("hits")) {
            for (JsonElement h : o.getAsJsonArray("hits")) {
                JsonObject hit = h.getAsJsonObject();
                JsonArray window = hit.getAsJsonArray("ticks");
                Map<Integer, Sample> samples = new HashMap<>();
                for (JsonElement s : hit.getAsJsonArray("samples")) {
                    JsonArray a = s.getAsJsonArray();
                    Sample sample = new Sample(a.get(0).getAsInt(), a.get(1).getAsDouble(), a.get(2).getAsDouble(), a.get(3).getAsDouble(), a.get(4).getAsDouble());
                    samples.put(sample.tick(), sample);
                }
                hits.add(new Hit(hit.get("label").getAsString(), window.get(0).getAsInt(), window.get(1).getAsInt(), hit.get("contact").getAsInt(), Map.copyOf(samples)));
            }
        }
        return new Clip(name, o.get("length_ticks").getAsInt(), "loop".equals(o.get("loop").getAsString()),
                Map.copyOf(phases), o.has("speed_blocks_per_tick") ? o.get("speed_blocks_per_tick").getAsDouble() : 0,
                o.has("root_end") ? doubles(o.getAsJsonArray("root_end")) : null,
                o.has("root_track") ? table(o.getAsJsonArray("root_track")) : null,
                List.copyOf(hits), o.has("parts") ? table(o.getAsJsonArray("parts")) : null,
                target(o, "wall_target"), named(o, "points"), tracks(o), targets(o), push(o),
                o.has("enter_walk_frame") ? o.get("enter_walk_frame").getAsInt() : -1,
                o.has("enter_plough_frame") ? o.get("enter_plough_frame").getAsInt() : -1);
    }

    /** A target box as centre, size and first-contact point (the centre when none is given), or null. */
    private static double[] target(JsonObject o, String key) {
        if (!o.has(key)) return null;
        JsonObject w = o.getAsJsonObject(key);
        double[] centre = doubles(w.getAsJsonArray("centre"));
        double[] size = doubles(w.getAsJsonArray("size"));
        double[] contact = w.has("first_contact_point") ? doubles(w.getAsJsonArray("first_contact_point")) : centre;
        return new double[] {centre[0], centre[1], centre[2], size[0], size[1], size[2], contact[0], contact[1], contact[2]};
    }

    /** Every present target box by key: wall_target and pillar_target. */
    private static Map<String, double[]> targets(JsonObject o) {
        Map<String, double[]> out = new HashMap<>();
        for (String key : new String[] {"wall_target", "pillar_target"}) {
            double[] t = target(o, key);
            if (t != null) out.put(key, t);
        }
        return Map.copyOf(out);
    }

    /** Named single positions under the key, keeping only array entries. */
    private static Map<String, double[]> named(JsonObject o, String key) {
        if (!o.has(key)) return Map.of();
        Map<String, double[]> out = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : o.getAsJsonObject(key).entrySet()) {
            if (e.getValue().isJsonArray()) out.put(e.getKey(), doubles(e.getValue().getAsJsonArray()));
        }
        return Map.copyOf(out);
    }

    /** Named per-frame position tracks, when shipped. */
    private static Map<String, double[][]> tracks(JsonObject o) {
        if (!o.has("tracks")) return Map.of();
        Map<String, double[][]> out = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("tracks").entrySet()) {
            if (e.getValue().isJsonArray()) out.put(e.getKey(), table(e.getValue().getAsJsonArray()));
        }
        return Map.copyOf(out);
    }

    /** Push data: contact_tick, contact point, direction, tolerance (right_near, right_far,
     *  forward_min, forward_max; NaN = absent). */
    private static double[] push(JsonObject o) {
        if (!o.has("push")) return null;
        JsonObject p = o.getAsJsonObject("push");
        double[] at = doubles(p.getAsJsonArray("contact_point"));
        double[] dir = doubles(p.getAsJsonArray("direction"));
        double[] tol = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
        if (p.has("tolerance")) {
            JsonObject t = p.getAsJsonObject("tolerance");
            String[] keys = {"right_near", "right_far", "forward_min", "forward_max"};
            for (int i = 0; i < keys.length; i++) if (t.has(keys[i])) tol[i] = t.get(keys[i]).getAsDouble();
        }
        return new double[] {p.get("contact_tick").getAsDouble(), at[0], at[1], at[2], dir[0], dir[1], dir[2], tol[0], tol[1], tol[2], tol[3]};
    }

    private static double[] doubles(JsonArray a) {
        double[] out = new double[a.size()];
        for (int i = 0; i < out.length; i++) out[i] = a.get(i).getAsDouble();
        return out;
    }

    private static double[][] table(JsonArray rows) {
        double[][] out = new double[rows.size()][];
        for (int i = 0; i < out.length; i++) out[i] = doubles(rows.get(i).getAsJsonArray());
        return out;
    }
}
