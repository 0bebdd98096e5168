/*
 * Keeps, for each model and scorpion entity, the bone pose the animation processor produced on the
 * previous frame, and cross-fades from it over four game ticks when the visual animation key
 * changes. The render path calls beforeAnimation before the processor runs and
 * afterAnimationProcessing after it. The first puts back the entity's last captured pose on a
 * shared model when another entity or a new frame comes in. The second captures the fresh pose,
 * decides whether a transition starts, and writes the blended pose back. Both maps are guarded by
 * one lock and keyed weakly.
 */
package com.quarevik.client;

import com.quarevik.client.combat.ClientAttackEpochMath;
import com.quarevik.client.massmotion.AuthoredRootMotionPolicy;
import com.quarevik.entity.CrystalScorpionEntity;
import com.quarevik.entity.ScorpionAnim;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import software.bernie.geckolib.cache.object.GeoBone;

/** Blends the authored bone pose across switches of the scorpion's visual animation. */
public final class ScorpionAuthoredPoseTransition {
    /**
     * Guards both STATES and LAST_POSE_OWNERS; every read and write of either map happens inside
     * this lock.
     */
    private static final Object STATE_LOCK = new Object();
    /**
     * Squared threshold, so a jump of more than 4 units between frames counts as a teleport;
     * moving from (0,0,0) to (3,0,3) gives 18 > 16 and resets any blend.
     */
    private static final double TELEPORT_DISTANCE_SQUARED = 16.0D;
    /**
     * One model instance can be shared by many entities, so state is keyed first by model and then
     * by entity.
     */
    private static final Map<ScorpionModel, WeakHashMap<CrystalScorpionEntity, State>> STATES = new WeakHashMap<>();
    /**
     * Entity whose pose was last written onto each model, held weakly.
     */
    private static final Map<ScorpionModel, WeakReference<CrystalScorpionEntity>> LAST_POSE_OWNERS = new WeakHashMap<>();

    private ScorpionAuthoredPoseTransition() {
    }

    /**
     * Restores the entity's last authored pose onto the shared bones unless this is a repeat call
     * for the same entity, tick and partial tick.
     */
    public static void beforeAnimation(ScorpionModel model, CrystalScorpionEntity entity, float partialTicks) {
        if (model == null || entity == null) {
            return;
        }
        synchronized (STATE_LOCK) {
            WeakHashMap<CrystalScorpionEntity, State> byEntity = STATES.get(model);
            State state = byEntity == null ? null : byEntity.get(entity);
            WeakReference<CrystalScorpionEntity> ownerReference = LAST_POSE_OWNERS.get(model);
            CrystalScorpionEntity currentOwner = ownerReference == null ? null : ownerReference.get();
            // A previous owner that has been collected counts as no change.
            boolean ownerChanged = currentOwner != null && currentOwner != entity;
            // Owner change is checked separately above, so true is passed for sameModelOwner. This
            // is a repeat only when both the tick and the partial tick match the last processed
            // ones.
            boolean sameProcessorInvocation = state != null && !ownerChanged
                    && !shouldRestoreIncoming(
                    state.lastProcessedTick, state.lastProcessedPartial, entity.tickCount, partialTicks, true);
            if (!sameProcessorInvocation && state != null && state.incomingPose != null) {
                state.incomingPose.apply(model); // Restore the last captured authored pose.
            }
            // The entity is recorded as owner whether or not a pose was restored.
            LAST_POSE_OWNERS.put(model, new WeakReference<>(entity));
        }
    }

