// Stand-in for GeckoLib's GeoAnimatable: only the members this mod calls.
package software.bernie.geckolib.animatable;

import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;

public interface GeoAnimatable {
    void registerControllers(AnimatableManager.ControllerRegistrar controllers);

    AnimatableInstanceCache getAnimatableInstanceCache();

    default void triggerAnim(String controllerName, String animName) {
        getAnimatableInstanceCache().getManagerForId(System.identityHashCode(this))
                .tryTriggerAnimation(controllerName, animName);
    }

    /** Ends the controller's triggered animation; its state handler takes over again. */
    default void stopTriggeredAnim(String controllerName, String animName) {
        AnimationController<?> controller = getAnimatableInstanceCache()
                .getManagerForId(System.identityHashCode(this)).getAnimationControllers().get(controllerName);
        if (controller != null) controller.stop();
    }
}
