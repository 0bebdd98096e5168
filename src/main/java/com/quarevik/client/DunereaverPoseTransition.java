/*
 * Crossfades poses whenever the caller switches to a new animation key. On a key change, the last
 * returned pose becomes the pose to blend from. Each call then eases every target bone from it
 * over 3 time units with a smoothstep weight.
 */
package com.quarevik.client;

import java.util.HashMap;
import java.util.Map;

/** Smoothly blends from the last sampled pose when the animation key changes. */
final class DunereaverPoseTransition {
    private static final double DURATION = 3.0;

    private String key;
    private double lastTime = Double.NEGATIVE_INFINITY;
    private double start;
    private Map<String, float[]> previous = Map.of();
    private Map<String, float[]> from = Map.of();

    Map<String, float[]> sample(String next, double now, double actionAge,
                                Map<String, float[]> target) {
        if (!next.equals(key)) {
            // No blend happens if the clock went backwards, the last call is more than 2 units
            // old, or the new action is already at least 3 units old. With actionAge 3.5, the pose
            // jumps straight to the target.
            from = now < lastTime || now - lastTime > 2.0
                    || actionAge >= DURATION ? Map.of() : previous;
            // Backdating start by actionAge resumes a transition partway, so actionAge 1.5 starts
            // at alpha 0.5. A negative age starts now.
            start = actionAge >= 0.0 ? now - Math.max(0.0, actionAge) : now;
            key = next;
        }
        double alpha = Math.max(0.0, Math.min(1.0,
                (now - start) / DURATION));
        // Smoothstep, 3a² − 2a³, eases in and out. Alpha 0.25 gives weight 0.15625.
        float weight = (float) (alpha * alpha * (3.0 - 2.0 * alpha));
        if (alpha >= 1.0) from = Map.of();

        var result = new HashMap<String, float[]>();
        for (var entry : target.entrySet()) {
            float[] value = entry.getValue().clone();
            float[] old = from.get(entry.getKey());
            if (old != null) {
                for (int i = 0; i < value.length; i++) {
                    float delta = value[i] - old[i];
                    // Indices 0 to 2 are rotations. Wrapping their delta through atan2 into −π to
                    // π radians blends the short way round.
                    if (i < 3) {
                        delta = (float) Math.atan2(Math.sin(delta),
                                Math.cos(delta));
                    }
                    value[i] = old[i] + delta * weight;
                }
            }
            result.put(entry.getKey(), value);
        }
        // The blended result, not the target, is stored, so an interrupted transition starts from
        // what was actually shown.
        previous = result;
        lastTime = now;
        return result;
    }
}
