/*
 * Server-side combat host for the crystal scorpion. The combat controller calls it to decide
 * whether an attack or action is cancelled, to find targets for each beat, and to apply damage,
 * grabs and throws. It also steers the body yaw and root motion each tick, and it publishes
 * sounds, visual effects, knockback, eruptions and mortar launches. State is shared between calls.
 * The apply methods record the last beat application and its shield flags, and publishBeat reads
 * them straight after. actionYaw, the aim lock and the facing tick are set by
 * acquireActionMovement, advanced by the refresh calls and cleared by releaseActionMovement. The
 * grab lease and attachment live on the scorpion and are read and driven from here. The public
 * static reach tests and knockback helpers need no host instance.
 */
package com.quarevik.entity;

import com.quarevik.combat.CrystalScorpionCombatController;
import com.quarevik.combat.GrabLease;
import com.quarevik.combat.ScorpionBeamController;
import com.quarevik.combat.ScorpionBeamMath;
import com.quarevik.combat.ScorpionBeamMovementPolicy;
import com.quarevik.combat.ScorpionBeamOriginMath;
import com.quarevik.combat.ScorpionContactTracks;
import com.quarevik.combat.ScorpionMotionTracks;
import com.quarevik.combat.ScorpionPhaseState;
import com.quarevik.combat.ScorpionRoarMath;
import com.quarevik.combat.ScorpionRootMotion;
import com.quarevik.combat.ScorpionSoundscape;
import com.quarevik.combat.ServerAttackRuntime;
import com.quarevik.combat.ServerDamageEffects;
import com.quarevik.forge.network.Packets;
import com.quarevik.network.CrystalVfxPayload;
import com.quarevik.registry.ModAttachments;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class CrystalScorpionCombatHost implements CrystalScorpionCombatController.Host<LivingEntity> {
    private static final double SCALE_RATIO = 0.6666666666666666;
    /**
     * Half-extents added to the scorpion's box on x/z and on y to form the coarse melee volume in
     * the contact-kind canReachTarget. A target must also pass the forward-arc test.
     */
    private static final double HIT_VOLUME_HORIZONTAL = 5.333333333333333;
    private static final double HIT_VOLUME_VERTICAL = 2.6666666666666665;

    /** Forward and lateral reach of the melee arc, per weapon. */
    private static final double TAIL_FORWARD_REACH = 8.0;
    private static final double TAIL_LATERAL_REACH = 4.0;
    /**
     * Claw reach is shorter forward than the tail's but more than half again as wide sideways, so
     * claws favour targets off to either flank.
     */
    private static final double CLAW_FORWARD_REACH = 6.666666666666666;
    private static final double CLAW_LATERAL_REACH = 6.0;
    /** Targets closer than this along the forward axis are not in the arc. */
    private static final double MIN_FORWARD_REACH = 2.6666667461395264;

    /** Allowed height difference between the target's feet and the scorpion's feet. */
    private static final double VERTICAL_BAND_BELOW = 1.25;
    private static final double VERTICAL_BAND_ABOVE = 1.5;

    /** Charge impulse, scaled down by the target's knockback resistance. */
    private static final double CHARGE_HORIZONTAL_KNOCKBACK = 1.45;
    private static final double CHARGE_VERTICAL_KNOCKBACK = 0.42;

    /**
     * Melee contact is a committed swipe, not a perpetual lock.  Aim at a short
     * velocity-based prediction, then freeze it for two ticks before the hitbox
     * can appear.
     */
    private static final int MELEE_AIM_LEAD_TICKS = 2;
    /**
     * Caps the velocity lead. A target moving 0.4 blocks per tick leads by 0.4 * 2 = 0.8 blocks,
     * which is scaled back to 0.5 along the same direction.
     */
    private static final double MELEE_AIM_MAX_LEAD_BLOCKS = 0.5;
    private static final int MELEE_AIM_LOCK_TICKS = 2;
    /**
     * Degrees per facing update, passed to Mth.approachDegrees. P2 applies in the FRENZIED phase,
     * P1 otherwise. DIRECTIONAL_AIM_RATE overrides both while a directional dash heading is set.
     */
    private static final float P1_MELEE_AIM_RATE = 8.0f;
    private static final float P2_MELEE_AIM_RATE = 10.0f;
    private static final float DIRECTIONAL_AIM_RATE = 12.0f;

    private final CrystalScorpionEntity scorpion;
    /**
     * Written by every apply method and read by publishBeat in the same beat. They only describe
     * the most recent application.
     */
    private boolean lastHitShieldBlocked;
    private boolean lastHitShieldShattered;
    /**
     * Null after a grab acquire or before any beat. publishBeat then publishes no beat VFX.
     */
    private ServerDamageEffects.BeatApplication lastBeatApplication;
    /**
     * Heading written to body, head and yaw while actionFacingOwned is true. The beam solve also
     * writes it, and charge knockback uses it as the push direction.
     */
    private float actionYaw;
    private boolean actionFacingOwned;
    // Index of the beat whose aim has already been taken; -1 when none is locked.
    private int lockedAimBeatIndex = -1;
    /** Game time of the last melee facing update, so the turn runs at most once per tick. */
    private long lastFacingUpdateGameTime = Long.MIN_VALUE;
    /**
     * Rate-limits server sounds per channel (ATTACK or LIFECYCLE) by server tick.
     */
    private final ScorpionSoundscape.TickGate serverEffectGate = ScorpionSoundscape.newTickGate();
    /**
     * Records which beats of an attack, keyed by animation and attack start time, already
     * committed. This keeps the contact sound to one per beat and lets miss cues skip beats that
     * landed.
     */
    private final ScorpionSoundscape.BeatLedger soundBeatLedger = new ScorpionSoundscape.BeatLedger();
    private final PrimaryVoiceGate primaryVoiceGate = new PrimaryVoiceGate();
    // Last target position sample used to estimate its velocity for eruptions.
    private UUID lastEruptionTargetId;
    private Vec3 lastEruptionTargetPosition;
    /**
     * MIN_VALUE means no sample yet. It also makes the later gameTime > check fail-safe.
     */
    private long lastEruptionSampleTick = Long.MIN_VALUE;

    /**
     * One host per scorpion. Every query and effect goes through this entity.
     */
    public CrystalScorpionCombatHost(CrystalScorpionEntity scorpion) {
        this.scorpion = scorpion;
    }

    /**
     * Effects and damage paths below assume the server; this reports it to the controller.
     */
    @Override public boolean isServerSide() { return !scorpion.level().isClientSide; }

    @Override
    public boolean shouldCancelAttack() {
        // Attacks stop as soon as the scorpion has no target or its target has died.
        LivingEntity target = scorpion.getTarget();
        return target == null || !target.isAlive();
    }

    @Override
    public boolean shouldCancelAction(ScorpionAnim action) {
        // A missing action is always treated as cancelled.
        if (action == null) return true;
        if (action == ScorpionAnim.GRAB_HOLD || action == ScorpionAnim.GRAB_SLAM
            || action == ScorpionAnim.GRAB_THROW) {
            LivingEntity held = heldTarget();
            // Each call advances the lease with the current hold conditions (target alive,
            // clearance kept). A release on this tick cancels the action.
            GrabLease.TickResult leaseTick = scorpion.getGrabLease().tickAt(scorpion.level().getGameTime(),
                held != null && held.isAlive(), held != null && hasGrabClearance(held));
            if (leaseTick.released()) return true;
            // The lease has ended without releasing this tick. Only slam and throw may continue
            // past that, and only for their own release kind.
            if (!scorpion.getGrabLease().isHolding()) {
                ServerAttackRuntime.Snapshot snapshot = scorpion.getServerAttackSnapshot();
                GrabLease.ReleaseReason reason = scorpion.getGrabLease().releaseReason();
                // GRAB_HOLD maps to NONE, so a hold whose lease has ended always cancels.
                GrabLease.ReleaseReason expected = action == ScorpionAnim.GRAB_SLAM
                    ? GrabLease.ReleaseReason.SLAM_CONSUME
                    : action == ScorpionAnim.GRAB_THROW
                        ? GrabLease.ReleaseReason.THROW_RELEASE
                        : GrabLease.ReleaseReason.NONE;
                // The release only continues the action when it was the expected
                // one and was made by this action's own epoch.
                boolean sameEpoch = snapshot.active() && snapshot.animation() == action
                    && snapshot.attackInstanceId() != null
                    && snapshot.attackInstanceId().equals(scorpion.getGrabLease().actionEpoch());
                // Example: GRAB_THROW with reason THROW_RELEASE while the snapshot shows
                // GRAB_THROW active with the lease's epoch gives false, so the throw plays out.
                // Any other reason, or a stale epoch, cancels it.
                return expected == GrabLease.ReleaseReason.NONE || reason != expected || !sameEpoch;
            }
        } else if (action.requiresTarget() && shouldCancelAttack()) {
            return true;
        }
        return false;
    }

    @Override
    public void syncAttackState(ServerAttackRuntime.Snapshot snapshot) {
        // Pushes the attack ordinal and its start time to the entity's synced state.
        scorpion.setServerAttackSyncedState(snapshot.ordinal(), snapshot.startGameTime());
    }

    @Override
    public void syncActionState(ServerAttackRuntime.Snapshot snapshot) {
        // Actions use the same synced slot as attacks.
        syncAttackState(snapshot);
    }

    /**
     * Both clocks read the level game time, so tick counts and game times compared elsewhere are
     * on one scale.
     */
    @Override public long serverTickCount() { return scorpion.level().getGameTime(); }

    @Override public long serverGameTime() { return scorpion.level().getGameTime(); }

    @Override
    public Collection<CrystalScorpionCombatController.Target<LivingEntity>> queryHitTargets(
            ScorpionAnim animation) {
        // A null animation maps to NONE. The reach test rejects NONE, so the result is an empty
        // list.
        ScorpionAnim.ContactKind contact = animation == null
            ? ScorpionAnim.ContactKind.NONE
            : contactFor(animation.kind());
        return queryHitTargets(animation, contact);
    }

    @Override
    public Collection<CrystalScorpionCombatController.Target<LivingEntity>> queryHitTargets(
            ScorpionAnim animation, ScorpionAnim.Beat beat) {
        // While the lease holds during slam or throw, the held entity is the only victim and
        // geometry is not consulted.
        if ((animation == ScorpionAnim.GRAB_SLAM || animation == ScorpionAnim.GRAB_THROW)
            && scorpion.getGrabLease().isHolding()) {
            LivingEntity held = heldTarget();
            if (held != null && held.isAlive()) {
                return List.of(new CrystalScorpionCombatController.Target<>(held.getUUID(), held));
            }
        }
        // Without both an animation and a beat there is nothing to test.
        if (animation == null || beat == null) return List.of();
        // Each victim becomes a controller target keyed by its UUID.
        return ScorpionCombatGeometry.victims(scorpion, animation, beat).stream()
            .map(target -> new CrystalScorpionCombatController.Target<>(target.getUUID(), target)).toList();
    }

    private Collection<CrystalScorpionCombatController.Target<LivingEntity>> queryHitTargets(
            ScorpionAnim animation, ScorpionAnim.ContactKind contact) {
        if (animation == ScorpionAnim.TAIL_SWEEP && contact == ScorpionAnim.ContactKind.TAIL) {
            // The tail sweep uses the victim test of its own sweep beat.
            ScorpionAnim.Beat sweep = animation.beats().stream()
                .filter(candidate -> candidate.contact() == ScorpionAnim.ContactKind.TAIL
                    && candidate.resolution() == ScorpionAnim.BeatResolution.TAIL_EROSION
                    && candidate.attackPoint() == ScorpionAnim.AttackPoint.TAIL_SWEEP)
                .findFirst()
                .orElse(null);
            // An animation with no matching sweep beat hits nobody through this path.
            if (sweep == null) return List.of();
            return ScorpionCombatGeometry.victims(scorpion, animation, sweep).stream()
                .map(candidate -> new CrystalScorpionCombatController.Target<>(candidate.getUUID(), candidate))
                .toList();
        }
        // Every other contact kind tests only the current target against the box-and-arc reach
        // rule.
        LivingEntity target = scorpion.getTarget();
        if (!canReachTarget(scorpion, target, contact)) return List.of();
        return List.of(new CrystalScorpionCombatController.Target<>(target.getUUID(), target));
    }

    /**
     * Tail hits apply a single erosion stack. The shattered flag is cleared because this path
     * reports only whether a shield blocked.
     */
    @Override
    public boolean applyTailHit(LivingEntity target, long gameTime) {
        var result = ServerDamageEffects.applyTailDetailed(scorpion, target,
            ModAttachments.CRYSTAL_EROSION.get(), gameTime, 1);
        lastHitShieldBlocked = result.shieldBlocked();
        lastHitShieldShattered = false;
        return result.processed();
    }

    @Override
    public boolean applyClawShatter(LivingEntity target, long gameTime) {
        // Claw sweeps can both be blocked and shatter the shield, so both flags come from the
        // result.
        var result = ServerDamageEffects.applyClawSweepDetailed(scorpion, target,
            ModAttachments.CRYSTAL_EROSION.get(), gameTime);
        lastHitShieldBlocked = result.shieldBlocked();
        lastHitShieldShattered = result.shieldShattered();
        return result.processed();
    }

    @Override
    public boolean applyPhysicalHit(LivingEntity target, long gameTime) {
        // Plain doHurtTarget owns the vanilla damage rules for this contact.
        if (target == null || !target.isAlive() || target.isDeadOrDying()) return false;
        // Reports whether the vanilla attack landed.
        return scorpion.doHurtTarget(target);
    }

    @Override
    public boolean applyBeat(LivingEntity target, ScorpionAnim.Beat beat, long gameTime, int elapsedTick, UUID actionEpoch) {
        if (beat == null || target == null || !target.isAlive()) return false;
        if (beat.resolution() == ScorpionAnim.BeatResolution.GRAB_ACQUIRE) {
            // Cleared so the following publishBeat skips beat VFX for an acquire.
            lastBeatApplication = null;
            // The lease checks its own rules for this scorpion, target, epoch and tick, given
            // whether the grab destination is currently clear.
            boolean acquired = scorpion.getGrabLease().tryAcquire(scorpion.getUUID(), target.getUUID(),
                actionEpoch, elapsedTick, gameTime, hasGrabClearance(target));
            // If the lease was won but the attachment could not take the target, the lease is
            // released again. Lease and attachment then never disagree about holding.
            if (acquired && !scorpion.getGrabAttachment().acquire(target)) {
                scorpion.getGrabLease().release(GrabLease.ReleaseReason.NO_CLEARANCE);
                return false;
            }
            return acquired;
        }
        if (beat.contact() == ScorpionAnim.ContactKind.GRAB
            && (beat.resolution() == ScorpionAnim.BeatResolution.PHYSICAL_ONLY
                || beat.resolution() == ScorpionAnim.BeatResolution.CLAW_SHATTER
                || beat.resolution() == ScorpionAnim.BeatResolution.THROW_RELEASE)) {
            // The target must be the one held under this exact action epoch. The second check
            // repeats the holding and target test directly on the lease.
            if (!matchesHeldLease(target, actionEpoch)) return false;
            if (!scorpion.getGrabLease().isHolding()
                || !scorpion.getGrabLease().targetId().equals(target.getUUID())) return false;
            lastBeatApplication = ServerDamageEffects.applyBeatDetailed(scorpion, target,
                ModAttachments.CRYSTAL_EROSION.get(), gameTime, beat);
            lastHitShieldBlocked = lastBeatApplication.shieldBlocked();
            lastHitShieldShattered = lastBeatApplication.shieldShattered();
            boolean processed = lastBeatApplication.processed();
            // Throw-release beats first deal their damage, then the lease decides whether this
            // tick releases. If it does, the target is thrown and the beat counts as processed
            // even if the damage did not.
            if (beat.resolution() == ScorpionAnim.BeatResolution.THROW_RELEASE
                && scorpion.getGrabLease().throwRelease(elapsedTick)) {
                throwTarget(target);
                processed = true;
            }
            return processed;
        }
        // Ordinary beats ignore lease and epoch.
        return applyBeat(target, beat, gameTime);
    }

    @Override
    public boolean applyBeat(ScorpionAnim animation, LivingEntity target, ScorpionAnim.Beat beat,
                             long gameTime, int elapsedTick, UUID actionEpoch) {
        if (animation == ScorpionAnim.GRAB_SLAM && beat != null
            && beat.contact() == ScorpionAnim.ContactKind.CLAW
            && beat.resolution() == ScorpionAnim.BeatResolution.CLAW_SHATTER) {
            // The slam only lands on the target held under this action's lease.
            if (target == null || !target.isAlive() || !matchesHeldLease(target, actionEpoch)) return false;
            lastBeatApplication = ServerDamageEffects.applyBeatDetailed(scorpion, target,
                ModAttachments.CRYSTAL_EROSION.get(), gameTime, beat);
            lastHitShieldBlocked = lastBeatApplication.shieldBlocked();
            lastHitShieldShattered = lastBeatApplication.shieldShattered();
            return lastBeatApplication.processed();
        }
        // Other slam beats and all other animations use the grab-aware path.
        return applyBeat(target, beat, gameTime, elapsedTick, actionEpoch);
    }

    private boolean matchesHeldLease(LivingEntity target, UUID actionEpoch) {
        // True only while holding, with a non-null epoch equal to the lease's epoch and the
        // target's UUID equal to the leased target.
        return target != null && actionEpoch != null && scorpion.getGrabLease().isHolding()
            && actionEpoch.equals(scorpion.getGrabLease().actionEpoch())
            && target.getUUID().equals(scorpion.getGrabLease().targetId());
    }

    @Override
    public boolean applyBeat(LivingEntity target, ScorpionAnim.Beat beat, long gameTime) {
        lastBeatApplication = ServerDamageEffects.applyBeatDetailed(
            scorpion, target, ModAttachments.CRYSTAL_EROSION.get(), gameTime, beat);
        lastHitShieldBlocked = lastBeatApplication.shieldBlocked();
        lastHitShieldShattered = lastBeatApplication.shieldShattered();
        return lastBeatApplication.processed();
    }

    @Override
    public void acquireAttackMovement() { refreshAttackMovement(); }

    @Override
    public void acquireActionMovement(ScorpionAnim action) {
        // The action starts from the current body yaw. The aim lock and facing tick are reset so
        // the first refresh turns immediately.
        actionYaw = scorpion.yBodyRot;
        actionFacingOwned = true;
        lockedAimBeatIndex = -1;
        lastFacingUpdateGameTime = Long.MIN_VALUE;
        if (action != null && action.isBeamAction()) {
            // Beam actions are steered by refreshBeamMovement, not root motion.
            scorpion.releaseServerRootMotion();
            return;
        }
        // Root motion starts along the action heading, or along the dash heading
        // when a directional dash is active.
        Vec3 actionForward = Vec3.directionFromRotation(0.0f, actionYaw);
        Vec3 dashHeading = scorpion.getDirectionalDashHeading();
        if (dashHeading != null) actionForward = dashHeading;
        // Root motion works on the horizontal plane only, so y is zeroed.
        ScorpionRootMotion.Vec3 lockedForward = new ScorpionRootMotion.Vec3(
            actionForward.x, 0.0, actionForward.z);
        // Actions without a motion plan start no root motion but still get facing and
        // hold-in-place.
        ScorpionRootMotion.Plan plan = ScorpionMotionTracks.plan(action);
        if (plan != null) scorpion.beginServerRootMotion(plan, lockedForward);
        // Applies facing and movement on the first tick rather than waiting for the next refresh.
        refreshActionMovement(action);
    }

    @Override
    public void refreshAttackMovement() {
        // Target is the scorpion's own position at speed 0, which keeps the ATTACK owner in
        // control while standing still.
        scorpion.getScorpionMoveControl().requestMove(ScorpionMoveControl.MovementOwner.ATTACK,
            scorpion.getX(), scorpion.getY(), scorpion.getZ(), 0.0);
    }

    @Override
    public void refreshActionMovement(ScorpionAnim action) {
        if (action != null && action.isBeamAction()) {
            refreshBeamMovement(action);
            return;
        }
        if (actionFacingOwned) {
            long gameTime = scorpion.level().getGameTime();
            // Several refreshes in one game tick would otherwise turn the body several steps.
            if (lastFacingUpdateGameTime != gameTime) {
                refreshMeleeFacing(action);
                lastFacingUpdateGameTime = gameTime;
            }
            // The locked yaw is rewritten on every call, not only when it changes.
            scorpion.setYRot(actionYaw);
            scorpion.yBodyRot = actionYaw;
            scorpion.setYHeadRot(actionYaw);
        }
        // Runs after the facing update so root motion receives the newest yaw.
        refreshRootMotionHeading(action);
        refreshAttackMovement();
        // All four grab actions keep the held target attached each refresh. The validity result is
        // not used here.
        if (action == ScorpionAnim.GRAB_ATTEMPT || action == ScorpionAnim.GRAB_HOLD
            || action == ScorpionAnim.GRAB_SLAM || action == ScorpionAnim.GRAB_THROW) holdGrabTarget();
    }

    @Override
    public void tickActionMotion(ScorpionAnim action, int elapsedTick, long gameTime) {
        if (action != null && action.isBeamAction()) {
            scorpion.tickServerBeam(action, elapsedTick, gameTime);
            return;
        }
        // Only owned, active root motion is ticked. Otherwise the scorpion is left to its move
        // control.
        if (!scorpion.getRootMotionController().active() || !ScorpionMotionTracks.owns(action)) return;
        // Forward follows the current yaw, which refreshActionMovement has already set to
        // actionYaw.
        Vec3 forward = Vec3.directionFromRotation(0.0f, scorpion.getYRot());
        scorpion.tickServerRootMotion(elapsedTick, new ScorpionRootMotion.Vec3(forward.x, 0.0, forward.z),
            requested -> {
                Vec3 before = scorpion.position();
                // Requests with under 1e-8 combined horizontal movement skip the step-safety check
                // and move as requested.
                if (Math.abs(requested.x()) + Math.abs(requested.z()) > 1.0e-8
                    && !scorpion.isDirectionalStepSafe(before.x + requested.x(), before.z + requested.z())) {
                    // Unsafe horizontal step: apply only the vertical part.
                    scorpion.move(MoverType.SELF, new Vec3(0.0, requested.y(), 0.0));
                    // After an unsafe step, only the vertical change actually applied is reported
                    // back, so the controller sees no horizontal progress.
                    return new ScorpionRootMotion.Vec3(
                        0.0, scorpion.getY() - before.y, 0.0);
                }
                scorpion.move(MoverType.SELF,
                    new Vec3(requested.x(), requested.y(), requested.z()));
                // The reported delta is what move() achieved after collisions, which can be less
                // than requested.
                Vec3 applied = scorpion.position().subtract(before);
                return new ScorpionRootMotion.Vec3(applied.x, applied.y, applied.z);
            });
        ScorpionRootMotion.Plan plan = scorpion.getRootMotionController().plan();
        // Once the plan's end tick is reached, root motion is released so the move control takes
        // over again.
        if (plan != null && elapsedTick >= plan.endTick()) scorpion.releaseServerRootMotion();
    }

    @Override public void releaseAttackMovement() {
        // Gives up the ATTACK movement ownership taken by the refresh methods.
        scorpion.getScorpionMoveControl().release(ScorpionMoveControl.MovementOwner.ATTACK);
    }

    @Override
    public void releaseActionMovement() {
        actionFacingOwned = false;
        lockedAimBeatIndex = -1;
        lastFacingUpdateGameTime = Long.MIN_VALUE;
        scorpion.clearDirectionalDash();
        scorpion.releaseServerRootMotion();
        releaseAttackMovement();
    }

    /**
     * Turn the boss toward the current target during a melee action.
     * <p>
     * Each beat takes its aim once, when it becomes active or within the lock
     * ticks before it starts, and keeps that yaw until the beat is over. Between
     * beats the body keeps turning toward the live aim. Turning stops while a
     * grab is held and once owned root travel has started (unless dashing).
     */
    private void refreshMeleeFacing(ScorpionAnim action) {
        // Only attack actions aim. Other actions keep their current actionYaw.
        if (action == null || !action.isAttackAction()) return;
        if (scorpion.getGrabLease().isHolding()) return;
        // Beat windows are compared against the attack's elapsed ticks.
        int elapsed = scorpion.getServerAttackElapsedTicks();
        boolean directionalDash = scorpion.getDirectionalDashHeading() != null;
        ScorpionRootMotion.Controller rootMotion = scorpion.getRootMotionController();
        boolean ownsRootMotion = rootMotion.active() && ScorpionMotionTracks.owns(action);
        // Once root travel moves horizontally, the heading stays fixed unless a
        // directional dash is active.
        boolean rootTravelStarted = ownsRootMotion
            && rootMotion.horizontalTranslationActive(elapsed);
        // With horizontal root travel under way and no dash, the heading stays where it was.
        if (rootTravelStarted && !directionalDash) return;
        float desiredYaw = liveAimYaw(scorpion.getTarget());
        // Example: outside a dash in the FRENZIED phase the yaw approaches the aim by at most 10
        // degrees per tick.
        float turnRate = directionalDash
            ? DIRECTIONAL_AIM_RATE
            : scorpion.getPhaseRuntime().phase().phase()
                == ScorpionPhaseState.Phase.FRENZIED
                    ? P2_MELEE_AIM_RATE : P1_MELEE_AIM_RATE;
        // Find the beat in progress, or else the next beat still to come.
        int activeBeat = -1;
        int nextBeat = -1;
        // Beats are scanned in list order, stopping at the first that contains the tick or lies
        // ahead. Example: beats 10-14 and 20-24 at elapsed 17 give nextBeat = 1. The aim keeps
        // following until 18, then locks for that beat.
        for (int index = 0; index < action.beats().size(); index++) {
            ScorpionAnim.Beat beat = action.beats().get(index);
            if (beat.contains(elapsed)) {
                activeBeat = index;
                break;
            }
            if (elapsed < beat.startTick()) {
                nextBeat = index;
                break;
            }
        }
        if (activeBeat >= 0) {
            // Only the first tick of a beat turns. Later ticks return without changing actionYaw.
            if (lockedAimBeatIndex != activeBeat) {
                // First tick of this beat: take one turn step, then hold it.
                actionYaw = Mth.approachDegrees(actionYaw, desiredYaw, turnRate);
                lockedAimBeatIndex = activeBeat;
            }
            return;
        }
        // Lock the aim in the last ticks before the next beat can start.
        if (nextBeat >= 0) {
            ScorpionAnim.Beat beat = action.beats().get(nextBeat);
            // Example: a beat starting at 20 locks from elapsed 18, so the aim freezes before the
            // hitbox can appear.
            if (elapsed >= beat.startTick() - MELEE_AIM_LOCK_TICKS) {
                if (lockedAimBeatIndex != nextBeat) {
                    actionYaw = Mth.approachDegrees(actionYaw, desiredYaw, turnRate);
                    lockedAimBeatIndex = nextBeat;
                }
                return;
            }
        }
        // Between beats the aim is unlocked and keeps following the target.
        lockedAimBeatIndex = -1;
        // Outside any beat or lock window the body tracks the live aim at the turn rate.
        actionYaw = Mth.approachDegrees(actionYaw, desiredYaw, turnRate);
    }

    /** Yaw toward the target's center, led by its horizontal velocity. */
    private float liveAimYaw(LivingEntity target) {
        // Without a live target the yaw stays where it is.
        if (target == null || !target.isAlive()) return actionYaw;
        Vec3 targetPosition = target.getBoundingBox().getCenter();
        Vec3 velocity = target.getDeltaMovement();
        Vec3 horizontalVelocity = new Vec3(velocity.x, 0.0, velocity.z);
        if (horizontalVelocity.lengthSqr() > 1.0e-8) {
            // Lead is the horizontal velocity times two ticks, capped in length. Vertical velocity
            // never shifts the aim.
            Vec3 lead = horizontalVelocity.scale(MELEE_AIM_LEAD_TICKS);
            if (lead.length() > MELEE_AIM_MAX_LEAD_BLOCKS) {
                lead = lead.normalize().scale(MELEE_AIM_MAX_LEAD_BLOCKS);
            }
            targetPosition = targetPosition.add(lead);
        }
        Vec3 offset = targetPosition.subtract(scorpion.position());
        // A target directly above or below gives no heading, so the yaw is unchanged.
        if (offset.horizontalDistanceSqr() < 1.0e-8) return actionYaw;
        // Minecraft yaw convention. Offset (0,0,1) gives 0 degrees and offset (-1,0,0) gives 90
        // degrees.
        return (float) Math.toDegrees(Math.atan2(-offset.x, offset.z));
    }

    /**
     * Until the first horizontal root translation, keep feeding the current
     * action yaw into the root motion controller as its heading.
     */
    private void refreshRootMotionHeading(ScorpionAnim action) {
        // During a directional dash the dash heading owns root motion, so the action yaw is not
        // fed in.
        if (action == null || scorpion.getDirectionalDashHeading() != null || !ScorpionMotionTracks.owns(action)) return;
        ScorpionRootMotion.Controller rootMotion = scorpion.getRootMotionController();
        if (!rootMotion.active()) return;
        int elapsed = scorpion.getServerAttackElapsedTicks();
        // After the first horizontal translation starts, the heading of the travel is fixed.
        if (rootMotion.horizontalTranslationStarted(elapsed)) return;
        Vec3 forward = Vec3.directionFromRotation(0.0f, actionYaw);
        rootMotion.reorientBeforeFirstTranslation(elapsed,
            new ScorpionRootMotion.Vec3(forward.x, 0.0, forward.z));
    }

    private LivingEntity heldTarget() { return scorpion.getGrabAttachment().held(); }

    private boolean hasGrabClearance(LivingEntity target) {
        // Once the target is held and riding the scorpion, clearance comes only from the
        // attachment's own validity.
        if (scorpion.getGrabLease().isHolding() && target != null && target.getVehicle() == scorpion) {
            return scorpion.getGrabAttachment().valid();
        }
        // Before holding: the target must be alive, not a spectator, visible and within 18 blocks
        // (squared 324). Its hold spot must also be free.
        if (target == null || !target.isAlive() || target.isSpectator()
            || !scorpion.hasLineOfSight(target)
            || scorpion.distanceToSqr(target) > 18.0 * 18.0) return false;
        return isGrabDestinationClear(target);
    }

    private Vec3 grabHoldCenter(LivingEntity target) {
        // Hold point of the target's feet at partial tick 0.
        return scorpion.getGrabAttachment().feet(target, 0.0f);
    }

    private boolean isGrabDestinationClear(LivingEntity target) {
        if (target == null) return false;
        // The target's box is shifted by the offset to the hold point, and the level is asked
        // whether that shifted box collides with anything.
        Vec3 requested = grabHoldCenter(target).subtract(target.position());
        AABB destination = target.getBoundingBox().move(requested.x, requested.y, requested.z);
        return scorpion.level().noCollision(target, destination);
    }

    private boolean holdGrabTarget() {
        // Nothing is ticked unless the lease holds. The return value reports whether the
        // attachment is still valid.
        if (!scorpion.getGrabLease().isHolding()) return false;
        scorpion.getGrabAttachment().tick();
        return scorpion.getGrabAttachment().valid();
    }

    private void throwTarget(LivingEntity target) {
        // Detaches before applying the velocity.
        scorpion.getGrabAttachment().release();
        Vec3 forward = Vec3.directionFromRotation(0.0f, scorpion.getYRot());
        // Velocity is 2.25 blocks per tick along the scorpion's yaw plus 0.75 upward. It replaces
        // any existing motion.
        Vec3 velocity = forward.scale(2.25).add(0.0, 0.75, 0.0);
        target.setDeltaMovement(velocity);
        target.hasImpulse = true;
        target.hurtMarked = true;
        // Player motion must be sent explicitly, since the client moves the player.
        if (target instanceof ServerPlayer serverPlayer) {
            serverPlayer.connection.send(new ClientboundSetEntityMotionPacket(target));
        }
    }

    @Override
    public void publishVfx(ScorpionAnim animation, LivingEntity target, long serverTick) {
        publishEvent(animation.kind() == ScorpionAnim.Kind.TAIL
            ? CrystalVfxPayload.VfxEvent.TAIL_EROSION : CrystalVfxPayload.VfxEvent.CLAW_SHATTER, target);
    }

    @Override
    public void publishBeat(ScorpionAnim animation, ScorpionAnim.Beat beat, LivingEntity target, long serverTick) {
        // True only the first time this beat is marked for the current attack start.
        boolean firstCommittedSoundBeat = markCommittedSoundBeat(animation, beat);
        // The charge's shatter beat also pushes the target along the charge heading.
        if (animation == ScorpionAnim.CLAW_CHARGE
            && beat.resolution() == ScorpionAnim.BeatResolution.CLAW_SHATTER) {
            applyChargeKnockback(target);
        }
        // Contact sound plays once per committed beat, unless a cue already covers it.
        if (firstCommittedSoundBeat && scorpion.level() instanceof ServerLevel level
            && shouldPlayCommittedContact(animation, beat)
            && serverEffectGate.shouldEmit(ScorpionSoundscape.Channel.ATTACK, serverTick)) {
            // Contact sounds play at the target's feet, or at the scorpion if there is no target.
            Vec3 contactPosition = target == null ? scorpion.position() : target.position();
            playAttackSound(level, animation, ScorpionSoundscape.Moment.CONTACT,
                beat.attackPoint(), contactPosition);
        }
        // No VFX for acquire, throw-release or non-shatter physical and body beats, or when no
        // application was recorded. Knockup is skipped on those beats too.
        if (lastBeatApplication == null || (beat.resolution() == ScorpionAnim.BeatResolution.PHYSICAL_ONLY && !beat.isShatterBeat())
            || beat.resolution() == ScorpionAnim.BeatResolution.GRAB_ACQUIRE
            || (beat.resolution() == ScorpionAnim.BeatResolution.BODY_IMPACT && !beat.isShatterBeat())
            || beat.resolution() == ScorpionAnim.BeatResolution.THROW_RELEASE) return;
        // Knockup applies before the VFX choice, so it happens even when no VFX is sent below.
        if (beat.knockup()) applyKnockup(target);
        CrystalVfxPayload.VfxEvent event;
        // Pick the effect from what happened: shield shattered or eroded,
        // tail erosion, or a claw shatter that applied its bonus.
        if (lastBeatApplication.shieldBlocked()) {
            // A blocked non-tail hit that did not shatter the shield shows nothing.
            event = lastBeatApplication.shieldShattered()
                ? CrystalVfxPayload.VfxEvent.SHIELD_SHATTER
                : beat.resolution() == ScorpionAnim.BeatResolution.TAIL_EROSION
                    ? CrystalVfxPayload.VfxEvent.SHIELD_EROSION
                    : null;
            if (event == null) return;
        } else if (beat.resolution() == ScorpionAnim.BeatResolution.TAIL_EROSION) {
            event = CrystalVfxPayload.VfxEvent.TAIL_EROSION;
        } else if (beat.isShatterBeat()) {
            // A claw shatter that applied no bonus shows nothing.
            if (!lastBeatApplication.bonusApplied()) return;
            event = CrystalVfxPayload.VfxEvent.CLAW_SHATTER;
        } else {
            return;
        }
        int stackCount = shatterVfxStacks(beat, lastBeatApplication);
        // Zero stacks suppress claw- and shield-shatter visuals. Other events still send with
        // zero.
        if (event == CrystalVfxPayload.VfxEvent.CLAW_SHATTER && stackCount <= 0) return;
        if (event == CrystalVfxPayload.VfxEvent.SHIELD_SHATTER && stackCount <= 0) return;
        // Only a shatter beat marked PRESERVE sets the preserve flag.
        publishEvent(event, target, stackCount,
            beat.isShatterBeat()
                && beat.shatter() == ScorpionAnim.Shatter.PRESERVE);
    }

    private int shatterVfxStacks(ScorpionAnim.Beat beat,
                                 ServerDamageEffects.BeatApplication application) {
        if (application == null || beat == null) return 0;
        if (application.shieldBlocked()) {
            if (beat.resolution() == ScorpionAnim.BeatResolution.TAIL_EROSION
                && application.shieldShattered()) {
                // A tail hit that breaks a shield always shows three stacks.
                return 3;
            }
            // Blocked hits show the stack count the shield had before the hit.
            return clampVfxStacks(application.shieldStateBefore().stacks());
        }
        // A shatter uses the stacks recorded in its shatter result.
        if (beat.isShatterBeat() && application.shatterResult() != null) {
            return clampVfxStacks(application.shatterResult().snapshotStacks());
        }
        // Otherwise show the beat's erosion delta, at least one.
        return clampVfxStacks(Math.max(1, beat.erosionDelta()));
    }

    private static int clampVfxStacks(int stacks) {
        // Example: -2 gives 0 and 9 gives 5.
        return Math.max(0, Math.min(5, stacks));
    }

    private void applyKnockup(LivingEntity target) {
        // Adds to the target's current motion 0.22 along the scorpion's yaw and 0.72 upward.
        // Knockback resistance is not applied here.
        if (target == null || !target.isAlive()) return;
        Vec3 forward = Vec3.directionFromRotation(0.0f, scorpion.getYRot());
        Vec3 current = target.getDeltaMovement();
        Vec3 impulse = current.add(forward.scale(0.22)).add(0.0, 0.72, 0.0);
        target.setDeltaMovement(impulse);
        target.hasImpulse = true;
        target.hurtMarked = true;
        if (target instanceof ServerPlayer serverPlayer) {
            serverPlayer.connection.send(new ClientboundSetEntityMotionPacket(target));
        }
    }

    @Override
    public void publishCue(ScorpionAnim animation, ScorpionAnim.Cue cue, long serverTick) {
        // Cues have no effect off the server.
        if (!(scorpion.level() instanceof ServerLevel level)) return;
        if (cue == null) return;
        // Lifecycle sounds and attack sounds are rate-limited on separate channels.
        switch (cue.type()) {
            case ROAR -> {
                // Push back everyone in range and show the roar wave.
                applyWaveKnockback(level, 14.0, 2.2, 0.66);
                publishWorldEvent(CrystalVfxPayload.VfxEvent.ROAR_WAVE, scorpion.position());
            }
            case ROAR_SOUND -> {
                if (serverEffectGate.shouldEmit(ScorpionSoundscape.Channel.LIFECYCLE, serverTick)) {
                    // The phase transition has its own roar sound.
                    ScorpionSoundscape.SoundCue sound = animation == ScorpionAnim.PHASE_TRANSITION
                        ? ScorpionSoundscape.phaseTransition()
                        : ScorpionSoundscape.roar();
                    ScorpionSoundscape.play(level, scorpion.position(), sound);
                }
            }
            case ROAR_ERUPTION -> {
                // Only a living scorpion's threat roar spawns eruptions.
                if (animation == ScorpionAnim.THREAT_ROAR && !scorpion.isDeadOrDying()
                    && scorpion.isAlive()) {
                    spawnRoarEruptionPattern(level, serverTick);
                }
            }
            case GUARD_CLOSE -> {
                if (serverEffectGate.shouldEmit(ScorpionSoundscape.Channel.LIFECYCLE, serverTick)) {
                    ScorpionSoundscape.play(level, scorpion.position(),
                        ScorpionSoundscape.guardEnter());
                }
            }
            case ATTACK_ANTICIPATION -> {
                if (serverEffectGate.shouldEmit(ScorpionSoundscape.Channel.ATTACK, serverTick)) {
                    playAttackSound(level, animation, ScorpionSoundscape.Moment.ANTICIPATION,
                        cue.attackPoint(), scorpion.position());
                }
            }
            case ATTACK_SWING -> {
                if (serverEffectGate.shouldEmit(ScorpionSoundscape.Channel.ATTACK, serverTick)) {
                    playAttackSound(level, animation, ScorpionSoundscape.Moment.SWING,
                        cue.attackPoint(), scorpion.position());
                }
            }
            case ATTACK_CONTACT -> {
                // Only heavy contacts play a sound from the cue; ordinary contact
                // sounds come from the committed beat.
                if (isHeavyContact(animation, cue)
                    && serverEffectGate.shouldEmit(ScorpionSoundscape.Channel.ATTACK, serverTick)) {
                    playAttackSound(level, animation, ScorpionSoundscape.Moment.CONTACT,
                        cue.attackPoint(), contactEventPosition(animation, cue));
                }
                // The heavy-contact world event is published whether or not the sound was gated.
                publishContactEvent(animation, cue);
            }
            case ATTACK_MISS -> {
                ScorpionAnim.Beat beat = beatForMiss(animation, cue);
                // A miss sound plays only when the matching beat never committed.
                if (beat != null && !soundBeatLedger.isCommitted(animation, scorpion.getServerAttackStartGameTime(), beat)
                    && serverEffectGate.shouldEmit(ScorpionSoundscape.Channel.ATTACK, serverTick)) {
                    playAttackSound(level, animation, ScorpionSoundscape.Moment.MISS,
                        cue.attackPoint(), scorpion.position());
                }
            }
            case LAND_IMPACT -> {
                if (serverEffectGate.shouldEmit(ScorpionSoundscape.Channel.ATTACK, serverTick)) {
                    playAttackSound(level, animation, ScorpionSoundscape.Moment.CONTACT,
                        cue.attackPoint(), contactEventPosition(animation, cue));
                }
                // The impact VFX is sent even when the sound was rate-limited. The ultimate picks
                // its pulse event per cue.
                publishWorldEvent(animation == ScorpionAnim.ULTIMATE_CRYSTAL_CATACLYSM
                    ? ultimatePulseEvent(cue)
                    : CrystalVfxPayload.VfxEvent.GROUND_IMPACT,
                    contactEventPosition(animation, cue));
            }
            case THROW_RELEASE -> {
                if (serverEffectGate.shouldEmit(ScorpionSoundscape.Channel.ATTACK, serverTick)) {
                    // The throw-release cue covers the contact sound for the throw beat; see
                    // shouldPlayCommittedContact.
                    playAttackSound(level, animation, ScorpionSoundscape.Moment.CONTACT,
                        cue.attackPoint(), contactEventPosition(animation, cue));
                }
            }
            case SHELL_CRACK -> {
                if (serverEffectGate.shouldEmit(ScorpionSoundscape.Channel.LIFECYCLE, serverTick)) {
                    // The crack sound varies with the cue's start tick.
                    ScorpionSoundscape.play(level, scorpion.position(),
                        ScorpionSoundscape.shellCrack(cue.startTick()));
                }
            }
            case SHELL_BURST -> {
                if (serverEffectGate.shouldEmit(ScorpionSoundscape.Channel.LIFECYCLE, serverTick)) {
                    ScorpionSoundscape.playShellBreak(level, scorpion.position());
                }
            }
            // Other cue types have no server effect here.
            default -> { }
        }
    }

    private void refreshBeamMovement(ScorpionAnim action) {
        // The frenzied beam variant uses the phase-two timings.
        boolean phaseTwo = action == ScorpionAnim.CRYSTAL_BEAM_FRENZIED;
        int elapsed = scorpion.getServerAttackElapsedTicks();
        ScorpionBeamController.Stage stage = ScorpionBeamController.stageAt(elapsed, phaseTwo);
        ScorpionBeamMovementPolicy.Phase phase = beamMovementPhase(stage);
        // Outside aiming, charging and firing, movement and facing ownership are both dropped.
        if (phase == ScorpionBeamMovementPolicy.Phase.IDLE
            || phase == ScorpionBeamMovementPolicy.Phase.RECOVER) {
            scorpion.getScorpionMoveControl().release(ScorpionMoveControl.MovementOwner.ATTACK);
            actionFacingOwned = false;
            return;
        }
        LivingEntity target = scorpion.getTarget();
        // Without a target the move is released, but facing ownership is kept.
        if (target == null || !target.isAlive()) {
            scorpion.getScorpionMoveControl().release(ScorpionMoveControl.MovementOwner.ATTACK);
            return;
        }
        // The beam aims at the target's box center, measured from the current telson origin.
        Vec3 targetPosition = target.getBoundingBox().getCenter();
        Vec3 origin = ScorpionBeamController.originFor(scorpion);
        ScorpionBeamMath.Direction targetDirection = ScorpionBeamMath.directionTo(
            beamPoint(origin), beamPoint(targetPosition));
        ScorpionBeamMath.Direction currentBeam = scorpion.getBeamController().direction();
        double targetDistance = origin.distanceTo(targetPosition);
        // Predicted beam direction from the beam's current direction, the desired one, the range
        // and the stage timing.
        ScorpionBeamMath.Direction prospectiveBeam = ScorpionBeamController.predictDirection(
            currentBeam, targetDirection, targetDistance, elapsed, phaseTwo);
        float currentYaw = scorpion.getYRot();
        // Two-pass solve: turning the body moves the telson origin, which changes
        // the beam direction. Both candidate yaws are scored by the beam they
        // produce and the policy picks the final body yaw.
        float firstPassYaw = ScorpionBeamMovementPolicy.nextBodyYaw(currentYaw,
            targetDirection.yaw(), phase, prospectiveBeam.yaw());
        Vec3 prospectiveOrigin = beamOriginAtYaw(firstPassYaw);
        ScorpionBeamMath.Direction prospectiveTarget = ScorpionBeamMath.directionTo(
            beamPoint(prospectiveOrigin), beamPoint(targetPosition));
        ScorpionBeamMath.Direction prospectiveRayAfterBody = ScorpionBeamController.predictDirection(
            currentBeam, prospectiveTarget, prospectiveOrigin.distanceTo(targetPosition),
            elapsed, phaseTwo);
        float secondPassYaw = ScorpionBeamMovementPolicy.nextBodyYaw(currentYaw,
            prospectiveTarget.yaw(), phase, prospectiveRayAfterBody.yaw());
        ScorpionBeamMath.Direction firstPassFinalRay = beamDirectionAtYaw(
            firstPassYaw, currentBeam, targetPosition, elapsed, phaseTwo);
        ScorpionBeamMath.Direction secondPassFinalRay = beamDirectionAtYaw(
            secondPassYaw, currentBeam, targetPosition, elapsed, phaseTwo);
        float nextYaw = ScorpionBeamMovementPolicy.selectFinalBodyYaw(currentYaw,
            firstPassYaw, secondPassYaw, firstPassFinalRay.yaw(), secondPassFinalRay.yaw(),
            currentBeam.yaw(), phase);
        // actionYaw is kept equal to the beam yaw, since charge knockback and later refreshes read
        // it.
        actionYaw = nextYaw;
        scorpion.setYRot(nextYaw);
        scorpion.yBodyRot = nextYaw;
        scorpion.setYHeadRot(nextYaw);
        // The origin is recomputed after rotating, because it moves with the body.
        Vec3 finalOrigin = ScorpionBeamController.originFor(scorpion);
        // The policy decides whether to advance, from the final origin, the target, the 8.5
        // argument and the phase.
        boolean advance = ScorpionBeamMovementPolicy.shouldAdvance(
            nextYaw, beamPoint(finalOrigin), beamPoint(targetPosition),
            8.5, phase);
        Vec3 forward = Vec3.directionFromRotation(0.0f, nextYaw);
        // The destination is 16 blocks ahead along the new yaw. Speed 0 keeps the scorpion
        // standing while ATTACK still owns movement.
        double destinationDistance = 16.0;
        double speed = advance ? 0.55 : 0.0;
        scorpion.getScorpionMoveControl().requestMove(ScorpionMoveControl.MovementOwner.ATTACK,
            scorpion.getX() + forward.x * destinationDistance, scorpion.getY(),
            scorpion.getZ() + forward.z * destinationDistance, speed);
    }

    private Vec3 beamOriginAtYaw(float yaw) {
        // Origin the telson would have at this yaw, so candidate yaws can be scored without
        // rotating the entity.
        ScorpionBeamOriginMath.Offset offset = ScorpionBeamOriginMath.telsonEmitterOffset(yaw);
        return scorpion.position().add(offset.x(), offset.y(), offset.z());
    }

    private ScorpionBeamMath.Direction beamDirectionAtYaw(float yaw,
            ScorpionBeamMath.Direction currentBeam, Vec3 targetPosition, int elapsed,
            boolean phaseTwo) {
        Vec3 origin = beamOriginAtYaw(yaw);
        ScorpionBeamMath.Direction desired = ScorpionBeamMath.directionTo(
            beamPoint(origin), beamPoint(targetPosition));
        return ScorpionBeamController.predictDirection(currentBeam, desired,
            origin.distanceTo(targetPosition), elapsed, phaseTwo);
    }

    private static ScorpionBeamMovementPolicy.Phase beamMovementPhase(
            ScorpionBeamController.Stage stage) {
        return switch (stage) {
            case IDLE -> ScorpionBeamMovementPolicy.Phase.IDLE;
            case AIM -> ScorpionBeamMovementPolicy.Phase.AIM;
            case CHARGE -> ScorpionBeamMovementPolicy.Phase.CHARGE;
            case FIRE -> ScorpionBeamMovementPolicy.Phase.FIRE;
            case RECOVER -> ScorpionBeamMovementPolicy.Phase.RECOVER;
        };
    }

    private static ScorpionBeamMath.Point beamPoint(Vec3 value) {
        // Converts to the beam math point type.
        return new ScorpionBeamMath.Point(value.x, value.y, value.z);
    }

    /**
     * Push the target along the charge heading with a horizontal impulse plus
     * a small vertical rebound, reduced by its knockback resistance.
     */
    private void applyChargeKnockback(LivingEntity target) {
        // Dead, spectating, invulnerable, creative or invulnerable-player targets are not pushed.
        if (target == null || !target.isAlive() || target.isDeadOrDying()
            || target.isSpectator() || target.isInvulnerable()
            || (target instanceof Player player
                && (player.isCreative() || player.getAbilities().invulnerable))) return;
        // While the host owns facing, the push follows the locked action yaw rather than the live
        // body yaw.
        float yaw = actionFacingOwned ? actionYaw : scorpion.getYRot();
        Vec3 dashDirection = Vec3.directionFromRotation(0.0f, yaw);
        double resistance = target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        Vec3 velocity = ScorpionRoarMath.directionalKnockbackVelocity(target.getDeltaMovement(),
            dashDirection, resistance, CHARGE_HORIZONTAL_KNOCKBACK, CHARGE_VERTICAL_KNOCKBACK);
        target.setDeltaMovement(velocity);
        target.hasImpulse = true;
        target.hurtMarked = true;
        if (target instanceof ServerPlayer serverPlayer) {
            serverPlayer.connection.send(new ClientboundSetEntityMotionPacket(target));
        }
    }

    /**
     * Shell-burst wave: the same push as the roar, with a wider radius and a
     * slightly stronger pulse.
     */
    public static void applyShellBurstKnockback(CrystalScorpionEntity scorpion) {
        // Does nothing off the server or without a scorpion. Radius 16, horizontal 2.35, vertical
        // 0.70.
        if (scorpion != null && scorpion.level() instanceof ServerLevel level) {
            applyWaveKnockback(scorpion, level, 16.0, 2.35, 0.70);
        }
    }

    /**
     * Spawn up to five ground crystal eruptions along the pattern computed
     * around the target, then cap the owner's live eruptions.
     */
    private void spawnRoarEruptionPattern(ServerLevel level, long gameTime) {
        LivingEntity target = scorpion.getTarget();
        if (target == null || !target.isAlive() || target.isDeadOrDying()) return;
        // The pattern is built from the scorpion's position, the target's feet and the estimated
        // target velocity.
        List<Vec3> points = ScorpionRoarMath.eruptionPattern(
            scorpion.position(), target.position(), eruptionTargetVelocity(target, gameTime));
        int spawned = 0;
        for (Vec3 point : points) {
            // Snaps each pattern point to supporting ground. Points with no support return null.
            Vec3 support = GroundCrystalEntity.probeSupport(level, point);
            // Skip points without support or hidden from the scorpion's eyes.
            if (support == null || !hasEruptionLineOfSight(level, support)) continue;
            GroundCrystalEntity eruption = GroundCrystalEntity.createEruption(level,
                scorpion.getUUID(), support, gameTime);
            level.addFreshEntity(eruption);
            // At most five eruptions are spawned, in pattern order.
            if (++spawned >= 5) break;
        }
        // Afterwards the owner is limited to 18 live eruptions around the scorpion's position.
        GroundCrystalEntity.enforceOwnerCap(level, scorpion.getUUID(), scorpion.position(), 18);
    }

    /** Estimate target velocity from position samples taken on the game clock. */
    private Vec3 eruptionTargetVelocity(LivingEntity target, long gameTime) {
        Vec3 current = target.position();
        Vec3 velocity = target.getDeltaMovement();
        // Sampled velocity is used only for the same target, a strictly later tick and a gap of at
        // most 40 ticks. Otherwise the entity's own motion is used. Example: 3 blocks moved over
        // 10 ticks gives 0.3 blocks per tick.
        if (target.getUUID().equals(lastEruptionTargetId) && lastEruptionTargetPosition != null
            && gameTime > lastEruptionSampleTick && gameTime - lastEruptionSampleTick <= 40L) {
            long elapsed = gameTime - lastEruptionSampleTick;
            Vec3 displacement = current.subtract(lastEruptionTargetPosition);
            // Larger jumps (such as teleports) reset the prediction to zero.
            velocity = displacement.horizontalDistance() <= 8.0
                ? displacement.scale(1.0 / elapsed) : Vec3.ZERO;
        }
        // The sample is replaced on every call, even when it was not used.
        lastEruptionTargetId = target.getUUID();
        lastEruptionTargetPosition = current;
        lastEruptionSampleTick = gameTime;
        return velocity;
    }

    /** Block ray from the scorpion's eyes to just above the support point. */
    private boolean hasEruptionLineOfSight(ServerLevel level, Vec3 support) {
        Vec3 start = scorpion.getEyePosition();
        // The ray ends 0.12 above the support, so the ground under the point does not block it.
        Vec3 end = support.add(0.0, 0.12, 0.0);
        BlockHitResult hit = level.clip(new ClipContext(start, end,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, scorpion));
        // Visible when nothing is hit, or when the hit lies at or past the end point, allowing a
        // 1e-4 slack on squared distance.
        return hit.getType() == HitResult.Type.MISS
            || hit.getLocation().distanceToSqr(start) + 1.0e-4 >= end.distanceToSqr(start);
    }

    private void applyWaveKnockback(ServerLevel level, double radius,
            double horizontalStrength, double verticalStrength) {
        applyWaveKnockback(scorpion, level, radius, horizontalStrength, verticalStrength);
    }

    /**
     * Push every valid living entity within the radius and in the scorpion's
     * line of sight away from the scorpion, reduced by knockback resistance.
     */
    private static void applyWaveKnockback(CrystalScorpionEntity scorpion, ServerLevel level,
            double radius, double horizontalStrength, double verticalStrength) {
        if (scorpion == null || level == null || !scorpion.isAlive()) return;
        // The box query is coarse. The filter then keeps only entities inside the true radius, in
        // line of sight and accepted by wavePushes.
        AABB volume = scorpion.getBoundingBox().inflate(radius, radius, radius);
        // Used when a victim stands exactly at the scorpion's position.
        Vec3 fallback = Vec3.directionFromRotation(0.0f, scorpion.getYRot());
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, volume,
                candidate -> wavePushes(scorpion, candidate)
                    && scorpion.distanceToSqr(candidate) <= radius * radius
                    && scorpion.hasLineOfSight(candidate))) {
            double resistance = victim.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
            // Direction runs from the scorpion to the victim, using the fallback when the two
            // positions coincide, and the push is reduced by resistance.
            Vec3 velocity = ScorpionRoarMath.knockbackVelocity(victim.getDeltaMovement(),
                scorpion.position(), victim.position(), fallback, resistance,
                horizontalStrength, verticalStrength);
            victim.setDeltaMovement(velocity);
            victim.hasImpulse = true;
            victim.hurtMarked = true;
            // Players need the motion packet for the push to reach their client.
            if (victim instanceof ServerPlayer serverPlayer) {
                serverPlayer.connection.send(new ClientboundSetEntityMotionPacket(victim));
            }
        }
    }

    /**
     * Whether a wave pushes this entity: not scorpions, the dead, spectators,
     * the scorpion's own passenger, marker armor stands, or creative or
     * invulnerable players.
     */
    static boolean wavePushes(CrystalScorpionEntity scorpion, LivingEntity candidate) {
        // The scorpion and any other crystal scorpion are never pushed.
        if (candidate == scorpion || candidate instanceof CrystalScorpionEntity) return false;
        if (!candidate.isAlive() || candidate.isSpectator()) return false;
        // An entity riding this scorpion, such as a held grab target, is left alone.
        if (candidate.isPassenger() && candidate.getVehicle() == scorpion) return false;
        if (candidate instanceof ArmorStand stand
            && stand.isMarker()) return false;
        return !(candidate instanceof Player player)
            || (!player.isCreative() && !player.getAbilities().invulnerable);
    }

    private void playAttackSound(ServerLevel level, ScorpionAnim animation,
                                 ScorpionSoundscape.Moment moment) {
        playAttackSound(level, animation, moment, ScorpionAnim.AttackPoint.NONE, scorpion.position());
    }

    private void playAttackSound(ServerLevel level, ScorpionAnim animation,
                                 ScorpionSoundscape.Moment moment,
                                 ScorpionAnim.AttackPoint attackPoint,
                                 Vec3 position) {
        // Animations that emit no server attack sounds are silent here.
        if (!ScorpionSoundscape.emitsServerAttackSounds(animation)) return;
        // A tail miss plays only the cue's detail layers, without its primary sound.
        if (isTailSwingCue(animation, moment, attackPoint)
            && moment == ScorpionSoundscape.Moment.MISS) {
            ScorpionSoundscape.playDetailsOnly(level, position,
                ScorpionSoundscape.cue(animation, moment, attackPoint));
            return;
        }
        // A missing cue plays nothing.
        ScorpionSoundscape.SoundCue cue = ScorpionSoundscape.cue(animation, moment, attackPoint);
        if (cue == null) return;
        SoundEvent primary = cue.sound();
        // Each epoch-primary sound plays at most once per attack; repeats keep
        // only the detail layers.
        ServerAttackRuntime.Snapshot snapshot = scorpion.getServerAttackSnapshot();
        if (snapshot.active() && ScorpionSoundscape.isEpochPrimary(primary)
            && !primaryVoiceGate.shouldEmit(animation,
                snapshot.startGameTime(), primary.getLocation())) {
            ScorpionSoundscape.playDetailsOnly(level, position, cue);
            return;
        }
        ScorpionSoundscape.play(level, position, cue);
    }

    private boolean isTailSwingCue(ScorpionAnim animation, ScorpionSoundscape.Moment moment,
                                   ScorpionAnim.AttackPoint attackPoint) {
        if (moment != ScorpionSoundscape.Moment.SWING && moment != ScorpionSoundscape.Moment.MISS) return false;
        if (attackPoint != null && attackPoint.limb() == ScorpionAnim.Limb.TAIL) return true;
        return (attackPoint == null || attackPoint == ScorpionAnim.AttackPoint.NONE)
            && animation != null && animation.kind() == ScorpionAnim.Kind.TAIL;
    }

    /**
     * Remembers which primary sounds already played in the current attack,
     * identified by its animation and start game time.
     */
    static final class PrimaryVoiceGate {
        private ScorpionAnim animation;
        private long actionStartGameTime = Long.MIN_VALUE;
        private final Set<ResourceLocation> emitted = new HashSet<>();

        boolean shouldEmit(ScorpionAnim animation, long actionStartGameTime,
                           ResourceLocation primarySoundId) {
            Objects.requireNonNull(animation, "animation");
            Objects.requireNonNull(primarySoundId, "primarySoundId");
            if (this.animation != animation
                || this.actionStartGameTime != actionStartGameTime) {
                this.animation = animation;
                this.actionStartGameTime = actionStartGameTime;
                emitted.clear();
            }
            return emitted.add(primarySoundId);
        }
    }

    /**
     * Ground impacts and every GRAB_SLAM cue count as heavy contacts.
     */
    private boolean isHeavyContact(ScorpionAnim animation, ScorpionAnim.Cue cue) {
        return cue.attackPoint() == ScorpionAnim.AttackPoint.GROUND_IMPACT
            || animation == ScorpionAnim.GRAB_SLAM;
    }

    /**
     * A committed beat plays its own contact sound unless it is a heavy contact
     * or a land-impact or throw-release cue covers the same tick.
     */
    private boolean shouldPlayCommittedContact(ScorpionAnim animation,
                                               ScorpionAnim.Beat beat) {
        // Heavy contacts get their sound from the ATTACK_CONTACT cue instead.
        if (isHeavyContact(animation, beat.attackPoint())) return false;
        // Skipped when a land-impact cue spans the beat's preferred tick, or a throw-release cue
        // with the same attack point does.
        return animation.cues().stream().noneMatch(cue ->
            (cue.type() == ScorpionAnim.CueType.LAND_IMPACT && cue.contains(beat.preferredTick()))
                || (cue.type() == ScorpionAnim.CueType.THROW_RELEASE
                    && cue.attackPoint() == beat.attackPoint()
                    && cue.contains(beat.preferredTick())));
    }

    private boolean isHeavyContact(ScorpionAnim animation, ScorpionAnim.AttackPoint point) {
        // Same rule as the cue form, keyed by an attack point.
        return point == ScorpionAnim.AttackPoint.GROUND_IMPACT
            || animation == ScorpionAnim.GRAB_SLAM;
    }

    private boolean markCommittedSoundBeat(ScorpionAnim animation, ScorpionAnim.Beat beat) {
        // Keyed by the current attack start, so a replay of the same animation starts fresh.
        return soundBeatLedger.markCommitted(animation,
            scorpion.getServerAttackStartGameTime(), beat);
    }

    private ScorpionAnim.Beat beatForMiss(ScorpionAnim animation, ScorpionAnim.Cue cue) {
        // A miss cue belongs to the beat that ends on the tick just before the cue and shares its
        // attack point. Example: a beat ending at 14 matches a cue starting at 15.
        return animation.beats().stream()
            .filter(beat -> beat.endTick() + 1 == cue.startTick()
                && beat.attackPoint() == cue.attackPoint())
            .findFirst()
            .orElse(null);
    }

    private void publishContactEvent(ScorpionAnim animation, ScorpionAnim.Cue cue) {
        // Only these cues and animations send a world impact event.
        boolean heavy = cue.attackPoint() == ScorpionAnim.AttackPoint.GROUND_IMPACT
            || (animation == ScorpionAnim.GRAB_SLAM
                && cue.type() == ScorpionAnim.CueType.ATTACK_CONTACT)
            || animation == ScorpionAnim.DOUBLE_CLAW_SLAM
            || animation == ScorpionAnim.TAIL_SLAM
            || animation == ScorpionAnim.ALTERNATING_PINCER_GUILLOTINE
            || animation == ScorpionAnim.CRYSTAL_BROADSIDE_RAM;
        if (!heavy) return;
        // The ultimate picks its pulse variant per cue; the other heavy animations show a ground
        // impact.
        publishWorldEvent(animation == ScorpionAnim.ULTIMATE_CRYSTAL_CATACLYSM
            ? ultimatePulseEvent(cue)
            : CrystalVfxPayload.VfxEvent.GROUND_IMPACT, contactEventPosition(animation, cue));
    }

    static CrystalVfxPayload.VfxEvent ultimatePulseEvent(ScorpionAnim.Cue cue) {
        // A ground-impact cue inside the ultimate's second beat (index 1) is the second pulse; any
        // other cue is the first.
        return cue != null
            && ScorpionAnim.ULTIMATE_CRYSTAL_CATACLYSM.beats().get(1).contains(cue.startTick())
            && cue.attackPoint() == ScorpionAnim.AttackPoint.GROUND_IMPACT
                ? CrystalVfxPayload.VfxEvent.ULTIMATE_SECOND_PULSE
                : CrystalVfxPayload.VfxEvent.ULTIMATE_PULSE;
    }

    private Vec3 contactEventPosition(ScorpionAnim animation, ScorpionAnim.Cue cue) {
        // A slam lands at the held target's hold point while it lives.
        if (animation == ScorpionAnim.GRAB_SLAM) {
            LivingEntity held = heldTarget();
            if (held != null && held.isAlive()) {
                return scorpion.getGrabAttachment().feet(held, 0.0f);
            }
        }
        if (cue.attackPoint() == ScorpionAnim.AttackPoint.GROUND_IMPACT
                && ScorpionContactTracks.track(animation.id()) != null) {
            // Ticks become seconds at 20 per tick, never earlier than the cue start. Example: cue
            // 30 at elapsed 28 gives 1.5 seconds.
            double seconds = Math.max(cue.startTick(), scorpion.getServerAttackElapsedTicks()) / 20.0;
            return ScorpionCombatGeometry.contactCenter(scorpion, animation,
                ScorpionContactTracks.Contact.BODY, seconds);
        }
        if (ScorpionContactTracks.track(animation.id()) != null) {
            double seconds = Math.max(cue.startTick(), scorpion.getServerAttackElapsedTicks()) / 20.0;
            // Limb picks the tracked contact. BOTH_CLAWS starts from the right claw.
            ScorpionContactTracks.Contact contact = switch (cue.attackPoint().limb()) {
                case LEFT_CLAW -> ScorpionContactTracks.Contact.LEFT_CLAW;
                case RIGHT_CLAW, BOTH_CLAWS -> ScorpionContactTracks.Contact.RIGHT_CLAW;
                case TAIL -> ScorpionContactTracks.Contact.TAIL;
                default -> ScorpionContactTracks.Contact.BODY;
            };
            Vec3 point = ScorpionCombatGeometry.contactCenter(scorpion, animation, contact, seconds);
            // For both claws the point is the midpoint between the right and left claw contacts.
            return cue.attackPoint().limb() == ScorpionAnim.Limb.BOTH_CLAWS
                ? point.lerp(ScorpionCombatGeometry.contactCenter(
                    scorpion, animation, ScorpionContactTracks.Contact.LEFT_CLAW, seconds), 0.5)
                : point;
        }
        // Animations without a contact track fall back to the scorpion's position.
        return scorpion.position();
    }

    /** Launch a mortar from the tail contact point toward the target's mid-height. */
    @Override
    public void publishProjectile(ScorpionAnim animation, ScorpionAnim.Cue cue, long serverTick) {
        LivingEntity target = scorpion.getTarget();
        if (target == null || !target.isAlive()) return;
        ScorpionMortarEntity.launch(scorpion,
            ScorpionCombatGeometry.contactCenter(scorpion, animation,
                ScorpionContactTracks.Contact.TAIL, scorpion.getServerAttackElapsedTicks() / 20.0),
            target.position().add(0.0, target.getBbHeight() * 0.5, 0.0));
    }

    private void publishEvent(CrystalVfxPayload.VfxEvent event, LivingEntity target) {
        // One stack and no preserve flag.
        publishEvent(event, target, 1, false);
    }

    /** Send a VFX event at the target (or the scorpion) to tracking players, stacks clamped to 0-5. */
    private void publishEvent(CrystalVfxPayload.VfxEvent event, LivingEntity target,
                              int stackCount, boolean preserveStacksAfterBurst) {
        // Positions default to the scorpion's when there is no target. Stacks are clamped a second
        // time here.
        Packets.sendToPlayersTrackingEntityAndSelf(scorpion,
            new CrystalVfxPayload(event, scorpion.getId(),
                target == null ? scorpion.getX() : target.getX(),
                target == null ? scorpion.getY() : target.getY(),
                target == null ? scorpion.getZ() : target.getZ(),
                Math.max(0, Math.min(5, stackCount)), preserveStacksAfterBurst));
    }

    /**
     * Shield-shatter effect at the target with a fixed three stacks. It is sent only on the
     * server.
     */
    public static void publishBeamShieldOverload(CrystalScorpionEntity scorpion, LivingEntity target) {
        if (scorpion == null || target == null || !(scorpion.level() instanceof ServerLevel)) return;
        Packets.sendToPlayersTrackingEntityAndSelf(scorpion,
            new CrystalVfxPayload(CrystalVfxPayload.VfxEvent.SHIELD_SHATTER, scorpion.getId(),
                target.getX(), target.getY(), target.getZ(), 3, false));
    }

    private void publishWorldEvent(CrystalVfxPayload.VfxEvent event, Vec3 position) {
        // Sent to players within 48 blocks of the position. A null event or position sends
        // nothing.
        if (!(scorpion.level() instanceof ServerLevel level) || event == null || position == null) return;
        Packets.sendToPlayersNear(level, null, position.x(), position.y(), position.z(), 48.0,
            new CrystalVfxPayload(event, scorpion.getId(), position.x(), position.y(), position.z()));
    }

    public static double targetDistance(CrystalScorpionEntity scorpion, LivingEntity target) {
        // Null inputs give infinity, so every range check against it fails.
        if (scorpion == null || target == null) return Double.POSITIVE_INFINITY;
        // Distance to the nearest point of the target's bounding box.
        return scorpion.position().distanceTo(nearestTargetPoint(target.getBoundingBox(), scorpion.position()));
    }

    private static Vec3 nearestTargetPoint(AABB bounds, Vec3 point) {
        // Clamps each axis into the box. Example: x = 5 against a box from 0 to 2 gives 2, so
        // inside points map to themselves.
        return new Vec3(
            Mth.clamp(point.x, bounds.minX, bounds.maxX),
            Mth.clamp(point.y, bounds.minY, bounds.maxY),
            Mth.clamp(point.z, bounds.minZ, bounds.maxZ));
    }

    /**
     * Ranged actions use their own reach test; melee actions use the
     * combat geometry's preparation test.
     */
    public static boolean canReachTarget(CrystalScorpionEntity scorpion, LivingEntity target,
                                         ScorpionAnim animation) {
        if (animation != null && animation.isRangedAction()) {
            return canReachRangedTarget(scorpion, target, animation);
        }
        // A null animation can never be reached.
        return animation != null && ScorpionCombatGeometry.canPrepare(scorpion, target, animation);
    }

    /** Dispatch a ranged action to the beam or mortar reach test. */
    public static boolean canReachRangedTarget(CrystalScorpionEntity scorpion,
                                               LivingEntity target, ScorpionAnim action) {
        // Non-ranged actions never pass this test.
        if (action == null || !action.isRangedAction()) return false;
        return action.isBeamAction()
            ? canReachBeamTarget(scorpion, target)
            : canReachMortarTarget(scorpion, target);
    }

    /**
     * The beam can start when the target is admitted and lies within the start
     * cone of the current body yaw (or directly above or below the origin).
     */
    public static boolean canReachBeamTarget(CrystalScorpionEntity scorpion, LivingEntity target) {
        BeamAdmission admission = beamAdmission(scorpion, target);
        if (admission == null) return false;
        // Aims almost straight above or below the origin (horizontal gap squared under 1e-12) skip
        // the cone test, since they give no yaw.
        return admission.aim().subtract(admission.origin()).horizontalDistanceSqr() < 1.0e-12
            || ScorpionBeamMovementPolicy.withinStartCone(scorpion.getYRot(),
                beamPoint(admission.origin()), beamPoint(admission.aim()));
    }

    /** Admission only, regardless of the current body yaw. */
    public static boolean canAlignBeamTarget(CrystalScorpionEntity scorpion,
            LivingEntity target) {
        return beamAdmission(scorpion, target) != null;
    }

    /**
     * The telson origin and the target's box center from a successful admission test.
     */
    private record BeamAdmission(Vec3 origin, Vec3 aim) {}

    private static BeamAdmission beamAdmission(CrystalScorpionEntity scorpion,
            LivingEntity target) {
        // Null when the target is the scorpion itself, dead or out of sight.
        if (scorpion == null || target == null || target == scorpion || !target.isAlive()
            || !scorpion.hasLineOfSight(target)) return null;
        Vec3 origin = ScorpionBeamController.originFor(scorpion);
        Vec3 aim = target.getBoundingBox().getCenter();
        // Range is measured to where the origin-to-center segment enters the target's box. If the
        // segment does not enter it, the center is used.
        Vec3 contact = target.getBoundingBox().clip(origin, aim).orElse(aim);
        double distance = origin.distanceTo(contact);
        // Beyond 40 blocks, or at a non-finite distance, the beam is not admitted.
        if (!Double.isFinite(distance) || distance > 40.0) return null;
        BlockHitResult obstruction = scorpion.level().clip(new ClipContext(origin, contact,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, scorpion));
        // A block hit counts as obstruction unless it lies within 0.2 blocks (0.04 squared) of the
        // contact point.
        if (obstruction.getType() != HitResult.Type.MISS
            && obstruction.getLocation().distanceToSqr(contact) > 0.04) return null;
        return new BeamAdmission(origin, aim);
    }

    /** Line of sight, at most 40 blocks away and at most 24 blocks of vertical gap. */
    private static boolean canReachMortarTarget(CrystalScorpionEntity scorpion,
                                                LivingEntity target) {
        if (scorpion == null || target == null || target == scorpion || !target.isAlive()
            || !scorpion.hasLineOfSight(target)) return false;
        double distance = targetDistance(scorpion, target);
        if (!Double.isFinite(distance) || distance > 40.0) return false;
        AABB source = scorpion.getBoundingBox();
        AABB victim = target.getBoundingBox();
        // Gap between the boxes on y, zero when they overlap. Example: victim minY 30 over source
        // maxY 10 gives 20, within the 24 limit.
        double vertical = Math.max(0.0, Math.max(victim.minY - source.maxY, source.minY - victim.maxY));
        return vertical <= 24.0;
    }

    public static boolean canReachTarget(CrystalScorpionEntity scorpion, LivingEntity target,
            ScorpionAnim.Beat beat) {
        // A null beat maps to NONE and is rejected.
        return canReachTarget(scorpion, target,
            beat == null ? ScorpionAnim.ContactKind.NONE : beat.contact());
    }

    private static boolean canReachTarget(CrystalScorpionEntity scorpion, LivingEntity target,
                                  ScorpionAnim.ContactKind contact) {
        // NONE or null contact kinds, missing, self or dead targets are never reachable.
        if (scorpion == null || target == null || target == scorpion || !target.isAlive()
                || contact == null || contact == ScorpionAnim.ContactKind.NONE) return false;

        // Reject targets outside the vertical weapon band first.
        if (!isWithinVerticalWeaponBand(scorpion, target)) return false;

        AABB volume = scorpion.getBoundingBox()
            .inflate(HIT_VOLUME_HORIZONTAL, HIT_VOLUME_VERTICAL, HIT_VOLUME_HORIZONTAL);
        // The target must touch the inflated volume and also lie in the weapon's forward arc.
        return target.getBoundingBox().intersects(volume)
            && isInForwardArc(scorpion, contact, target);
    }

    private static boolean isInForwardArc(CrystalScorpionEntity scorpion,
                                          ScorpionAnim.ContactKind contact,
                                          LivingEntity target) {
        // Forward and lateral distances are the projections of the center-to-center offset onto
        // the yaw axis and its perpendicular.
        Vec3 forward = Vec3.directionFromRotation(0.0f, scorpion.getYRot());
        Vec3 offset = target.getBoundingBox().getCenter()
            .subtract(scorpion.getBoundingBox().getCenter());
        double forwardProjection = offset.x * forward.x + offset.z * forward.z;
        double lateralProjection = Math.abs(offset.x * forward.z - offset.z * forward.x);
        boolean tail = contact == ScorpionAnim.ContactKind.TAIL;
        double forwardReach = tail ? TAIL_FORWARD_REACH : CLAW_FORWARD_REACH;
        double lateralReach = tail ? TAIL_LATERAL_REACH : CLAW_LATERAL_REACH;
        // Example: yaw 0 and offset (3, y, 5) give forward 5 and lateral 3. That passes both the
        // claw arc (2.67 to 6.67, within 6) and the tail arc (up to 8, within 4).
        return forwardProjection >= MIN_FORWARD_REACH && forwardProjection <= forwardReach
            && lateralProjection <= lateralReach;
    }

    private static boolean isWithinVerticalWeaponBand(CrystalScorpionEntity scorpion,
                                                      LivingEntity target) {
        double bossFootY = scorpion.getBoundingBox().minY;
        double targetGroundY = target.getBoundingBox().minY;
        // Non-finite box bounds fail the band test.
        if (!Double.isFinite(bossFootY) || !Double.isFinite(targetGroundY)) return false;
        double delta = targetGroundY - bossFootY;
        // Example: boss feet at 64 allow target feet from 62.75 to 65.5. Feet at 62.5 are outside.
        return delta >= -VERTICAL_BAND_BELOW && delta <= VERTICAL_BAND_ABOVE;
    }

    private static ScorpionAnim.ContactKind contactFor(ScorpionAnim.Kind kind) {
        return switch (kind) {
            case TAIL -> ScorpionAnim.ContactKind.TAIL;
            case CLAW -> ScorpionAnim.ContactKind.CLAW;
            case BODY -> ScorpionAnim.ContactKind.BODY;
            // Mixed, none and beam kinds have no single contact, so their kind-based target query
            // finds nobody.
            case MIXED, NONE, BEAM -> ScorpionAnim.ContactKind.NONE;
        };
    }
}
