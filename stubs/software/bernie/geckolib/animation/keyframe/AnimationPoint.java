// Stand-in for GeckoLib's AnimationPoint: only the members this mod calls.
package software.bernie.geckolib.animation.keyframe;

public record AnimationPoint(Keyframe<?> keyFrame, double currentTick, double transitionLength,
        double animationStartValue, double animationEndValue) {
}
