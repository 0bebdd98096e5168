/*
 * Server-authoritative crystal scorpion boss: the server chooses, preps and runs combat actions
 * through a combat controller and a phase runtime, while clients only read synced entity data to
 * animate, place part hurtboxes and draw the beam. Each server AI step refreshes the support
 * medium and encounter, advances action prep, water recovery and follow-ups, ticks the running
 * action, chains completed actions into their successors, then resyncs phase and prep data.
 * Emergence is a pre-combat state that freezes AI, movement and damage until its timeline ends.
 * Body parts take the entity ids right after the owner's and are re-placed every tick.
 */
package com.quarevik.entity;

import com.quarevik.combat.CrystalErosionService;
import com.quarevik.combat.CrystalErosionState;
import com.quarevik.combat.CrystalScorpionCombatController;
import com.quarevik.combat.GrabLease;
import com.quarevik.combat.ScorpionActionScheduler;
import com.quarevik.combat.ScorpionAttackHistory;
import com.quarevik.combat.ScorpionBeamController;
import com.quarevik.combat.ScorpionCombatPhaseRuntime;
import com.quarevik.combat.ScorpionGrabAttachment;
import com.quarevik.combat.ScorpionMotionTracks;
import com.quarevik.combat.ScorpionPhaseState;
import com.quarevik.combat.ScorpionPressureCadence;
import com.quarevik.combat.ScorpionRangedChargeFollowUp;
import com.quarevik.combat.ScorpionRoarFollowUp;
import com.quarevik.combat.ScorpionRootMotion;
import com.quarevik.combat.ScorpionSoundscape;
import com.quarevik.combat.ServerAttackRuntime;
import com.quarevik.combat.ShieldCrystalService;
import com.quarevik.combat.ShieldCrystalState;
import com.quarevik.forge.attachment.ForgeAttachments;
import com.quarevik.forge.network.Packets;
import com.quarevik.network.CrystalVfxPayload;
import com.quarevik.network.LithaculeusBossBarPayload;
import com.quarevik.registry.ModAttachments;

import java.util.EnumMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Extends Monster so vanilla goal selection, navigation, damage and death handling run underneath,
 * and implements GeoEntity so GeckoLib reads its animation controllers and instance cache. Every
 * combat decision is made on the server; the client side of this class only reads synced entity
 * data and the body-part boxes it rebuilds each tick.
 */
public class CrystalScorpionEntity extends Monster implements GeoEntity {
    /**
     * Hook for client code to supply the "main" animation controller; the static field holding it
     * is read by registerControllers, which builds a plain five-tick-transition controller when
     * nothing has been installed and rejects a factory that returns null.
     */
    @FunctionalInterface
    public interface ClientControllerFactory {
        AnimationController<CrystalScorpionEntity> create(
            CrystalScorpionEntity entity,
            String name,
            AnimationController.AnimationStateHandler<CrystalScorpionEntity> handlers
        );
    }

    /**
     * Core collision box in blocks: 8 / 1.5 ≈ 5.33 wide and 9.5 / 1.5 ≈ 6.33 tall. The separate
     * body parts carry the animated hurtboxes around this core.
     */
    public static final float HITBOX_WIDTH = 8.0F / 1.5F;
    public static final float HITBOX_HEIGHT = 9.5F / 1.5F;
    public static final float RENDER_SCALE = 0.5F;

