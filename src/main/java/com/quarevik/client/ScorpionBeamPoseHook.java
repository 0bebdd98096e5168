/*
 * Bends the scorpion's tail bones on the client during the AIM, CHARGE and FIRE beam stages so the
 * telson emitter lines up with the beam origin and direction synced from the server. apply reads
 * nine bones, turns their animated pose into transforms, has ScorpionBeamOriginMath solve the
 * tail, re-checks the result after float rounding, and writes the four aim rotations only when the
 * muzzle and axis errors are within limits. Each written pose is kept as a snapshot of base and
 * applied rotations per model and entity, with one owning entity per model, so beforeAnimation,
 * beginPose and clear can put the animated rotations back, but only while the bones still hold the
 * applied ones. Shared maps are guarded by POSE_LOCK; accepted results stay as Samples for the
 * latest* getters, and the last attempt is kept as a JSON debug record.
 */
package com.quarevik.client;

import com.quarevik.combat.ScorpionBeamController;
import com.quarevik.combat.ScorpionBeamOriginMath;
import com.quarevik.entity.CrystalScorpionEntity;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.cache.object.GeoBone;

public final class ScorpionBeamPoseHook {
    /**
     * Bones above the aimed section; their poses go into the solver chain, but apply never writes
     * their rotations.
     */
    private static final String[] PARENT_BONES = {"root", "body_main", "mesosoma", "tail_01", "tail_02"};
    private static final String[] AIM_BONES = {"tail_03", "tail_04", "tail_05", "telson"};
    /**
     * Must list PARENT_BONES followed by AIM_BONES in that order, because apply splits the fetched
     * array by position: indices 0 to 4 become parents and 5 to 8 become aim bones.
     */
    private static final String[] ALL_BONES = {
            "root", "body_main", "mesosoma", "tail_01", "tail_02", "tail_03", "tail_04", "tail_05", "telson"
    };
    /**
     * Emitter direction in model space, the negative Z axis; it is given to the solver as the axis
     * to aim and to directionFromPose to measure where the posed tail really points.
     */
    private static final ScorpionLegMath.Vec3 TELSON_AXIS = new ScorpionLegMath.Vec3(0.0, 0.0, -1.0);
    private static final ScorpionLegMath.Vec3 TELSON_EMITTER_MODEL_POINT = new ScorpionLegMath.Vec3(
            0.0,
            189.96517,
            -65.92426
    );

    /**
     * Guards POSES, OWNERS and SAMPLES together; LAST_DEBUG is only swapped whole and relies on
     * volatile instead.
     */
    private static final Object POSE_LOCK = new Object();
    /**
     * Per model, the snapshot each entity left on that model's bones; weak keys let entries drop
     * once a model or entity is no longer strongly reachable.
     */
    private static final Map<ScorpionModel, WeakHashMap<CrystalScorpionEntity, ScorpionBeamPoseSnapshot>> POSES =
            new WeakHashMap<>();
    /**
     * The entity whose pose the model's aim bones may currently carry, since one model's bones can
     * hold only one entity's rotations at a time; held weakly so it never keeps an entity alive.
     */
    private static final Map<ScorpionModel, WeakReference<CrystalScorpionEntity>> OWNERS = new WeakHashMap<>();
    /**
     * Holds only accepted solves: apply stores accepted=true, and every rejection path calls
     * clear, which removes the entry.
     */
    private static final Map<CrystalScorpionEntity, Sample> SAMPLES = new WeakHashMap<>();
    private static volatile DebugSample LAST_DEBUG = DebugSample.missing();

    private ScorpionBeamPoseHook() {
    }

