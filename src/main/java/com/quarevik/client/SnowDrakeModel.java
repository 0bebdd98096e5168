package com.quarevik.client;

import com.quarevik.QuareVik;
import com.quarevik.entity.SnowDrakeAction;
import com.quarevik.entity.SnowDrakeEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

/**
 * The authored clips drive the drake directly; live motion is layered on
 * top of them here.
 *
 * <ul>
 *   <li><b>Jaw layer</b> — the authored `animation.snow_drake.bite_move`
 *       clip, blended over the neck, head and jaw with an eased in/out
 *       envelope.</li>
 *   <li><b>Follow</b> — per-bone lag on the tail, neck and spine, stored
 *       per entity and weighted by what the current action allows.</li>
 *   <li><b>Lean</b> — the same follow state rolling the body bone.</li>
 * </ul>
 */
public final class SnowDrakeModel extends GeoModel<SnowDrakeEntity> {
    private static final String[] TAIL = {"tail1", "tail2", "tail3", "tail4", "tail5", "tail6"};
    private static final String[] NECK = {"neck1", "neck2", "head"};
    private static final String[] LAYER_BONES = {"neck1", "neck2", "head", "jaw"};

    private static final double LAYER_IN = 3.0;
    private static final double LAYER_OUT = 5.0;

    /**
     * One follow state per drake, held weakly so it is dropped once the entity itself is no longer
     * referenced.
     */
    private final Map<SnowDrakeEntity, SnowDrakeFollow> follows = new WeakHashMap<>();

    @Override
    public void setCustomAnimations(SnowDrakeEntity animatable, long instanceId, AnimationState<SnowDrakeEntity> animationState) {
        // Runs the authored clips first, so every layer below adds to or blends from the pose they
        // set this frame.
        super.setCustomAnimations(animatable, instanceId, animationState);

        // The discarded bones stay in the model file but are hidden every frame.
        for (String geyser : SnowDrakeDiscarded.BONES) {
            GeoBone bone = getAnimationProcessor().getBone(geyser);
            if (bone != null) {
                bone.setHidden(true);
            }
        }

        float partial = animationState.getPartialTick();
        double layer = animatable.layerAge(partial);
        // A negative layer age means no bite layer is running this frame.
        if (layer >= 0.0) {
            blendBite(animatable, layer);
        }

        float[] w = weights(animatable, partial);
        // Breath is zeroed while the bite layer plays, since that layer owns the neck, head and
        // jaw.
        float breath = layer >= 0.0 ? 0.0F : w[0];
        float follow = w[1];

        SnowDrakeFollow momentum = follows.computeIfAbsent(animatable, drake -> new SnowDrakeFollow());
        float body = Mth.rotLerp(partial, animatable.yBodyRotO, animatable.yBodyRot);
        float head = Mth.rotLerp(partial, animatable.yHeadRotO, animatable.yHeadRot);
        double speed = Math.hypot(animatable.getX() - animatable.xo, animatable.getZ() - animatable.zo);
        // A dying drake stops stepping, so the last follow state keeps being applied unchanged.
        if (!animatable.isDeadOrDying()) {
            // Clock is in ticks plus the partial tick, so it advances smoothly between ticks.
            momentum.step(animatable.level().getGameTime() + (double) partial, body, head, breath, follow, speed);
        }

        // Tail bones read follow indices 1 to 6.
        for (int i = 0; i < TAIL.length; i++) {
            addYaw(TAIL[i], -momentum.tail(i + 1));
        }
        for (int i = 0; i < NECK.length; i++) {
            addYaw(NECK[i], -momentum.neck(i));
        }
        addYaw("spine_upper", -momentum.chestLead());
        addYaw("spine_lower", -momentum.hipLag());

        GeoBone bank = getAnimationProcessor().getBone("body");
        if (bank != null) {
            // Lean is in degrees, while bone rotations are in radians.
            bank.setRotZ(bank.getRotZ() + momentum.lean() * Mth.DEG_TO_RAD);
        }
    }

