// Stand-in for GeckoLib's EasingType: only the members this mod calls.
package software.bernie.geckolib.animation;

import software.bernie.geckolib.animation.keyframe.AnimationPoint;

public interface EasingType {
    /** Linear interpolation of the point's start and end values at its tick. */
    static double lerpWithOverride(AnimationPoint point, EasingType override) {
        if (point.transitionLength() <= 0) return point.animationEndValue();
        double t = Math.clamp(point.currentTick() / point.transitionLength(), 0.0, 1.0);
        return point.animationStartValue() + (point.animationEndValue() - point.animationStartValue()) * t;
    }
}