    /**
     * Must run after the processor has posed the bones, since it captures what is on the model
     * now. It then stores per-entity state for the next frame.
     */
    public static void afterAnimationProcessing(ScorpionModel model, CrystalScorpionEntity entity, float partialTicks,
                                                boolean movementSelectsIdle) {
        if (model == null || entity == null || entity.level() == null) {
            return;
        }
        ClientAttackEpochMath.Frame projected = project(entity, partialTicks, movementSelectsIdle);
        VisualKey key = visualKey(projected, entity, movementSelectsIdle);
        // Emergence uses a fixed action id for root-motion stripping, because its key carries IDLE
        // as the animation.
        Pose authored = Pose.capture(model,
                key.emergence() ? "animation.codex_crystal_scorpion.emergence" : key.animation().id());
        long gameTime = entity.level().getGameTime();
        double x = entity.getX();
        double y = entity.getY();
        double z = entity.getZ();
        synchronized (STATE_LOCK) {
            WeakHashMap<CrystalScorpionEntity, State> byEntity =
                    STATES.computeIfAbsent(model, ignored -> new WeakHashMap<>());
            State state = byEntity.computeIfAbsent(entity, ignored -> new State());
            // The first frame for an entity has nothing to blend from.
            boolean firstObservation = state.incomingPose == null || state.visualKey == null;
            boolean levelChanged = state.level != null && state.level != entity.level();
            boolean teleported = state.hasPosition
                    && distanceSquared(state.x, state.y, state.z, x, y, z) > TELEPORT_DISTANCE_SQUARED;
            boolean timeRewound = state.lastGameTime != Long.MIN_VALUE && gameTime < state.lastGameTime;
            // On any discontinuity the blend is dropped and the freshly processed pose is left on
            // the model as is.
            if (firstObservation || levelChanged || teleported || timeRewound) {
                state.transitionFrom = null;
                state.transitionStartGameTime = Long.MIN_VALUE;
                state.transitioning = false;
            } else if (!key.equals(state.visualKey)) {
                state.transitionFrom = state.incomingPose;
                state.transitionStartGameTime = gameTime;
                state.transitioning = state.transitionFrom != null;
            }
            if (state.transitioning && state.transitionFrom != null) {
                int elapsedTicks = elapsedTicks(state.transitionStartGameTime, gameTime);
                double alpha = ScorpionMotionMath.poseTransitionAlpha(elapsedTicks, partialTicks, false);
                Pose.blend(state.transitionFrom, authored, alpha).apply(model);
                // The frame at which four ticks have elapsed still applies a blend, and only
                // afterwards is the transition cleared.
                if (elapsedTicks >= 4) {
                    state.transitionFrom = null;
                    state.transitionStartGameTime = Long.MIN_VALUE;
                    state.transitioning = false;
                }
            }
            // The unblended authored pose is stored, so beforeAnimation and later transitions
            // start from processor output.
            state.incomingPose = authored;
            state.visualKey = key;
            state.level = entity.level();
            state.x = x;
            state.y = y;
            state.z = z;
            state.hasPosition = true;
            state.lastGameTime = gameTime;
            state.lastProcessedTick = entity.tickCount;
            state.lastProcessedPartial = partialTicks;
            LAST_POSE_OWNERS.put(model, new WeakReference<>(entity));
        }
    }

    /**
     * Returns true when the owner differs or either frame coordinate differs. For example, last
     * (10, 0.5f) against current (10, 0.5f) gives false, and (10, 0.75f) gives true. The initial
     * Integer.MIN_VALUE tick makes the first comparison return true.
     */
    static boolean shouldRestoreIncoming(int lastProcessedTick, float lastProcessedPartial,
                                         int currentTick, float currentPartial, boolean sameModelOwner) {
        if (!sameModelOwner) {
            return true;
        }
        return lastProcessedTick != currentTick || Float.compare(lastProcessedPartial, currentPartial) != 0;
    }

    /**
     * Removes the entity from every model's state map, and drops owner entries whose reference is
     * null or points to this entity.
     */
    public static void clear(CrystalScorpionEntity entity) {
        if (entity == null) {
            return;
        }
        synchronized (STATE_LOCK) {
            STATES.values().forEach(byEntity -> byEntity.remove(entity));
            LAST_POSE_OWNERS.entrySet().removeIf(entry -> {
                WeakReference<CrystalScorpionEntity> reference = entry.getValue();
                return reference == null || reference.get() == entity;
            });
        }
    }

