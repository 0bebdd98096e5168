// Stand-in for GeckoLib's GeoModel: only the members this mod calls.
package software.bernie.geckolib.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationProcessor;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.loading.object.BakedAnimations;
import software.bernie.geckolib.renderer.GeoRenderer;

/** Names a model, texture and animation file for an animatable and runs its controllers. */
public abstract class GeoModel<T extends GeoAnimatable> {
    private final AnimationProcessor<T> processor = new AnimationProcessor<>();
    private BakedGeoModel currentModel;

    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public abstract ResourceLocation getAnimationResource(T animatable);

    public ResourceLocation getModelResource(T animatable, GeoRenderer<T> renderer) {
        return getModelResource(animatable);
    }

    public ResourceLocation getTextureResource(T animatable, GeoRenderer<T> renderer) {
        return getTextureResource(animatable);
    }

    public RenderType getRenderType(T animatable, ResourceLocation texture) {
        return RenderType.entityCutoutNoCull(texture);
    }

    /** The baked model from the cache; a model other than the last one asked for becomes the processor's bones. */
    public BakedGeoModel getBakedModel(ResourceLocation location) {
        // A model missing from the cache gives null here, whereas GeckoLib's getBakedModel throws.
        BakedGeoModel model = GeckoLibCache.getBakedModels().get(location);
        if (model != null && model != currentModel) {
            currentModel = model;
            processor.setActiveModel(model);
        }
        return model;
    }

    public Optional<GeoBone> getBone(String name) {
        return Optional.ofNullable(processor.getBone(name));
    }

    public AnimationProcessor<T> getAnimationProcessor() {
        return processor;
    }

    public Animation getAnimation(T animatable, String name) {
        BakedAnimations animations = GeckoLibCache.getBakedAnimations().get(getAnimationResource(animatable));
        return animations == null ? null : animations.getAnimation(name);
    }

    /**
     * Runs every controller of this instance; each part of a bone's pose that nothing changed since the last pass
     * goes back to the bone's initial pose (no keyframes are applied); then the custom animations.
     */
    public void handleAnimations(T animatable, long instanceId, AnimationState<T> animationState, float partialTick) {
        AnimatableManager<T> manager = animatable.getAnimatableInstanceCache().getManagerForId(instanceId);
        Map<String, BoneSnapshot> snapshots = new HashMap<>();
        for (GeoBone bone : processor.getRegisteredBones()) {
            bone.saveInitialSnapshot();
            snapshots.put(bone.getName(), bone.getInitialSnapshot());
        }
        // The seek time is wall-clock ticks: nanoseconds divided by 5e7, so 20 per second. It
        // keeps advancing while the game is paused, unlike GeckoLib, which counts game ticks plus
        // the partial tick.
        double seekTime = System.nanoTime() / 5.0E7;
        for (AnimationController<T> controller : manager.getAnimationControllers().values())
            controller.process(this, animationState, processor.bones(), snapshots, seekTime, false);
        for (GeoBone bone : processor.getRegisteredBones()) {
            BoneSnapshot initial = bone.getInitialSnapshot();
            // A part that nothing changed jumps straight back to its initial pose here. GeckoLib
            // eases it back over its bone reset time.
            if (!bone.hasRotationChanged()) {
                bone.setRotX(initial.getRotX());
                bone.setRotY(initial.getRotY());
                bone.setRotZ(initial.getRotZ());
            }
            if (!bone.hasPositionChanged()) {
                bone.setPosX(initial.getPosX());
                bone.setPosY(initial.getPosY());
                bone.setPosZ(initial.getPosZ());
            }
            if (!bone.hasScaleChanged()) {
                bone.setScaleX(initial.getScaleX());
                bone.setScaleY(initial.getScaleY());
                bone.setScaleZ(initial.getScaleZ());
            }
            bone.resetStateChanges();
        }
        setCustomAnimations(animatable, instanceId, animationState);
    }

    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
    }
}
