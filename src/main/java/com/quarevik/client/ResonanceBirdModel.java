/*
 * Poses the bird's GeckoLib model procedurally each frame. setCustomAnimations copies every
 * registered bone's rotation, position and scale into nine-float arrays, layers idle sway, a
 * gaze-following neck turn, recall recoil and youth rescaling onto those copies, then passes them
 * through a per-entity pose transition and writes the sampled result back onto the bones.
 * Transitions sit in a weak map, so an entry can be dropped once its entity is no longer
 * referenced elsewhere.
 */
package com.quarevik.client;

import com.quarevik.QuareVik;
import com.quarevik.entity.AmbientCues;
import com.quarevik.entity.ResonanceBirdAction;
import com.quarevik.entity.ResonanceBirdEntity;
import com.quarevik.entity.ResonanceGrowth;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public final class ResonanceBirdModel extends GeoModel<ResonanceBirdEntity> {
    private final Map<ResonanceBirdEntity, ResonanceBirdPoseTransition> transitions = new WeakHashMap<>();

    @Override
    public void setCustomAnimations(ResonanceBirdEntity bird, long instanceId, AnimationState<ResonanceBirdEntity> state) {
        ResonanceBirdAction action = bird.getAction();
        // A finite action's key carries its start tick, so re-triggering the same action gives a
        // new key such as "RECALL:1200"; otherwise the key is "walk" or "idle" by movement.
        String key = action.finite() ? action.name() + ':' + bird.getActionStart() : state.isMoving() ? "walk" : "idle";
        Map<String, float[]> target = new HashMap<>();
        for (GeoBone bone : getAnimationProcessor().getRegisteredBones()) {
            // Array layout used by every helper below: 0-2 rotation, 3-5 position, 6-8 scale.
            target.put(bone.getName(), new float[] {
                    bone.getRotX(), bone.getRotY(), bone.getRotZ(),
                    bone.getPosX(), bone.getPosY(), bone.getPosZ(),
                    bone.getScaleX(), bone.getScaleY(), bone.getScaleZ()
            });
        }
        // Game time plus partial tick gives a sub-tick clock, so the sway added to Y rotation
        // (index 1) moves smoothly between ticks.
        AmbientCues.BirdPose idle = AmbientCues.bird(bird.level().getGameTime() + (double) state.getPartialTick(), bird.getUUID(),
                action, state.isMoving(), bird.getTarget() != null, false, bird.isDeadOrDying());
        float[] neck = target.get("neck_mid");
        if (neck != null) {
            neck[1] += idle.neckYaw();
        }
        float[] head = target.get("head_pose");
        if (head != null) {
            head[1] += idle.headYaw();
        }
        if (followsGaze(action)) {
            float partial = state.getPartialTick();
            float headYaw = Mth.rotLerp(partial, bird.yHeadRotO, bird.yHeadRot);
            float bodyYaw = Mth.rotLerp(partial, bird.yBodyRotO, bird.yBodyRot);
            // Example: head at 100° and body at 10° wraps to 90, clamps to 75 and negates to about
            // -1.309 rad. The 0.30/0.35/0.35 shares below sum to 1, so the whole turn is spread
            // along the neck chain.
            float lookYaw = -Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -75.0f, 75.0f)
                    * Mth.DEG_TO_RAD;
            turn(target, "neck_root", lookYaw * 0.30f);
            turn(target, "neck_mid", lookYaw * 0.35f);
            turn(target, "head_pose", lookYaw * 0.35f);
        }
        // Recoil follows sin(age·π/2), a four-tick cycle, and ramps in over 12 ticks: at age 1 it
        // is 1/12 ≈ 0.083, at age 13 the full 1.0. The pouch then widens by 4.5% in X and Z and
        // flattens by 2.5% in Y.
        if (action == ResonanceBirdAction.RECALL && bird.actionTick() < 42) {
            double age = bird.actionTick() + state.getPartialTick();
            float recoil = (float) Math.sin(age * Math.PI / 2.0)
                    * Math.min(1.0f, (float) age / 12.0f);
            float[] pouch = target.get("pouch_center_scale");
            if (pouch != null) {
                pouch[6] *= 1.0f + 0.045f * recoil;
                pouch[7] *= 1.0f - 0.025f * recoil;
                pouch[8] *= 1.0f + 0.045f * recoil;
            }
            float[] forward = target.get("head_pose");
            if (forward != null) {
                forward[2] += 0.025f * recoil;
            }
        }
        youth(target, bird.growth());
        // Finite actions pass their elapsed ticks as progress; looping poses pass -1.
        Map<String, float[]> pose = transitions.computeIfAbsent(bird, ignored -> new ResonanceBirdPoseTransition())
                .sample(key, bird.level().getGameTime() + (double) state.getPartialTick(),
                        action.finite() ? bird.actionTick() + state.getPartialTick() : -1.0, target);
        applyPose(getAnimationProcessor().getRegisteredBones(), pose);
    }

    /**
     * Only these actions let the neck and head track the look direction.
     */
    static boolean followsGaze(ResonanceBirdAction action) {
        return switch (action) {
            case IDLE, WALK, GUARD_ALERT, SIT, BROOD, GREET -> true;
            default -> false;
        };
    }

    private static void turn(Map<String, float[]> target, String bone, float delta) {
        float[] pose = target.get(bone);
        if (pose != null) {
            pose[1] += delta;
        }
    }

    /** Rescales head, crest, pouch, wings and tail by growth; a fully grown bird keeps the
     * authored sizes. */
    static void youth(Map<String, float[]> target, float growth) {
        if (growth >= 1.0f) {
            return;
        }
        scale(target.get("head_pose"), ResonanceGrowth.youth(growth, 1.45f));
        scale(target.get("crest_rigid"), ResonanceGrowth.youth(growth, 0.40f));
        scale(target.get("pouch_center_scale"), ResonanceGrowth.youth(growth, 0.55f));
        // Wings and tail share one factor.
        for (String bone : new String[] {"wing_L_shoulder", "wing_R_shoulder", "tail_root"}) {
            scale(target.get(bone), ResonanceGrowth.youth(growth, 0.70f));
        }
    }

    /**
     * Bones missing from the model come in as null and are skipped; scale multiplies all three
     * axes by the same factor.
     */
    private static void scale(float[] bone, float factor) {
        if (bone == null) {
            return;
        }
        bone[6] *= factor;
        bone[7] *= factor;
        bone[8] *= factor;
    }

    /**
     * Every registered bone must have an entry in pose, since values is read without a null check.
     */
    static void applyPose(Collection<GeoBone> bones, Map<String, float[]> pose) {
        for (GeoBone bone : bones) {
            float[] values = pose.get(bone.getName());
            bone.setRotX(values[0]);
            bone.setRotY(values[1]);
            bone.setRotZ(values[2]);
            bone.setPosX(values[3]);
            bone.setPosY(values[4]);
            bone.setPosZ(values[5]);
            bone.setScaleX(values[6]);
            bone.setScaleY(values[7]);
            bone.setScaleZ(values[8]);
            bone.resetStateChanges();
        }
    }

    @Override
    public ResourceLocation getModelResource(ResonanceBirdEntity entity) {
        return QuareVik.id("geo/resonance_bird.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(ResonanceBirdEntity entity) {
        return QuareVik.id("textures/entity/resonance_bird.png");
    }

    @Override
    public ResourceLocation getAnimationResource(ResonanceBirdEntity entity) {
        return QuareVik.id("animations/resonance_bird.animation.json");
    }
}
