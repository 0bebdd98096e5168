/*
 * Adds idle pincer and tail pitch offsets to a scorpion model on top of its animation, then undoes
 * them before the next pass. apply builds a pose from game time plus the partial tick, the
 * entity's UUID, attack animation, movement, combat, emerging, dying and beam state, adds its
 * pitches to four bones, and records each bone's rotation before and after. beforeAnimation takes
 * that record and puts the earlier rotation back, so it must run before the model is animated
 * again.
 */
package com.quarevik.client;

import com.quarevik.combat.ScorpionBeamController;
import com.quarevik.entity.AmbientCues;
import com.quarevik.entity.CrystalScorpionEntity;
import com.quarevik.entity.ScorpionAnim;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/** Adds ambient pincer and tail offsets to the scorpion model and undoes them before the next animation pass. */
final class ScorpionAmbientPoseHook {
    /**
     * Keyed weakly by model; each value maps a bone name to {rotation before offset, rotation
     * after offset}.
     */
    private static final Map<ScorpionModel, Map<String, float[]>> RESTORE = new WeakHashMap<>();

    private ScorpionAmbientPoseHook() {}

    static void beforeAnimation(ScorpionModel model) {
        // Removing the record means a given set of offsets is restored at most once.
        Map<String, float[]> previous = RESTORE.remove(model);
        if (previous == null) return;
        previous.forEach((name, rotation) -> model.getBone(name).ifPresent(bone -> {
            // Only restore if nothing else changed the bone since the offset was applied.
            if (Math.abs(bone.getRotX() - rotation[1]) < 1.0e-5f) bone.setRotX(rotation[0]);
        }));
    }

    static void apply(ScorpionModel model, CrystalScorpionEntity entity,
                      float partial, boolean moving) {
        AmbientCues.ScorpionPose pose = AmbientCues.scorpion(
                entity.level().getGameTime() + (double) partial, entity.getUUID(),
                ScorpionAnim.byOrdinal(entity.getServerAttackOrdinal()), moving,
                entity.isInCombatSynced() || entity.getTarget() != null || entity.isServerActionOwned(),
                entity.isEmerging(), entity.isDeadOrDying(),
                entity.getBeamStage() != ScorpionBeamController.Stage.IDLE);
        // A zero pose stores no record, so the next beforeAnimation returns early.
        if (pose.equals(AmbientCues.ScorpionPose.ZERO)) return;

        Map<String, float[]> original = new HashMap<>();
        adjust(model, original, "pedipalp_R", pose.rightPincerPitch());
        adjust(model, original, "pedipalp_L", pose.leftPincerPitch());
        adjust(model, original, "tail_01", pose.tailPitch());
        // The second tail segment bends less: a tail pitch of 0.2 gives 0.09 here.
        adjust(model, original, "tail_02", pose.tailPitch() * 0.45f);
        // Remembered so the offsets can be undone before the next animation pass.
        RESTORE.put(model, original);
    }

    private static void adjust(ScorpionModel model, Map<String, float[]> original,
                               String name, float delta) {
        // A bone the model lacks is skipped and never recorded, so it is never restored.
        model.getBone(name).ifPresent(bone -> {
            float prior = bone.getRotX();
            float after = prior + delta;
            original.put(name, new float[]{prior, after});
            bone.setRotX(after);
        });
    }
}