    /**
     * Undoes a beam pose left on the model before the next animation pass: restores the previous
     * owner's aim bones if they still hold its applied rotations, drops that owner's sample and
     * debug record, does the same for the incoming entity's own stale snapshot, then releases
     * ownership. A model with no snapshot map only loses its owner entry.
     */
    public static void beforeAnimation(ScorpionModel model, CrystalScorpionEntity entity) {
        if (model == null) {
            return;
        }
        synchronized (POSE_LOCK) {
            WeakHashMap<CrystalScorpionEntity, ScorpionBeamPoseSnapshot> byEntity = POSES.get(model);
            if (byEntity == null) {
                OWNERS.remove(model);
                return;
            }
            CrystalScorpionEntity previousOwner = owner(model);
            if (previousOwner != null) {
                ScorpionBeamPoseSnapshot previous = byEntity.remove(previousOwner);
                if (previous != null) {
                    restoreIfStillApplied(bones(model, AIM_BONES), previous);
                }
                SAMPLES.remove(previousOwner);
                markDebugMissing(previousOwner);
            }
            // Skipped when the incoming entity is the previous owner, because its snapshot was
            // already taken out above.
            if (entity != null && previousOwner != entity) {
                ScorpionBeamPoseSnapshot stale = byEntity.remove(entity);
                if (stale != null) {
                    restoreIfStillApplied(bones(model, AIM_BONES), stale);
                }
                SAMPLES.remove(entity);
                markDebugMissing(entity);
            }
            OWNERS.remove(model);
            // Empty inner maps are dropped so POSES only holds models that still have snapshots.
            if (byEntity.isEmpty()) {
                POSES.remove(model);
            }
        }
    }