    private static ClientAttackEpochMath.Frame project(CrystalScorpionEntity entity, float partialTicks,
                                                       boolean movementSelectsIdle) {
        return ClientAttackEpochMath.sample(
                entity.getServerAttackOrdinal(), entity.getServerAttackStartGameTime(),
                entity.level().getGameTime(), partialTicks, entity.isInCombatSynced(), movementSelectsIdle);
    }

    /**
     * Emergence overrides everything. An active epoch action is keyed by its epoch as well as its
     * animation, so the same animation in a new epoch is a key change. Anything else uses the idle
     * epoch with the fallback animation.
     */
    private static VisualKey visualKey(ClientAttackEpochMath.Frame projected, CrystalScorpionEntity entity,
                                       boolean movementSelectsIdle) {
        if (entity.isEmerging()) {
            return new VisualKey(ClientAttackEpochMath.Epoch.idle(), ScorpionAnim.IDLE, true);
        }
        if (projected.active() && projected.animation().isEpochAction()) {
            return new VisualKey(projected.epoch(), projected.animation(), false);
        }
        ClientAttackEpochMath.Frame fallback =
                ClientAttackEpochMath.fallback(entity.isInCombatSynced(), movementSelectsIdle);
        return new VisualKey(ClientAttackEpochMath.Epoch.idle(), fallback.animation(), false);
    }

    /**
     * Clamped to 0..4. For example, start 100 and now 103 gives 3, now 110 gives 4, and an unset
     * start or now at or before the start gives 0.
     */
    private static int elapsedTicks(long startGameTime, long gameTime) {
        if (startGameTime == Long.MIN_VALUE || gameTime <= startGameTime) {
            return 0;
        }
        long delta = gameTime - startGameTime;
        return (int) Math.min(4L, delta);
    }

