/*
 * Builds each frame's bone pose by hand for a Dunereaver. Starting from the bind rotations, it
 * layers a gait or claw clip, then a finite action clip or a look-yaw and rest pose, with
 * submission and feeding overriding the result. The target pose then passes through a per-entity
 * DunereaverPoseTransition keyed by a string, so changes of action or gait are blended. Finally
 * rotation, position and scale are written onto every registered bone. The resource methods return
 * fixed geo, texture and animation paths.
 */
package com.quarevik.client;

import com.quarevik.QuareVik;
import com.quarevik.entity.DunereaverAction;
import com.quarevik.entity.DunereaverEntity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public final class DunereaverModel extends GeoModel<DunereaverEntity> {
    /**
     * Per-entity blend and rest bookkeeping, weakly keyed so mobs can be collected.
     */
    private final Map<DunereaverEntity, RenderState> transitions = new WeakHashMap<>();

    private static final class RenderState {
        final DunereaverPoseTransition transition = new DunereaverPoseTransition();
        /**
         * Starts empty, which never equals a real NAME:start key, so the first finite action
         * counts as an entry.
         */
        String actionKey = "";
        double restDepth;
        double restStarted;
        /**
         * NaN until the first frame, which makes the first frame delta 0.
         */
        double restClock = Double.NaN;
    }

    @Override
    public void setCustomAnimations(DunereaverEntity animatable, long instanceId,
                                    AnimationState<DunereaverEntity> animationState) {
        DunereaverAction action = animatable.getAction();
        // Including the start tick makes a repeat of the same action a new key.
        String actionKey = action.name() + ":" + animatable.getActionStart();
        // Full-body actions use the "exclusive" gait, which also skips the base clip below.
        String gait = action.fullBody() ? "exclusive" : animatable.gaitMode().name().toLowerCase(Locale.ROOT);
        String key = actionKey + "|" + gait;
        Map<String, float[]> rest = new HashMap<>();
        for (GeoBone bone : getAnimationProcessor().getRegisteredBones()) {
            BoneSnapshot bind = bone.getInitialSnapshot();
            // Nine channels per bone: rotation X/Y/Z, position X/Y/Z and scale X/Y/Z, with rest
            // position 0 and scale 1.
            rest.put(bone.getName(), new float[] {bind.getRotX(), bind.getRotY(), bind.getRotZ(), 0, 0, 0, 1, 1, 1});
        }
        Map<String, float[]> target = DunereaverPoseSampler.fresh(rest);
        if (!action.fullBody()) {
            String clip = gait;
            // A moving gait g becomes g_claw_left for CLAW_LEFT and g_claw_right for any other
            // claw action; an idle claw keeps the plain idle clip.
            if (action.claw() && !gait.equals("idle")) {
                clip += action == DunereaverAction.CLAW_LEFT ? "_claw_left" : "_claw_right";
            }
            Animation base = getAnimation(animatable, "animation.dunereaver." + clip);
            // Idle loops on the tick clock; moving gaits follow the entity's stride.
            double time = gait.equals("idle") ? (animatable.tickCount + animationState.getPartialTick()) % base.length()
                : animatable.strideTick(animationState.getPartialTick(), base.length());
            DunereaverPoseSampler.apply(target, rest, base, time);
        }
        // A finite action clip is layered over the gait pose at the action's own tick.
        if (action.finite()) {
            DunereaverPoseSampler.apply(target, rest, getAnimation(animatable, action.animation()),
                animatable.animationTick(animationState.getPartialTick()));
        }
        if (!action.finite()) {
            // Without a finite action, neck and head turn toward the look direction.
            float head = Mth.rotLerp(animationState.getPartialTick(), animatable.yHeadRotO, animatable.yHeadRot);
            float body = Mth.rotLerp(animationState.getPartialTick(), animatable.yBodyRotO, animatable.yBodyRot);
            float yaw = DunereaverLookPose.yaw(head, body);
            // Neck takes 65% and head 35% of the yaw, e.g. yaw 0.4 gives +0.26 and +0.14.
            target.get("neck")[1] += yaw * .65f;
            target.get("head")[1] += yaw * .35f;
        }
        RenderState render = transitions.computeIfAbsent(animatable, ignored -> new RenderState());
        double now = animatable.level().getGameTime() + (double) animationState.getPartialTick();
        // Finite actions suppress resting.
        boolean resting = animatable.isResting() && !action.finite();
        // The rest start follows the entity's synced rest time.
        if (resting) render.restStarted = animatable.restSince();
        // Elapsed rest time, the previous depth and the frame delta feed the new depth; the delta
        // is capped at 5 ticks, so a long gap between frames counts as 5.
        render.restDepth = DunereaverRestPose.depth(resting, now - render.restStarted, render.restDepth,
            Double.isNaN(render.restClock) ? 0.0 : Math.min(5.0, now - render.restClock));
        render.restClock = now;
        // Gated on depth rather than on resting; the entity's UUID hash is passed in along with
        // the eased depth.
        if (!action.finite() && render.restDepth > 0.0) {
            DunereaverRestPose.apply(target, rest, getAnimation(animatable, DunereaverAction.ENRAGE.animation()),
                getAnimation(animatable, "animation.dunereaver.rest"),
                getAnimation(animatable, "animation.dunereaver.rest_yawn"), now - render.restStarted,
                DunereaverRestPose.ease(render.restDepth), now, animatable.getUUID().hashCode());
        }
        // Submission and feeding replace the whole pose with frames of the enrage clip.
        if (animatable.isSubmitting()) {
            target = DunereaverPoseSampler.fresh(rest);
            // Counts up as submissionUntil approaches; e.g. 40 ticks left gives age 10 and clip
            // time 18, and from age 15 the frame stays at 27.
            double age = 50 - (animatable.submissionUntil() - animatable.level().getGameTime()) + animationState.getPartialTick();
            // Play the enrage clip at 1.8x speed up to tick 27, then hold that frame.
            DunereaverPoseSampler.apply(target, rest, getAnimation(animatable, DunereaverAction.ENRAGE.animation()), Math.min(27.0, age * 1.8));
            // Distinct keys make the transition blend into and out of these poses.
            key = "submission";
        } else if (animatable.isEatingOffering()) {
            target = DunereaverPoseSampler.fresh(rest);
            DunereaverPoseSampler.apply(target, rest, getAnimation(animatable, DunereaverAction.ENRAGE.animation()), 27.0);
            // One chew cycle every 16 ticks; the jaw opens between 0.05 and 0.31 radians.
            double eating = (animatable.tickCount + animationState.getPartialTick()) * Math.PI / 8.0;
            target.get("neck")[0] -= (float) (.08 + Math.sin(eating) * .035);
            target.get("head")[0] += (float) (Math.sin(eating - .5) * .045);
            target.get("jaw")[0] -= (float) (.05 + (Math.sin(eating) + 1) * .13);
            key = "feeding";
        }
        // On the first frame of a new finite action this passes the action's current tick,
        // otherwise -1.
        double entryAge = action.finite() && !actionKey.equals(render.actionKey)
            ? animatable.animationTick(animationState.getPartialTick()) : -1.0;
        Map<String, float[]> pose = render.transition.sample(key, animatable.level().getGameTime() + (double) animationState.getPartialTick(), entryAge, target);
        // Stored after sampling, so the comparison above always sees the previous frame's key.
        render.actionKey = actionKey;
        for (var bone : getAnimationProcessor().getRegisteredBones()) {
            float[] v = pose.get(bone.getName());
            bone.setRotX(v[0]);
            bone.setRotY(v[1]);
            bone.setRotZ(v[2]);
            bone.setPosX(v[3]);
            bone.setPosY(v[4]);
            bone.setPosZ(v[5]);
            bone.setScaleX(v[6]);
            bone.setScaleY(v[7]);
            bone.setScaleZ(v[8]);
        }
    }

    @Override
    public ResourceLocation getModelResource(DunereaverEntity animatable) {
        return QuareVik.id("geo/dunereaver.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(DunereaverEntity animatable) {
        return QuareVik.id("textures/entity/dunereaver.png");
    }

    @Override
    public ResourceLocation getAnimationResource(DunereaverEntity animatable) {
        return QuareVik.id("animations/dunereaver.animation.json");
    }
}