    /**
     * Poses the tail for one entity on one frame, or clears it. Any failed step, thrown exception,
     * non-finite value or rejected solve ends in clear, which leaves the bones as the animation
     * set them.
     */
    public static void apply(ScorpionModel model, CrystalScorpionEntity entity, float partialTick) {
        // clear returns at once for a null entity, so a null model or entity, or a stage outside
        // AIM, CHARGE and FIRE, only drops the entity's stored pose.
        if (model == null || entity == null || !beamPoseStage(entity.getBeamStage())) {
            clear(entity);
            return;
        }
        // bones returns null when any of the nine is missing, so the solver never sees a partial
        // chain.
        GeoBone[] all = bones(model, ALL_BONES);
        if (all == null) {
            clear(entity);
            return;
        }
        GeoBone[] parents = new GeoBone[PARENT_BONES.length];
        GeoBone[] aim = new GeoBone[AIM_BONES.length];
        System.arraycopy(all, 0, parents, 0, parents.length);
        System.arraycopy(all, parents.length, aim, 0, aim.length);

        // Runs before the bones are read so that another entity's leftover pose is restored first;
        // baseChain below then reflects this frame's animation rather than a different scorpion's
        // aim.
        beginPose(model, entity, aim);
        // Keeps interpolation inside the tick, e.g. 1.3 becomes 1.0 and -0.2 becomes 0.0.
        float safePartial = (float) ScorpionBeamPoseMath.clamp(partialTick, 0.0, 1.0);
        // Mth.rotLerp goes through the wrapped difference, so from 350 to 10 degrees at 0.5 it
        // gives 360, not 180.
        float bodyYaw = Mth.rotLerp(safePartial, entity.yBodyRotO, entity.yBodyRot);
        ScorpionLegMath.Vec3 targetDirection;
        try {
            targetDirection = ScorpionBeamPoseMath.modelDirectionForWorldBeam(
                    entity.getBeamYaw(),
                    entity.getBeamPitch(),
                    bodyYaw
            );
        } catch (RuntimeException exception) {
            clear(entity);
            return;
        }
        // The synced origin is made relative to the interpolated render position, so both describe
        // the same frame; origin (10, 5, 3) with the entity at (9.5, 4, 3) gives the offset (0.5,
        // 1, 0).
        Vec3 interpolatedEntityPosition = entity.getPosition(safePartial);
        Vec3 syncedOrigin = entity.getBeamOrigin();
        ScorpionBeamOriginMath.Offset serverOriginOffset;
        try {
            serverOriginOffset = new ScorpionBeamOriginMath.Offset(
                    syncedOrigin.x - interpolatedEntityPosition.x,
                    syncedOrigin.y - interpolatedEntityPosition.y,
                    syncedOrigin.z - interpolatedEntityPosition.z
            );
        } catch (RuntimeException exception) {
            clear(entity);
            return;
        }
        ScorpionBeamOriginMath.Vec3 targetModelPoint = ScorpionBeamOriginMath.modelPointFromMuzzleOffset(
                serverOriginOffset,
                bodyYaw
        );
        // Snapshot of all nine bones as animated this frame, in ALL_BONES order; the solve works
        // on copies of it and the bones are untouched until setRotations.
        ScorpionBeamOriginMath.BoneTransform[] baseChain = commonBoneTransforms(all);
        ScorpionBeamOriginMath.TailSolveResult solve;
        try {
            solve = ScorpionBeamOriginMath.solveConnectedTipAndAxis(
                    ScorpionBeamOriginMath.TELSON_EMITTER_MODEL,
                    baseChain,
                    parents.length,
                    all.length - 1,
                    targetModelPoint,
                    common(targetDirection),
                    new ScorpionBeamOriginMath.Vec3(TELSON_AXIS.x(), TELSON_AXIS.y(), TELSON_AXIS.z()),
                    12,
                    8.0,
                    Math.toRadians(5.0)
            );
        } catch (RuntimeException exception) {
            clear(entity);
            return;
        }
        ScorpionBeamOriginMath.BoneTransform[] solvedChain = solve.chain();
        // Both arrays hold only the four aim rotations, indices 5 to 8 of the chains; the base
        // ones are what restores write back.
        ScorpionLegMath.Quaternion[] baseRotations = rotationsFromChain(baseChain, parents.length);
        ScorpionLegMath.Quaternion[] appliedRotations = rotationsFromChain(solvedChain, parents.length);
        // Re-evaluates the solved tail with rotations rounded the way setRotation stores them, so
        // the errors below describe what will really be drawn, not the double-precision solve.
        ScorpionBeamOriginMath.BoneTransform[] postFloatChain = postFloatChain(
                baseChain,
                appliedRotations,
                parents.length
        );
        ScorpionBeamOriginMath.Offset emitterWorldOffset;
        ScorpionBeamOriginMath.Vec3 actualAxis;
        try {
            emitterWorldOffset = ScorpionBeamOriginMath.muzzleOffsetFromPose(
                    ScorpionBeamOriginMath.TELSON_EMITTER_MODEL,
                    bodyYaw,
                    postFloatChain
            );
            actualAxis = ScorpionBeamOriginMath.directionFromPose(
                    new ScorpionBeamOriginMath.Vec3(TELSON_AXIS.x(), TELSON_AXIS.y(), TELSON_AXIS.z()),
                    postFloatChain
            );
        } catch (RuntimeException exception) {
            clear(entity);
            return;
        }
        // Drawn muzzle offset minus synced offset, both measured from the interpolated position;
        // it becomes the sample's worldDelta.
        ScorpionLegMath.Vec3 visualDelta = new ScorpionLegMath.Vec3(
                emitterWorldOffset.x() - serverOriginOffset.x(),
                emitterWorldOffset.y() - serverOriginOffset.y(),
                emitterWorldOffset.z() - serverOriginOffset.z()
        );
        if (!visualDelta.isFinite()) {
            clear(entity);
            return;
        }
        // Straight-line distance between the two offsets; (0.5, 1, 0) against (0.6, 1.2, 0) gives
        // sqrt(0.01 + 0.04), about 0.224, inside the 0.25 limit.
        double muzzleErrorBlocks = offsetDistance(emitterWorldOffset, serverOriginOffset);
        // The dot product is clamped because rounding can push it just past 1, where acos returns
        // NaN; a dot of 0.9962 gives about 5 degrees.
        double axisErrorRadians = Math.acos(Math.max(-1.0, Math.min(1.0, actualAxis.dot(common(targetDirection)))));
        double axisErrorDegrees = Math.toDegrees(axisErrorRadians);
        // All three checks must pass; failing any one leaves the animated pose in place.
        boolean solveAccepted = muzzleErrorBlocks <= 0.25
                && axisErrorDegrees <= 5.0
                && ScorpionBeamOriginMath.withinMuzzleBound(emitterWorldOffset, serverOriginOffset);
        Vec3 actualMuzzleWorld = interpolatedEntityPosition.add(new Vec3(
                emitterWorldOffset.x(),
                emitterWorldOffset.y(),
                emitterWorldOffset.z()
        ));
        // A rejected attempt still records a debug entry marked not accepted; recordDebug runs
        // after clear, so it overwrites the missing marker clear wrote.
        if (!solveAccepted) {
            clear(entity);
            recordDebug(entity, safePartial, false, actualMuzzleWorld, syncedOrigin,
                    actualAxis, muzzleErrorBlocks, axisErrorDegrees);
            return;
        }

        // committed only turns true once the bones are written and the snapshot and sample are
        // stored; otherwise the finally block puts the base rotations back so no half-written tail
        // stays on the model.
        boolean committed = false;
        try {
            setRotations(aim, appliedRotations);
            synchronized (POSE_LOCK) {
                POSES.computeIfAbsent(model, ignored -> new WeakHashMap<>())
                        .put(entity, ScorpionBeamPoseSnapshot.capture(baseRotations, appliedRotations));
                SAMPLES.put(entity, new Sample(
                        visualDelta,
                        targetDirection,
                        muzzleErrorBlocks,
                        axisErrorRadians,
                        true
                ));
                committed = true;
            }
        } catch (RuntimeException exception) {
            clear(entity);
            return;
        } finally {
            if (!committed) {
                restoreRotations(aim, baseRotations);
            }
        }
        recordDebug(entity, safePartial, true, actualMuzzleWorld, syncedOrigin,
                actualAxis, muzzleErrorBlocks, axisErrorDegrees);
    }

