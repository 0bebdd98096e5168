/*
 * Draws a translucent crystal carapace over the scorpion by posing a separate shell model like the
 * main model and re-rendering it three times: a purple-hue pass, a cyan-hue pass and a
 * crack-texture pass. Each pass works by toggling bone visibility. Bone names decide the hue, and
 * hidden flags come from the main model's bone of the same name and from the shell's own snapshot.
 * The entity's phase data sets the fade-out, swelling and crack strength during the transition,
 * while health sets cracks otherwise. The shell bones are changed in place, so a finally block
 * recopies the pose and restores the snapshot after each drawn frame.
 */
package com.quarevik.client;

import com.quarevik.QuareVik;
import com.quarevik.combat.ScorpionPhaseState;
import com.quarevik.entity.CrystalScorpionEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Crystal carapace overlay: the shell model is posed like the main model and drawn in a purple
 * and a cyan pass, followed by a crack pass whose opacity follows damage and the phase transition.
 */
public final class CrystalShellLayer extends GeoRenderLayer<CrystalScorpionEntity> {
    public static final int EXPECTED_BONE_COUNT = 46;
    public static final int EXPECTED_CUBE_COUNT = 624;
    public static final float MIN_INFLATE = 0.35f;
    public static final float MAX_INFLATE = 3.5f;
    /**
     * Drawn over the same shell geometry in the third pass, with its own render type and buffer.
     */
    static final ResourceLocation CRACK_TEXTURE = QuareVik.id(
            "textures/entity/crystal_carapace_cracks_v3.png");

    /**
     * Highest crack progress reachable from damage alone, outside the phase transition.
     */
    private static final float NORMAL_CRACK_MAX_PROGRESS = 0.38f;

    /**
     * Packed tints whose top byte, 0xAA or 170 here, fade treats as alpha and scales by the shell
     * opacity.
     */
    private static final int PURPLE_COLOR = 0xAADCD6FF;
    private static final int CYAN_COLOR = 0xAAAEF5FF;
    /**
     * Full top byte, so the crack pass alpha equals crackAlpha times 255.
     */
    private static final int CRACK_TINT = 0xFFFFFFFF;

    public CrystalShellLayer(GeoRenderer<CrystalScorpionEntity> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack poseStack, CrystalScorpionEntity entity,
                       BakedGeoModel mainModel, RenderType mainRenderType,
                       MultiBufferSource bufferSource, VertexConsumer mainBuffer,
                       float partialTick, int packedLight, int packedOverlay) {
        int transitionTick = entity.getPhaseTransitionElapsed();
        boolean transitioning = entity.getCombatPhase()
                == ScorpionPhaseState.Phase.TRANSITIONING;
        // Nothing is drawn in phase two, or from tick 90 of the transition on, where the fade
        // below would already give zero opacity.
        if (entity.isPhaseTwo() || (transitioning && transitionTick >= 90)) {
            return;
        }
        // During the transition the shell is drawn even when it is flagged hidden.
        if (!entity.isCrystalShellVisible() && !transitioning) {
            return;
        }

        BakedGeoModel shellModel = getGeoModel().getBakedModel(ScorpionModel.SHELL_MODEL);
        List<GeoBone> shellBones = collectBones(shellModel);
        Map<String, BoneState> sourceStates = collectStates(mainModel);
        // Main states and this snapshot are read before copyFinalPose overwrites the shell's
        // hidden flags, so the snapshot keeps the shell asset's own visibility for the passes and
        // for restoring.
        Map<GeoBone, BoneState> shellOriginalStates = snapshotStates(shellBones);
        copyFinalPose(mainModel, shellModel);

        ResourceLocation texture = QuareVik.id("textures/entity/crystal_carapace_v2.png");
        // Fade out over the last 11 ticks of the transition.
        float opacity = transitioning
                ? Math.max(0.0f, Math.min(1.0f, (90.0f - transitionTick - partialTick) / 11.0f))
                : 1.0f;
        // From tick 58 of the transition the shell swells by up to 10%.
        float transitionAge = transitionTick + partialTick;
        // At age 74 this gives (74 - 58) / 32 * 0.1 = 0.05, so each root's scale is multiplied by
        // 1.05. That stacks on the scale just copied from the main model, and the second copy in
        // the finally block takes it back off.
        if (transitioning && transitionAge > 58.0f) {
            float expansion = Math.min(0.1f,
                    Math.max(0.0f, (transitionAge - 58.0f) / 32.0f) * 0.1f);
            for (var root : shellModel.topLevelBones()) {
                root.setScaleX(root.getScaleX() * (1.0f + expansion));
                root.setScaleY(root.getScaleY() * (1.0f + expansion));
                root.setScaleZ(root.getScaleZ() * (1.0f + expansion));
            }
        }
        RenderType shellRenderType = RenderType.entityTranslucent(texture);
        VertexConsumer shellBuffer = bufferSource.getBuffer(shellRenderType);

        try {
            // Both hue passes share one translucent render type and buffer; at transition tick 84
            // with partial tick 0.5, opacity is 5.5 / 11 = 0.5, so fade turns alpha 0xAA into 85.
            renderPalette(poseStack, entity, shellModel, shellBones, sourceStates,
                    shellOriginalStates, shellRenderType, bufferSource, shellBuffer, partialTick,
                    packedLight, OverlayTexture.NO_OVERLAY, Hue.PURPLE,
                    fade(PURPLE_COLOR, opacity));
            renderPalette(poseStack, entity, shellModel, shellBones, sourceStates,
                    shellOriginalStates, shellRenderType, bufferSource, shellBuffer, partialTick,
                    packedLight, OverlayTexture.NO_OVERLAY, Hue.CYAN,
                    fade(CYAN_COLOR, opacity));
            float crackProgress = crackProgress(
                    transitioning,
                    transitionAge,
                    entity.getHealth() / entity.getMaxHealth());
            float crackAlpha = crackAlpha(transitioning, crackProgress, opacity);
            // Outside the transition opacity is 1, so this pass is skipped only when health is at
            // or above 76% or the ratio is not finite.
            if (crackAlpha > 0.0f) {
                // Unlike the hue passes, visibility is reset without a hue filter, so purple and
                // cyan bones both receive the crack texture unless the main model or the shell
                // asset hides them.
                for (GeoBone bone : shellBones) {
                    BoneState source = sourceStates.get(bone.getName());
                    BoneState asset = shellOriginalStates.get(bone);
                    bone.setHidden((source != null && source.hidden()) || (asset != null && asset.hidden()));
                    bone.setChildrenHidden(source != null && source.childrenHidden());
                }
                RenderType crackType = RenderType.entityTranslucent(CRACK_TEXTURE);
                getRenderer().reRender(shellModel, poseStack, bufferSource, entity, crackType,
                        bufferSource.getBuffer(crackType), partialTick, packedLight,
                        OverlayTexture.NO_OVERLAY, fade(CRACK_TINT, crackAlpha));
            }
        } finally {
            // Runs even if a pass throws: recopying the main pose undoes the root scaling, then
            // restoring afterwards replaces the hidden flags set by the copy and by the passes
            // with those snapshotted at the start of this call.
            copyFinalPose(mainModel, shellModel);
            restoreStates(shellOriginalStates);
        }
    }

