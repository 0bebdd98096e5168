// Stand-in for GeckoLib's AnimationController: only the members this mod calls.
package software.bernie.geckolib.animation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToDoubleFunction;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

/** Picks the animation to play each pass, from its state handler or a triggered clip, and keeps its clock. */
public class AnimationController<T extends GeoAnimatable> {
    protected final T animatable;
    protected final String name;
    protected final AnimationStateHandler<T> stateHandler;
    protected final Map<String, RawAnimation> triggerableAnimations = new HashMap<>();
    protected int transitionLength;
    protected RawAnimation triggeredAnimation;
    protected RawAnimation currentRawAnimation;
    protected RawAnimation.Stage currentAnimation;
    protected State animationState = State.STOPPED;
    protected boolean justStartedTransition;
    protected boolean shouldResetTick;
    protected boolean isJustStarting;
    protected double tickOffset;
    protected double animationSpeed = 1;
    protected ToDoubleFunction<T> animationSpeedModifier;

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> animationHandler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.stateHandler = animationHandler;
    }

    public String getName() {
        return name;
    }

    public AnimationController<T> transitionLength(int ticks) {
        transitionLength = ticks;
        return this;
    }

    public AnimationController<T> triggerableAnim(String name, RawAnimation animation) {
        triggerableAnimations.put(name, animation);
        return this;
    }

    public AnimationController<T> setAnimationSpeed(double speed) {
        animationSpeed = speed;
        return this;
    }

    public AnimationController<T> setAnimationSpeedHandler(ToDoubleFunction<T> speedModifier) {
        animationSpeedModifier = speedModifier;
        return this;
    }

    public double getAnimationSpeed() {
        return animationSpeedModifier == null ? animationSpeed : animationSpeedModifier.applyAsDouble(animatable);
    }

    /** Starts the given animation from its first stage unless it is the one already playing. */
    public void setAnimation(RawAnimation animation) {
        if (animation == null || animation.getAnimationStages().isEmpty()) {
            stop();
            return;
        }
        if (animation == currentRawAnimation && animationState != State.STOPPED) return;
        currentRawAnimation = animation;
        currentAnimation = animation.getAnimationStages().getFirst();
        animationState = transitionLength > 0 ? State.TRANSITIONING : State.RUNNING;
        justStartedTransition = transitionLength > 0;
        shouldResetTick = true;
    }

    public boolean tryTriggerAnimation(String animName) {
        RawAnimation animation = triggerableAnimations.get(animName);
        if (animation == null) return false;
        triggeredAnimation = animation;
        forceAnimationReset();
        setAnimation(animation);
        return true;
    }

    public void forceAnimationReset() {
        currentRawAnimation = null;
        currentAnimation = null;
    }

    public void stop() {
        animationState = State.STOPPED;
        triggeredAnimation = null;
    }

    protected PlayState handleAnimationState(AnimationState<T> state) {
        return stateHandler.handle(state);
    }

    /**
     * The model's bones, the snapshots and crashWhenCantFindBone are ignored here, so no keyframe
     * ever moves a bone and a transition only waits out its length. GeckoLib instead poses the
     * bones from the current stage's keyframes and eases between animations.
     */
    public void process(GeoModel<T> model, AnimationState<T> state, Map<String, GeoBone> bones,
            Map<String, BoneSnapshot> snapshots, double seekTime, boolean crashWhenCantFindBone) {
        state.withController(this);
        if (triggeredAnimation != null) {
            setAnimation(triggeredAnimation);
        } else if (handleAnimationState(state) == PlayState.STOP) {
            stop();
            return;
        }
        double tick = adjustTick(seekTime);
        if (animationState == State.TRANSITIONING && tick >= transitionLength) {
            animationState = State.RUNNING;
            justStartedTransition = false;
            shouldResetTick = true;
        } else if (animationState == State.RUNNING && currentAnimation != null) {
            Animation clip = model.getAnimation(animatable, currentAnimation.animationName());
            // Only a play-once stage moves on here, once its length in ticks has passed. A looping
            // stage keeps one ever-growing clock, whereas GeckoLib restarts a loop when it reaches
            // its end.
            if (clip != null && currentAnimation.loopType() == Animation.LoopType.PLAY_ONCE && tick >= clip.length())
                nextStage();
        }
        isJustStarting = false;
    }

    /** Moves on to the next stage; after the last one a triggered animation is done and the controller stops. */
    private void nextStage() {
        List<RawAnimation.Stage> stages = currentRawAnimation.getAnimationStages();
        int next = stages.indexOf(currentAnimation) + 1;
        if (next < stages.size()) {
            currentAnimation = stages.get(next);
            shouldResetTick = true;
        } else {
            triggeredAnimation = null;
            animationState = State.STOPPED;
        }
    }

    protected double adjustTick(double tick) {
        if (shouldResetTick) {
            tickOffset = tick;
            shouldResetTick = false;
        }
        return getAnimationSpeed() * Math.max(tick - tickOffset, 0);
    }

    public enum State {
        RUNNING,
        TRANSITIONING,
        PAUSED,
        STOPPED
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }
}