    /**
     * Returns the muzzle offset of the last accepted solve as a Minecraft Vec3, or null when there
     * is no sample or its delta is not finite.
     */
    public static Vec3 latestWorldDelta(CrystalScorpionEntity entity) {
        if (entity == null) {
            return null;
        }
        synchronized (POSE_LOCK) {
            Sample sample = SAMPLES.get(entity);
            if (sample == null || !sample.accepted() || !sample.worldDelta().isFinite()) {
                return null;
            }
            ScorpionLegMath.Vec3 delta = sample.worldDelta();
            return new Vec3(delta.x(), delta.y(), delta.z());
        }
    }

    /**
     * NaN when there is no sample; because only accepted solves are stored, this is the error of
     * the last accepted one.
     */
    public static double latestMuzzleErrorBlocks(CrystalScorpionEntity entity) {
        if (entity == null) {
            return Double.NaN;
        }
        synchronized (POSE_LOCK) {
            Sample sample = SAMPLES.get(entity);
            return sample == null ? Double.NaN : sample.solverErrorBlocks();
        }
    }

    /**
     * Stored radians are turned into degrees here; NaN when there is no sample.
     */
    public static double latestAxisErrorDegrees(CrystalScorpionEntity entity) {
        if (entity == null) {
            return Double.NaN;
        }
        synchronized (POSE_LOCK) {
            Sample sample = SAMPLES.get(entity);
            return sample == null ? Double.NaN : Math.toDegrees(sample.axisErrorRadians());
        }
    }