    /**
     * Outside the transition, cracks grow as health drops from 76% to 50%, up to
     * {@link #NORMAL_CRACK_MAX_PROGRESS}; during the transition they grow from there to full
     * over 79 ticks.
     */
    static float crackProgress(boolean transitioning, float transitionAge, float healthRatio) {
        // Starts at 0.38 and reaches 1 at age 79; age 39.5 gives 0.38 + 0.62 * 0.5 = 0.69.
        if (transitioning) {
            return NORMAL_CRACK_MAX_PROGRESS
                    + (1.0f - NORMAL_CRACK_MAX_PROGRESS) * clamp01(transitionAge / 79.0f);
        }
        // Catches NaN or infinite ratios, such as a division by zero max health, and treats them
        // as no cracks.
        if (!Float.isFinite(healthRatio)) {
            return 0.0f;
        }
        // Health at 63% gives (0.76 - 0.63) / 0.26 = 0.5 and a progress of 0.19; at 50% or below
        // the product hits the 0.38 cap, and above 76% it is 0.
        float damageProgress = Math.max(0.0f, (0.76f - healthRatio) / 0.26f);
        return Math.min(NORMAL_CRACK_MAX_PROGRESS,
                damageProgress * NORMAL_CRACK_MAX_PROGRESS);
    }

    /** Crack opacity: progress scaled by the shell opacity, zero for non-finite input. */
    static float crackAlpha(boolean transitioning, float progress, float shellOpacity) {
        if (!Float.isFinite(progress) || !Float.isFinite(shellOpacity)) {
            return 0.0f;
        }
        // Progress 0.69 with shell opacity 0.5 gives 0.345.
        return clamp01(progress) * clamp01(shellOpacity);
    }

    private static float clamp01(float value) {
        return Math.max(0.0f, Math.min(1.0f, value));
    }