    private static double distanceSquared(double x1, double y1, double z1, double x2, double y2, double z2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double dz = z2 - z1;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Record equality decides whether a transition starts. A null epoch or animation is rejected
     * at construction.
     */
    private record VisualKey(ClientAttackEpochMath.Epoch epoch, ScorpionAnim animation, boolean emergence) {
        private VisualKey {
            if (epoch == null || animation == null) {
                throw new NullPointerException("visual key");
            }
        }
    }

    /**
     * Immutable snapshot of bone transforms, keyed by bone name.
     */
    private static final class Pose {
        private final Map<String, BonePose> bones;

        private Pose(Map<String, BonePose> bones) {
            this.bones = Map.copyOf(bones);
        }

        /**
         * Reads every registered bone. The root translation is then passed through the root-motion
         * policy for the given action id before being stored.
         */
        private static Pose capture(ScorpionModel model, String actionId) {
            Map<String, BonePose> captured = new LinkedHashMap<>();
            for (GeoBone bone : model.getAnimationProcessor().getRegisteredBones()) {
                captured.put(bone.getName(), BonePose.capture(bone));
            }
            BonePose root = captured.get("root");
            if (root != null) {
                AuthoredRootMotionPolicy.RootTranslation stripped = AuthoredRootMotionPolicy.strip(
                        actionId, new AuthoredRootMotionPolicy.RootTranslation(root.posX(), root.posY(), root.posZ()));
                captured.put("root", new BonePose(stripped.x(), stripped.y(), stripped.z(),
                        root.rotation(), root.scaleX(), root.scaleY(), root.scaleZ()));
            }
            return new Pose(captured);
        }

        /**
         * Target bones are blended where the source has them and copied where it does not.
         */
        private static Pose blend(Pose from, Pose to, double amount) {
            Map<String, BonePose> blended = new LinkedHashMap<>();
            for (Map.Entry<String, BonePose> entry : to.bones.entrySet()) {
                BonePose source = from.bones.get(entry.getKey());
                blended.put(entry.getKey(), source == null
                        ? entry.getValue()
                        : BonePose.blend(source, entry.getValue(), amount));
            }
            // Keep bones that only the source pose has.
            for (Map.Entry<String, BonePose> entry : from.bones.entrySet()) {
                blended.putIfAbsent(entry.getKey(), entry.getValue());
            }
            return new Pose(blended);
        }

        /**
         * Bones with no entry in this pose are left untouched.
         */
        private void apply(ScorpionModel model) {
            for (GeoBone bone : model.getAnimationProcessor().getRegisteredBones()) {
                BonePose pose = bones.get(bone.getName());
                if (pose != null) {
                    pose.apply(bone);
                }
            }
        }
    }

    /**
     * Per model-and-entity state. The MIN_VALUE and NaN initial values mark fields not yet set.
     */
    private static final class State {
        private Pose incomingPose;
        private Pose transitionFrom;
        private VisualKey visualKey;
        private long transitionStartGameTime = Long.MIN_VALUE;
        private long lastGameTime = Long.MIN_VALUE;
        /**
         * Compared only by identity against entity.level().
         */
        private Object level;
        private double x;
        private double y;
        private double z;
        private boolean hasPosition;
        private boolean transitioning;
        private int lastProcessedTick = Integer.MIN_VALUE;
        private float lastProcessedPartial = Float.NaN;
    }

    /**
     * Rotation is held as a quaternion so that blending can slerp instead of interpolating Euler
     * angles.
     */
    private record BonePose(
            double posX,
            double posY,
            double posZ,
            ScorpionLegMath.Quaternion rotation,
            double scaleX,
            double scaleY,
            double scaleZ) {
        /**
         * Throws IllegalArgumentException for a null or non-finite rotation; this propagates out
         * of capture and blend.
         */
        private BonePose {
            if (rotation == null || !rotation.isFinite()) {
                throw new IllegalArgumentException("bone rotation must be finite");
            }
        }

        private static BonePose capture(GeoBone bone) {
            return new BonePose(
                    bone.getPosX(),
                    bone.getPosY(),
                    bone.getPosZ(),
                    ScorpionLegMath.Quaternion.fromEulerZyx(
                            bone.getRotX(), bone.getRotY(), bone.getRotZ()),
                    bone.getScaleX(),
                    bone.getScaleY(),
                    bone.getScaleZ());
        }

        private static BonePose blend(BonePose from, BonePose to, double amount) {
            // Amount is clamped first, so 1.3 behaves as 1 and -0.2 as 0.
            double t = Math.max(0.0D, Math.min(1.0D, amount));
            return new BonePose(
                    lerp(from.posX, to.posX, t),
                    lerp(from.posY, to.posY, t),
                    lerp(from.posZ, to.posZ, t),
                    from.rotation.slerp(to.rotation, t),
                    lerp(from.scaleX, to.scaleX, t),
                    lerp(from.scaleY, to.scaleY, t),
                    lerp(from.scaleZ, to.scaleZ, t));
        }

        /**
         * Converts the rotation back to ZYX Euler angles and narrows every value to float for the
         * bone setters.
         */
        private void apply(GeoBone bone) {
            bone.setPosX((float) posX);
            bone.setPosY((float) posY);
            bone.setPosZ((float) posZ);
            ScorpionLegMath.EulerZyx euler = rotation.toEulerZyx();
            bone.setRotX((float) euler.rotX());
            bone.setRotY((float) euler.rotY());
            bone.setRotZ((float) euler.rotZ());
            bone.setScaleX((float) scaleX);
            bone.setScaleY((float) scaleY);
            bone.setScaleZ((float) scaleZ);
        }

        /**
         * For example, from 2 to 6 with amount 0.25 gives 2 + 4 × 0.25 = 3.
         */
        private static double lerp(double from, double to, double amount) {
            return from + (to - from) * amount;
        }
    }
}