    /**
     * One part per entry of ScorpionHurtboxTracks.PART_NAMES, kept in that order; updateBodyParts
     * places part i from sampled box i, and the constructor reserves exactly bodyParts.length + 1
     * entity ids, so changing the part list changes both.
     */
    private final ScorpionPartEntity[] bodyParts = ScorpionHurtboxTracks.PART_NAMES.stream()
        .map(name -> new ScorpionPartEntity(this, name)).toArray(ScorpionPartEntity[]::new);
    /**
     * Looping base animations picked by mainController when no server action is driving the model.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop(ScorpionAnim.IDLE.id());
    private static final RawAnimation COMBAT_IDLE = RawAnimation.begin().thenLoop(ScorpionAnim.COMBAT_IDLE.id());
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop(ScorpionAnim.WALK.id());

    /**
     * Ordinal of the ScorpionAnim the server is currently playing, with IDLE meaning none; clients
     * use it together with ATTACK_START_GAME_TIME to derive elapsed ticks, to place hurtboxes and
     * to answer isServerActionOwned without the server-only controllers.
     */
    private static final EntityDataAccessor<Integer> ATTACK_ORDINAL =
        SynchedEntityData.defineId(CrystalScorpionEntity.class, EntityDataSerializers.INT);
    /**
     * Game time at which the synced action started; getServerAttackElapsedTicks subtracts it from
     * the current game time.
     */
    private static final EntityDataAccessor<Long> ATTACK_START_GAME_TIME =
        SynchedEntityData.defineId(CrystalScorpionEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Boolean> IN_COMBAT =
        SynchedEntityData.defineId(CrystalScorpionEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Synced combat phase ordinal; getCombatPhase maps out-of-range values back to ARMORED.
     */
    private static final EntityDataAccessor<Integer> COMBAT_PHASE =
        SynchedEntityData.defineId(CrystalScorpionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> PHASE_TRANSITION_ELAPSED =
        SynchedEntityData.defineId(CrystalScorpionEntity.class, EntityDataSerializers.INT);
    /**
     * Whether the crystal shell should be drawn, copied from the phase runtime by syncPhaseState.
     */
    private static final EntityDataAccessor<Boolean> CRYSTAL_SHELL_VISIBLE =
        SynchedEntityData.defineId(CrystalScorpionEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Beam stage ordinal plus elapsed ticks and aim angles, written together by syncBeamState so
     * clients can draw the beam and pose the beam hurtboxes.
     */
    private static final EntityDataAccessor<Integer> BEAM_STAGE =
        SynchedEntityData.defineId(CrystalScorpionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> BEAM_ELAPSED =
        SynchedEntityData.defineId(CrystalScorpionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> BEAM_YAW =
        SynchedEntityData.defineId(CrystalScorpionEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> BEAM_PITCH =
        SynchedEntityData.defineId(CrystalScorpionEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Beam origin and endpoint coordinates travel as the raw bit patterns of doubles in LONG
     * entries; doubleToLongBits on the server and longBitsToDouble on the client round-trip the
     * exact double value.
     */
    private static final EntityDataAccessor<Long> BEAM_ORIGIN_X =
        SynchedEntityData.defineId(CrystalScorpionEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Long> BEAM_ORIGIN_Y =
        SynchedEntityData.defineId(CrystalScorpionEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Long> BEAM_ORIGIN_Z =
        SynchedEntityData.defineId(CrystalScorpionEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Long> BEAM_ENDPOINT_X =
        SynchedEntityData.defineId(CrystalScorpionEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Long> BEAM_ENDPOINT_Y =
        SynchedEntityData.defineId(CrystalScorpionEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Long> BEAM_ENDPOINT_Z =
        SynchedEntityData.defineId(CrystalScorpionEntity.class, EntityDataSerializers.LONG);
    /**
     * Mirror of the pending action prep for clients: the action ordinal, a nonce, the start tick
     * and the deadline tick. syncPrepState writes all four as IDLE and zeros when nothing is
     * pending, and clients treat a nonce of zero as no prep.
     */
    private static final EntityDataAccessor<Integer> PREP_ORDINAL =
        SynchedEntityData.defineId(CrystalScorpionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> PREP_NONCE =
        SynchedEntityData.defineId(CrystalScorpionEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Long> PREP_START_TICK =
        SynchedEntityData.defineId(CrystalScorpionEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Long> PREP_DEADLINE_TICK =
        SynchedEntityData.defineId(CrystalScorpionEntity.class, EntityDataSerializers.LONG);
    /**
     * Settled support medium ordinal and its generation counter, published by
     * refreshAuthoritativeMedium; clients fall back to AIRBORNE when the ordinal is out of range.
     */
    private static final EntityDataAccessor<Integer> SERVER_MEDIUM =
        SynchedEntityData.defineId(CrystalScorpionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> SUPPORT_GENERATION =
        SynchedEntityData.defineId(CrystalScorpionEntity.class, EntityDataSerializers.LONG);
    /**
     * Emergence start time, with -1 meaning emergence never began; getEmergenceGroundingWeight
     * reports full grounding for that value.
     */
    private static final EntityDataAccessor<Long> EMERGENCE_START_GAME_TIME =
        SynchedEntityData.defineId(CrystalScorpionEntity.class, EntityDataSerializers.LONG);
    /**
     * Active runs from beginEmergence to completeEmergence; completed stays true afterward and
     * blocks a second emergence.
     */
    private static final EntityDataAccessor<Boolean> EMERGENCE_ACTIVE =
        SynchedEntityData.defineId(CrystalScorpionEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> EMERGENCE_COMPLETED =
        SynchedEntityData.defineId(CrystalScorpionEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Written by installClientControllerFactory and read in registerControllers; volatile makes an
     * installed factory visible to whichever thread later builds the controllers.
     */
    private static volatile ClientControllerFactory clientControllerFactory;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Alternates between TAIL_STING and CLAW_SWEEP each time advanceNormalAttack runs.
     */
    private ScorpionAnim nextNormalAttack = ScorpionAnim.TAIL_STING;
    /**
     * Not final because readAdditionalSaveData replaces it with a runtime rebuilt from the saved
     * phase.
     */
    private ScorpionCombatPhaseRuntime phaseRuntime = new ScorpionCombatPhaseRuntime();
    /**
     * NaN makes the first Float.compare in syncPhaseState report a difference for any real
     * profile, so the first sync always pushes a turn rate into the move control.
     */
    private float appliedPhaseTurnProfile = Float.NaN;
    private final ScorpionActionScheduler actionScheduler = new ScorpionActionScheduler();
    private final ScorpionPressureCadence pressureCadence = new ScorpionPressureCadence();
    private final ScorpionRoarFollowUp roarFollowUp = new ScorpionRoarFollowUp();
    private final ScorpionRangedChargeFollowUp rangedChargeFollowUp = new ScorpionRangedChargeFollowUp();
    private final ScorpionActionPrep actionPrep = new ScorpionActionPrep();
    /**
     * Boss bar shown to each tracking player; tick keeps its progress at health / max health and
     * shows it only while alive and in combat or while AI is disabled.
     */
    private final ServerBossEvent bossBar = new ServerBossEvent(
        Component.translatable("boss.bestiary_unbound.lithaculeus.title"),
        BossEvent.BossBarColor.PURPLE,
        BossEvent.BossBarOverlay.PROGRESS
    );
    /**
     * Position the encounter returns to when the coordinator is in RETURN; set from the first live
     * server tick's position when no saved value was loaded.
     */
    private Vec3 encounterHome;
    /**
     * Tick of the last completed attack; Long.MIN_VALUE means none yet, and canSelectServerActions
     * tests for it explicitly so now - lastCompletedAttackTick never overflows.
     */
    private long lastCompletedAttackTick = Long.MIN_VALUE;
    /**
     * Ticks that must pass after lastCompletedAttackTick before a new action can be selected;
     * recomputed on each attack completion from the recovery floor and the attack's own trailing
     * frames.
     */
    private int minimumRecovery;
    /**
     * Bitmask of emergence cues already fired; markEmergenceCue sets one bit per cue so each cue
     * plays once.
     */
    private int emergenceCueMask;
    /**
     * Gravity setting saved by beginEmergence and restored by completeEmergence, since emergence
     * forces no-gravity.
     */
    private boolean emergencePreviousNoGravity;
    /**
     * True only during the tick on which emergence completes; on that tick tick and
     * customServerAiStep still keep the body held, and tick clears the flag at its end.
     */
    private boolean emergenceJustCompleted;
    /**
     * Set when emergence completes and cleared once maybeStartEntranceRoar has recorded the
     * entrance roar with the encounter; it is saved and loaded with the entity.
     */
    private boolean emergenceOpeningRoarPending;

    /**
     * The link payload is sent before the player joins the bar, and on stop the player leaves the
     * bar before the unlink payload, so the link is sent before the bar appears and withdrawn
     * after it is gone.
     */
    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        Packets.sendToPlayer(player, new LithaculeusBossBarPayload(bossBar.getId(), getUUID(), true));
        bossBar.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bossBar.removePlayer(player);
        Packets.sendToPlayer(player, new LithaculeusBossBarPayload(bossBar.getId(), getUUID(), false));
    }

    /**
     * Server-side emergence is advanced before vanilla ticking; while emerging, and on the
     * completion tick, AI is cleared and velocity zeroed both before and after super.tick so
     * nothing vanilla adds in between moves the body. Body parts are re-placed on both sides every
     * tick, including held ticks.
     */
    @Override
    public void tick() {
        boolean holdForEmergence = false;
        if (!level().isClientSide) {
            // Runs first so completion is detected before holdForEmergence is computed;
            // completeEmergence sets emergenceJustCompleted, which keeps this tick held as well.
            updateEmergenceBeforeTick();
            holdForEmergence = isEmerging() || emergenceJustCompleted;
            if (holdForEmergence) {
                clearEmergenceAi();
                setDeltaMovement(Vec3.ZERO);
            }
        }
        super.tick();
        // Placed after super.tick so the part boxes use this tick's position and synced action
        // state.
        updateBodyParts();
        if (!level().isClientSide && holdForEmergence) {
            setDeltaMovement(Vec3.ZERO);
            // Clearing here ends the one-tick hold, so the next tick runs AI normally.
            emergenceJustCompleted = false;
            return;
        }
        if (!level().isClientSide) {
            // A dying boss hides its bar and skips grab ticking and separation.
            if (isDeadOrDying()) {
                bossBar.setVisible(false);
                return;
            }
            if (encounterHome == null) {
                encounterHome = position();
            }
            // Clamped so the bar never receives a negative fraction.
            bossBar.setProgress(Math.max(0.0F, getHealth() / getMaxHealth()));
            bossBar.setVisible(isAlive() && (isInCombatSynced() || isNoAi()));
            // The grab attachment is ticked here on every live server tick and again at the end of
            // customServerAiStep.
            grabAttachment.tick();
            separateOverlappingLivingEntities();
        }
    }

    /**
     * Encounter coordinator: tracks target acquisition, lost-grace and return-home states,
     * entrance and combat roars, guard windows and power-up gating, queried through
     * refreshEncounter and the start paths.
     */
    private final ScorpionEncounterCoordinator encounter = new ScorpionEncounterCoordinator();
    /**
     * Turns raw support and fluid observations into a settled medium with its own candidate,
     * candidate tick count and generation; reset on load and on transient release.
     */
    private final ScorpionMediumRuntime mediumRuntime = new ScorpionMediumRuntime();
    private final ScorpionWaterRecovery waterRecovery = new ScorpionWaterRecovery();
    /**
     * Last position seen with solid support and no authored airborne frame; Vec3.ZERO is the reset
     * value, which isSafeRecoveryTarget refuses by identity.
     */
    private Vec3 lastSupportedPosition = Vec3.ZERO;
    /**
     * Position at the previous recovery sample, used to tell whether the scorpion moved since the
     * last recovery tick.
     */
    private Vec3 lastRecoverySamplePosition = Vec3.ZERO;
    /**
     * Time, attacker and frontality of the most recent accepted hit, recorded in hurt; they feed
     * the automatic guard and the scheduler's recent-hit flag.
     */
    private long lastHurtGameTime = Long.MIN_VALUE;
    private UUID lastHurtAttackerId;
    private boolean lastHurtWasFrontal;
    private long observedPhaseEpoch = Long.MIN_VALUE;
    /**
     * The lease tracks which entity is held and for which action instance, the attachment
     * positions the held passenger; the release paths in this class notify the lease before
     * releasing the attachment.
     */
    private final GrabLease grabLease = new GrabLease();
    private final ScorpionGrabAttachment grabAttachment = new ScorpionGrabAttachment(this);
    private final ScorpionRootMotion.Controller rootMotion = new ScorpionRootMotion.Controller();
    /**
     * Server action controller, driven through CrystalScorpionCombatHost; it must accept an action
     * before phaseRuntime records it, and beginActionNowInternal rolls it back if the phase
     * runtime refuses.
     */
    private final CrystalScorpionCombatController<LivingEntity> combatController =
        new CrystalScorpionCombatController<>(new CrystalScorpionCombatHost(this));
    private final ScorpionBeamController beamController = new ScorpionBeamController();
    /**
     * Rate gate per sound channel; footsteps, lifecycle sounds and the death sound each ask it
     * before playing.
     */
    private final ScorpionSoundscape.TickGate soundGate = ScorpionSoundscape.newTickGate();
    private Vec3 lastSoundSamplePosition;
    /**
     * Horizontal distance walked on the ground since the last footstep sound.
     */
    private double soundDistanceAccumulator;
    /**
     * Makes the death handling in die run once even if die is reached again.
     */
    private boolean deathTerminalStarted;
    /**
     * Heading of a running tactical dash and the floor height it started from; while the heading
     * is set, isDirectionalStepSafe checks every dash step against that height.
     */
    private Vec3 activeDirectionalHeading;
    private double directionalFloorY;

    public static void installClientControllerFactory(ClientControllerFactory factory) {
        clientControllerFactory = Objects.requireNonNull(factory, "client controller factory");
    }

    /**
     * setId reserves a block of bodyParts.length + 1 ids from the shared counter and takes the
     * first; the setId override gives the parts the following ones. For example, with the counter
     * at 100 and six parts, getAndAdd returns 100, the scorpion gets 101 and the parts 102 to 107.
     * setPersistenceRequired keeps the boss from despawning.
     */
    public CrystalScorpionEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.setPersistenceRequired();
        this.xpReward = 500;
        this.moveControl = new ScorpionMoveControl(this);
        this.setId(ENTITY_COUNTER.getAndAdd(bodyParts.length + 1) + 1);
    }

    /**
     * Reported as not running effective AI while emerging and on the completion tick, matching the
     * early return in customServerAiStep.
     */
    @Override
    public boolean isEffectiveAi() {
        return super.isEffectiveAi() && !isEmerging() && !emergenceJustCompleted;
    }

    /**
     * Server-only start of the emergence sequence; refused when dead, already emerging, already
     * emerged, busy with an action or prep, or in combat. It records the old gravity setting,
     * wipes the cue mask, stamps the start time, disables gravity, stops AI and drops any grab and
     * root motion, returning true only when emergence began.
     */
    public boolean beginEmergence() {
        if (level().isClientSide || isDeadOrDying() || isEmerging() || hasCompletedEmergence() || isServerActionOwned() || isInCombatSynced()) {
            return false;
        }
        long now = level().getGameTime();
        emergencePreviousNoGravity = isNoGravity();
        emergenceCueMask = 0;
        emergenceJustCompleted = false;
        entityData.set(EMERGENCE_START_GAME_TIME, now);
        entityData.set(EMERGENCE_ACTIVE, true);
        entityData.set(EMERGENCE_COMPLETED, false);
        setNoGravity(true);
        setDeltaMovement(Vec3.ZERO);
        clearEmergenceAi();
        getGrabLease().onCancel();
        getGrabAttachment().release();
        releaseServerRootMotion();
        return true;
    }

    public boolean isEmerging() {
        return entityData.get(EMERGENCE_ACTIVE);
    }

    public boolean hasCompletedEmergence() {
        return entityData.get(EMERGENCE_COMPLETED);
    }

    public long getEmergenceStartGameTime() {
        return entityData.get(EMERGENCE_START_GAME_TIME);
    }

    public int getEmergenceElapsedTicks() {
        return ScorpionEmergenceTimeline.elapsedTicks(getEmergenceStartGameTime(), level().getGameTime());
    }

    public double getEmergenceElapsed(float partialTick) {
        return ScorpionEmergenceTimeline.elapsedTicks(getEmergenceStartGameTime(), level().getGameTime(), partialTick);
    }

    public float getEmergenceProgress(float partialTick) {
        return ScorpionEmergenceTimeline.progress(getEmergenceStartGameTime(), level().getGameTime(), partialTick);
    }

    /**
     * A start time below zero means emergence never ran, so renderers get full grounding instead
     * of a timeline value.
     */
    public float getEmergenceGroundingWeight(float partialTick) {
        if (getEmergenceStartGameTime() < 0L) {
            return 1.0F;
        }
        return ScorpionEmergenceTimeline.groundingWeight(getEmergenceElapsed(partialTick));
    }

    int getEmergenceCueMask() {
        return emergenceCueMask;
    }

    /**
     * Returns true only the first time a cue is marked; a null cue or a cue whose bit is already
     * set returns false, which lets callers fire each cue once.
     */
    boolean markEmergenceCue(ScorpionEmergenceTimeline.Cue cue) {
        if (cue == null || (emergenceCueMask & cue.mask()) != 0) {
            return false;
        }
        emergenceCueMask |= cue.mask();
        return true;
    }

    /**
     * Emergence effects are ticked with the timeline's elapsed count, and the sequence completes
     * on the first tick at or past 176 elapsed ticks, 8.8 seconds at 20 ticks per second.
     */
    private void updateEmergenceBeforeTick() {
        if (!entityData.get(EMERGENCE_ACTIVE)) {
            return;
        }
        int elapsed = getEmergenceElapsedTicks();
        ScorpionEmergenceEffects.tick(this, elapsed);
        if (elapsed >= 176) {
            completeEmergence();
        }
    }

    /**
     * Marks every cue through tick 176 so none can fire after completion, queues the opening roar,
     * restores the saved gravity and sets the one-tick hold. Returns at once when emergence is not
     * active, so a second call does nothing.
     */
    private void completeEmergence() {
        if (!entityData.get(EMERGENCE_ACTIVE)) {
            return;
        }
        entityData.set(EMERGENCE_ACTIVE, false);
        entityData.set(EMERGENCE_COMPLETED, true);
        emergenceCueMask = ScorpionEmergenceTimeline.cueMaskThrough(176);
        emergenceOpeningRoarPending = true;
        setNoGravity(emergencePreviousNoGravity);
        setDeltaMovement(Vec3.ZERO);
        emergenceJustCompleted = true;
    }

    /**
     * Stops every running goal in both selectors, drops the target and path, zeroes the movement
     * inputs and releases the ATTACK, CHASE, STROLL and RECOVERY move owners; the DIRECT owner is
     * left as it is.
     */
    private void clearEmergenceAi() {
        goalSelector.getAvailableGoals().forEach(goal -> {
            if (goal.isRunning()) {
                goal.stop();
            }
        });
        targetSelector.getAvailableGoals().forEach(goal -> {
            if (goal.isRunning()) {
                goal.stop();
            }
        });
        setTarget(null);
        getNavigation().stop();
        setXxa(0.0F);
        setYya(0.0F);
        setZza(0.0F);
        setJumping(false);
        getScorpionMoveControl().release(ScorpionMoveControl.MovementOwner.ATTACK);
        getScorpionMoveControl().release(ScorpionMoveControl.MovementOwner.CHASE);
        getScorpionMoveControl().release(ScorpionMoveControl.MovementOwner.STROLL);
        getScorpionMoveControl().release(ScorpionMoveControl.MovementOwner.RECOVERY);
    }

    /**
     * Defaults describe a fresh, idle, armored scorpion: no action, shell visible, beam idle at
     * the origin, no prep, medium AIRBORNE until the first observation, and emergence start at -1
     * meaning never started.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ATTACK_ORDINAL, ScorpionAnim.IDLE.ordinal());
        builder.define(ATTACK_START_GAME_TIME, 0L);
        builder.define(IN_COMBAT, false);
        builder.define(COMBAT_PHASE, ScorpionPhaseState.Phase.ARMORED.ordinal());
        builder.define(PHASE_TRANSITION_ELAPSED, 0);
        builder.define(CRYSTAL_SHELL_VISIBLE, true);
        builder.define(BEAM_STAGE, ScorpionBeamController.Stage.IDLE.ordinal());
        builder.define(BEAM_ELAPSED, 0);
        builder.define(BEAM_YAW, 0.0F);
        builder.define(BEAM_PITCH, 0.0F);
        builder.define(BEAM_ORIGIN_X, java.lang.Double.doubleToLongBits(0.0));
        builder.define(BEAM_ORIGIN_Y, java.lang.Double.doubleToLongBits(0.0));
        builder.define(BEAM_ORIGIN_Z, java.lang.Double.doubleToLongBits(0.0));
        builder.define(BEAM_ENDPOINT_X, java.lang.Double.doubleToLongBits(0.0));
        builder.define(BEAM_ENDPOINT_Y, java.lang.Double.doubleToLongBits(0.0));
        builder.define(BEAM_ENDPOINT_Z, java.lang.Double.doubleToLongBits(0.0));
        builder.define(PREP_ORDINAL, ScorpionAnim.IDLE.ordinal());
        builder.define(PREP_NONCE, 0L);
        builder.define(PREP_START_TICK, 0L);
        builder.define(PREP_DEADLINE_TICK, 0L);
        builder.define(SERVER_MEDIUM, ScorpionMediumRuntime.Medium.AIRBORNE.ordinal());
        builder.define(SUPPORT_GENERATION, 0L);
        builder.define(EMERGENCE_START_GAME_TIME, -1L);
        builder.define(EMERGENCE_ACTIVE, false);
        builder.define(EMERGENCE_COMPLETED, false);
    }

    @Override
    protected BodyRotationControl createBodyControl() {
        return new ScorpionBodyRotationControl(this);
    }

    /**
     * Base attributes; armor 18 and speed 0.18 match the phase-one values reported by
     * getPhaseArmor and getPhaseMovementSpeed, and full knockback resistance keeps hits from
     * shoving the body.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
            .add(Attributes.MAX_HEALTH, 700.0)
            .add(Attributes.ARMOR, 18.0)
            .add(Attributes.ATTACK_DAMAGE, 12.0)
            .add(Attributes.MOVEMENT_SPEED, 0.18)
            .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
            .add(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE, 1.0)
            .add(Attributes.FOLLOW_RANGE, 48.0)
            .add(Attributes.STEP_HEIGHT, 1.5);
    }

    /**
     * Lower numbers win in vanilla goal selection, so attacking outranks chasing, which outranks
     * strolling and idle looking.
     */
    @Override
    protected void registerGoals() {
        targetSelector.addGoal(1, new ScorpionTargetGoal(this));
        goalSelector.addGoal(2, new ScorpionAttackGoal(this));
        goalSelector.addGoal(3, new ScorpionChaseGoal(this));
        goalSelector.addGoal(7, new ScorpionStrollGoal(this, 0.6));
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 32.0F));
        goalSelector.addGoal(9, new RandomLookAroundGoal(this));
    }

    public ScorpionMoveControl getScorpionMoveControl() {
        return (ScorpionMoveControl) moveControl;
    }

    /**
     * Movement requested under the DIRECT owner; the move control decides whether another owner
     * blocks it, and the result says whether it was accepted.
     */
    public boolean requestDirectMove(double x, double y, double z, double speed) {
        return getScorpionMoveControl().requestMove(ScorpionMoveControl.MovementOwner.DIRECT, x, y, z, speed);
    }

    public void releaseDirectMove() {
        getScorpionMoveControl().release(ScorpionMoveControl.MovementOwner.DIRECT);
    }

    /**
     * Manual attack entry; the MANUAL source, unlike the GOAL source of requestScheduledAttack, is
     * passed to ScorpionActionPrep.spendsSchedulerCooldown to decide whether the scheduler
     * cooldown and pressure cadence apply.
     */
    public boolean startServerAttack(ScorpionAnim animation) {
        return requestExactAttack(animation, ScorpionActionPrep.Source.MANUAL);
    }

    public boolean startServerAction(ScorpionAnim animation) {
        return startServerAction(animation, false);
    }

    /**
     * Starts an epoch action after per-action encounter checks, refreshing medium and encounter
     * first so those checks see this tick's state. PHASE_TRANSITION is always refused here because
     * only startPendingPhaseTransition may begin it; actions without a special case go straight to
     * beginActionNow.
     */
    private boolean startServerAction(ScorpionAnim animation, boolean automaticGuard) {
        if (animation == null
            || !animation.isEpochAction()
            || level().isClientSide
            || isEmerging()) {
            return false;
        }
        refreshAuthoritativeMedium();
        refreshEncounter(level().getGameTime());
        if (animation == ScorpionAnim.PHASE_TRANSITION) {
            return false;
        }
        // An entrance roar ignores the pressure cadence, while a combat roar must also wait for
        // it; both need a live target, ground support and no other action or prep in progress.
        if (animation == ScorpionAnim.THREAT_ROAR) {
            long now = level().getGameTime();
            boolean entrance = encounter.shouldEmitEntranceRoar();
            boolean combat = encounter.canEmitCombatRoar(phaseRuntime.phase().phase(), now);
            if (!entrance && !combat) {
                return false;
            }
            if (!entrance && !pressureCadence.snapshot().canStart(now)) {
                return false;
            }
            if (!hasLiveTarget() || !isGroundedActionAllowed(animation) || isServerActionOwned()) {
                return false;
            }
            boolean accepted = beginActionNow(animation);
            // A successful entrance roar also opens the pressure cadence for the encounter's
            // nonce; a combat roar only records its phase and time.
            if (accepted) {
                if (entrance) {
                    encounter.markEntranceRoar(now);
                    pressureCadence.beginCombat(encounter.encounterNonce(), now, phaseRuntime.phase().phase());
                } else {
                    encounter.markCombatRoar(phaseRuntime.phase().phase(), now);
                }
            }
            return accepted;
        }
        if (animation == ScorpionAnim.GUARD_ENTER) {
            long now = level().getGameTime();
            boolean frontalThreat = hasRecentFrontalThreat(now);
            // Only the automatic path asks automaticGuardReady; a guard requested by name skips
            // that check but still needs canEnterGuard.
            if (automaticGuard && !encounter.automaticGuardReady()) {
                return false;
            }
            if (!encounter.canEnterGuard(phaseRuntime.phase().phase(), now, frontalThreat, frontalThreat)) {
                return false;
            }
            boolean accepted = beginActionNow(animation);
            if (accepted) {
                encounter.markGuard(now);
            }
            return accepted;
        }
        // Power-up is gated by the encounter on the current phase epoch and recorded against that
        // epoch once it starts.
        if (animation == ScorpionAnim.CRYSTAL_POWER_UP) {
            long now = level().getGameTime();
            if (!encounter.canPowerUp(phaseRuntime.phase().phaseEpoch(), now)) {
                return false;
            }
            boolean accepted = beginActionNow(animation);
            if (accepted) {
                encounter.markPowerUp(phaseRuntime.phase().phaseEpoch(), now);
            }
            return accepted;
        }
        return beginActionNow(animation);
    }

    private boolean beginActionNow(ScorpionAnim animation) {
        return beginActionNowInternal(animation, level().getGameTime());
    }

    /**
     * Starting from a source that spends scheduler cooldown records the start with the phase's
     * recovery multiplier, and attack actions are also counted by the pressure cadence; other
     * sources start the action without touching either.
     */
    private boolean beginActionNow(ScorpionAnim animation, ScorpionActionPrep.Source source) {
        boolean accepted = beginActionNow(animation);
        if (accepted && ScorpionActionPrep.spendsSchedulerCooldown(source)) {
            long now = level().getGameTime();
            actionScheduler.recordStarted(animation, now, phaseRuntime.phase().recoveryMultiplier());
            if (animation.isAttackAction()) {
                pressureCadence.recordScheduledStart(animation, now, phaseRuntime.phase().phase());
            }
        }
        return accepted;
    }

    /**
     * Refuses while another action, a pending transition or emergence is in progress, or when a
     * required target or ground support is missing. The combat controller must accept first; if
     * the phase runtime then refuses, the controller, root motion and synced ordinal are rolled
     * back so nothing shows an action that never began. Beam actions start their beam controller
     * only after both accepted.
     */
    private boolean beginActionNowInternal(ScorpionAnim animation, long now) {
        if (animation == null
            || !animation.isEpochAction()
            || level().isClientSide
            || isEmerging()
            || combatController.active()
            || phaseRuntime.hasActiveAction()
            || phaseRuntime.phase().transitionPending()
            || (animation.requiresTarget() && !hasLiveTarget())
            || !isGroundedActionAllowed(animation)) {
            return false;
        }
        CrystalScorpionCombatController.StartResult started = combatController.startAction(animation);
        if (!started.accepted()) {
            return false;
        }
        if (!phaseRuntime.start(animation, now, now)) {
            combatController.stop();
            rootMotion.release();
            setServerAttackSyncedState(ScorpionAnim.IDLE.ordinal(), 0L);
            return false;
        }
        if (animation.isBeamAction()) {
            beamController.begin(this, animation);
        }
        return true;
    }

    /**
     * Attack request path shared by manual and goal sources. A duplicate request while a prep is
     * pending succeeds only if it names the same action and target, without restarting anything.
     * Otherwise the cadence gate applies to cooldown-spending sources; an attack already in reach
     * starts at once, and one out of reach opens a prep that steers toward the target until
     * tickActionPrep can start it.
     */
    private boolean requestExactAttack(ScorpionAnim animation, ScorpionActionPrep.Source source) {
        if (animation == null || !animation.isAttackAction() || level().isClientSide || source == null) {
            return false;
        }
        refreshAuthoritativeMedium();
        if (phaseRuntime.phase().transitionPending() || !hasLiveTarget() || !isGroundedActionAllowed(animation)) {
            return false;
        }
        long now = level().getGameTime();
        pressureCadence.tick(now, phaseRuntime.phase().phase());
        // hasLiveTarget above has already checked that the target exists and is alive.
        UUID targetId = getTarget().getUUID();
        if (actionPrep.isPending()) {
            return actionPrep.matches(animation, targetId);
        }
        if (ScorpionActionPrep.spendsSchedulerCooldown(source)
            && !pressureCadence.snapshot().canStart(now)) {
            return false;
        }
        if (isServerActionOwned()) {
            return false;
        }
        if (isActionReady(animation, getTarget())) {
            return beginActionNow(animation, source);
        }
        // The prep is opened at the current tick and its deadline is later published through
        // PREP_DEADLINE_TICK; acquirePrepMovement takes the ATTACK move owner right away so
        // steering begins on this tick.
        if (!actionPrep.begin(animation, targetId, source, now, 20)) {
            return false;
        }
        acquirePrepMovement();
        syncPrepState();
        return true;
    }

    public boolean requestScheduledAttack(ScorpionAnim animation) {
        return requestExactAttack(animation, ScorpionActionPrep.Source.GOAL);
    }

    /**
     * Fallback selections never start anything. Tactical dashes bypass reach and prep: the heading
     * is checked and stored before starting so it is already set when the action begins, and it is
     * cleared again if the start is refused.
     */
    boolean requestSelectedServerAttack(ScorpionActionScheduler.Selection selection) {
        if (selection == null || selection.fallback()) {
            return false;
        }
        if (selection.reason().startsWith("tactical-dash")) {
            Vec3 heading = safeDirectionalDashHeading(selection.animation());
            if (heading == null || isServerActionOwned() || !canSelectServerActions()) {
                return false;
            }
            activeDirectionalHeading = heading;
            directionalFloorY = getY();
            boolean started = beginActionNow(selection.animation(), ScorpionActionPrep.Source.GOAL);
            if (!started) {
                activeDirectionalHeading = null;
            }
            return started;
        }
        // Follow-up state is consumed only after acceptance, and acceptance includes opening a
        // prep, so a follow-up that turns into a prep is not offered again.
        boolean accepted = requestScheduledAttack(selection.animation());
        if (accepted && "ranged-charge-follow-up".equals(selection.reason())) {
            rangedChargeFollowUp.clear();
        }
        if (accepted && "roar-follow-up".equals(selection.reason())) {
            LivingEntity target = getTarget();
            if (target != null) {
                roarFollowUp.consume(target.getUUID());
            }
        }
        return accepted;
    }

    /**
     * Last tick a directional dash completed, with Long.MIN_VALUE meaning never.
     */
    private long lastDirectionalDashCompletionTick = Long.MIN_VALUE;
    /**
     * Starts true so the first dash needs no preceding close action; set false by each completed
     * dash or claw charge and true again by a meaningful close attack.
     */
    private boolean closeActionCompletedSinceDirectionalDash = true;
    /**
     * Standoff flag returned by ScorpionSteering.targetWithStandoff and fed back on the next prep
     * movement, so the steering choice carries from one tick to the next; cleared when the prep
     * ends or starts its action.
     */
    private boolean prepStandoffLease;

    public Vec3 getDirectionalDashHeading() {
        return activeDirectionalHeading;
    }

    public void clearDirectionalDash() {
        activeDirectionalHeading = null;
    }

    /**
     * Dashes are at least 16 ticks apart and, after a dash, need either a meaningful close attack
     * in between or a target no close attack can currently reach. With a dash ending at tick 1000,
     * a request at 1010 is refused (10 < 16) and one at 1016 may pass.
     */
    private boolean canDispatchDirectionalDash(long now, LivingEntity target) {
        if (target == null || !target.isAlive()) {
            return false;
        }
        if (lastDirectionalDashCompletionTick != Long.MIN_VALUE
            && now - lastDirectionalDashCompletionTick < 16L) {
            return false;
        }
        return closeActionCompletedSinceDirectionalDash || !hasReachableCloseContact(target);
    }

    /**
     * Close contact means within 14 blocks by the host's distance measure and reachable by at
     * least one of claw sweep, tail sting or tail sweep.
     */
    private boolean hasReachableCloseContact(LivingEntity target) {
        return target != null
            && target.isAlive()
            && CrystalScorpionCombatHost.targetDistance(this, target) <= 14.0
            && (CrystalScorpionCombatHost.canReachTarget(this, target, ScorpionAnim.CLAW_SWEEP)
            || CrystalScorpionCombatHost.canReachTarget(this, target, ScorpionAnim.TAIL_STING)
            || CrystalScorpionCombatHost.canReachTarget(this, target, ScorpionAnim.TAIL_SWEEP));
    }

    /**
     * Vertical overlap test with 1.25 blocks of slack below: the target's bottom must be no higher
     * than the scorpion's top, and its top no lower than 1.25 below the scorpion's bottom. With
     * the scorpion spanning y 64 to about 70.3, a target whose top is at 62.5 fails because 62.5 <
     * 62.75.
     */
    boolean hasGroundApproachHeight(LivingEntity target) {
        return target != null
            && target.getBoundingBox().minY <= getBoundingBox().maxY
            && target.getBoundingBox().maxY >= getBoundingBox().minY - 1.25;
    }

    private void resetDirectionalDashCadence() {
        lastDirectionalDashCompletionTick = Long.MIN_VALUE;
        closeActionCompletedSinceDirectionalDash = true;
    }

    /**
     * Close melee attacks count here; ranged attacks, the claw charge and the repositioning clips
     * do not.
     */
    private boolean isMeaningfulCloseAction(ScorpionAnim animation) {
        return animation != null && animation.isAttackAction() && !animation.isRangedAction()
            && animation != ScorpionAnim.CLAW_CHARGE
            && !ScorpionActionScheduler.isRuntimeP1RepositionClip(animation);
    }

    /**
     * Returns a heading for a repositioning clip or null. After target, ground, sight and
     * scheduler checks, a non-overlapping target within 25 degrees of straight ahead gets no dash.
     * The clip's planned end displacement is computed for the heading and only its horizontal
     * direction is kept; ten points along three blocks of that direction must each pass
     * isDirectionalFloorSafe at the current height.
     */
    public Vec3 safeDirectionalDashHeading(ScorpionAnim action) {
        LivingEntity target = getTarget();
        if (!ScorpionActionScheduler.isRuntimeP1RepositionClip(action)
            || target == null
            || !target.isAlive()
            || target.isSpectator()
            || target instanceof Player player && player.getAbilities().invulnerable
            || !hasGroundApproachHeight(target)
            || !isServerGroundMovementAllowed()
            || !hasLineOfSight(target)
            || !actionScheduler.canUseExactAction(
            action,
            phaseRuntime.phase().phase(),
            level().getGameTime(),
            CrystalScorpionCombatHost.targetDistance(this, target)
        )) {
            return null;
        }
        Vec3 offset = target.position().subtract(position()).multiply(1.0, 0.0, 1.0);
        Vec3 bodyForward = Vec3.directionFromRotation(0.0F, yBodyRot);
        boolean overlap = getBoundingBox().inflate(0.5).intersects(target.getBoundingBox());
        Vec3 facing = offset.lengthSqr() < 1.0e-8 ? bodyForward : offset.normalize();
        // cos 25° is about 0.906, so a target straight ahead (dot 1.0) returns null unless the
        // bodies overlap.
        if (!overlap && facing.dot(bodyForward) > Math.cos(Math.toRadians(25.0))) {
            return null;
        }
        // Sign of the horizontal cross product of body forward and the target offset, +1 on one
        // side and -1 on the other; the broadside ram uses it to flip its facing vector.
        double side = bodyForward.x * offset.z - bodyForward.z * offset.x >= 0.0 ? 1.0 : -1.0;
        Vec3 first = action == ScorpionAnim.CRYSTAL_BROADSIDE_RAM ? facing.scale(side) : facing;
        // The broadside ram tries the preferred side first, then its mirror before rejecting.
        for (int attempt = 0; attempt < (action == ScorpionAnim.CRYSTAL_BROADSIDE_RAM ? 2 : 1); attempt++) {
            Vec3 heading = attempt == 0 ? first : first.scale(-1.0);
            ScorpionRootMotion.Vec3 endpoint = ScorpionMotionTracks.plan(action)
                .displacementAt(action.lengthTicks(), new ScorpionRootMotion.Vec3(
                    heading.x, 0.0, heading.z
                ));
            Vec3 travel = new Vec3(endpoint.x(), 0.0, endpoint.z()).normalize();
            boolean safe = true;
            // Samples at 0.3, 0.6 and so on up to 3.0 blocks from the current position; the first
            // failing sample rejects this heading.
            for (int sample = 1; sample <= 10; sample++) {
                Vec3 point = position().add(travel.scale(3.0 * sample / 10.0));
                if (!isDirectionalFloorSafe(point.x, getY(), point.z)) {
                    safe = false;
                    break;
                }
            }
            if (safe) {
                return heading;
            }
        }
        return null;
    }

    /**
     * Always true when no dash heading is set; during a dash each step is checked at the floor
     * height captured when the dash started, not at the current height.
     */
    public boolean isDirectionalStepSafe(double x, double z) {
        return activeDirectionalHeading == null || isDirectionalFloorSafe(x, directionalFloorY, z);
    }

    /**
     * The box is moved to the candidate point, and the point passes only when every chunk spanned
     * by the box is loaded, the box holds no liquid, and the move control says the body can occupy
     * that spot.
     */
    private boolean isDirectionalFloorSafe(double x, double y, double z) {
        AABB box = getBoundingBox().move(x - getX(), y - getY(), z - getZ());
        return level().hasChunksAt(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))
            && !level().containsAnyLiquid(box)
            && getScorpionMoveControl().canOccupyTarget(x, y, z);
    }

    /**
     * Used for both immediate starts and prep promotion: ranged actions use the ranged reach test
     * and everything else the melee reach test.
     */
    private boolean isActionReady(ScorpionAnim animation, LivingEntity target) {
        if (animation == null || target == null || !target.isAlive()) {
            return false;
        }
        if (!isGroundedActionAllowed(animation)) {
            return false;
        }
        if (animation.isRangedAction()) {
            return CrystalScorpionCombatHost.canReachRangedTarget(this, target, animation);
        }
        return CrystalScorpionCombatHost.canReachTarget(this, target, animation);
    }

    /**
     * Beams may fire anywhere except an unsupported submerged medium or fluid without solid
     * footing. Attacks, the threat roar and the three guard clips need solid support, no authored
     * airborne frame, and a medium other than SUBMERGED_UNSUPPORTED or AIRBORNE; && binds tighter
     * than ||, so every other action passes regardless of medium.
     */
    private boolean isGroundedActionAllowed(ScorpionAnim animation) {
        if (animation == null) {
            return false;
        }
        ScorpionMediumRuntime.Medium medium = mediumRuntime.medium();
        ScorpionMediumRuntime.Observation observation = mediumRuntime.snapshot().observation();
        if (animation.isBeamAction()) {
            return medium != ScorpionMediumRuntime.Medium.SUBMERGED_UNSUPPORTED
                && (!observation.fluidOccupied() || observation.solidSupport());
        }
        boolean requiresSolidSupport = animation.isAttackAction()
            || animation == ScorpionAnim.THREAT_ROAR
            || animation == ScorpionAnim.GUARD_ENTER
            || animation == ScorpionAnim.GUARD_HOLD
            || animation == ScorpionAnim.GUARD_EXIT;
        return !requiresSolidSupport
            || observation.solidSupport()
            && !observation.authoredAirborne()
            && medium != ScorpionMediumRuntime.Medium.SUBMERGED_UNSUPPORTED
            && medium != ScorpionMediumRuntime.Medium.AIRBORNE;
    }

    private boolean hasLiveTarget() {
        LivingEntity target = getTarget();
        return target != null && target.isAlive() && !target.isDeadOrDying();
    }

    private boolean hasSolidSupport() {
        return getScorpionMoveControl().canOccupyCurrentPose();
    }

    /**
     * A water or lava fluid height above 0.05, or vanilla's water, bubble or lava flags, counts as
     * occupying fluid.
     */
    private boolean hasFluidOccupancy() {
        return getFluidHeight(FluidTags.WATER) > 0.05
            || getFluidHeight(FluidTags.LAVA) > 0.05
            || isInWaterOrBubble()
            || isInLava();
    }

    /**
     * Lets a clip that leaves the ground by design count as airborne, so the medium logic does not
     * treat its frames as lost support.
     */
    private boolean authoredAirborne(ServerAttackRuntime.Snapshot snapshot) {
        return snapshot.active()
            && ScorpionMotionTracks.airborne(snapshot.animation(), snapshot.elapsedTicks());
    }

    private boolean requiresSolidSupport(ScorpionAnim animation) {
        return animation != null
            && (animation.isAttackAction()
            || animation == ScorpionAnim.THREAT_ROAR
            || animation == ScorpionAnim.GUARD_ENTER
            || animation == ScorpionAnim.GUARD_HOLD
            || animation == ScorpionAnim.GUARD_EXIT);
    }

    /**
     * Probes support, fluid and authored-airborne each call, feeds them to mediumRuntime and
     * publishes the settled medium and its generation. Raw unsupported water and raw loss of
     * support act on the same tick without waiting for the settled medium: preps are cancelled,
     * ground-bound actions stopped and ground move owners released. Settled changes into
     * SUBMERGED_UNSUPPORTED start the unsupported handling, and settled changes out of it reset
     * water recovery. Walking off a dry ledge outside an airborne clip gives no support and no
     * authored airborne frame, so the prep is cancelled with SUPPORT_LOST.
     */
    private void refreshAuthoritativeMedium() {
        if (level().isClientSide) {
            return;
        }
        long now = level().getGameTime();
        ServerAttackRuntime.Snapshot action = combatController.snapshot();
        boolean authoredAirborne = authoredAirborne(action);
        boolean solidSupport = hasSolidSupport();
        boolean fluidOccupied = hasFluidOccupancy();
        ScorpionMediumRuntime.Medium previous = mediumRuntime.medium();
        ScorpionMediumRuntime.Snapshot observed = mediumRuntime.observe(
            now,
            new ScorpionMediumRuntime.Observation(solidSupport, fluidOccupied, authoredAirborne)
        );
        entityData.set(SERVER_MEDIUM, observed.medium().ordinal());
        entityData.set(SUPPORT_GENERATION, observed.generation());
        // Only grounded, non-airborne positions are remembered as recovery anchors.
        if (solidSupport && !authoredAirborne) {
            lastSupportedPosition = position();
        }
        boolean rawUnsupportedWater = fluidOccupied && !solidSupport;
        // Lost support counts unless an authored airborne frame explains it, and fluid without
        // footing counts even during such a frame.
        boolean rawSupportLost = !solidSupport && (!authoredAirborne || rawUnsupportedWater);
        if (rawUnsupportedWater) {
            enterUnsupportedMedium(now);
        }
        if (rawSupportLost) {
            if (actionPrep.isPending()) {
                cancelActionPrep(fluidOccupied
                    ? ScorpionActionPrep.CancelReason.MEDIUM_UNSUPPORTED
                    : ScorpionActionPrep.CancelReason.SUPPORT_LOST);
            }
            if (action.active() && requiresSolidSupport(action.animation())) {
                stopServerAttack();
            }
            releaseGroundMovementOwners();
        }
        if (observed.changed()
            && observed.medium() == ScorpionMediumRuntime.Medium.SUBMERGED_UNSUPPORTED) {
            enterUnsupportedMedium(now);
        } else if (observed.changed()
            && previous == ScorpionMediumRuntime.Medium.SUBMERGED_UNSUPPORTED
            && observed.medium() != ScorpionMediumRuntime.Medium.SUBMERGED_UNSUPPORTED) {
            waterRecovery.reset();
            getScorpionMoveControl().release(ScorpionMoveControl.MovementOwner.RECOVERY);
        }
    }

    /**
     * cancelActionPrep syncs the prep mirror even when nothing was pending. Recovery begins when
     * it is idle or recovered, or whenever canRetry allows, and each new begin resets the movement
     * sample point.
     */
    private void enterUnsupportedMedium(long now) {
        cancelActionPrep(ScorpionActionPrep.CancelReason.MEDIUM_UNSUPPORTED);
        ServerAttackRuntime.Snapshot action = combatController.snapshot();
        if (action.active() && requiresSolidSupport(action.animation())) {
            stopServerAttack();
        }
        releaseGroundMovementOwners();
        if ((waterRecovery.status() == ScorpionWaterRecovery.Status.IDLE
            || waterRecovery.status() == ScorpionWaterRecovery.Status.RECOVERED
            || waterRecovery.canRetry(now))
            && waterRecovery.begin(now)) {
            lastRecoverySamplePosition = position();
        }
    }

    /**
     * Only the ground owners are released; RECOVERY and DIRECT keep whatever they held.
     */
    private void releaseGroundMovementOwners() {
        ScorpionMoveControl moveControl = getScorpionMoveControl();
        moveControl.release(ScorpionMoveControl.MovementOwner.ATTACK);
        moveControl.release(ScorpionMoveControl.MovementOwner.CHASE);
        moveControl.release(ScorpionMoveControl.MovementOwner.STROLL);
    }

    /**
     * When supported or out of fluid, an active recovery sees the outcome, a dry unsupported body
     * resets recovery, and the RECOVERY owner is released. In fluid without support, water (not
     * lava) lifts the body upward at no less than 0.08 per tick, recovery begins if allowed, and
     * each tick steers toward chooseRecoveryTarget and reports whether the body moved so recovery
     * can judge progress.
     */
    private void tickWaterRecovery(long now) {
        if (level().isClientSide) {
            return;
        }
        boolean solidSupport = hasSolidSupport();
        boolean fluidOccupied = hasFluidOccupancy();
        if (solidSupport || !fluidOccupied) {
            if (waterRecovery.active()) {
                waterRecovery.tick(now, solidSupport, fluidOccupied, false);
            }
            if (!fluidOccupied && !solidSupport) {
                waterRecovery.reset();
            }
            getScorpionMoveControl().release(ScorpionMoveControl.MovementOwner.RECOVERY);
            return;
        }

        double waterHeight = getFluidHeight(FluidTags.WATER);
        if (waterHeight > 0.05) {
            Vec3 velocity = getDeltaMovement();
            double lift = Math.max(velocity.y, 0.08);
            setDeltaMovement(velocity.x, lift, velocity.z);
        }
        // && binds tighter than ||, so canRetry applies only to the TERMINAL_TIMEOUT case here; an
        // idle or recovered status begins right away.
        if ((waterRecovery.status() == ScorpionWaterRecovery.Status.IDLE
            || waterRecovery.status() == ScorpionWaterRecovery.Status.RECOVERED
            || waterRecovery.status() == ScorpionWaterRecovery.Status.TERMINAL_TIMEOUT
            && waterRecovery.canRetry(now))
            && waterRecovery.begin(now)) {
            lastRecoverySamplePosition = position();
        }
        if (!waterRecovery.active()) {
            getScorpionMoveControl().release(ScorpionMoveControl.MovementOwner.RECOVERY);
            return;
        }
        Vec3 destination = chooseRecoveryTarget();
        getScorpionMoveControl().requestMove(
            ScorpionMoveControl.MovementOwner.RECOVERY,
            destination.x(),
            getY(),
            destination.z(),
            1.0
        );
        // Moved means more than 1.0e-5 squared blocks, about 0.003 blocks, since the last sample.
        boolean moved = lastRecoverySamplePosition.distanceToSqr(position()) > 1.0e-5;
        lastRecoverySamplePosition = position();
        ScorpionWaterRecovery.Step step = waterRecovery.tick(now, solidSupport, fluidOccupied, moved);
        if (!step.active()) {
            getScorpionMoveControl().release(ScorpionMoveControl.MovementOwner.RECOVERY);
        }
    }

    /**
     * Prefers the last supported position when it is at most 4 blocks above, at most 1.25 below,
     * occupiable and more than 0.25 blocks away horizontally (0.0625 = 0.25²). Otherwise it
     * searches rings of radius 2, 4 and 6 at eight headings 45 degrees apart and takes the first
     * point with a finite floor within 4 blocks; the first candidate tried is 2 blocks along +x.
     * With none found it heads 4 blocks straight ahead.
     */
    private Vec3 chooseRecoveryTarget() {
        Vec3 current = position();
        double lastDx = lastSupportedPosition.x() - current.x();
        double lastDz = lastSupportedPosition.z() - current.z();
        if (lastSupportedPosition.y() - current.y() <= 4.0
            && current.y() - lastSupportedPosition.y() <= 1.25
            && isSafeRecoveryTarget(lastSupportedPosition)
            && lastDx * lastDx + lastDz * lastDz > 0.0625) {
            return lastSupportedPosition;
        }
        for (int radius = 2; radius <= 6; radius += 2) {
            for (int side = 0; side < 8; side++) {
                double angle = side * 0.7853981633974483;
                double x = current.x() + Math.cos(angle) * radius;
                double z = current.z() + Math.sin(angle) * radius;
                double floor = getScorpionMoveControl().findRecoveryFloorHeight(x, z, 4.0);
                if (Double.isFinite(floor)) {
                    return new Vec3(x, floor, z);
                }
            }
        }
        Vec3 forward = Vec3.directionFromRotation(0.0F, getYRot());
        return current.add(forward.x * 4.0, 0.0, forward.z * 4.0);
    }

    /**
     * The identity check rejects the Vec3.ZERO reset value while a real position at the world
     * origin, built as a new vector, can still pass.
     */
    private boolean isSafeRecoveryTarget(Vec3 candidate) {
        return candidate != null
            && candidate != Vec3.ZERO
            && Double.isFinite(candidate.x())
            && Double.isFinite(candidate.y())
            && Double.isFinite(candidate.z())
            && getScorpionMoveControl().canOccupyRecoveryTarget(candidate.x(), candidate.y(), candidate.z());
    }

    /**
     * With no live target the ATTACK owner is held at the current position with speed 0, so the
     * owner stays taken without moving; otherwise steering goes toward a standoff point near the
     * target.
     */
    private void acquirePrepMovement() {
        LivingEntity target = getTarget();
        if (target == null || !target.isAlive()) {
            getScorpionMoveControl().requestMove(ScorpionMoveControl.MovementOwner.ATTACK, getX(), getY(), getZ(), 0.0);
            return;
        }
        var targetPosition = ScorpionSteering.targetWithStandoff(
            getX(),
            getZ(),
            getYRot(),
            target.getX(),
            target.getZ(),
            prepStandoffLease
        );
        prepStandoffLease = targetPosition.standoff();
        getScorpionMoveControl().requestMove(
            ScorpionMoveControl.MovementOwner.ATTACK,
            targetPosition.x(),
            getY(),
            targetPosition.z(),
            1.0
        );
    }

    /**
     * The standoff flag is cleared on every call. The ATTACK owner is released only when no action
     * is running, because a started action may be using it, and the prep mirror is synced on both
     * paths.
     */
    private void cancelActionPrep(ScorpionActionPrep.CancelReason reason) {
        prepStandoffLease = false;
        if (!actionPrep.isPending()) {
            syncPrepState();
            return;
        }
        actionPrep.cancel(reason);
        if (!combatController.active() && !phaseRuntime.hasActiveAction()) {
            getScorpionMoveControl().release(ScorpionMoveControl.MovementOwner.ATTACK);
        }
        syncPrepState();
    }

    /**
     * Cancel checks run in a fixed order (pending transition, expiry, target change or death, then
     * medium) and the first one that fails names the cancel reason. A prep whose action is not yet
     * in reach keeps steering; if the start is refused even when in reach, the prep stays pending
     * and is tried again next tick until it times out.
     */
    private void tickActionPrep(long gameTime) {
        ScorpionActionPrep.Pending pending = actionPrep.pending();
        if (pending == null) {
            return;
        }
        if (phaseRuntime.phase().transitionPending()) {
            cancelActionPrep(ScorpionActionPrep.CancelReason.PHASE_TRANSITION);
            return;
        }
        if (actionPrep.expired(gameTime)) {
            cancelActionPrep(ScorpionActionPrep.CancelReason.TIMEOUT);
            return;
        }
        LivingEntity target = getTarget();
        if (target == null
            || !ScorpionActionPrep.currentTargetMatches(
            pending.targetId(),
            target.getUUID(),
            target.isAlive() && !target.isDeadOrDying()
        )) {
            cancelActionPrep(ScorpionActionPrep.CancelReason.TARGET_LOST);
            return;
        }
        refreshAuthoritativeMedium();
        if (!isGroundedActionAllowed(pending.action())) {
            if (mediumRuntime.medium() == ScorpionMediumRuntime.Medium.SUBMERGED_UNSUPPORTED) {
                cancelActionPrep(ScorpionActionPrep.CancelReason.MEDIUM_UNSUPPORTED);
            } else {
                cancelActionPrep(ScorpionActionPrep.CancelReason.SUPPORT_LOST);
            }
            return;
        }
        acquirePrepMovement();
        if (!isActionReady(pending.action(), target)) {
            syncPrepState();
            return;
        }
        ScorpionActionPrep.Source source = pending.source();
        // The standoff flag is cleared and the prep promoted only after a successful start, so a
        // refused start leaves the steering state intact for the retry.
        if (beginActionNow(pending.action(), source)) {
            prepStandoffLease = false;
            actionPrep.promote();
            syncPrepState();
        }
    }

    private LivingEntity resolvePrepTarget(UUID targetId) {
        if (targetId == null) {
            return null;
        }
        LivingEntity current = getTarget();
        return current != null
            && ScorpionActionPrep.currentTargetMatches(
            targetId,
            current.getUUID(),
            current.isAlive() && !current.isDeadOrDying()
        ) ? current : null;
    }

    /**
     * A null pending prep writes IDLE and zeros, which clients read as no prep because the nonce
     * is not positive.
     */
    private void syncPrepState() {
        ScorpionActionPrep.Pending pending = actionPrep.pending();
        entityData.set(PREP_ORDINAL, pending == null ? ScorpionAnim.IDLE.ordinal() : pending.action().ordinal());
        entityData.set(PREP_NONCE, pending == null ? 0L : pending.nonce());
        entityData.set(PREP_START_TICK, pending == null ? 0L : pending.startTick());
        entityData.set(PREP_DEADLINE_TICK, pending == null ? 0L : pending.deadlineTick());
    }

    /**
     * RETURN keeps pathing home each call and reports arrival under 2 blocks (4 is 2 squared).
     * Losing the target clears both follow-ups and the dash cadence. After the coordinator
     * refresh, combat opens the cadence for the encounter nonce (wiping the old cadence when
     * coming back from RETURN), lost grace only ticks the cadence, and any other state tells it
     * the target is lost. The synced combat flag is copied last.
     */
    private void refreshEncounter(long gameTime) {
        if (level().isClientSide) {
            return;
        }
        LivingEntity target = getTarget();
        if (encounter.state() == ScorpionEncounterCoordinator.State.RETURN && encounterHome != null) {
            getNavigation().moveTo(encounterHome.x, encounterHome.y, encounterHome.z, 1.0);
            if (position().distanceToSqr(encounterHome) < 4.0) {
                encounter.markReturnedHome(gameTime);
            }
        }

        ScorpionEncounterCoordinator.State stateBeforeRefresh = encounter.state();
        if (target == null || !target.isAlive() || target.isDeadOrDying()) {
            roarFollowUp.clear();
            rangedChargeFollowUp.clear();
            resetDirectionalDashCadence();
        }
        ScorpionEncounterCoordinator.Snapshot encounterState = encounter.refresh(
            gameTime,
            target == null ? null : target.getUUID(),
            target != null && target.isAlive() && !target.isDeadOrDying()
        );
        if (encounterState.state() == ScorpionEncounterCoordinator.State.COMBAT && encounterState.targetId() != null) {
            if (stateBeforeRefresh == ScorpionEncounterCoordinator.State.RETURN) {
                pressureCadence.reset();
            }
            pressureCadence.beginCombat(encounterState.encounterNonce(), gameTime, phaseRuntime.phase().phase());
            pressureCadence.tick(gameTime, phaseRuntime.phase().phase());
        } else if (encounterState.state() == ScorpionEncounterCoordinator.State.LOST_GRACE) {
            pressureCadence.tick(gameTime, phaseRuntime.phase().phase());
        } else {
            pressureCadence.onTargetLost();
        }
        setInCombatSynced(encounter.inCombat());
    }

    /**
     * A hit counts as recent for 20 ticks; the MIN_VALUE test avoids overflow and the ordering
     * test rejects a stored time later than now.
     */
    private boolean hasRecentHit(long gameTime) {
        return lastHurtGameTime != Long.MIN_VALUE
            && gameTime >= lastHurtGameTime
            && gameTime - lastHurtGameTime <= 20L;
    }

    /**
     * Only a recent frontal hit whose attacker is the current target counts, which is what
     * triggers the automatic guard.
     */
    private boolean hasRecentFrontalThreat(long gameTime) {
        LivingEntity target = getTarget();
        if (!hasRecentHit(gameTime) || target == null || !target.isAlive()) {
            return false;
        }
        return lastHurtWasFrontal && lastHurtAttackerId != null && lastHurtAttackerId.equals(target.getUUID());
    }

    /**
     * Selection needs the post-attack recovery to have passed, the encounter and pressure cadence
     * to allow it, no pending transition, ground movement allowed and no combat roar ready to go
     * out, so a due roar takes precedence. With minimumRecovery 4 and the last attack ending at
     * 1000, selection reopens at tick 1004.
     */
    public boolean canSelectServerActions() {
        if (level().isClientSide) {
            return false;
        }
        if (isEmerging()) {
            return false;
        }
        long now = level().getGameTime();
        pressureCadence.tick(now, phaseRuntime.phase().phase());
        return (lastCompletedAttackTick == Long.MIN_VALUE || now - lastCompletedAttackTick >= minimumRecovery)
            && encounter.canSelectActions()
            && pressureCadence.snapshot().canStart(now)
            && !isPhaseTransitionPending()
            && isServerGroundMovementAllowed()
            && !canDispatchCombatRoar(now);
    }

    /**
     * Clients approximate ownership from the synced prep mirror and action ordinal, since the
     * controllers exist only on the server.
     */
    public boolean isServerActionOwned() {
        if (isEmerging()) {
            return true;
        }
        if (level().isClientSide) {
            return isActionPrepPending() || ScorpionAnim.byOrdinal(getServerAttackOrdinal()) != ScorpionAnim.IDLE;
        }
        return actionPrep.isPending() || combatController.active() || phaseRuntime.hasActiveAction();
    }

    public boolean isActionPrepPending() {
        if (level().isClientSide) {
            return entityData.get(PREP_NONCE) > 0L && syncedPrepAction() != ScorpionAnim.IDLE;
        }
        return actionPrep.isPending();
    }

    /**
     * Each prep getter reads the synced mirror on clients and the live prep object on the server.
     */
    public ScorpionAnim getPreparedAction() {
        return level().isClientSide ? syncedPrepAction() : actionPrep.pendingAction();
    }

    public long getActionPrepNonce() {
        return level().isClientSide ? entityData.get(PREP_NONCE) : actionPrep.nonce();
    }

    public long getActionPrepStartTick() {
        if (level().isClientSide) {
            return entityData.get(PREP_START_TICK);
        }
        ScorpionActionPrep.Pending pending = actionPrep.pending();
        return pending == null ? 0L : pending.startTick();
    }

    public long getActionPrepDeadlineTick() {
        if (level().isClientSide) {
            return entityData.get(PREP_DEADLINE_TICK);
        }
        ScorpionActionPrep.Pending pending = actionPrep.pending();
        return pending == null ? 0L : pending.deadlineTick();
    }

    public ScorpionActionPrep.CancelReason getLastActionPrepCancelReason() {
        return actionPrep.lastCancelReason();
    }

    public ScorpionMediumRuntime.Medium getServerMedium() {
        if (level().isClientSide) {
            return syncedMedium();
        }
        return mediumRuntime.medium();
    }

    public ScorpionMediumRuntime.Medium getServerMediumCandidate() {
        if (level().isClientSide) {
            return syncedMedium();
        }
        return mediumRuntime.candidate();
    }

    /**
     * Candidate ticks are not synced, so clients always see 0.
     */
    public int getServerMediumCandidateTicks() {
        if (level().isClientSide) {
            return 0;
        }
        return mediumRuntime.candidateTicks();
    }

    public long getSupportGeneration() {
        return level().isClientSide ? entityData.get(SUPPORT_GENERATION) : mediumRuntime.generation();
    }

    public ScorpionWaterRecovery.Status getWaterRecoveryStatus() {
        return waterRecovery.status();
    }

    public int getWaterRecoveryElapsedTicks() {
        return waterRecovery.elapsedTicks();
    }

    /**
     * On clients support is inferred from the synced medium, counting GROUNDED and WADING as
     * supported.
     */
    public boolean hasRawSolidSupport() {
        if (level().isClientSide) {
            ScorpionMediumRuntime.Medium medium = syncedMedium();
            return medium == ScorpionMediumRuntime.Medium.GROUNDED
                || medium == ScorpionMediumRuntime.Medium.WADING;
        }
        return mediumRuntime.snapshot().observation().solidSupport();
    }

    /**
     * The server checks the raw observation and the settled medium together; clients can only
     * check the synced medium.
     */
    public boolean isServerGroundMovementAllowed() {
        if (isEmerging()) {
            return false;
        }
        if (level().isClientSide) {
            return hasRawSolidSupport()
                && getServerMedium() != ScorpionMediumRuntime.Medium.SUBMERGED_UNSUPPORTED
                && getServerMedium() != ScorpionMediumRuntime.Medium.AIRBORNE;
        }
        ScorpionMediumRuntime.Snapshot medium = mediumRuntime.snapshot();
        return medium.observation().solidSupport()
            && !medium.observation().authoredAirborne()
            && medium.medium() != ScorpionMediumRuntime.Medium.SUBMERGED_UNSUPPORTED
            && medium.medium() != ScorpionMediumRuntime.Medium.AIRBORNE;
    }

    public boolean hasLivePreparedTarget() {
        ScorpionActionPrep.Pending pending = actionPrep.pending();
        return pending != null && resolvePrepTarget(pending.targetId()) != null;
    }

    private ScorpionAnim syncedPrepAction() {
        return ScorpionAnim.byOrdinal(entityData.get(PREP_ORDINAL));
    }

    /**
     * Out-of-range ordinals map to AIRBORNE, which blocks ground movement and grounded actions on
     * clients.
     */
    private ScorpionMediumRuntime.Medium syncedMedium() {
        int ordinal = entityData.get(SERVER_MEDIUM);
        ScorpionMediumRuntime.Medium[] values = ScorpionMediumRuntime.Medium.values();
        return ordinal >= 0 && ordinal < values.length
            ? values[ordinal]
            : ScorpionMediumRuntime.Medium.AIRBORNE;
    }

    /**
     * A prep may continue only while no transition is pending, the prep's target is still the
     * current live target, and the medium allows the action.
     */
    public boolean canContinuePreparedAction() {
        ScorpionActionPrep.Pending pending = actionPrep.pending();
        return pending != null
            && !isPhaseTransitionPending()
            && hasLivePreparedTarget()
            && isGroundedActionAllowed(pending.action());
    }

    /**
     * Cancels any prep first, even when the transition then cannot start. The controller must
     * accept PHASE_TRANSITION before the phase runtime begins its pending transition; if the
     * runtime refuses, the controller is stopped again.
     */
    public boolean startPendingPhaseTransition() {
        if (level().isClientSide) {
            return false;
        }
        if (actionPrep.isPending()) {
            cancelActionPrep(ScorpionActionPrep.CancelReason.PHASE_TRANSITION);
        }
        if (combatController.active()
            || phaseRuntime.hasActiveAction()
            || !phaseRuntime.phase().transitionPending()) {
            return false;
        }
        long now = level().getGameTime();
        if (!combatController.startAction(ScorpionAnim.PHASE_TRANSITION).accepted()) {
            return false;
        }
        if (!phaseRuntime.beginPendingTransition(now, now)) {
            combatController.stop();
            return false;
        }
        syncPhaseState();
        return true;
    }

    /**
     * An interrupted roar is cancelled in the encounter. An interrupted guard is cancelled
     * outright when the body is in fluid without footing, submerged, or facing a pending
     * transition, and otherwise recorded as a normal guard exit. Then every per-action owner is
     * torn down: prep, controller, phase action, grab, root motion and beam.
     */
    public void stopServerAttack() {
        cancelActionPrep(ScorpionActionPrep.CancelReason.STOPPED);
        ServerAttackRuntime.Snapshot current = combatController.snapshot();
        if (current.animation() == ScorpionAnim.THREAT_ROAR) {
            encounter.cancelCombatRoar();
        }
        if (current.animation() == ScorpionAnim.GUARD_ENTER
            || current.animation() == ScorpionAnim.GUARD_HOLD
            || current.animation() == ScorpionAnim.GUARD_EXIT) {
            ScorpionMediumRuntime.Observation observation = mediumRuntime.snapshot().observation();
            if (observation.fluidOccupied() && !observation.solidSupport()
                || mediumRuntime.medium() == ScorpionMediumRuntime.Medium.SUBMERGED_UNSUPPORTED
                || phaseRuntime.phase().transitionPending()) {
                encounter.cancelGuard();
            } else {
                encounter.markGuardExit(level().getGameTime());
            }
        }
        combatController.stop();
        phaseRuntime.cancelAction();
        grabLease.onCancel();
        grabAttachment.release();
        rootMotion.release();
        beamController.reset(this);
    }

    /**
     * Running actions with a role other than ATTACK, such as guards or roars, report false here
     * but true from isServerActionActive.
     */
    public boolean isServerAttackActive() {
        return combatController.active()
            && combatController.snapshot().actionRole() == ScorpionAnim.ActionRole.ATTACK;
    }

    public boolean isServerActionActive() {
        return combatController.active();
    }

    public boolean isInCombatSynced() {
        return entityData.get(IN_COMBAT);
    }

    public boolean isInCombat() {
        return isInCombatSynced();
    }

    public void setInCombatSynced(boolean inCombat) {
        entityData.set(IN_COMBAT, inCombat);
    }

    public void setInCombat(boolean inCombat) {
        setInCombatSynced(inCombat);
    }

    /**
     * Out-of-range ordinals map to ARMORED.
     */
    public ScorpionPhaseState.Phase getCombatPhase() {
        int ordinal = entityData.get(COMBAT_PHASE);
        ScorpionPhaseState.Phase[] values = ScorpionPhaseState.Phase.values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : ScorpionPhaseState.Phase.ARMORED;
    }

    public boolean isPhaseTwo() {
        return getCombatPhase() == ScorpionPhaseState.Phase.FRENZIED;
    }

    public boolean isCrystalShellVisible() {
        return entityData.get(CRYSTAL_SHELL_VISIBLE);
    }

    public int getPhaseTransitionElapsed() {
        return entityData.get(PHASE_TRANSITION_ELAPSED);
    }

    public boolean isPhaseTransitionPending() {
        return phaseRuntime.phase().transitionPending();
    }

    public int getPhaseTransitionRemaining() {
        return phaseRuntime.phase().remainingTransitionTicks();
    }

    public long getPhaseEpoch() {
        return phaseRuntime.phase().phaseEpoch();
    }

    /**
     * Synced view for clients; hurt scales incoming damage by the phase runtime's own multiplier
     * instead.
     */
    public double getPhaseDamageMultiplier() {
        return getCombatPhase() == ScorpionPhaseState.Phase.TRANSITIONING
            ? 0.2
            : 1.0;
    }

    public boolean isPhaseKnockbackImmune() {
        return getCombatPhase() == ScorpionPhaseState.Phase.TRANSITIONING;
    }

    public double getPhaseArmor() {
        return isPhaseTwo() ? 9.0 : 18.0;
    }

    public double getPhaseMovementSpeed() {
        return isPhaseTwo() ? 0.22 : 0.18;
    }

    public double getPhaseRecoveryMultiplier() {
        return phaseRuntime.phase().recoveryMultiplier();
    }

    /**
     * Guard reduction covers all of GUARD_HOLD and GUARD_ENTER from its eighth tick to its last;
     * && binds tighter than ||, so the elapsed limits apply only to GUARD_ENTER.
     */
    public boolean isGuardDamageReductionActive() {
        ServerAttackRuntime.Snapshot snapshot = combatController.snapshot();
        return snapshot.animation() == ScorpionAnim.GUARD_HOLD
            || snapshot.animation() == ScorpionAnim.GUARD_ENTER
            && snapshot.elapsedTicks() >= 8
            && snapshot.elapsedTicks() < ScorpionAnim.GUARD_ENTER.lengthTicks();
    }

    public ScorpionCombatPhaseRuntime getPhaseRuntime() {
        return phaseRuntime;
    }

    public ScorpionActionScheduler getActionScheduler() {
        return actionScheduler;
    }

    public ScorpionPressureCadence.Snapshot getPressureCadenceSnapshot() {
        return pressureCadence.snapshot();
    }

    public ScorpionRoarFollowUp.Snapshot getRoarFollowUpSnapshot() {
        return roarFollowUp.snapshot();
    }

    /**
     * Runs each server AI step before the goals; it can start a follow-up attack directly without
     * going through the scheduler.
     */
    private void tickRoarFollowUp(long gameTime) {
        ScorpionActionScheduler.Selection selection = selectRoarFollowUp(gameTime);
        if (selection != null) {
            requestSelectedServerAttack(selection);
        }
    }

    /**
     * Returns null unless a follow-up is armed and nothing is running. The follow-up object picks
     * an attack from target identity, liveness, sight, distance and the vertical gap between box
     * centers; IDLE means no pick. The pick must still pass selection gates, reach and the
     * scheduler's exact-action check, and the reason string lets requestSelectedServerAttack
     * consume the arm once accepted.
     */
    private ScorpionActionScheduler.Selection selectRoarFollowUp(long gameTime) {
        if (!roarFollowUp.snapshot().armed() || isServerActionOwned()) {
            return null;
        }
        LivingEntity target = getTarget();
        boolean live = target != null && target.isAlive() && !target.isDeadOrDying();
        UUID targetId = target == null ? null : target.getUUID();
        double distance = target == null ? Double.NaN : distanceTo(target);
        double vertical = target == null ? Double.NaN
            : Math.abs(target.getBoundingBox().getCenter().y - getBoundingBox().getCenter().y);
        ScorpionRoarFollowUp.Decision decision = roarFollowUp.decide(
            gameTime,
            targetId,
            live,
            target != null && hasLineOfSight(target),
            distance,
            vertical,
            phaseRuntime.phase().phase()
        );
        if (decision.animation() == ScorpionAnim.IDLE || !live || !canSelectServerActions()) {
            return null;
        }
        boolean authoredReach = decision.animation().isRangedAction()
            ? CrystalScorpionCombatHost.canReachRangedTarget(this, target, decision.animation())
            : CrystalScorpionCombatHost.canReachTarget(this, target, decision.animation());
        if (!authoredReach
            || !actionScheduler.canUseExactAction(
            decision.animation(), phaseRuntime.phase().phase(), gameTime, distance
        )) {
            return null;
        }
        return new ScorpionActionScheduler.Selection(
            decision.animation(), false, List.of(decision.animation()), "roar-follow-up"
        );
    }

    /**
     * hasGroundApproachHeight rejects a null target before hasLineOfSight is reached, so the later
     * calls always have a target. The charge is blocked while the encounter demands close combat
     * after a previous charge.
     */
    public boolean hasRangedChargeOpportunity() {
        LivingEntity target = getTarget();
        long now = level().getGameTime();
        double distance = target == null ? 0.0 : CrystalScorpionCombatHost.targetDistance(this, target);
        return !isServerActionOwned()
            && !isPhaseTransitionPending()
            && isServerGroundMovementAllowed()
            && hasGroundApproachHeight(target)
            && !encounter.requiresCloseCombatAfterCharge()
            && rangedChargeFollowUp.ready(
            target == null ? null : target.getUUID(),
            now,
            target != null && target.isAlive(),
            distance
        )
            && hasLineOfSight(target)
            && actionScheduler.canUseExactAction(
            ScorpionAnim.CLAW_CHARGE, phaseRuntime.phase().phase(), now, distance
        );
    }

    /**
     * Yaw is atan2(-dx, dz) in degrees, matching the entity yaw convention; alignment is needed
     * when the body is more than 0.5 degrees off. With the target due east (dx = 10, dz = 0) the
     * target yaw is -90, so a body yaw of 0 is 90 degrees off.
     */
    public boolean shouldAlignForRangedCharge() {
        if (!hasRangedChargeOpportunity()) {
            return false;
        }
        LivingEntity target = getTarget();
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        if (!ScorpionSteering.hasTurnableHorizontalOffset(dx, dz)) {
            return false;
        }
        float targetYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        return Math.abs(Mth.wrapDegrees(targetYaw - yBodyRot)) > 0.5F;
    }

    /**
     * Tries sources in a fixed priority: automatic guard, ranged charge, roar follow-up, tactical
     * dash, then the general scheduler. The automatic guard is started right here and comes back
     * as a fallback selection, so requestSelectedServerAttack starts nothing more. A charge out of
     * reach but misaligned yields an alignment-only fallback.
     */
    public ScorpionActionScheduler.Selection selectNextServerAction(long randomSeed) {
        long now = level().getGameTime();
        boolean postChargeClosePressure = encounter.requiresCloseCombatAfterCharge();
        LivingEntity followTarget = getTarget();
        if (hasRecentFrontalThreat(now) && startServerAction(ScorpionAnim.GUARD_ENTER, true)) {
            return new ScorpionActionScheduler.Selection(ScorpionAnim.GUARD_ENTER, true, List.of(), "automatic-guard");
        }
        if (canSelectServerActions() && hasRangedChargeOpportunity()) {
            if (CrystalScorpionCombatHost.canReachTarget(
                this, followTarget, ScorpionAnim.CLAW_CHARGE
            )) {
                return new ScorpionActionScheduler.Selection(
                    ScorpionAnim.CLAW_CHARGE,
                    false,
                    List.of(ScorpionAnim.CLAW_CHARGE),
                    "ranged-charge-follow-up"
                );
            }
            if (shouldAlignForRangedCharge()) {
                return new ScorpionActionScheduler.Selection(
                    ScorpionAnim.IDLE,
                    true,
                    List.of(),
                    "ranged-charge-align"
                );
            }
        }
        ScorpionActionScheduler.Selection roarFollowUp = selectRoarFollowUp(now);
        if (roarFollowUp != null) {
            return roarFollowUp;
        }
        if (!isServerActionOwned() && canSelectServerActions()) {
            LivingEntity target = getTarget();
            if (target != null && canDispatchDirectionalDash(now, target)) {
                Vec3 offset = target.position().subtract(position()).multiply(1.0, 0.0, 1.0);
                Vec3 facing = Vec3.directionFromRotation(0.0F, yBodyRot);
                boolean overlap = getBoundingBox().inflate(0.5).intersects(target.getBoundingBox());
                // A dot below -0.35 times the distance puts the target more than about 110 degrees
                // from the body's forward, behind the scorpion; that, or overlapping bodies,
                // favors the backstep, and the other dash is tried second.
                ScorpionAnim preferred = overlap
                    || offset.dot(facing) < -0.35 * offset.length()
                    ? ScorpionAnim.BACKSTEP_COUNTER_STING
                    : ScorpionAnim.CRYSTAL_BROADSIDE_RAM;
                ScorpionAnim alternate = preferred == ScorpionAnim.BACKSTEP_COUNTER_STING
                    ? ScorpionAnim.CRYSTAL_BROADSIDE_RAM
                    : ScorpionAnim.BACKSTEP_COUNTER_STING;
                for (ScorpionAnim movement : new ScorpionAnim[]{preferred, alternate}) {
                    if (safeDirectionalDashHeading(movement) != null) {
                        return new ScorpionActionScheduler.Selection(
                            movement,
                            false,
                            List.of(movement),
                            "tactical-dash"
                        );
                    }
                }
            }
        }
        boolean targetAvailable = getTarget() != null && getTarget().isAlive();
        Vec3 velocity = getDeltaMovement();
        boolean moving = velocity.horizontalDistanceSqr() > 1.0e-6;
        double targetDistance =
            getTarget() == null ? 0.0 : CrystalScorpionCombatHost.targetDistance(this, getTarget());
        LivingEntity target = getTarget();
        ScorpionPhaseState.Phase currentPhase = phaseRuntime.phase().phase();
        pressureCadence.tick(now, currentPhase);
        Vec3 offset = target == null ? Vec3.ZERO : target.position().subtract(position());
        Vec3 facing = Vec3.directionFromRotation(0.0F, yBodyRot);
        // Horizontal angle in degrees between body forward and the target; the dot is clamped to
        // [-1, 1] so rounding cannot push acos out of its domain, and a target at the same spot
        // counts as 0.
        double angle = offset.horizontalDistanceSqr() < 1.0e-8 ? 0.0
            : Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(
            1.0,
            new Vec3(offset.x, 0.0, offset.z).normalize().dot(facing)
        ))));
        boolean bodyOverlap = target != null
            && getBoundingBox().inflate(0.5).intersects(target.getBoundingBox());
        // The flags passed are: a target present, on the flank (25 to 135 degrees), behind (135 or
        // more), close (overlapping or under about 3.67 blocks), and hit by this target within the
        // last 30 ticks.
        ScorpionActionScheduler.TargetSituation situation = new ScorpionActionScheduler.TargetSituation(
            true,
            angle >= 25.0 && angle < 135.0,
            angle >= 135.0,
            bodyOverlap || offset.horizontalDistance() < 3.6666667461395264,
            lastHurtGameTime != Long.MIN_VALUE
                && now - lastHurtGameTime <= 30
                && target != null
                && target.getUUID().equals(lastHurtAttackerId)
        );
        // Crystal erosion stacks on the target and crystal stacks on its active shield are both
        // decayed to the current tick before the scheduler sees them.
        int stacks = target == null ? 0
            : ForgeAttachments.getData(target, ModAttachments.CRYSTAL_EROSION.get()).decayAt(now).stacks();
        int shieldStacks = target == null ? 0
            : ShieldCrystalService.read(ShieldCrystalService.activeShield(target)).decayAt(now).stacks();
        // Grab is only offered in the frenzied phase against a living player in grab reach.
        boolean grabReachable = currentPhase == ScorpionPhaseState.Phase.FRENZIED
            && target instanceof Player player
            && player.isAlive()
            && CrystalScorpionCombatHost.canReachTarget(this, player, ScorpionAnim.GRAB_ATTEMPT);
        boolean tacticalMovementAllowed = target == null || canDispatchDirectionalDash(now, target);
        // Caches one reach result per candidate action for this selection, so the scheduler can
        // query the same action repeatedly without recomputing; non-attack actions always count as
        // feasible.
        EnumMap<ScorpionAnim, Boolean> feasibility = new EnumMap<>(ScorpionAnim.class);
        return actionScheduler.select(
            new ScorpionActionScheduler.Context(
                currentPhase,
                targetAvailable,
                moving,
                isInCombatSynced(),
                currentPhase == ScorpionPhaseState.Phase.ARMORED,
                true,
                now,
                randomSeed,
                situation,
                stacks,
                pressureCadence.snapshot(),
                grabReachable,
                shieldStacks
            ),
            targetDistance,
            postChargeClosePressure,
            tacticalMovementAllowed,
            action -> feasibility.computeIfAbsent(
                action,
                candidate -> !candidate.isAttackAction()
                    || (candidate.isRangedAction()
                    ? CrystalScorpionCombatHost.canReachRangedTarget(
                    this, target, candidate
                )
                    : CrystalScorpionCombatHost.canReachTarget(this, target, candidate))
            ).booleanValue()
        );
    }

    public boolean startNextServerAction(long randomSeed) {
        if (!canSelectServerActions()) {
            return false;
        }
        ScorpionActionScheduler.Selection selection = selectNextServerAction(randomSeed);
        return requestSelectedServerAttack(selection);
    }

    public GrabLease getGrabLease() {
        return grabLease;
    }

    public ScorpionGrabAttachment getGrabAttachment() {
        return grabAttachment;
    }

    /**
     * Riders that are not this entity's passengers are ignored; a grabbed passenger is placed by
     * the grab attachment instead of vanilla seating.
     */
    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction callback) {
        if (hasPassenger(passenger)) {
            grabAttachment.position(passenger, callback);
        }
    }

    /**
     * A grabbed passenger is held by the grab attachment and never controls the scorpion.
     */
    public LivingEntity getControllingPassenger() {
        return null;
    }

    public boolean shouldRiderSit() {
        return false;
    }

    /**
     * Each release variant notifies the lease with its own reason before detaching the passenger.
     */
    public void releaseGrabForCancel() {
        grabLease.onCancel();
        grabAttachment.release();
    }

    public void releaseGrabForDimensionChange() {
        grabLease.onDimensionChange();
        grabAttachment.release();
    }

    public void releaseGrabForUnload() {
        grabLease.onUnload();
        grabAttachment.release();
    }

    /**
     * Full reset of everything tied to the current fight, used on removal, death and dimension
     * change. A null reason throws before any state is touched. Phase and emergence state are
     * kept; the medium is published as AIRBORNE and combat as off until the next observation.
     */
    public void releaseTransientCombatState(GrabLease.ReleaseReason reason) {
        if (reason == null) {
            throw new NullPointerException("release reason");
        }
        cancelActionPrep(ScorpionActionPrep.CancelReason.STOPPED);
        combatController.stop();
        phaseRuntime.cancelAction();
        grabLease.release(reason);
        grabAttachment.release();
        rootMotion.release();
        beamController.reset(this);
        getScorpionMoveControl().release(ScorpionMoveControl.MovementOwner.ATTACK);
        getScorpionMoveControl().release(ScorpionMoveControl.MovementOwner.CHASE);
        getScorpionMoveControl().release(ScorpionMoveControl.MovementOwner.STROLL);
        getScorpionMoveControl().release(ScorpionMoveControl.MovementOwner.RECOVERY);
        actionPrep.reset();
        mediumRuntime.reset();
        waterRecovery.reset();
        encounter.reset();
        pressureCadence.reset();
        roarFollowUp.clear();
        rangedChargeFollowUp.clear();
        resetDirectionalDashCadence();
        lastSupportedPosition = Vec3.ZERO;
        lastRecoverySamplePosition = Vec3.ZERO;
        lastHurtGameTime = Long.MIN_VALUE;
        lastHurtAttackerId = null;
        lastHurtWasFrontal = false;
        entityData.set(SERVER_MEDIUM, ScorpionMediumRuntime.Medium.AIRBORNE.ordinal());
        entityData.set(SUPPORT_GENERATION, 0L);
        syncPrepState();
        setInCombatSynced(false);
    }

    public ScorpionRootMotion.Controller getRootMotionController() {
        return rootMotion;
    }

    public boolean beginServerRootMotion(ScorpionRootMotion.Plan plan) {
        return rootMotion.begin(plan, ScorpionRootMotion.Owner.ROOT_MOTION);
    }

    public boolean beginServerRootMotion(
        ScorpionRootMotion.Plan plan,
        ScorpionRootMotion.Vec3 forward
    ) {
        return rootMotion.begin(plan, ScorpionRootMotion.Owner.ROOT_MOTION, forward);
    }

    public ScorpionRootMotion.MotionStep tickServerRootMotion(
        int elapsedTick,
        ScorpionRootMotion.Vec3 forward,
        ScorpionRootMotion.CollisionAdapter collision
    ) {
        return rootMotion.tick(elapsedTick, forward, collision);
    }

    public void releaseServerRootMotion() {
        rootMotion.release();
    }

    /**
     * Emergence freezes movement and fall distance. Clients, and servers without active root
     * motion, use vanilla travel. For a clip that owns the vertical axis, velocity is zeroed and,
     * when the owned vertical offset is effectively zero, a 0.001 downward move lets the collision
     * pass re-evaluate ground contact. Otherwise horizontal velocity is zeroed before and after
     * vanilla travel, so only vertical physics such as gravity runs there.
     */
    @Override
    public void travel(Vec3 travelVector) {
        if (isEmerging()) {
            setDeltaMovement(Vec3.ZERO);
            fallDistance = 0.0F;
            return;
        }
        if (level().isClientSide || !rootMotion.active() || rootMotion.plan() == null) {
            super.travel(travelVector);
            return;
        }
        if (ScorpionMotionTracks.ownsY(ScorpionAnim.byOrdinal(
            getServerAttackOrdinal()
        ))) {
            setDeltaMovement(Vec3.ZERO);
            fallDistance = 0.0F;
            // Elapsed ticks are converted to seconds (ticks / 20) to sample the motion track.
            if (ScorpionMotionTracks.ownedTranslation(
                ScorpionAnim.byOrdinal(getServerAttackOrdinal()),
                getServerAttackElapsedTicks() / 20.0
            ).y() <= 1e-6) {
                move(MoverType.SELF, new Vec3(0.0, -0.001, 0.0));
            }
            return;
        }
        Vec3 velocity = getDeltaMovement();
        setDeltaMovement(new Vec3(0.0, velocity.y, 0.0));
        super.travel(new Vec3(0.0, travelVector.y, 0.0));
        Vec3 after = getDeltaMovement();
        setDeltaMovement(new Vec3(0.0, after.y, 0.0));
    }

    /**
     * Pushes the phase, transition progress and shell visibility to clients, sets the move
     * control's turn limit to 2.5 in the frenzied phase and 2.0 otherwise, and copies the phase's
     * armor and speed into the base attributes. Each of those is written only when it differs from
     * the current value.
     */
    private void syncPhaseState() {
        ScorpionPhaseState state = phaseRuntime.phase();
        entityData.set(COMBAT_PHASE, state.phase().ordinal());
        entityData.set(PHASE_TRANSITION_ELAPSED, state.transitionElapsed());
        entityData.set(CRYSTAL_SHELL_VISIBLE, phaseRuntime.isCrystalShellVisible());
        float phaseTurnProfile = state.phase() == ScorpionPhaseState.Phase.FRENZIED ? 2.5F : 2.0F;
        if (Float.compare(appliedPhaseTurnProfile, phaseTurnProfile) != 0) {
            getScorpionMoveControl().setMaxTurnPerTick(phaseTurnProfile);
            appliedPhaseTurnProfile = phaseTurnProfile;
        }
        AttributeInstance armor = getAttribute(Attributes.ARMOR);
        if (armor != null && Math.abs(armor.getBaseValue() - state.armor()) > 1.0e-9) {
            armor.setBaseValue(state.armor());
        }
        AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null && Math.abs(speed.getBaseValue() - state.movementSpeed()) > 1.0e-9) {
            speed.setBaseValue(state.movementSpeed());
        }
    }

    public ScorpionAnim getNextNormalAttack() {
        return nextNormalAttack;
    }

    void advanceNormalAttack() {
        nextNormalAttack = nextNormalAttack == ScorpionAnim.TAIL_STING
            ? ScorpionAnim.CLAW_SWEEP
            : ScorpionAnim.TAIL_STING;
    }

    public ServerAttackRuntime.Snapshot getServerAttackSnapshot() {
        return combatController.snapshot();
    }

    /**
     * Setting IDLE with time 0 tells clients no action is running.
     */
    public void setServerAttackSyncedState(int ordinal, long startGameTime) {
        entityData.set(ATTACK_ORDINAL, ordinal);
        entityData.set(ATTACK_START_GAME_TIME, startGameTime);
    }

    /**
     * Nulls are rejected before any entry is written so clients never see a half-updated beam; a
     * negative elapsed count is stored as 0.
     */
    public void syncBeamState(
        ScorpionBeamController.Stage stage,
        int elapsed,
        float yaw,
        float pitch,
        Vec3 origin,
        Vec3 endpoint
    ) {
        if (stage == null || origin == null || endpoint == null) {
            throw new NullPointerException("beam sync fields");
        }
        entityData.set(BEAM_STAGE, stage.ordinal());
        entityData.set(BEAM_ELAPSED, Math.max(0, elapsed));
        entityData.set(BEAM_YAW, yaw);
        entityData.set(BEAM_PITCH, pitch);
        entityData.set(BEAM_ORIGIN_X, java.lang.Double.doubleToLongBits(origin.x));
        entityData.set(BEAM_ORIGIN_Y, java.lang.Double.doubleToLongBits(origin.y));
        entityData.set(BEAM_ORIGIN_Z, java.lang.Double.doubleToLongBits(origin.z));
        entityData.set(BEAM_ENDPOINT_X, java.lang.Double.doubleToLongBits(endpoint.x));
        entityData.set(BEAM_ENDPOINT_Y, java.lang.Double.doubleToLongBits(endpoint.y));
        entityData.set(BEAM_ENDPOINT_Z, java.lang.Double.doubleToLongBits(endpoint.z));
    }

    public ScorpionBeamController.Stage getBeamStage() {
        int ordinal = entityData.get(BEAM_STAGE);
        ScorpionBeamController.Stage[] values = ScorpionBeamController.Stage.values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal]
            : ScorpionBeamController.Stage.IDLE;
    }

    public int getBeamElapsed() {
        return entityData.get(BEAM_ELAPSED);
    }

    public float getBeamYaw() {
        return entityData.get(BEAM_YAW);
    }

    public float getBeamPitch() {
        return entityData.get(BEAM_PITCH);
    }

    public Vec3 getBeamOrigin() {
        return new Vec3(
            java.lang.Double.longBitsToDouble(entityData.get(BEAM_ORIGIN_X)),
            java.lang.Double.longBitsToDouble(entityData.get(BEAM_ORIGIN_Y)),
            java.lang.Double.longBitsToDouble(entityData.get(BEAM_ORIGIN_Z))
        );
    }

    public Vec3 getBeamEndpoint() {
        return new Vec3(
            java.lang.Double.longBitsToDouble(entityData.get(BEAM_ENDPOINT_X)),
            java.lang.Double.longBitsToDouble(entityData.get(BEAM_ENDPOINT_Y)),
            java.lang.Double.longBitsToDouble(entityData.get(BEAM_ENDPOINT_Z))
        );
    }

    public boolean isBeamActive() {
        return getBeamStage() != ScorpionBeamController.Stage.IDLE;
    }

    public ScorpionBeamController getBeamController() {
        return beamController;
    }

    /**
     * Beam clips only. If the controller holds a different animation, it is restarted for this one
     * before ticking.
     */
    public void tickServerBeam(ScorpionAnim action, int elapsed, long gameTime) {
        if (action == null || !action.isBeamAction()) {
            return;
        }
        if (beamController.animation() != action) {
            beamController.begin(this, action);
        }
        beamController.tick(this, elapsed, gameTime);
    }

    public int getServerAttackOrdinal() {
        return entityData.get(ATTACK_ORDINAL);
    }

    public long getServerAttackStartGameTime() {
        return entityData.get(ATTACK_START_GAME_TIME);
    }

    /**
     * Elapsed is clamped to 0 through the clip length; with a start at 1000, a game time of 1030
     * and a 24-tick clip it reports 24.
     */
    public int getServerAttackElapsedTicks() {
        ScorpionAnim animation = ScorpionAnim.byOrdinal(getServerAttackOrdinal());
        if (animation == ScorpionAnim.IDLE) {
            return 0;
        }
        long elapsed = Math.max(0L, level().getGameTime() - getServerAttackStartGameTime());
        return (int) Math.min(elapsed, animation.lengthTicks());
    }

    public int getServerAttackWindowIndex() {
        ScorpionAnim animation = ScorpionAnim.byOrdinal(getServerAttackOrdinal());
        int elapsed = getServerAttackElapsedTicks();
        return animation.beatIndexAt(elapsed);
    }

    public ScorpionAnim.ActionRole getServerActionRole() {
        return combatController.snapshot().actionRole();
    }

    public int getServerActionCueIndex() {
        return combatController.snapshot().activeCueIndex();
    }

    public String getServerAttackTargetUuid() {
        LivingEntity target = getTarget();
        return target == null ? "" : target.getUUID().toString();
    }

    /**
     * Diagnostic snapshot mixing server runtime state (prep, medium, recovery, encounter,
     * pressure) with synced fields (phase, beam); only the server holds meaningful values for the
     * runtime parts.
     */
    public String getServerAttackStateJson() {
        ServerAttackRuntime.Snapshot snapshot = combatController.snapshot();
        ScorpionActionPrep.Pending pending = actionPrep.pending();
        ScorpionMediumRuntime.Snapshot medium = mediumRuntime.snapshot();
        ScorpionEncounterCoordinator.Snapshot encounterState = encounter.snapshot();
        ScorpionPressureCadence.Snapshot pressure = pressureCadence.snapshot();
        long diagnosticTick = level().getGameTime();
        String attackId = snapshot.attackInstanceId() == null ? "" : snapshot.attackInstanceId().toString();
        return "{"
            + "\"entityId\":" + getId()
            + ",\"attackOrdinal\":" + getServerAttackOrdinal()
            + ",\"startGameTime\":" + getServerAttackStartGameTime()
            + ",\"elapsed\":" + getServerAttackElapsedTicks()
            + ",\"active\":" + isServerActionActive()
            + ",\"attackActive\":" + isServerAttackActive()
            + ",\"window\":" + getServerAttackWindowIndex()
            + ",\"beatIndex\":" + snapshot.activeWindowIndex()
            + ",\"cueIndex\":" + snapshot.activeCueIndex()
            + ",\"actionRole\":\"" + snapshot.actionRole().name() + "\""
            + ",\"inCombat\":" + isInCombatSynced()
            + ",\"combatPhase\":\"" + getCombatPhase().name() + "\""
            + ",\"phaseTransitionElapsed\":" + getPhaseTransitionElapsed()
            + ",\"shellVisible\":" + isCrystalShellVisible()
            + ",\"beamStage\":\"" + getBeamStage().name() + "\""
            + ",\"beamElapsed\":" + getBeamElapsed()
            + ",\"beamYaw\":" + getBeamYaw()
            + ",\"beamPitch\":" + getBeamPitch()
            + ",\"beamOrigin\":[" + getBeamOrigin().x + "," + getBeamOrigin().y + "," + getBeamOrigin().z + "]"
            + ",\"beamEndpoint\":[" + getBeamEndpoint().x + "," + getBeamEndpoint().y + "," + getBeamEndpoint().z + "]"
            + ",\"phaseDamageMultiplier\":" + getPhaseDamageMultiplier()
            + ",\"movementOwner\":\"" + getScorpionMoveControl().getMovementOwner().name() + "\""
            + ",\"attackInstanceId\":\"" + attackId + "\""
            + ",\"nextNormalAttack\":\"" + getNextNormalAttack().shortName() + "\""
            + ",\"targetUuid\":\"" + getServerAttackTargetUuid() + "\""
            + ",\"actionEpochCommitted\":" + (snapshot.attackInstanceId() != null)
            + ",\"prepPending\":" + (pending != null)
            + ",\"prepAction\":\"" + (pending == null ? ScorpionAnim.IDLE.shortName() : pending.action().shortName()) + "\""
            + ",\"prepSource\":\"" + (pending == null ? "" : pending.source().name()) + "\""
            + ",\"prepNonce\":" + (pending == null ? 0L : pending.nonce())
            + ",\"prepStartTick\":" + (pending == null ? 0L : pending.startTick())
            + ",\"prepDeadlineTick\":" + (pending == null ? 0L : pending.deadlineTick())
            + ",\"prepCancelReason\":\"" + actionPrep.lastCancelReason().name() + "\""
            + ",\"medium\":\"" + medium.medium().name() + "\""
            + ",\"mediumCandidate\":\"" + medium.candidate().name() + "\""
            + ",\"mediumCandidateTicks\":" + medium.candidateTicks()
            + ",\"rawSolidSupport\":" + medium.observation().solidSupport()
            + ",\"fluidOccupied\":" + medium.observation().fluidOccupied()
            + ",\"authoredAirborne\":" + medium.observation().authoredAirborne()
            + ",\"supportReady\":" + isServerGroundMovementAllowed()
            + ",\"supportGeneration\":" + medium.generation()
            + ",\"recoveryStatus\":\"" + waterRecovery.status().name() + "\""
            + ",\"recoveryElapsed\":" + waterRecovery.elapsedTicks()
            + ",\"recoveryRetryAt\":" + waterRecovery.retryAtTick()
            + ",\"encounterState\":\"" + encounterState.state().name() + "\""
            + ",\"encounterNonce\":" + encounterState.encounterNonce()
            + ",\"entranceRoarConsumed\":" + encounterState.entranceRoarConsumed()
            + ",\"combatRoarDue\":" + encounter.canEmitCombatRoar(
            phaseRuntime.phase().phase(), diagnosticTick
        )
            + ",\"combatStartedTick\":" + encounter.combatStartedTick()
            + ",\"lastCombatRoarTick\":" + encounter.lastCombatRoarTick()
            + ",\"pressureActive\":" + pressure.active()
            + ",\"pressureStage\":\"" + pressure.stage().name() + "\""
            + ",\"pressureRecoveryUntil\":" + pressure.recoveryUntilTick()
            + ",\"pressureBurstActions\":" + pressure.burstActions()
            + ",\"pressureSuccessfulActions\":" + pressure.successfulActions()
            + ",\"pressurePhaseActions\":" + pressure.phaseActions()
            + ",\"pressureComboDue\":" + pressure.comboDue()
            + ",\"pressureUltimateDue\":" + pressure.ultimateDue()
            + ",\"pressureComboDeadline\":" + pressure.comboDeadlineTick()
            + ",\"pressureUltimateDeadline\":" + pressure.ultimateDeadlineTick()
            + "}";
    }

    /**
     * Name-based attack entry; unknown names and non-attack actions return false.
     */
    public boolean requestServerAttack(String animationName) {
        ScorpionAnim animation = ScorpionAnim.byName(animationName);
        return animation != null && animation.isAttackAction() && startServerAttack(animation);
    }

    public boolean requestServerAction(String animationName) {
        ScorpionAnim animation = ScorpionAnim.byName(animationName);
        return animation != null && startServerAction(animation);
    }

    /** Entry point that can start only epoch-backed utility actions. */
    public boolean requestServerUtilityAction(String animationName) {
        ScorpionAnim animation = ScorpionAnim.byName(animationName);
        return animation != null
            && animation.isUtilityAction()
            && startServerAction(animation);
    }

    /**
     * Resolves the UUID on the server, rejects malformed strings, dead or non-living entities and
     * the scorpion itself, then makes that entity the target before requesting. The target stays
     * set even when the request is refused.
     */
    public boolean requestServerAttack(String animationName, String targetUuid) {
        if (!(level() instanceof ServerLevel serverLevel) || animationName == null || targetUuid == null) {
            return false;
        }
        UUID uuid;
        try {
            uuid = UUID.fromString(targetUuid);
        } catch (IllegalArgumentException invalidUuid) {
            return false;
        }
        Entity entity = serverLevel.getEntity(uuid);
        if (!(entity instanceof LivingEntity living) || living == this || !living.isAlive()) {
            return false;
        }
        setTarget(living);
        return requestServerAttack(animationName);
    }

    /**
     * Stacks must be 0 to 5; 0 writes an empty erosion state, and any other count is stamped with
     * the current game time.
     */
    public boolean setCrystalStacks(String targetUuid, int stacks) {
        if (level().isClientSide || targetUuid == null || stacks < 0 || stacks > 5 || !(level() instanceof ServerLevel serverLevel)) {
            return false;
        }
        LivingEntity target = findLiving(serverLevel, targetUuid);
        if (target == null || !target.isAlive()) {
            return false;
        }
        CrystalErosionState next = stacks == 0 ? CrystalErosionState.empty()
            : CrystalErosionState.of(stacks, serverLevel.getGameTime());
        CrystalErosionService.setState(
            target,
            ModAttachments.CRYSTAL_EROSION.get(),
            next
        );
        return true;
    }

    /**
     * Reports erosion state and whether the erosion speed modifier is present on the target's
     * movement speed, with amount 0 when absent.
     */
    public String getCrystalDebugStatus(String targetUuid) {
        if (targetUuid == null || !(level() instanceof ServerLevel serverLevel)) {
            return "{\"found\":false}";
        }
        LivingEntity target = findLiving(serverLevel, targetUuid);
        if (target == null) {
            return "{\"found\":false}";
        }
        CrystalErosionState state = ForgeAttachments.getData(
            target,
            ModAttachments.CRYSTAL_EROSION.get()
        );
        AttributeInstance speed = target.getAttribute(Attributes.MOVEMENT_SPEED);
        AttributeModifier modifier = speed == null ? null
            : speed.getModifier(CrystalErosionService.SPEED_MODIFIER_ID);
        return "{\"found\":true"
            + ",\"uuid\":\"" + target.getUUID() + "\""
            + ",\"stacks\":" + state.stacks()
            + ",\"lastAppliedGameTime\":" + state.lastAppliedGameTime()
            + ",\"nextDecayGameTime\":" + state.nextDecayGameTime()
            + ",\"health\":" + target.getHealth()
            + ",\"hasSpeedModifier\":" + (modifier != null)
            + ",\"speedModifierAmount\":" + (modifier == null ? 0.0 : modifier.amount())
            + "}";
    }

    /**
     * Same 0 to 5 range as setCrystalStacks; a target with no shield found returns false.
     */
    public boolean setShieldStacks(String targetUuid, int stacks) {
        if (level().isClientSide || targetUuid == null || stacks < 0 || stacks > 5
            || !(level() instanceof ServerLevel serverLevel)) {
            return false;
        }
        LivingEntity target = findLiving(serverLevel, targetUuid);
        if (target == null || !target.isAlive()) {
            return false;
        }
        ItemStack shield = findShieldStack(target);
        if (shield.isEmpty()) {
            return false;
        }
        ShieldCrystalService.set(shield, stacks == 0 ? ShieldCrystalState.empty()
            : ShieldCrystalState.of(stacks, serverLevel.getGameTime()));
        return true;
    }

    /**
     * Returns stacks decayed to the current tick, or 0 when the target or its shield is missing.
     */
    public int getShieldStacks(String targetUuid) {
        if (targetUuid == null || !(level() instanceof ServerLevel serverLevel)) {
            return 0;
        }
        LivingEntity target = findLiving(serverLevel, targetUuid);
        ItemStack shield = target == null ? ItemStack.EMPTY : findShieldStack(target);
        return shield.isEmpty() ? 0
            : ShieldCrystalService.decay(shield, serverLevel.getGameTime()).stacks();
    }

    public String getShieldDebugStatus(String targetUuid) {
        if (targetUuid == null || !(level() instanceof ServerLevel serverLevel)) {
            return "{\"found\":false}";
        }
        LivingEntity target = findLiving(serverLevel, targetUuid);
        if (target == null) {
            return "{\"found\":false}";
        }
        ItemStack shield = findShieldStack(target);
        if (shield.isEmpty()) {
            return "{\"found\":true,\"hasShield\":false,\"stacks\":0}";
        }
        ShieldCrystalState state = ShieldCrystalService.decay(shield, serverLevel.getGameTime());
        return "{\"found\":true,\"hasShield\":true,\"uuid\":\"" + target.getUUID() + "\""
            + ",\"stacks\":" + state.stacks()
            + ",\"lastHit\":" + state.lastHit()
            + ",\"nextDecay\":" + state.nextDecay()
            + ",\"damage\":" + shield.getDamageValue()
            + ",\"maxDamage\":" + shield.getMaxDamage()
            + ",\"using\":" + target.isUsingItem()
            + ",\"blocking\":" + target.isBlocking()
            + ",\"ticksUsing\":" + target.getTicksUsingItem()
            + ",\"shieldAbility\":" + ShieldCrystalService.isShieldItem(shield)
            + "}";
    }

    public String getShieldUseInfo(String targetUuid) {
        return getShieldDebugStatus(targetUuid);
    }

    /**
     * The active shield wins; for players the search then runs main inventory, offhand and armor
     * slots in that order and returns the first shield item. Non-players without an active shield
     * get EMPTY.
     */
    private static ItemStack findShieldStack(LivingEntity target) {
        ItemStack active = ShieldCrystalService.activeShield(target);
        if (!active.isEmpty()) {
            return active;
        }
        if (target instanceof Player player) {
            for (ItemStack stack : player.getInventory().items) {
                if (ShieldCrystalService.isShieldItem(stack)) {
                    return stack;
                }
            }
            for (ItemStack stack : player.getInventory().offhand) {
                if (ShieldCrystalService.isShieldItem(stack)) {
                    return stack;
                }
            }
            for (ItemStack stack : player.getInventory().armor) {
                if (ShieldCrystalService.isShieldItem(stack)) {
                    return stack;
                }
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * A malformed UUID string gives null rather than an exception.
     */
    private static LivingEntity findLiving(ServerLevel level, String targetUuid) {
        try {
            Entity entity = level.getEntity(UUID.fromString(targetUuid));
            return entity instanceof LivingEntity living ? living : null;
        } catch (IllegalArgumentException invalidUuid) {
            return null;
        }
    }

    /**
     * Non-positive damage and any damage while emerging are refused. Accepted damage is scaled by
     * the phase multiplier and halved for a frontal hit during guard; 10 damage at multiplier 1.0
     * during GUARD_HOLD from the front reaches super.hurt as 5. Recording prefers the owning
     * entity, such as a shooter, over the direct one; then the phase runtime sees the new health,
     * which may start a transition, and phase data is resynced.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (amount <= 0.0F || isEmerging()) {
            return false;
        }
        double guardMultiplier = isGuardDamageReductionActive() && isFrontalGuardSource(source) ? 0.5 : 1.0;
        float scaled = (float) (amount * phaseRuntime.phase().damageMultiplier() * guardMultiplier);
        boolean hurt = super.hurt(source, scaled);
        if (hurt && !level().isClientSide) {
            lastHurtGameTime = level().getGameTime();
            Entity attacker = source == null ? null
                : source.getEntity() != null ? source.getEntity() : source.getDirectEntity();
            lastHurtAttackerId = attacker == null || attacker == this ? null : attacker.getUUID();
            lastHurtWasFrontal = isFrontalGuardSource(source);
            phaseRuntime.observeHealth(getHealth(), getMaxHealth());
            syncPhaseState();
        }
        return hurt;
    }

    /**
     * Frontal means anywhere in the half-plane ahead of the head yaw: the horizontal dot of the
     * attacker offset with forward is zero or more. Unlike recording, this test prefers the direct
     * entity, so a projectile's own position decides.
     */
    private boolean isFrontalGuardSource(DamageSource source) {
        if (source == null) {
            return false;
        }
        Entity attacker = source.getDirectEntity() != null ? source.getDirectEntity() : source.getEntity();
        if (attacker == null || attacker == this) {
            return false;
        }
        Vec3 forward = Vec3.directionFromRotation(0.0F, getYRot());
        Vec3 offset = attacker.position().subtract(position());
        return offset.x * forward.x + offset.z * forward.z >= 0.0;
    }

    /**
     * Saves the home position, emergence progress and the persisted phase; transient combat state
     * is not saved and is rebuilt on load.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        if (encounterHome != null) {
            tag.putDouble("EncounterHomeX", encounterHome.x);
            tag.putDouble("EncounterHomeY", encounterHome.y);
            tag.putDouble("EncounterHomeZ", encounterHome.z);
        }
        super.addAdditionalSaveData(tag);
        tag.putLong("CodexEmergenceStartGameTime", getEmergenceStartGameTime());
        tag.putBoolean("CodexEmergenceActive", isEmerging());
        tag.putBoolean("CodexEmergenceCompleted", hasCompletedEmergence());
        tag.putInt("CodexEmergenceCueMask", emergenceCueMask);
        tag.putBoolean("CodexEmergencePreviousNoGravity", emergencePreviousNoGravity);
        tag.putBoolean("CodexEmergenceOpeningRoarPending", emergenceOpeningRoarPending);
        tag.putInt("CodexDefenseProfileVersion", 1);
        ScorpionPhaseState.Persisted saved = phaseRuntime.phase().save();
        tag.putString("CodexCombatPhase", saved.phase().name());
        tag.putBoolean("CodexTransitionPending", saved.transitionPending());
        tag.putInt("CodexTransitionElapsed", saved.transitionElapsed());
        tag.putBoolean("CodexShellBurstEmitted", saved.shellBurstEmitted());
        tag.putLong("CodexPhaseEpoch", saved.phaseEpoch());
    }

    /**
     * Restores emergence, migrates health, resets all transient combat state and rebuilds the
     * phase runtime without an active action; a TRANSITIONING phase is reattached later by
     * customServerAiStep.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("EncounterHomeX")) {
            encounterHome = new Vec3(
                tag.getDouble("EncounterHomeX"),
                tag.getDouble("EncounterHomeY"),
                tag.getDouble("EncounterHomeZ")
            );
        }
        super.readAdditionalSaveData(tag);
        long emergenceStart = tag.contains("CodexEmergenceStartGameTime")
            ? tag.getLong("CodexEmergenceStartGameTime") : -1L;
        entityData.set(EMERGENCE_START_GAME_TIME, emergenceStart);
        entityData.set(EMERGENCE_ACTIVE, tag.getBoolean("CodexEmergenceActive"));
        entityData.set(EMERGENCE_COMPLETED, tag.getBoolean("CodexEmergenceCompleted"));
        emergenceCueMask = tag.getInt("CodexEmergenceCueMask");
        emergencePreviousNoGravity = tag.getBoolean("CodexEmergencePreviousNoGravity");
        emergenceOpeningRoarPending = tag.contains("CodexEmergenceOpeningRoarPending")
            && tag.getBoolean("CodexEmergenceOpeningRoarPending");
        // A still-running emergence marks every cue through one tick before the current elapsed
        // count, so cues already played are not repeated while the current tick's cue can still
        // fire; if the timeline reports 50 elapsed ticks, cues through 49 are marked.
        if (entityData.get(EMERGENCE_ACTIVE)) {
            int elapsed = ScorpionEmergenceTimeline.elapsedTicks(
                emergenceStart,
                level().getGameTime()
            );
            emergenceCueMask |= ScorpionEmergenceTimeline.cueMaskThrough(
                Math.max(-1, elapsed - 1)
            );
        }
        emergenceJustCompleted = false;
        if (entityData.get(EMERGENCE_ACTIVE)) {
            setNoGravity(true);
        }
        AttributeInstance maxHealthAttribute = getAttribute(Attributes.MAX_HEALTH);
        // Health migration runs only when max health has no modifiers, so it works on the base
        // value alone.
        if (maxHealthAttribute != null && maxHealthAttribute.getModifiers().isEmpty()) {
            ScorpionPhaseState.HealthMigration migration = ScorpionPhaseState.migrateHealth(
                maxHealthAttribute.getBaseValue(),
                getHealth(),
                tag.getInt("CodexDefenseProfileVersion") >= 1
            );
            if (migration.migrated()) {
                maxHealthAttribute.setBaseValue(migration.maxHealth());
                setHealth((float) migration.health());
            }
        }
        grabLease.onReload();
        combatController.stop();
        rootMotion.release();
        beamController.reset(this);
        actionPrep.reset();
        mediumRuntime.reset();
        waterRecovery.reset();
        encounter.reset();
        pressureCadence.reset();
        roarFollowUp.clear();
        rangedChargeFollowUp.clear();
        resetDirectionalDashCadence();
        lastSupportedPosition = Vec3.ZERO;
        lastRecoverySamplePosition = Vec3.ZERO;
        lastHurtGameTime = Long.MIN_VALUE;
        lastHurtAttackerId = null;
        lastHurtWasFrontal = false;
        entityData.set(SERVER_MEDIUM, ScorpionMediumRuntime.Medium.AIRBORNE.ordinal());
        entityData.set(SUPPORT_GENERATION, 0L);
        syncPrepState();
        setInCombatSynced(false);
        if (!tag.contains("CodexCombatPhase")) {
            syncPhaseState();
            return;
        }
        ScorpionPhaseState.Phase phase;
        try {
            phase = ScorpionPhaseState.Phase.valueOf(tag.getString("CodexCombatPhase"));
        } catch (IllegalArgumentException invalidPhase) {
            phase = ScorpionPhaseState.Phase.ARMORED;
        }
        // Transition progress is clamped to 0 through 124; ARMORED loads as 0 and FRENZIED as a
        // full 124 regardless of the stored number.
        int elapsed = Math.max(0, Math.min(
            tag.getInt("CodexTransitionElapsed"),
            124
        ));
        ScorpionPhaseState.Persisted saved = new ScorpionPhaseState.Persisted(
            phase,
            tag.getBoolean("CodexTransitionPending"),
            phase == ScorpionPhaseState.Phase.ARMORED ? 0
                : phase == ScorpionPhaseState.Phase.FRENZIED
                ? 124
                : elapsed,
            tag.getBoolean("CodexShellBurstEmitted"),
            Math.max(0L, tag.getLong("CodexPhaseEpoch"))
        );
        // The load time is kept at least as large as the restored elapsed count.
        long now = Math.max(level().getGameTime(), elapsed);
        phaseRuntime = ScorpionCombatPhaseRuntime.load(
            new ScorpionCombatPhaseRuntime.Persisted(
                saved,
                null,
                0,
                0L
            ),
            now,
            now
        );
        syncPhaseState();
    }

    /**
     * Chunk unload releases with UNLOAD and keeps owned ground crystals; every other removal
     * releases with CANCEL and removes them.
     */
    @Override
    public void remove(RemovalReason reason) {
        if (!level().isClientSide) {
            GrabLease.ReleaseReason releaseReason =
                reason == RemovalReason.UNLOADED_TO_CHUNK
                    ? GrabLease.ReleaseReason.UNLOAD
                    : GrabLease.ReleaseReason.CANCEL;
            releaseTransientCombatState(releaseReason);
            if (level() instanceof ServerLevel serverLevel
                && reason != RemovalReason.UNLOADED_TO_CHUNK) {
                GroundCrystalEntity.removeOwnedBy(serverLevel, getUUID(), position());
            }
        }
        super.remove(reason);
    }

    /**
     * Combat state and owned crystals are cleared in the source level, at the old position, before
     * the move.
     */
    @Override
    public Entity changeDimension(DimensionTransition transition) {
        if (!level().isClientSide) {
            releaseTransientCombatState(
                GrabLease.ReleaseReason.DIMENSION_CHANGE
            );
            if (level() instanceof ServerLevel source) {
                GroundCrystalEntity.removeOwnedBy(source, getUUID(), position());
            }
        }
        return super.changeDimension(transition);
    }

    /**
     * Runs once per death, after vanilla death handling: plays the death sound through the
     * lifecycle gate, drops all combat state and owned crystals, and publishes DEATH as the synced
     * action with its start time so clients play the death clip.
     */
    @Override
    public void die(DamageSource damageSource) {
        super.die(damageSource);
        if (!level().isClientSide && dead && !deathTerminalStarted) {
            deathTerminalStarted = true;
            if (level() instanceof ServerLevel serverLevel
                    && soundGate.shouldEmit(ScorpionSoundscape.Channel.LIFECYCLE, serverLevel.getGameTime())) {
                ScorpionSoundscape.play(serverLevel, position(), ScorpionSoundscape.death());
            }
            releaseTransientCombatState(GrabLease.ReleaseReason.DEATH);
            if (level() instanceof ServerLevel serverLevel) {
                GroundCrystalEntity.removeOwnedBy(serverLevel, getUUID(), position());
            }
            setServerAttackSyncedState(ScorpionAnim.DEATH.ordinal(), level().getGameTime());
        }
    }

    /**
     * Replaces the vanilla death timer with the length of the DEATH clip; when it ends the server
     * broadcasts entity event 60, the same event vanilla sends at the end of a mob's death, and
     * removes the entity as killed.
     */
    @Override
    protected void tickDeath() {
        ++deathTime;
        if (!level().isClientSide && deathTime >= ScorpionAnim.DEATH.lengthTicks() && !isRemoved()) {
            level().broadcastEntityEvent(this, (byte) 60);
            remove(RemovalReason.KILLED);
        }
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource damageSource) {
        return ScorpionSoundscape.hurtSound();
    }

    /**
     * Uses the installed client factory when present, otherwise a plain controller with a 5-tick
     * transition; both receive mainController as the state handler.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        AnimationController.AnimationStateHandler<CrystalScorpionEntity> fallbackHandler = this::mainController;
        ClientControllerFactory factory = clientControllerFactory;
        AnimationController<CrystalScorpionEntity> controller = factory == null
            ? new AnimationController<>(this, "main", 5, fallbackHandler)
            : Objects.requireNonNull(
            factory.create(this, "main", fallbackHandler),
            "client controller factory returned null"
        );
        controllers.add(controller);
    }

    /**
     * Walking wins over idling; the idle loop is the combat variant while the synced combat flag
     * is set.
     */
    private PlayState mainController(AnimationState<CrystalScorpionEntity> state) {
        return state.setAndContinue(state.isMoving()
            ? WALK
            : isInCombatSynced() ? COMBAT_IDLE : IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /**
     * Holds still and skips everything while dying, emerging or on the emergence completion tick.
     * Medium, encounter, recovery and prep are refreshed before the goals run and again after, so
     * goals see current state and anything a goal just requested is advanced in the same tick. The
     * controller is then ticked, completions are booked and chained, guard and grab holds are
     * advanced on timers, transitions are resumed or started, and phase, encounter and prep are
     * resynced.
     */
    @Override
    protected void customServerAiStep() {
        if (isDeadOrDying() || isEmerging() || emergenceJustCompleted) {
            if (isEmerging()) {
                clearEmergenceAi();
                setDeltaMovement(Vec3.ZERO);
            }
            return;
        }
        if (!level().isClientSide) {
            long gameTime = level().getGameTime();
            refreshAuthoritativeMedium();
            refreshEncounter(gameTime);
            tickWaterRecovery(gameTime);
            tickActionPrep(gameTime);
            tickRoarFollowUp(gameTime);
        }
        super.customServerAiStep();
        if (level().isClientSide) {
            return;
        }

        long gameTime = level().getGameTime();
        tickServerSoundscape(gameTime);
        refreshAuthoritativeMedium();
        refreshEncounter(gameTime);
        tickActionPrep(gameTime);
        tickWaterRecovery(gameTime);
        maybeStartEntranceRoar(gameTime);
        maybeStartCombatRoar(gameTime);

        // Completion is detected by comparing before and after: the phase runtime had an action
        // and no longer does, and the controller had a real animation and is now idle.
        ServerAttackRuntime.Snapshot beforeSnapshot = combatController.snapshot();
        boolean hadPhaseAction = phaseRuntime.hasActiveAction();
        combatController.serverTick();
        // A beam left running after its controller stopped is reset.
        if (!combatController.active()
            && beamController.stage() != ScorpionBeamController.Stage.IDLE) {
            beamController.reset(this);
        }
        if (phaseRuntime.hasActiveAction()) {
            ScorpionCombatPhaseRuntime.TickResult phaseTick = phaseRuntime.tick(gameTime);
            if (phaseTick.emitShellBurst()) {
                publishShellBurst();
            }
        }
        boolean completedPhaseAction = hadPhaseAction && !phaseRuntime.hasActiveAction();
        ServerAttackRuntime.Snapshot afterSnapshot = combatController.snapshot();

        if (completedPhaseAction
                && beforeSnapshot.animation() != ScorpionAnim.IDLE
                && !afterSnapshot.active()) {
            LivingEntity completedTarget = getTarget();
            rangedChargeFollowUp.completed(
                beforeSnapshot.animation(),
                completedTarget == null ? null : completedTarget.getUUID(),
                gameTime
            );
            actionScheduler.recordEnded(beforeSnapshot.animation(), gameTime, isPhaseTwo());
            if (beforeSnapshot.animation() == ScorpionAnim.THREAT_ROAR) {
                encounter.completeCombatRoar(gameTime);
            }
            // Recovery time after an attack: the floor (10 for major attacks and 6 otherwise, 6
            // and 4 in phase two) minus the frames after the last hit beat, never below 0. A major
            // phase-one attack of 40 ticks whose last beat ends at 32 leaves 10 - 8 = 2 ticks.
            if (beforeSnapshot.animation().isAttackAction()) {
                ScorpionAnim animation = beforeSnapshot.animation();
                boolean frenziedBeam = animation == ScorpionAnim.CRYSTAL_BEAM_FRENZIED;
                // Beam clips without beats fall back to 10 ticks plus the charge and fire
                // durations minus 1; other beatless clips use their full length.
                int lastHit = animation.beats().stream()
                    .mapToInt(ScorpionAnim.Beat::endTick)
                    .max()
                    .orElse(animation.isBeamAction()
                        ? 10
                            + ScorpionBeamController.chargeTicks(frenziedBeam)
                            + ScorpionBeamController.fireTicks(frenziedBeam) - 1
                        : animation.lengthTicks());
                int floor = ScorpionAttackHistory.major(animation)
                    ? isPhaseTwo() ? 6 : 10
                    : isPhaseTwo() ? 4 : 6;
                minimumRecovery = Math.max(
                    0, floor - (animation.lengthTicks() - lastHit)
                );
                lastCompletedAttackTick = gameTime;
                encounter.recordCombatAttackCompleted(beforeSnapshot.animation());
                // A completed dash starts its 16-tick cooldown and requires a close attack before
                // the next dash; a claw charge also requires one.
                if (ScorpionActionScheduler.isRuntimeP1RepositionClip(animation)) {
                    lastDirectionalDashCompletionTick = gameTime;
                    closeActionCompletedSinceDirectionalDash = false;
                } else if (isMeaningfulCloseAction(animation)) {
                    closeActionCompletedSinceDirectionalDash = true;
                } else if (animation == ScorpionAnim.CLAW_CHARGE) {
                    closeActionCompletedSinceDirectionalDash = false;
                }
            }
            continueCompletedAction(beforeSnapshot.animation(), beforeSnapshot.attackInstanceId());
        }
        // GUARD_HOLD is ended after 24 ticks by stopping it and starting GUARD_EXIT; if the exit
        // cannot start, a pending transition cancels the guard and otherwise the exit is recorded
        // directly.
        if (combatController.active()
            && afterSnapshot.animation() == ScorpionAnim.GUARD_HOLD
            && afterSnapshot.elapsedTicks() >= 24) {
            combatController.stop();
            phaseRuntime.stopExternalAction();
            if (beginActionNow(ScorpionAnim.GUARD_EXIT)) {
                playLifecycleSound(ScorpionSoundscape.guardExit());
            } else if (phaseRuntime.phase().transitionPending()) {
                encounter.cancelGuard();
            } else {
                encounter.markGuardExit(gameTime);
            }
        } else if (combatController.active()
            && afterSnapshot.animation() == ScorpionAnim.GRAB_HOLD
            && afterSnapshot.elapsedTicks() >= 8) {
            // GRAB_HOLD moves to GRAB_SLAM after 8 ticks and rebinds the lease to the slam; with a
            // pending transition or a refused start the lease is cancelled.
            combatController.stop();
            phaseRuntime.stopExternalAction();
            if (!phaseRuntime.phase().transitionPending()
                && beginActionNow(ScorpionAnim.GRAB_SLAM)) {
                rebindGrabLeaseToCurrentAction();
            } else {
                grabLease.onCancel();
            }
        }
        // A TRANSITIONING phase with no runtime action, as after a load, gets its persisted
        // transition reattached.
        if (!combatController.active()
            && phaseRuntime.phase().phase() == ScorpionPhaseState.Phase.TRANSITIONING
            && !phaseRuntime.hasActiveAction()) {
            phaseRuntime.attachPersistedTransition(gameTime, gameTime);
        }
        // A transition action whose controller is idle is restarted at its stored start tick and
        // game time so it resumes where it was instead of replaying from the start.
        if (!combatController.active()
            && phaseRuntime.phase().phase() == ScorpionPhaseState.Phase.TRANSITIONING
            && phaseRuntime.hasActiveAction()
            && phaseRuntime.activeAction().animation() == ScorpionAnim.PHASE_TRANSITION) {
            ScorpionCombatPhaseRuntime.ActiveAction resumed = phaseRuntime.activeAction();
            if (combatController.startActionAt(
                ScorpionAnim.PHASE_TRANSITION,
                resumed.startTick(),
                resumed.startGameTime()
            ).accepted()) {
                setServerAttackSyncedState(
                    ScorpionAnim.PHASE_TRANSITION.ordinal(),
                    phaseRuntime.activeAction().startGameTime()
                );
            }
        }
        // When idle with a transition pending, any grab and guard are dropped before the
        // transition starts.
        if (!combatController.active()
            && !phaseRuntime.hasActiveAction()
            && phaseRuntime.phase().transitionPending()) {
            if (grabLease.isHolding()) {
                grabLease.onCancel();
            }
            encounter.cancelGuard();
            startPendingPhaseTransition();
        }
        // A non-transition phase action whose controller has stopped is cancelled, and a roar
        // cancelled this way is also cancelled in the encounter.
        if (!combatController.active()
            && phaseRuntime.hasActiveAction()
            && phaseRuntime.activeAction().animation() != ScorpionAnim.PHASE_TRANSITION) {
            if (phaseRuntime.activeAction().animation() == ScorpionAnim.THREAT_ROAR) {
                encounter.cancelCombatRoar();
            }
            phaseRuntime.cancelAction();
        }
        if (level() instanceof ServerLevel serverLevel) {
            // Keeps at most 18 ground crystals owned by this scorpion around its position.
            GroundCrystalEntity.enforceOwnerCap(
                serverLevel,
                getUUID(),
                position(),
                18
            );
        }
        syncPhaseState();
        refreshEncounter(gameTime);
        syncPrepState();
        grabAttachment.tick();
    }

    /**
     * Plays a footstep for every 3.25 blocks of horizontal ground travel. The total resets when
     * airborne, dead, acting or standing still; when the gate lets a step play, only the remainder
     * over 3.25 is kept (3.5 leaves 0.25), and when it refuses the total keeps growing and the
     * step is tried next tick.
     */
    private void tickServerSoundscape(long gameTime) {
        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }
        Vec3 current = position();
        if (lastSoundSamplePosition == null) {
            lastSoundSamplePosition = current;
            return;
        }
        double travelled = current.subtract(lastSoundSamplePosition).horizontalDistance();
        lastSoundSamplePosition = current;
        if (!isAlive() || !onGround() || isServerActionOwned() || travelled <= 1.0e-4) {
            soundDistanceAccumulator = 0.0;
            return;
        }
        soundDistanceAccumulator += travelled;
        if (soundDistanceAccumulator < 3.25) {
            return;
        }
        if (soundGate.shouldEmit(ScorpionSoundscape.Channel.MOVEMENT, gameTime)) {
            soundDistanceAccumulator %= 3.25;
            ScorpionSoundscape.play(serverLevel, current, ScorpionSoundscape.walkFootstep());
        }
    }

    /**
     * After emergence, the entrance roar is recorded without starting the THREAT_ROAR action and
     * the pressure cadence opens; the pending flag is cleared only once the encounter accepts the
     * mark, and while it is set the ordinary entrance roar is never started. Without emergence,
     * the entrance roar starts as THREAT_ROAR when nothing else is running and the ground allows
     * it.
     */
    private void maybeStartEntranceRoar(long gameTime) {
        if (hasCompletedEmergence() && emergenceOpeningRoarPending) {
            if (encounter.shouldEmitEntranceRoar()) {
                LivingEntity target = getTarget();
                if (target != null && target.isAlive() && !target.isDeadOrDying()) {
                    getLookControl().setLookAt(target, 30.0F, 30.0F);
                }
                if (encounter.markEntranceRoar(gameTime)) {
                    emergenceOpeningRoarPending = false;
                    pressureCadence.beginCombat(
                        encounter.encounterNonce(),
                        gameTime,
                        phaseRuntime.phase().phase()
                    );
                }
            }
            return;
        }
        if (!encounter.shouldEmitEntranceRoar()
            || isServerActionOwned()
            || !isGroundedActionAllowed(ScorpionAnim.THREAT_ROAR)) {
            return;
        }
        startServerAction(ScorpionAnim.THREAT_ROAR);
    }

    /**
     * A combat roar needs the encounter to call for it, no action or transition in progress,
     * cadence permission, no held grab, a live target and ground for the roar.
     */
    private boolean canDispatchCombatRoar(long gameTime) {
        return encounter.canEmitCombatRoar(phaseRuntime.phase().phase(), gameTime)
            && !isServerActionOwned()
            && !isPhaseTransitionPending()
            && pressureCadence.snapshot().canStart(gameTime)
            && !grabLease.isHolding()
            && isAlive()
            && hasLiveTarget()
            && isGroundedActionAllowed(ScorpionAnim.THREAT_ROAR);
    }

    private void maybeStartCombatRoar(long gameTime) {
        if (!canDispatchCombatRoar(gameTime)) {
            return;
        }
        startServerAction(ScorpionAnim.THREAT_ROAR);
    }

    private void playLifecycleSound(ScorpionSoundscape.SoundCue cue) {
        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }
        if (soundGate.shouldEmit(ScorpionSoundscape.Channel.LIFECYCLE, serverLevel.getGameTime())) {
            ScorpionSoundscape.play(serverLevel, position(), cue);
        }
    }

    /**
     * Chains completed actions into their follow-ups. A pending transition stops all chaining and
     * drops grab and guard. Roars and transitions arm the roar follow-up for the current live
     * target; GUARD_ENTER leads into GUARD_HOLD, GUARD_EXIT records the exit, and a held grab
     * moves from attempt to hold and from slam to throw, with the lease rebound to each new action
     * or cancelled when the next clip cannot start.
     */
    private void continueCompletedAction(ScorpionAnim completed, UUID completedEpoch) {
        if (phaseRuntime.phase().transitionPending()) {
            grabLease.onCancel();
            encounter.cancelGuard();
            return;
        }
        if (completed == ScorpionAnim.THREAT_ROAR
            || completed == ScorpionAnim.PHASE_TRANSITION) {
            LivingEntity target = getTarget();
            if (target != null && target.isAlive() && !target.isDeadOrDying()) {
                roarFollowUp.arm(target.getUUID(), level().getGameTime());
            } else {
                roarFollowUp.clear();
            }
        }
        if (completed == ScorpionAnim.GUARD_ENTER) {
            if (beginActionNow(ScorpionAnim.GUARD_HOLD)) {
                playLifecycleSound(ScorpionSoundscape.guardHold());
            } else {
                encounter.cancelGuard();
            }
            return;
        }
        if (completed == ScorpionAnim.GUARD_EXIT) {
            encounter.markGuardExit(level().getGameTime());
            return;
        }
        if (completed == ScorpionAnim.GRAB_ATTEMPT && grabLease.isHolding()) {
            if (beginActionNow(ScorpionAnim.GRAB_HOLD)) {
                rebindGrabLeaseToCurrentAction();
            } else {
                grabLease.onCancel();
            }
        } else if (completed == ScorpionAnim.GRAB_SLAM && grabLease.isHolding()) {
            if (beginActionNow(ScorpionAnim.GRAB_THROW)) {
                rebindGrabLeaseToCurrentAction();
            } else {
                grabLease.onCancel();
            }
        }
    }

    /**
     * The lease follows the new action's instance id, so it is only rebound when the controller is
     * running an action that has one.
     */
    private void rebindGrabLeaseToCurrentAction() {
        ServerAttackRuntime.Snapshot snapshot = combatController.snapshot();
        if (snapshot.active() && snapshot.attackInstanceId() != null) {
            grabLease.rebindAction(snapshot.attackInstanceId(), level().getGameTime());
        }
    }

    /**
     * Knockback is applied on the server, then the shell-burst effect is sent with the scorpion's
     * id and position to players tracking it.
     */
    private void publishShellBurst() {
        CrystalScorpionCombatHost.applyShellBurstKnockback(this);
        Packets.sendToPlayersTrackingEntityAndSelf(this, new CrystalVfxPayload(
            CrystalVfxPayload.VfxEvent.SHELL_BURST,
            getId(),
            getX(),
            getY(),
            getZ()
        ));
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    // Body parts take the ids directly following the owner's id.
    @Override
    public void setId(int id) {
        super.setId(id);
        // The null check lets this override run while the parts array is not yet assigned.
        if (bodyParts != null) {
            for (int i = 0; i < bodyParts.length; i++) {
                bodyParts[i].setId(id + i + 1);
            }
        }
    }

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public ScorpionPartEntity[] getParts() {
        return bodyParts;
    }

    /**
     * The core box is never picked by ray traces.
     */
    @Override
    public boolean isPickable() {
        return false;
    }

    /**
     * Part boxes follow the synced action at its elapsed time; without an action they loop walk,
     * combat idle or idle against level time. During the aim, charge and fire stages of a beam
     * clip the beam variant also uses the beam origin relative to the body and the beam angles.
     * Part i takes box i, moved to the world position.
     */
    private void updateBodyParts() {
        ScorpionAnim action = ScorpionAnim.byOrdinal(getServerAttackOrdinal());
        double seconds = getServerAttackElapsedTicks() / 20.0;
        if (action == ScorpionAnim.IDLE) {
            action = getDeltaMovement().horizontalDistanceSqr() > 1.0e-5 ? ScorpionAnim.WALK
                : isInCombatSynced() ? ScorpionAnim.COMBAT_IDLE : ScorpionAnim.IDLE;
            seconds = level().getGameTime() / 20.0;
        }
        ScorpionBeamController.Stage stage = getBeamStage();
        boolean beamPose = stage == ScorpionBeamController.Stage.AIM
            || stage == ScorpionBeamController.Stage.CHARGE
            || stage == ScorpionBeamController.Stage.FIRE;
        AABB[] boxes = beamPose && action.isBeamAction()
            ? ScorpionHurtboxTracks.sampleBeam(
            action, seconds, yBodyRot, getBeamOrigin().subtract(position()),
            getBeamYaw(), getBeamPitch()
        ) : ScorpionHurtboxTracks.sample(action, seconds, yBodyRot);
        for (int i = 0; i < bodyParts.length; i++) {
            bodyParts[i].place(boxes[i].move(position()));
        }
    }

    /**
     * Pushes nearby living entities out of the core and part boxes. Other scorpions, spectators,
     * passengers, no-physics entities and the grabbed target are skipped. Each step comes from
     * ScorpionPlayerSeparation, which tests candidate moves against the level's collisions.
     */
    private void separateOverlappingLivingEntities() {
        if (isEmerging() || !isAlive()) {
            return;
        }
        AABB core = getBoundingBox();
        AABB[] visibleParts = new AABB[bodyParts.length];
        AABB query = core;
        for (int i = 0; i < bodyParts.length; i++) {
            visibleParts[i] = bodyParts[i].getBoundingBox();
            query = query.minmax(visibleParts[i]);
        }
        for (LivingEntity entity : level().getEntitiesOfClass(LivingEntity.class, query.inflate(0.35),
            nearby -> nearby != this
                && nearby.isAlive()
                && !nearby.isSpectator()
                && !nearby.noPhysics
                && !nearby.isPassenger()
                && !(nearby instanceof CrystalScorpionEntity)
                && (!grabLease.isHolding() || !nearby.getUUID().equals(grabLease.targetId())))) {
            Vec3 step = ScorpionPlayerSeparation.step(core, entity.getBoundingBox(),
                entity.getEyePosition(), visibleParts, candidate ->
                    level().noCollision(entity, entity.getBoundingBox().move(candidate)));
            if (step.lengthSqr() <= 1.0e-12) {
                continue;
            }

            // Skip entities already moving out along the step at least as fast as the step itself.
            Vec3 currentMotion = entity.getDeltaMovement();
            // Example: a step of (0.2, 0, 0) has lengthSqr 0.04; an entity already moving at
            // (0.25, y, 0) gives 0.05 and is left alone.
            if (currentMotion.x * step.x + currentMotion.z * step.z
                >= step.lengthSqr()) {
                continue;
            }

            // Only horizontal velocity is replaced; hurtMarked makes the server send the new
            // motion, and players also get a motion packet directly because their client moves
            // them.
            entity.setDeltaMovement(step.x, entity.getDeltaMovement().y, step.z);
            entity.hasImpulse = true;
            entity.hurtMarked = true;
            if (entity instanceof ServerPlayer serverPlayer) {
                serverPlayer.connection.send(
                    new ClientboundSetEntityMotionPacket(entity)
                );
            }
        }
    }

    /**
     * Non-finite pushes and any push while emerging are ignored. Horizontal push is scaled by 0.06
     * and capped at 0.16, vertical by 0.025 and clamped to [-0.08, 0.025]; a push of (5, 0, 0)
     * becomes 0.3 and is capped to 0.16.
     */
    @Override
    public void push(double x, double y, double z) {
        if (!java.lang.Double.isFinite(x) || !java.lang.Double.isFinite(y) || !java.lang.Double.isFinite(z)) {
            return;
        }
        if (isEmerging()) {
            return;
        }
        Vec3 impulse = new Vec3(x, 0.0, z).scale(0.06);
        if (impulse.horizontalDistance() > 0.16) {
            impulse = impulse.normalize().scale(0.16);
        }
        super.push(
            impulse.x, Math.max(-0.08, Math.min(0.025, y * 0.025)), impulse.z
        );
    }

    /**
     * Levitation is always refused; other effects follow vanilla.
     */
    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        return !effect.is(MobEffects.LEVITATION) && super.canBeAffected(effect);
    }

    /**
     * Vanilla melee hits are cut to 45 percent by a temporary -0.55 total multiplier, so base
     * attack damage 12 lands as 5.4. The modifier is only added when absent and removed in finally
     * only if added here, so an existing modifier with the same id is left in place.
     */
    @Override
    public boolean doHurtTarget(Entity target) {
        if (isEmerging()) {
            return false;
        }
        AttributeInstance damage = getAttribute(Attributes.ATTACK_DAMAGE);
        if (damage == null) {
            return super.doHurtTarget(target);
        }

        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
            "bestiary_unbound",
            "compatibility_attack_damage"
        );
        boolean added = !damage.hasModifier(id);
        if (added) {
            damage.addTransientModifier(new AttributeModifier(
                id,
                -0.55,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
            ));
        }
        try {
            return super.doHurtTarget(target);
        } finally {
            if (added) {
                damage.removeModifier(id);
            }
        }
    }

    @Override
    public boolean canCollideWith(Entity other) {
        // Emerging bodies collide with nothing.
        if (isEmerging()) {
            return false;
        }
        // Ground crystals never collide with the scorpion.
        return !(other instanceof GroundCrystalEntity) && super.canCollideWith(other);
    }

    /**
     * Vanilla pushing between entities is disabled; separateOverlappingLivingEntities moves
     * overlapping entities instead.
     */
    @Override
    protected void doPush(Entity other) {}
}