    /** {breath, follow} weight by what owns the body right now. */
    private static float[] weights(SnowDrakeEntity drake, float partial) {
        SnowDrakeAction action = drake.getAction();
        // Checks run in order and the first match wins, so an action with several flags takes the
        // earliest weights listed.
        if (!drake.isAlive() || action == SnowDrakeAction.DEATH) return new float[] {0, 0};
        if (action == SnowDrakeAction.LOCOMOTION || action.turnLoop()) return new float[] {1, 1};
        if (action.ultimate()) return new float[] {0, 0};
        if (action == SnowDrakeAction.CHARGE) return new float[] {0.25F, 1};
        if (action == SnowDrakeAction.FROST_BREATH) return new float[] {1, 0.3F};
        if (action.bodySlam() || action == SnowDrakeAction.ICE_RING) return new float[] {0, 0};
        if (action.tailAttack()) return new float[] {0, 0};
        if (action == SnowDrakeAction.FROST_GUST_END) {
            double t = drake.clipAge(partial);
            // Breath fades linearly from 1 to 0 over the first 12 ticks of the clip: at t = 6 it
            // is 0.5.
            return new float[] {(float) Math.clamp(1.0 - t / 12.0, 0.0, 1.0), 0.3F};
        }
        if (action.attack()) {
            double t = drake.clipAge(partial);
            // Breath is capped at 0.5, holds there until t = 4, then falls to 0 at t = 8; at t = 6
            // it is 0.25.
            return new float[] {(float) Math.clamp(1.0 - t / 8.0, 0.0, 0.5), 0.5F};
        }
        return new float[] {0, 0.3F};
    }

    /**
     * Blends the authored bite clip over the neck, head and jaw, easing in
     * from wherever the current pose left them and easing out before the
     * clip ends. `getBone` reports absent rather than throwing, per bone,
     * so missing bones are simply skipped.
     */
    private void blendBite(SnowDrakeEntity drake, double age) {
        Animation bite = getAnimation(drake, "animation.snow_drake.bite_move");
        if (bite == null) return;

        // Weight eases in over the first 3 units of age and out over the last 5. With a 20-long
        // clip at age 18, leave = 0.4 and smooth(0.4) = 0.352.
        double enter = Math.clamp(age / LAYER_IN, 0.0, 1.0);
        double leave = Math.clamp((bite.length() - age) / LAYER_OUT, 0.0, 1.0);
        // A product rather than a minimum, so on a clip shorter than 8 the two ramps overlap and
        // the peak stays below 1.
        float weight = (float) (smooth(enter) * smooth(leave));

        Map<String, float[]> zero = new HashMap<>();
        Map<String, float[]> current = new HashMap<>();
        for (String name : LAYER_BONES) {
            GeoBone bone = getAnimationProcessor().getBone(name);
            if (bone == null) continue;
            BoneSnapshot initial = bone.getInitialSnapshot();
            // Rest pose as the initial rotation, zero offset and unit scale, in the same nine-slot
            // order as the current pose: rotation, position, scale.
            zero.put(name, new float[] {initial.getRotX(), initial.getRotY(), initial.getRotZ(), 0, 0, 0, 1, 1, 1});
            current.put(name, new float[] {
                    bone.getRotX(), bone.getRotY(), bone.getRotZ(),
                    bone.getPosX(), bone.getPosY(), bone.getPosZ(),
                    bone.getScaleX(), bone.getScaleY(), bone.getScaleZ()});
        }
        Map<String, float[]> driven = DunereaverPoseSampler.fresh(current);
        DunereaverPoseSampler.apply(driven, zero, bite, age);

        for (String name : LAYER_BONES) {
            GeoBone bone = getAnimationProcessor().getBone(name);
            float[] from = current.get(name);
            float[] to = driven.get(name);
            if (bone == null || from == null || to == null) continue;
            // Only rotation and position are blended. Scale is read but left as the authored clips
            // set it.
            float[] out = new float[6];
            for (int i = 0; i < 6; i++) {
                float delta = to[i] - from[i];
                // Rotations take the shortest way round.
                if (i < 3) delta = (float) Math.atan2(Math.sin(delta), Math.cos(delta));
                out[i] = from[i] + delta * weight;
            }
            bone.setRotX(out[0]);
            bone.setRotY(out[1]);
            bone.setRotZ(out[2]);
            bone.setPosX(out[3]);
            bone.setPosY(out[4]);
            bone.setPosZ(out[5]);
        }
    }

    /** Additive yaw in degrees, skipped if the bone isn't in the model. */
    private void addYaw(String name, float degrees) {
        GeoBone bone = getAnimationProcessor().getBone(name);
        if (bone != null) bone.setRotY(bone.getRotY() + degrees * Mth.DEG_TO_RAD);
    }

    private static double smooth(double value) {
        // Smoothstep gives 0 at 0, 0.5 at 0.5 and 1 at 1, with zero slope at both ends. Callers
        // clamp the input to [0, 1] first.
        return value * value * (3.0 - 2.0 * value);
    }

    @Override
    public ResourceLocation getModelResource(SnowDrakeEntity animatable) {
        return QuareVik.id("geo/snow_drake.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(SnowDrakeEntity animatable) {
        return QuareVik.id("textures/entity/snow_drake.png");
    }

    @Override
    public ResourceLocation getAnimationResource(SnowDrakeEntity animatable) {
        return QuareVik.id("animations/snow_drake.animation.json");
    }
}