    /**
     * Drops the entity's sample and, if the debug record is its own, that too; then scans every
     * model, since the entity may have snapshots under several. Bones are restored only on a model
     * the entity owns, because another model's bones now carry a different entity's pose.
     */
    public static void clear(CrystalScorpionEntity entity) {
        if (entity == null) {
            return;
        }
        synchronized (POSE_LOCK) {
            SAMPLES.remove(entity);
            markDebugMissing(entity);
            Iterator<Map.Entry<ScorpionModel, WeakHashMap<CrystalScorpionEntity, ScorpionBeamPoseSnapshot>>> iterator =
                    POSES.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<ScorpionModel, WeakHashMap<CrystalScorpionEntity, ScorpionBeamPoseSnapshot>> entry = iterator.next();
                ScorpionModel model = entry.getKey();
                WeakHashMap<CrystalScorpionEntity, ScorpionBeamPoseSnapshot> byEntity = entry.getValue();
                ScorpionBeamPoseSnapshot snapshot = byEntity.remove(entity);
                CrystalScorpionEntity owner = owner(entry.getKey());
                // Compared by identity, matching how OWNERS stores the entity object.
                if (owner == entity) {
                    if (snapshot != null) {
                        GeoBone[] aim = bones(model, AIM_BONES);
                        restoreIfStillApplied(aim, snapshot);
                    }
                    OWNERS.remove(model);
                }
                if (byEntity.isEmpty()) {
                    // Removal goes through the iterator so the loop over POSES does not fail with
                    // ConcurrentModificationException.
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Claims the model for the entity before solving. The previous owner's pose is undone against
     * the current aim bones; the entity's own stale snapshot is undone only when there was no
     * owner, since otherwise the bones hold, or were just reset from, the owner's pose and not
     * this entity's.
     */
    private static void beginPose(ScorpionModel model, CrystalScorpionEntity entity, GeoBone[] currentAim) {
        synchronized (POSE_LOCK) {
            WeakHashMap<CrystalScorpionEntity, ScorpionBeamPoseSnapshot> byEntity = POSES.computeIfAbsent(
                    model,
                    ignored -> new WeakHashMap<>()
            );
            CrystalScorpionEntity previousOwner = owner(model);
            if (previousOwner != null) {
                ScorpionBeamPoseSnapshot previous = byEntity.remove(previousOwner);
                if (previous != null) {
                    restoreIfStillApplied(currentAim, previous);
                }
            }
            ScorpionBeamPoseSnapshot stale = byEntity.remove(entity);
            if (stale != null && previousOwner == null) {
                restoreIfStillApplied(currentAim, stale);
            }
            // Ownership is set even if the solve later fails; clear then finds the entity as owner
            // and removes it, because computeIfAbsent above keeps the model in POSES.
            OWNERS.put(model, new WeakReference<>(entity));
        }
    }

    /**
     * JSON of the most recent attempt across all entities, not one per entity.
     */
    public static String debugStatus() {
        return LAST_DEBUG.toJson();
    }

    /**
     * Writes one global slot; each call replaces the record of whichever entity came before.
     */
    private static void recordDebug(
            CrystalScorpionEntity entity,
            float partialTick,
            boolean accepted,
            Vec3 actualMuzzleWorld,
            Vec3 serverOrigin,
            ScorpionBeamOriginMath.Vec3 actualAxis,
            double errorBlocks,
            double axisErrorDegrees
    ) {
        LAST_DEBUG = new DebugSample(
                true,
                entity.getId(),
                entity.getUUID().toString(),
                entity.getBeamStage().name(),
                entity.getServerAttackOrdinal(),
                entity.getServerAttackStartGameTime(),
                entity.tickCount,
                partialTick,
                accepted,
                actualMuzzleWorld,
                serverOrigin,
                actualAxis,
                errorBlocks,
                axisErrorDegrees
        );
    }

    /**
     * Resets the record only when it is already missing or belongs to this entity, compared by
     * UUID string, so clearing one scorpion keeps another's record.
     */
    private static void markDebugMissing(CrystalScorpionEntity entity) {
        DebugSample current = LAST_DEBUG;
        if (current.available() && !current.uuid().equals(entity.getUUID().toString())) {
            return;
        }
        LAST_DEBUG = DebugSample.missing();
    }

    /**
     * Null both when the model has no owner entry and when the owning entity has been collected.
     */
    private static CrystalScorpionEntity owner(ScorpionModel model) {
        WeakReference<CrystalScorpionEntity> reference = OWNERS.get(model);
        return reference == null ? null : reference.get();
    }

    /**
     * Writes the base rotations back only if the bones still hold the rotations this snapshot
     * applied; if animation or another pose has changed them, the bones are left as they are. The
     * bones must be in AIM_BONES order to match the snapshot.
     */
    private static void restoreIfStillApplied(GeoBone[] bones, ScorpionBeamPoseSnapshot snapshot) {
        if (bones == null) {
            return;
        }
        if (!snapshot.matchesApplied(rotations(bones))) {
            return;
        }
        ScorpionLegMath.Quaternion[] baseRotations = snapshot.baseRotations();
        for (int index = 0; index < bones.length; index++) {
            setRotation(bones[index], baseRotations[index]);
        }
    }

    /**
     * Throws on a count mismatch; in apply that exception is caught, which leads to clear and the
     * restore in the finally block.
     */
    private static void setRotations(GeoBone[] bones, ScorpionLegMath.Quaternion[] rotations) {
        if (bones == null || rotations == null || bones.length != rotations.length) {
            throw new IllegalArgumentException("beam bone/rotation count mismatch");
        }
        for (int index = 0; index < bones.length; index++) {
            setRotation(bones[index], rotations[index]);
        }
    }

    /**
     * Quietly skips bad input instead of throwing, since it runs inside a finally block where a
     * new exception would replace the one already in flight.
     */
    private static void restoreRotations(
            GeoBone[] bones,
            ScorpionLegMath.Quaternion[] rotations
    ) {
        if (bones == null || rotations == null || bones.length != rotations.length) {
            return;
        }
        for (int index = 0; index < bones.length; index++) {
            if (bones[index] != null && rotations[index] != null) {
                setRotation(bones[index], rotations[index]);
            }
        }
    }

    /**
     * Reads each bone's current rotation through the same Euler-to-quaternion conversion used for
     * the solver input.
     */
    private static ScorpionLegMath.Quaternion[] rotations(GeoBone[] bones) {
        ScorpionLegMath.Quaternion[] result = new ScorpionLegMath.Quaternion[bones.length];
        for (int index = 0; index < bones.length; index++) {
            result[index] = bonePose(bones[index]).rotation();
        }
        return result;
    }

    /**
     * Takes the rotations from firstTailIndex to the end; with nine entries and index 5 that is
     * four rotations, indices 5 to 8, turned into the other quaternion type and normalized.
     */
    private static ScorpionLegMath.Quaternion[] rotationsFromChain(
            ScorpionBeamOriginMath.BoneTransform[] baseChain,
            int firstTailIndex
    ) {
        ScorpionLegMath.Quaternion[] result = new ScorpionLegMath.Quaternion[baseChain.length - firstTailIndex];
        for (int index = 0; index < result.length; index++) {
            ScorpionBeamOriginMath.Quaternion rotation = baseChain[firstTailIndex + index].rotation();
            result[index] = new ScorpionLegMath.Quaternion(
                    rotation.w(),
                    rotation.x(),
                    rotation.y(),
                    rotation.z()
            ).normalized();
        }
        return result;
    }

    // Rebuilds the chain with the tail rotations round-tripped through float Euler angles,
    // matching what the bones actually store once applied.
    private static ScorpionBeamOriginMath.BoneTransform[] postFloatChain(
            ScorpionBeamOriginMath.BoneTransform[] baseChain,
            ScorpionLegMath.Quaternion[] appliedRotations,
            int firstTailIndex
    ) {
        if (baseChain == null || appliedRotations == null
                || baseChain.length - firstTailIndex != appliedRotations.length) {
            throw new IllegalArgumentException("beam chain/rotation count mismatch");
        }
        // clone gives a new array, so baseChain is not changed; only tail entries are replaced and
        // the parent entries keep their base transforms.
        ScorpionBeamOriginMath.BoneTransform[] result = baseChain.clone();
        for (int index = 0; index < appliedRotations.length; index++) {
            ScorpionLegMath.EulerZyx euler = appliedRotations[index].toEulerZyx();
            ScorpionLegMath.Quaternion quantized = ScorpionLegMath.Quaternion.fromEulerZyx(
                    (float) euler.rotX(),
                    (float) euler.rotY(),
                    (float) euler.rotZ()
            );
            result[firstTailIndex + index] = result[firstTailIndex + index]
                    .withRotation(common(quantized));
        }
        return result;
    }

    /**
     * Euclidean distance between two offsets, in blocks.
     */
    private static double offsetDistance(
            ScorpionBeamOriginMath.Offset left,
            ScorpionBeamOriginMath.Offset right
    ) {
        double x = left.x() - right.x();
        double y = left.y() - right.y();
        double z = left.z() - right.z();
        return Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Copies a vector between the two math helpers' types, component by component.
     */
    private static ScorpionBeamOriginMath.Vec3 common(ScorpionLegMath.Vec3 vector) {
        return new ScorpionBeamOriginMath.Vec3(vector.x(), vector.y(), vector.z());
    }

    /**
     * Also normalizes, so rotations passed to the beam math have unit length.
     */
    private static ScorpionBeamOriginMath.Quaternion common(ScorpionLegMath.Quaternion rotation) {
        return new ScorpionBeamOriginMath.Quaternion(
                rotation.w(),
                rotation.x(),
                rotation.y(),
                rotation.z()
        ).normalized();
    }

    /**
     * Builds one transform per bone in array order from its pivot, position, rotation and scale,
     * all read live from the bone.
     */
    private static ScorpionBeamOriginMath.BoneTransform[] commonBoneTransforms(GeoBone[] bones) {
        ScorpionBeamOriginMath.BoneTransform[] result = new ScorpionBeamOriginMath.BoneTransform[bones.length];
        for (int index = 0; index < bones.length; index++) {
            GeoBone bone = bones[index];
            ScorpionLegMath.BonePose pose = bonePose(bone);
            result[index] = new ScorpionBeamOriginMath.BoneTransform(
                    common(pivot(bone)),
                    common(pose.position()),
                    common(pose.rotation()),
                    common(pose.scale())
            );
        }
        return result;
    }

    /**
     * The three stages in which the tail is aimed; any other stage, or null, means no pose.
     */
    private static boolean beamPoseStage(ScorpionBeamController.Stage stage) {
        return stage == ScorpionBeamController.Stage.AIM
                || stage == ScorpionBeamController.Stage.CHARGE
                || stage == ScorpionBeamController.Stage.FIRE;
    }

    /**
     * All or nothing: one missing bone makes the whole lookup null.
     */
    private static GeoBone[] bones(ScorpionModel model, String[] names) {
        GeoBone[] result = new GeoBone[names.length];
        for (int index = 0; index < names.length; index++) {
            result[index] = model.getBone(names[index]).orElse(null);
            if (result[index] == null) {
                return null;
            }
        }
        return result;
    }

    // Bone X position is negated to convert into the model-space convention used by the math helpers.
    private static ScorpionLegMath.BonePose bonePose(GeoBone bone) {
        return new ScorpionLegMath.BonePose(
                new ScorpionLegMath.Vec3(
                        -bone.getPosX(),
                        bone.getPosY(),
                        bone.getPosZ()
                ),
                ScorpionLegMath.Quaternion.fromEulerZyx(
                        bone.getRotX(),
                        bone.getRotY(),
                        bone.getRotZ()
                ),
                new ScorpionLegMath.Vec3(
                        bone.getScaleX(),
                        bone.getScaleY(),
                        bone.getScaleZ()
                )
        );
    }

    /**
     * Pivot is passed through unchanged, unlike the position in bonePose.
     */
    private static ScorpionLegMath.Vec3 pivot(GeoBone bone) {
        return new ScorpionLegMath.Vec3(bone.getPivotX(), bone.getPivotY(), bone.getPivotZ());
    }

    private static ScorpionLegMath.Quaternion chainRotation(GeoBone[] bones) {
        ScorpionLegMath.Quaternion result = ScorpionLegMath.Quaternion.identity();
        for (GeoBone bone : bones) {
            result = result.multiply(bonePose(bone).rotation()).normalized();
        }
        return result;
    }

    private static ScorpionLegMath.Transform chainTransform(GeoBone[] bones) {
        ScorpionLegMath.Transform result = ScorpionLegMath.Transform.identity();
        for (GeoBone bone : bones) {
            result = result.compose(ScorpionLegMath.boneTransform(pivot(bone), bonePose(bone)));
        }
        return result;
    }

    /**
     * Narrows the ZYX Euler angles to float; postFloatChain repeats this rounding so acceptance is
     * judged on the stored values.
     */
    private static void setRotation(GeoBone bone, ScorpionLegMath.Quaternion rotation) {
        ScorpionLegMath.EulerZyx euler = rotation.toEulerZyx();
        bone.setRotX((float) euler.rotX());
        bone.setRotY((float) euler.rotY());
        bone.setRotZ((float) euler.rotZ());
    }

    /**
     * One accepted solve for an entity; worldDelta is the drawn muzzle offset minus the synced
     * origin offset.
     */
    private record Sample(
            ScorpionLegMath.Vec3 worldDelta,
            ScorpionLegMath.Vec3 targetDirection,
            double solverErrorBlocks,
            double axisErrorRadians,
            boolean accepted
    ) {
    }

    /**
     * One apply attempt as written to JSON; the epoch fields come from the entity's server attack
     * ordinal and start game time.
     */
    private record DebugSample(
            boolean available,
            int entityId,
            String uuid,
            String stage,
            int epochOrdinal,
            long epochStartGameTime,
            int entityTick,
            float partialTick,
            boolean solveAccepted,
            Vec3 actualMuzzleWorld,
            Vec3 serverOrigin,
            ScorpionBeamOriginMath.Vec3 actualAxis,
            double errorBlocks,
            double axisErrorDegrees
    ) {
        /**
         * Sentinel record: -1 ids and times, stage "IDLE", and null vectors that become JSON null.
         */
        private static DebugSample missing() {
            return new DebugSample(
                    false,
                    -1,
                    "",
                    "IDLE",
                    -1,
                    -1L,
                    -1,
                    0.0F,
                    false,
                    null,
                    null,
                    null,
                    -1.0,
                    -1.0
            );
        }

        /**
         * Built by string concatenation with a fixed key order; worldDelta is worked out from the
         * two world vectors here instead of being stored.
         */
        private String toJson() {
            return "{"
                    + "\"available\":" + available
                    + ",\"entityId\":" + entityId
                    + ",\"uuid\":\"" + uuid + "\""
                    + ",\"stage\":\"" + stage + "\""
                    + ",\"epochOrdinal\":" + epochOrdinal
                    + ",\"epochStartGameTime\":" + epochStartGameTime
                    + ",\"entityTick\":" + entityTick
                    + ",\"partialTick\":" + partialTick
                    + ",\"solveAccepted\":" + solveAccepted
                    + ",\"actualMuzzleWorld\":" + vectorJson(actualMuzzleWorld)
                    + ",\"serverOrigin\":" + vectorJson(serverOrigin)
                    + ",\"worldDelta\":" + deltaJson(actualMuzzleWorld, serverOrigin)
                    + ",\"actualAxisModel\":" + commonVectorJson(actualAxis)
                    + ",\"errorBlocks\":" + finiteOrSentinel(errorBlocks)
                    + ",\"axisErrorDegrees\":" + finiteOrSentinel(axisErrorDegrees)
                    + "}";
        }

        private static String vectorJson(Vec3 vector) {
            return vector == null
                    ? "null"
                    : "["
                            + finiteOrSentinel(vector.x) + ","
                            + finiteOrSentinel(vector.y) + ","
                            + finiteOrSentinel(vector.z) + "]";
        }

        /**
         * Null when either vector is missing; actual (10.5, 5, 3) and origin (10, 5, 3) give
         * [0.5,0.0,0.0].
         */
        private static String deltaJson(Vec3 actual, Vec3 origin) {
            return actual == null || origin == null
                    ? "null"
                    : "["
                            + finiteOrSentinel(actual.x - origin.x) + ","
                            + finiteOrSentinel(actual.y - origin.y) + ","
                            + finiteOrSentinel(actual.z - origin.z) + "]";
        }

        private static String commonVectorJson(ScorpionBeamOriginMath.Vec3 vector) {
            return vector == null
                    ? "null"
                    : "["
                            + finiteOrSentinel(vector.x()) + ","
                            + finiteOrSentinel(vector.y()) + ","
                            + finiteOrSentinel(vector.z()) + "]";
        }

        /**
         * NaN and infinity become -1.0, since JSON has no literal for them; missing() also uses
         * -1.0, so -1 can mean either case.
         */
        private static double finiteOrSentinel(double value) {
            return Double.isFinite(value) ? value : -1.0;
        }
    }
}
