/*
 * Supplies the crystal scorpion's GeckoLib model, texture and animation resources, and wraps the
 * library's animation pass with the scorpion pose hooks. On each frame, handleAnimations runs
 * every hook's beforeAnimation step, then the library's own animation processing, then the hooks'
 * apply steps on the pose it produced. setCustomAnimations runs the authored-pose transition after
 * the library's custom-animation step. Every hook that takes a partial tick receives the one from
 * the same animation state.
 */
package com.quarevik.client;

import com.quarevik.QuareVik;
import com.quarevik.entity.CrystalScorpionEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;

public class ScorpionModel extends GeoModel<CrystalScorpionEntity> {
    private static final ResourceLocation MODEL = QuareVik.id("geo/crystal_scorpion.geo.json");
    private static final ResourceLocation TEXTURE = QuareVik.id("textures/entity/crystal_scorpion.png");
    private static final ResourceLocation ANIMATIONS = QuareVik.id("animations/crystal_scorpion.animation.json");

    /**
     * The shell geometry is published for other classes; both model lookups in this class return
     * MODEL.
     */
    public static final ResourceLocation SHELL_MODEL =
            QuareVik.id("geo/crystal_scorpion_shell.geo.json");

    @Override
    public ResourceLocation getModelResource(CrystalScorpionEntity entity, GeoRenderer<CrystalScorpionEntity> renderer) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(CrystalScorpionEntity entity, GeoRenderer<CrystalScorpionEntity> renderer) {
        return TEXTURE;
    }

    /**
     * The deprecated single-argument lookups return the same resources as the renderer-aware
     * overloads, so either entry point resolves identically.
     */
    @Override
    @Deprecated
    public ResourceLocation getModelResource(CrystalScorpionEntity animatable) {
        return MODEL;
    }

    @Override
    @Deprecated
    public ResourceLocation getTextureResource(CrystalScorpionEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(CrystalScorpionEntity animatable) {
        return ANIMATIONS;
    }

    @Override
    public void handleAnimations(
            CrystalScorpionEntity animatable, long instanceId,
            AnimationState<CrystalScorpionEntity> animationState, float renderPartialTicks
    ) {
        // Keep these pre-steps ahead of super.handleAnimations and the apply calls after it, since
        // each apply runs on the pose the library has just produced.
        ScorpionGroundingRig.beforeAnimation(this);
        ScorpionAmbientPoseHook.beforeAnimation(this);
        ScorpionAuthoredPoseTransition.beforeAnimation(
                this, animatable, animationState.getPartialTick());
        ScorpionBeamPoseHook.beforeAnimation(this, animatable);
        super.handleAnimations(animatable, instanceId, animationState, renderPartialTicks);
        // A dead or dying scorpion skips all three apply steps and only has its beam hook cleared,
        // while the pre-steps above still run each frame.
        if (!animatable.isDeadOrDying()) {
            ScorpionGroundingRig.apply(
                    this, animatable, animationState.getPartialTick());
            ScorpionAmbientPoseHook.apply(this, animatable,
                    animationState.getPartialTick(), animationState.isMoving());
            ScorpionBeamPoseHook.apply(
                    this, animatable, animationState.getPartialTick());
        } else {
            ScorpionBeamPoseHook.clear(animatable);
        }
    }

    @Override
    public void setCustomAnimations(
            CrystalScorpionEntity animatable, long instanceId,
            AnimationState<CrystalScorpionEntity> animationState
    ) {
        super.setCustomAnimations(animatable, instanceId, animationState);
        // Runs after super so the transition sees the result of the library's custom-animation
        // step; the partial tick and moving flag come from the same animation state.
        ScorpionAuthoredPoseTransition.afterAnimationProcessing(
                this, animatable, animationState.getPartialTick(), animationState.isMoving());
    }

}
