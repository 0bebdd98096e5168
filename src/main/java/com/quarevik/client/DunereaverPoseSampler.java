/*
 * Evaluates a GeckoLib Animation at a tick into per-bone float arrays of nine values: rotation at
 * indices 0 to 2, position at 3 to 5 and scale at 6 to 8. fresh copies a rest pose into
 * independent arrays. apply then overwrites the channels a clip animates, using sample to walk one
 * axis's keyframe list to an eased value.
 */
package com.quarevik.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.EasingType;
import software.bernie.geckolib.animation.keyframe.AnimationPoint;
import software.bernie.geckolib.animation.keyframe.BoneAnimation;
import software.bernie.geckolib.animation.keyframe.Keyframe;
import software.bernie.geckolib.animation.keyframe.KeyframeStack;
import software.bernie.geckolib.loading.math.MathValue;

/** Samples GeckoLib keyframe tracks into per-bone pose arrays (rotation, position, scale). */
public final class DunereaverPoseSampler {
    public static float sample(List<? extends Keyframe<?>> keyframes,
                               double tick, float fallback) {
        if (keyframes.isEmpty()) return fallback;
        // Keyframes are back-to-back segments, and start accumulates their lengths, so each key
        // covers the span from start up to start plus its length.
        double start = 0.0;
        for (Keyframe<?> key : keyframes) {
            double end = start + key.length();
            // The first key whose end reaches the tick wins. Ticks before zero land in the first
            // key, with elapsed time clamped to 0 below.
            if (tick <= end) {
                // A zero-length key is treated as an instant jump to its end value.
                if (key.length() == 0.0) return (float) key.endValue().get();
                var point = new AnimationPoint((Keyframe) key,
                        Math.max(0.0, tick - start), key.length(),
                        key.startValue().get(), key.endValue().get());
                return (float) EasingType.lerpWithOverride(point, null);
            }
            start = end;
        }
        // Past the end of the track, the last end value holds.
        return (float) keyframes.getLast().endValue().get();
    }

    public static Map<String, float[]> fresh(Map<String, float[]> rest) {
        var pose = new HashMap<String, float[]>();
        // Cloning lets apply write into the pose without changing the rest map.
        rest.forEach((name, values) -> pose.put(name, values.clone()));
        return pose;
    }

    public static void apply(Map<String, float[]> pose,
                             Map<String, float[]> rest,
                             Animation clip, double tick) {
        if (clip == null) return;
        // Clamping holds the final frame once the clip is over and starts negative ticks at 0.
        double time = Math.clamp(tick, 0.0, clip.length());
        for (BoneAnimation animation : clip.boneAnimations()) {
            float[] values = pose.get(animation.boneName());
            float[] restValues = rest.get(animation.boneName());
            // Bones absent from the pose are skipped. restValues is read only for rotation and
            // must exist for each such bone, which holds when the pose came from fresh(rest).
            if (values == null) continue;
            KeyframeStack<Keyframe<MathValue>> rotation =
                    animation.rotationKeyFrames();
            // Each channel is applied only when its x track has keys. Rotation is added to the
            // rest values, while position and scale replace them, and an empty scale axis becomes
            // 1.
            if (!rotation.xKeyframes().isEmpty()) {
                values[0] = restValues[0]
                        + sample(rotation.xKeyframes(), time, 0.0F);
                values[1] = restValues[1]
                        + sample(rotation.yKeyframes(), time, 0.0F);
                values[2] = restValues[2]
                        + sample(rotation.zKeyframes(), time, 0.0F);
            }
            KeyframeStack<Keyframe<MathValue>> position =
                    animation.positionKeyFrames();
            if (!position.xKeyframes().isEmpty()) {
                values[3] = sample(position.xKeyframes(), time, 0.0F);
                values[4] = sample(position.yKeyframes(), time, 0.0F);
                values[5] = sample(position.zKeyframes(), time, 0.0F);
            }
            KeyframeStack<Keyframe<MathValue>> scale = animation.scaleKeyFrames();
            if (!scale.xKeyframes().isEmpty()) {
                values[6] = sample(scale.xKeyframes(), time, 1.0F);
                values[7] = sample(scale.yKeyframes(), time, 1.0F);
                values[8] = sample(scale.zKeyframes(), time, 1.0F);
            }
        }
    }

    private DunereaverPoseSampler() {}
}