    /**
     * Only the top byte changes, to its value times opacity, rounded: 0xFF at 0.345 becomes 88,
     * while the low 24 bits pass through unchanged. The callers here pass opacity in 0..1, so the
     * result stays within one byte.
     */
    private static int fade(int color, float opacity) {
        return (Math.round((color >>> 24) * opacity) << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Shows only bones of the requested hue that neither the main model nor the shell asset hides,
     * then redraws the whole shell. A bone with no same-named main bone is never hidden by source,
     * and childrenHidden follows the main model alone.
     */
    private void renderPalette(PoseStack poseStack, CrystalScorpionEntity entity,
                               BakedGeoModel shellModel, List<GeoBone> shellBones,
                               Map<String, BoneState> sourceStates,
                               Map<GeoBone, BoneState> shellOriginalStates,
                               RenderType shellRenderType,
                               MultiBufferSource bufferSource, VertexConsumer shellBuffer,
                               float partialTick, int packedLight, int packedOverlay,
                               Hue hue, int color) {
        for (GeoBone shellBone : shellBones) {
            BoneState sourceState = sourceStates.get(shellBone.getName());
            BoneState originalState = shellOriginalStates.get(shellBone);
            boolean hiddenBySource = sourceState != null && sourceState.hidden();
            boolean childrenHiddenBySource = sourceState != null && sourceState.childrenHidden();
            boolean hiddenByAsset = originalState != null && originalState.hidden();
            shellBone.setHidden(hiddenByAsset || hiddenBySource || hueForBone(shellBone.getName()) != hue);
            shellBone.setChildrenHidden(childrenHiddenBySource);
        }

        getRenderer().reRender(shellModel, poseStack, bufferSource, entity, shellRenderType,
                shellBuffer, partialTick, packedLight, packedOverlay, color);
    }

    /**
     * Copies each bone's rotation, position, scale and visibility onto the bone of the same
     * name in the target model.
     */
    static void copyFinalPose(BakedGeoModel sourceModel, BakedGeoModel targetModel) {
        for (GeoBone sourceRoot : sourceModel.topLevelBones()) {
            copyFinalPose(sourceRoot, targetModel);
        }
    }

    /**
     * A main bone with no shell counterpart is skipped, but its children are still visited, so
     * deeper matches get copied; shell bones with no match keep their current pose.
     */
    private static void copyFinalPose(GeoBone sourceBone, BakedGeoModel targetModel) {
        targetModel.getBone(sourceBone.getName()).ifPresent(targetBone -> {
            targetBone.setRotX(sourceBone.getRotX());
            targetBone.setRotY(sourceBone.getRotY());
            targetBone.setRotZ(sourceBone.getRotZ());
            targetBone.setPosX(sourceBone.getPosX());
            targetBone.setPosY(sourceBone.getPosY());
            targetBone.setPosZ(sourceBone.getPosZ());
            targetBone.setScaleX(sourceBone.getScaleX());
            targetBone.setScaleY(sourceBone.getScaleY());
            targetBone.setScaleZ(sourceBone.getScaleZ());
            targetBone.setHidden(sourceBone.isHidden());
            targetBone.setChildrenHidden(sourceBone.isHidingChildren());
        });
        for (GeoBone sourceChild : sourceBone.getChildBones()) {
            copyFinalPose(sourceChild, targetModel);
        }
    }

    /**
     * Depth-first, parents before children, reaching every bone in the hierarchy.
     */
    private static List<GeoBone> collectBones(BakedGeoModel model) {
        List<GeoBone> bones = new ArrayList<>();
        for (GeoBone root : model.topLevelBones()) collectBones(root, bones);
        return bones;
    }

    private static void collectBones(GeoBone bone, List<GeoBone> destination) {
        destination.add(bone);
        for (GeoBone child : bone.getChildBones()) collectBones(child, destination);
    }

    /**
     * Keyed by name so each shell bone can find its main-model twin; if two bones share a name,
     * the one visited later wins.
     */
    private static Map<String, BoneState> collectStates(BakedGeoModel model) {
        Map<String, BoneState> states = new HashMap<>();
        for (GeoBone root : model.topLevelBones()) collectStates(root, states);
        return states;
    }

    private static void collectStates(GeoBone bone, Map<String, BoneState> destination) {
        destination.put(bone.getName(), new BoneState(bone.isHidden(), bone.isHidingChildren()));
        for (GeoBone child : bone.getChildBones()) collectStates(child, destination);
    }

    /**
     * Keyed by bone instance, so restoreStates writes back to exactly the objects that were read,
     * even if names repeat.
     */
    private static Map<GeoBone, BoneState> snapshotStates(List<GeoBone> bones) {
        Map<GeoBone, BoneState> states = new IdentityHashMap<>();
        for (GeoBone bone : bones) {
            states.put(bone, new BoneState(bone.isHidden(), bone.isHidingChildren()));
        }
        return states;
    }

    /**
     * Writes back only visibility; the pose is put back separately by copyFinalPose.
     */
    private static void restoreStates(Map<GeoBone, BoneState> states) {
        for (Map.Entry<GeoBone, BoneState> entry : states.entrySet()) {
            entry.getKey().setHidden(entry.getValue().hidden());
            entry.getKey().setChildrenHidden(entry.getValue().childrenHidden());
        }
    }

    /**
     * Core, dorsal crystals, telson, tarsi and claw fingers are cyan; every other bone is purple.
     */
    static Hue hueForBone(String name) {
        // Matching is exact and case-sensitive, apart from the _tarsus suffix test.
        return name.equals("core")
                || name.equals("dorsal_crystals")
                || name.equals("telson")
                || name.endsWith("_tarsus")
                || name.equals("finger_R")
                || name.equals("finger_L")
                ? Hue.CYAN : Hue.PURPLE;
    }

    enum Hue {
        PURPLE,
        CYAN
    }

    /**
     * Captured isHidden and isHidingChildren values, written back through setHidden and
     * setChildrenHidden.
     */
    record BoneState(boolean hidden, boolean childrenHidden) {
    }
}
