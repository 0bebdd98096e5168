/*
 * Blends a map of named float arrays from the last returned pose toward a new target over four
 * time units of the caller's clock. A key change starts a fade. It blends from the previous result
 * only when the call arrives within two units and the action's age is unknown (negative) or still
 * under the fade length; otherwise it starts from the target.
 */
package com.quarevik.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.Mth;

/** Per-entity cross-fade between poses. Smoothstep easing; rotations use the shortest signed
 * path. A gap of more than two ticks since the last sample, or an action already past the fade,
 * snaps instead of blending. */
final class ResonanceBirdPoseTransition {
    private static final double DURATION = 4.0;
    private static final double MAX_CONTINUOUS_GAP = 2.0;

    private String key;
    private double lastTime = Double.NEGATIVE_INFINITY;
    private double start;
    private Map<String, float[]> previous = Map.of();
    private Map<String, float[]> from = Map.of();

    Map<String, float[]> sample(String next, double now, double actionAge,
                                Map<String, float[]> target) {
        if (!next.equals(key)) {
            boolean liveHandoff = now >= lastTime && now - lastTime <= MAX_CONTINUOUS_GAP
                    && (actionAge < 0.0 || actionAge < DURATION);
            from = liveHandoff ? previous : Map.of();
            // A known age backdates the start: age 1.5 at now 10 gives start 8.5, so raw is 0.375.
            start = actionAge < 0.0 ? now : now - Math.max(0.0, actionAge);
            key = next;
        }
        double raw = Mth.clamp((now - start) / DURATION, 0.0, 1.0);
        // Smoothstep: raw 0.375 eases to about 0.316.
        float eased = (float) (raw * raw * (3.0 - 2.0 * raw));
        if (raw >= 1.0) {
            // Once the fade ends, the source is dropped, so later calls simply copy the target.
            from = Map.of();
        }
        Map<String, float[]> result = new HashMap<>();
        for (Map.Entry<String, float[]> goal : target.entrySet()) {
            // The copy keeps the caller's target arrays untouched.
            float[] value = goal.getValue().clone();
            float[] old = from.get(goal.getKey());
            if (old != null) {
                for (int axis = 0; axis < value.length; axis++) {
                    float delta = value[axis] - old[axis];
                    if (axis < 3) {
                        // The first three axes take the shortest turn: going from 3.0 to -3.0
                        // gives a delta of -6.0, which wraps to about 0.28.
                        delta = (float) Math.atan2(Math.sin(delta), Math.cos(delta));
                    }
                    value[axis] = old[axis] + delta * eased;
                }
            }
            result.put(goal.getKey(), value);
        }
        previous = result;
        lastTime = now;
        return result;
    }
}
