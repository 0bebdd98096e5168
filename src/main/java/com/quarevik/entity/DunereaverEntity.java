/*
 * Implements a desert pack predator that comes as an Alpha and as ordinary pups bound to it by a
 * leader UUID, with synchronized action state read by client animation and server combat alike. On
 * the server, aiStep counts down cooldowns, then lets care, trial and leader-loss handlers take
 * over, then picks or inherits a target and either advances the running action through tickAction
 * or starts a new one: the Alpha roars, threatens, pounces or orbits its prey, while pups chase in
 * a formation built from their cached peers. An external pack/pact controller drives the same
 * combat through the public pact* methods instead, and a tamed Alpha can be ridden, with mounted
 * abilities and client-side prediction of jumps and pounces. action() is the single entry point
 * that starts an action and resets per-action state, and the pack relationship, rage, command
 * timers and territory claim are written to and read back from NBT.
 */
package com.quarevik.entity;

import com.quarevik.combat.PackHuntSynergy;
import com.quarevik.item.DunereaverFoodItems;
import com.quarevik.item.DunereaverHunterGear;
import com.quarevik.pack.DuelCombat;
import com.quarevik.pack.DuelTrial;
import com.quarevik.pack.DunereaverFoodContest;
import com.quarevik.pack.DunereaverPactData;
import com.quarevik.pack.DunereaverPacts;
import com.quarevik.pack.DunereaverRecognition;
import com.quarevik.pack.DunereaverTrials;
import com.quarevik.pack.PackCare;
import com.quarevik.pack.PackCommand;
import com.quarevik.pack.PackCommands;
import com.quarevik.pack.PackLife;
import com.quarevik.pack.PackQuestState;
import com.quarevik.pack.PackRoar;
import com.quarevik.pack.TrialLifecycle;
import com.quarevik.pack.TrialProtection;
import com.quarevik.registry.DunereaverSounds;
import com.quarevik.registry.ModEffects;
import com.quarevik.registry.ModEntities;
import com.quarevik.worldgen.DunereaverTerritories;
import com.quarevik.worldgen.HabitatPolicy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.AbstractGolem;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Implementing OwnableEntity lets getOwnerUUID report the pact owner, and the same check in
 * wildPrey skips any animal whose owner UUID is set.
 */
public final class DunereaverEntity extends PathfinderMob implements GeoEntity, OwnableEntity {
    /**
     * Render scales, also passed to the gait each tick so stride phase follows body size.
     */
    public static final float NORMAL_SCALE = 0.60F;
    public static final float ALPHA_SCALE = 0.78F;

    /**
     * Ordinal of the running DunereaverAction, read back through DunereaverAction.values(), so the
     * enum order must match on client and server.
     */
    private static final EntityDataAccessor<Integer> ACTION =
        SynchedEntityData.defineId(DunereaverEntity.class, EntityDataSerializers.INT);
    /**
     * Game time at which the current action began; actionTick and every animation clock are
     * measured from it.
     */
    private static final EntityDataAccessor<Long> START =
        SynchedEntityData.defineId(DunereaverEntity.class, EntityDataSerializers.LONG);
    /**
     * Game time a pounce or duel lunge touched down, or -1 before landing; action() resets it to
     * -1 and animationTick switches clip segment once it is set.
     */
    private static final EntityDataAccessor<Long> LAND =
        SynchedEntityData.defineId(DunereaverEntity.class, EntityDataSerializers.LONG);
    /**
     * Alpha rage from the pack data, raised but never lowered by updateRage and clamped to 0..1 on
     * load; reaching 1 triggers the one-time ENRAGE.
     */
    private static final EntityDataAccessor<Float> RAGE =
        SynchedEntityData.defineId(DunereaverEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Set together with enragePlayed when ENRAGE starts, and restored from enragePlayed on load;
     * it speeds up attack playback and changes the Alpha's attack choice.
     */
    private static final EntityDataAccessor<Boolean> FRENZY =
        SynchedEntityData.defineId(DunereaverEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Game time the command buff expires, mirrored from commandBuffUntil so commandActive can be
     * read on the client.
     */
    private static final EntityDataAccessor<Long> COMMAND_UNTIL =
        SynchedEntityData.defineId(DunereaverEntity.class, EntityDataSerializers.LONG);
    /**
     * Pack revenge level mirrored from the pack data; it scales the REVENGE_BUFF modifiers and
     * cuts incoming damage by ten percent per unit.
     */
    private static final EntityDataAccessor<Float> REVENGE =
        SynchedEntityData.defineId(DunereaverEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Network entity id of the currently marked prey, or -1 when none.
     */
    private static final EntityDataAccessor<Integer> MARK =
        SynchedEntityData.defineId(DunereaverEntity.class, EntityDataSerializers.INT);
    /**
     * Owner of the pact; empty means wild, and isPackTamed keys off its presence.
     */
    private static final EntityDataAccessor<Optional<UUID>> PACT_OWNER =
        SynchedEntityData.defineId(DunereaverEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /**
     * Pack identity shown to clients: the Alpha's own UUID, or the leader UUID for a pup.
     */
    private static final EntityDataAccessor<Optional<UUID>> PACK_ID =
        SynchedEntityData.defineId(DunereaverEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Integer> PACT_COMMAND =
        SynchedEntityData.defineId(DunereaverEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> PACT_STAGE =
        SynchedEntityData.defineId(DunereaverEntity.class, EntityDataSerializers.INT);
    /**
     * True while a POUNCE is played as the duel lunge, which switches both the animation clock and
     * tickAction to the duel timeline.
     */
    private static final EntityDataAccessor<Boolean> DUEL_LUNGE =
        SynchedEntityData.defineId(DunereaverEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Game time until which a tamed Alpha is submitting; only Alphas report submitting.
     */
    private static final EntityDataAccessor<Long> SUBMISSION =
        SynchedEntityData.defineId(DunereaverEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Integer> CONTEST_SIDE =
        SynchedEntityData.defineId(DunereaverEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> MEAL_UNTIL =
        SynchedEntityData.defineId(DunereaverEntity.class, EntityDataSerializers.LONG);
    /**
     * Game time resting began, or 0 for not resting; setResting stores at least 1 so a start at
     * game time 0 still reads as resting.
     */
    private static final EntityDataAccessor<Long> REST_SINCE =
        SynchedEntityData.defineId(DunereaverEntity.class, EntityDataSerializers.LONG);
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * UUIDs already struck during the current action, so repeated melee sweeps in one action
     * damage each target once; action() clears it.
     */
    private final Set<UUID> hitVictims = new HashSet<>();
    private boolean impactSoundPlayed;
    private int noticeCooldown;
    private UUID leader;
    private int slot;
    /**
     * Starts at 20 so a freshly created or loaded Dunereaver waits a second before its first
     * attack.
     */
    private int cooldown = 20;
    private int specialCooldown;
    private int spinCooldown;
    private int roarCooldown;
    /**
     * Consecutive ticks the target has been out of sight; past 100 the target is dropped.
     */
    private int unseenTicks;
    /**
     * Ticks without a target; after 240 the opening roar and warning growl become available again.
     */
    private int calmTicks;
    /**
     * Set once formPack runs so an Alpha spawns its pups only once, including across saves.
     */
    private boolean packEstablished;
    private boolean hasRoared;
    private boolean hasWarned;
    private boolean enragePlayed;
    /**
     * Pounce flight flags: launched when the leap impulse is applied, wasAirborne once the body
     * has left the ground, so a landing is only counted after real flight.
     */
    private boolean launched;
    private boolean wasAirborne;
    /**
     * Duel pacing: bites landed since the last lunge, back-off ticks spent, earliest time of the
     * next heavy lunge, and planned lunge length.
     */
    private int duelBites;
    private int duelWait;
    private long duelNextHeavy;
    private double duelTravel;
    /**
     * Heading locked at an attack's lock tick; movement, melee cones and pounce velocity all use
     * it instead of the live yaw.
     */
    private float committedYaw;
    /**
     * Horizontal per-tick leap velocity reapplied each airborne tick so drag does not shorten the
     * pounce.
     */
    private Vec3 leapVelocity = Vec3.ZERO;
    private final DunereaverGait gait = new DunereaverGait();
    private final AmbientCues.DuneScanHeading ambientScanHeading = new AmbientCues.DuneScanHeading();
    /**
     * Identifiers of the transient attribute modifiers for the command and revenge buffs;
     * removeModifier calls use the same ids.
     */
    private static final ResourceLocation COMMAND_BUFF =
        ResourceLocation.fromNamespaceAndPath("bestiary_unbound", "dunereaver_command");
    private static final ResourceLocation REVENGE_BUFF =
        ResourceLocation.fromNamespaceAndPath("bestiary_unbound", "dunereaver_revenge");
    /**
     * Server-side expiry of the command buff, 0 when inactive; aiStep calls clearCommand once game
     * time reaches it.
     */
    private long commandBuffUntil;
    private int threatCooldown;
    private boolean threatenedAtHalf;
    /**
     * Earliest game time the rider may trigger another threat roar.
     */
    private long pactThreatUntil;
    private long lastMealAt;
    private long fedUntil;
    /**
     * Pack home, fixed lazily by packHome at the position where it is first asked for and saved as
     * PackHome.
     */
    private BlockPos home;
    /** Habitat tile remembered separately from the temporary trial/food-contest HOME. */
    private BlockPos naturalTerritory;

    public BlockPos naturalTerritory() { return naturalTerritory; }

    @Override
    public void onAddedToWorld() {
        super.onAddedToWorld();
        if (isAlpha() && naturalTerritory != null
                && level() instanceof ServerLevel server) {
            DunereaverTerritories.get(server).claim(naturalTerritory, getUUID(), server.getGameTime());
        }
    }

    @Override
    public SpawnGroupData finalizeSpawn(
            ServerLevelAccessor level, DifficultyInstance difficulty,
            MobSpawnType reason, SpawnGroupData group
    ) {
        // Only a natural Alpha spawn records a habitat; every other spawn reason
        // leaves the dune unclaimed.
        if (isAlpha() && reason == MobSpawnType.NATURAL) {
            naturalTerritory = blockPosition();
        }
        return super.finalizeSpawn(level, difficulty, reason, group);
    }
    /**
     * Game time at which a pup answers the Alpha's opening roar, -1 when none is pending;
     * rallyUntil keeps the pup holding position until the answer finishes.
     */
    private long echoAt = -1;
    private long rallyUntil;
    /**
     * Point a leaderless, panicking pup runs from; chosen once per panic and cleared when the
     * panic ends.
     */
    private Vec3 fleeFrom;
    /**
     * Alpha orbit state: the bearing from the prey, a smoothed destination, and whether the Alpha
     * is currently repositioning.
     */
    private Vec3 supportAnchor, supportDirection;
    private boolean supportMoving;
    /**
     * Prey being tracked and its smoothed per-tick horizontal travel, used to lead formation
     * chases.
     */
    private UUID trackedPrey;
    private Vec3 previousPreyPosition, preyTravel = Vec3.ZERO;
    /**
     * Heading the pack formation is aligned to, eased toward the prey's travel direction.
     */
    private float formationHeading;
    private boolean closingFlank;
    /**
     * Lane-based approach state for pups inside nine blocks: the chosen lane heading, a stuck
     * counter, ticks spent approaching and the lane lease expiry.
     */
    private float approachHeading;
    private int formationBlocked, approachTicks;
    private long laneUntil;
    private Vec3 lastApproachPosition;
    /**
     * Cached list of pups sharing this target and leader, rebuilt when game time reaches
     * peerRefresh.
     */
    private long peerRefresh;
    private List<DunereaverEntity> peers = List.of();

    public DunereaverEntity(EntityType<? extends DunereaverEntity> type, Level level) {
        super(type, level);
        this.xpReward = 8;
        // Custom move control that limits turning and, for the Alpha, keeps facing the prey while
        // circling it.
        this.moveControl = new MoveControl(this) {
            @Override
            protected float rotlerp(float source, float target, float maximum) {
                // Turn faster while sprinting.
                return super.rotlerp(source, target, Math.min(maximum, isSprinting() ? 18.0F : 10.0F));
            }

            @Override
            public void tick() {
                // The vanilla tick first computes xxa/zza for the current path; the code below
                // only rewrites them.
                super.tick();
                LivingEntity target = getTarget();
                // Only an Alpha that is orbiting its prey in support, not frenzied, not in a timed
                // action and within 18 blocks gets the facing correction.
                if (!isAlpha() || isFrenzied() || !supportMoving || getAction().finite()
                        || !validTarget(target) || distanceTo(target) >= 18.0F) return;

                // Reverse the movement input into the current yaw's local axes,
                // then regenerate it in the target-facing frame. This retains
                // the real navigator speed and hence gallop phase.
                float sourceYaw = getYRot();
                float right = xxa;
                float forward = zza;
                face(target, 8.0F);
                // Rotating by the yaw change keeps the world-space direction of travel the same;
                // for example a turn of 90 degrees (theta -90) turns forward 1, right 0 into right
                // 1, forward 0, so a straight run becomes a strafe.
                double theta = Math.toRadians(sourceYaw - getYRot());
                setXxa((float)(right * Math.cos(theta) - forward * Math.sin(theta)));
                setZza((float)(right * Math.sin(theta) + forward * Math.cos(theta)));
            }
        };
    }

    /**
     * Alpha-ness comes from the registered entity type, not from stored state.
     */
    public boolean isAlpha() { return getType() == ModEntities.DUNEREAVER_ALPHA.get(); }
    public float renderScale() { return isAlpha() ? ALPHA_SCALE : NORMAL_SCALE; }
    public float rage() { return entityData.get(RAGE); }
    public boolean isFrenzied() { return entityData.get(FRENZY); }
    public UUID leaderId() { return leader; }

    /** Pact owner, or {@code null} while still wild. */
    @Override public UUID getOwnerUUID() { return entityData.get(PACT_OWNER).orElse(null); }
    /** Every pup reports its Alpha; an Alpha reports its own UUID. */
    public UUID pactId() {
        // Prefers the synced PACK_ID; until it is set, an Alpha or a leaderless Dunereaver reports
        // its own UUID and a pup its leader.
        return entityData.get(PACK_ID).orElse(isAlpha() || leader == null ? getUUID() : leader);
    }
    public boolean isPackTamed() { return getOwnerUUID() != null; }
    /**
     * Clamps the stored ordinal into range so an out-of-range value maps to the first or last
     * stage instead of throwing.
     */
    public PackQuestState pactStage() {
        PackQuestState[] states = PackQuestState.values();
        return states[Mth.clamp(entityData.get(PACT_STAGE), 0, states.length - 1)];
    }
    public PackCommand pactCommand() { return PackCommand.values()[entityData.get(PACT_COMMAND)]; }
    /** Mirrors the pact state into synchronized data. */
    public void syncPact(UUID owner, PackCommand command, PackQuestState stage) {
        entityData.set(PACT_OWNER, Optional.ofNullable(owner));
        entityData.set(PACK_ID, Optional.of(isAlpha() || leader == null ? getUUID() : leader));
        entityData.set(PACT_COMMAND, command.ordinal());
        entityData.set(PACT_STAGE, stage.ordinal());
    }

    /**
     * Stops all activity first, then clears the owner and resets the command to FOLLOW and the
     * stage to NONE.
     */
    public void releaseToWild() {
        pactStop();
        syncPact(null, PackCommand.FOLLOW, PackQuestState.NONE);
    }

    public void syncSubmission(long until) { entityData.set(SUBMISSION, until); }
    public long submissionUntil() { return entityData.get(SUBMISSION); }
    /**
     * Compares the synced end time with the current game time, so it works on both sides without
     * extra packets.
     */
    public boolean isSubmitting() {
        return isAlpha() && submissionUntil() > level().getGameTime();
    }
    /**
     * Opens a five-tick eating window; the caller must keep calling it while a meal lasts or
     * isEatingOffering turns false.
     */
    public void pactEating(boolean eating) {
        entityData.set(MEAL_UNTIL, eating ? level().getGameTime() + 5L : 0L);
    }

    /** A local pose-only state; neither condition nor recovery is ever persisted. */
    public boolean isResting() { return entityData.get(REST_SINCE) > 0L; }
    public long restSince() { return entityData.get(REST_SINCE); }
    public void setResting(boolean resting) {
        // Server-side only, and writes only on an actual change so the stored start time is not
        // refreshed each call.
        if (!level().isClientSide && resting != isResting()) {
            entityData.set(REST_SINCE, resting ? Math.max(1L, level().getGameTime()) : 0L);
        }
    }

    public DunereaverEntity packLeader() { return leaderEntity(); }
    /**
     * The first call fixes home at the current block position; later calls return that same spot
     * even after the mob has moved.
     */
    public Vec3 packHome() {
        if (home == null) home = blockPosition();
        return Vec3.atBottomCenterOf(home);
    }
    public long lastMealAt() { return lastMealAt; }
    public long fedUntil() { return fedUntil; }
    /**
     * Records the meal time and how long the fed state lasts; for example now 1000 and duration
     * 200 give fedUntil 1200.
     */
    public void markFed(long now, int regenerationDuration) {
        lastMealAt = now;
        fedUntil = now + regenerationDuration;
    }
    public boolean isEatingOffering() { return entityData.get(MEAL_UNTIL) > level().getGameTime(); }
    /** 0 neutral, 1 recruiter, 2 rival, mirrored by temporary food contests. */
    public void syncContestSide(int side) { entityData.set(CONTEST_SIDE, Math.clamp(side, 0, 2)); }
    public int contestSide() { return entityData.get(CONTEST_SIDE); }
    /**
     * Any contest side makes the creature glow, and getTeamColor below picks a fixed colour per
     * side.
     */
    @Override public boolean isCurrentlyGlowing() { return contestSide() != 0 || super.isCurrentlyGlowing(); }
    @Override public int getTeamColor() {
        return contestSide() == 1 ? 0x64E2E8 : contestSide() == 2 ? 0xFF714C
            : super.getTeamColor();
    }
    public boolean commandActive() { return entityData.get(COMMAND_UNTIL) > level().getGameTime(); }
    public float revenge() { return entityData.get(REVENGE); }
    public void syncPactTarget(int id) { entityData.set(MARK, id); }
    public int markedTargetId() { return entityData.get(MARK); }
    /**
     * Only an untamed pup with a recorded leader panics, and only while the pack data says that
     * leader is dead and the panic window has not expired; it is always false on the client.
     */
    public boolean isPanicking() { return !isPackTamed() && !isAlpha() && leader != null && level() instanceof ServerLevel server
            && DunereaverPackData.get(server).leaderDead(leader)
            && DunereaverPackData.get(server).panicUntil(leader) > level().getGameTime(); }
    public DunereaverGait.Mode gaitMode() { return gait.mode(); }

    public long landingTime() { return entityData.get(LAND); }
    /**
     * An Alpha counts as in the fight once it has any rage, or when its established pack has no
     * pups left in the pack data; startAttack then uses the shorter pounce cooldown.
     */
    public boolean hasJoinedFight() {
        return isAlpha() && (rage() > 0 || packEstablished
            && level() instanceof ServerLevel server
            && DunereaverPackData.get(server).size(getUUID()) == 0);
    }
    @Override public int getMaxHeadYRot() { return 85; }

    /**
     * Alpha and pup values differ in one builder; pactSuppressRage and updateRage later overwrite
     * the damage and speed bases at runtime.
     */
    public static AttributeSupplier.Builder createAttributes(boolean alpha) {
        return Mob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, alpha ? 150 : 36)
            .add(Attributes.MOVEMENT_SPEED, alpha ? 0.29 : 0.28)
            .add(Attributes.ATTACK_DAMAGE, alpha ? 8 : 5)
            .add(Attributes.ARMOR, alpha ? 6 : 2)
            .add(Attributes.FOLLOW_RANGE, 32)
            .add(Attributes.KNOCKBACK_RESISTANCE, alpha ? 0.65 : 0.25)
            // Steps up one full block.
            .add(Attributes.STEP_HEIGHT, 1.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Adds the mounted-ability accessors before the others; every accessor declared in this
        // class must be given a default here.
        super.defineSynchedData(builder);
        pactDefineMountData(builder);
        builder.define(ACTION, DunereaverAction.IDLE.ordinal());
        builder.define(START, 0L);
        // LAND and MARK start at -1, since 0 would be read as a landing time and as a real entity
        // id.
        builder.define(LAND, -1L);
        builder.define(RAGE, 0.0F);
        builder.define(FRENZY, false);
        builder.define(COMMAND_UNTIL, 0L);
        builder.define(REVENGE, 0.0F);
        builder.define(MARK, -1);
        builder.define(SUBMISSION, 0L);
        builder.define(CONTEST_SIDE, 0);
        builder.define(MEAL_UNTIL, 0L);
        builder.define(REST_SINCE, 0L);
        builder.define(PACT_OWNER, Optional.empty());
        builder.define(PACK_ID, Optional.empty());
        builder.define(PACT_COMMAND, 0);
        builder.define(PACT_STAGE, 0);
        builder.define(DUEL_LUNGE, false);
    }

    @Override
    protected void registerGoals() {
        // FloatGoal outranks everything so the creature keeps swimming up even during combat.
        goalSelector.addGoal(0, new FloatGoal(this));
        // This goal has no tick; claiming MOVE and LOOK at priority 1 simply starves the roaming,
        // following and looking goals while combat, actions, panic, taming or trials steer the
        // body directly.
        goalSelector.addGoal(1, new Goal() {
            { setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK)); }
            @Override public boolean canUse() {
                // Holds MOVE and LOOK while combat, running actions or an external
                // controller drive the body, so ordinary goals stay out of the way.
                return isPackTamed() || DunereaverTrials.managesTargets(DunereaverEntity.this)
                    || getTarget() != null
                    || getAction().finite() || isPanicking();
            }
        });
        // Follows the leader while calm; it starts beyond 5 blocks and keeps going until within
        // 3.5, which stops it from toggling at one distance.
        goalSelector.addGoal(4, new Goal() {
            { setFlags(EnumSet.of(Goal.Flag.MOVE)); }
            @Override public boolean canUse() { return getTarget() == null && !getAction().finite()
                    && !isPanicking() && leaderEntity() != null
                    && leaderEntity().getTarget() == null && distanceTo(leaderEntity()) > 5.0F; }
            @Override public boolean canContinueToUse() { return leaderEntity() != null && getTarget() == null
                    && !getAction().finite() && !isPanicking() && distanceTo(leaderEntity()) > 3.5; }
            @Override public void tick() {
                DunereaverEntity alpha = leaderEntity();
                if (alpha == null) return;
                double range = distanceTo(alpha);
                setSprinting(range > 12.0F);
                // Sprint state updates every tick, but a new path is only requested every tenth
                // tick.
                if (tickCount % 10 != 0) return;
                // Each slot trails at its own offset angle of 140 plus 25 per slot degrees from
                // the Alpha's facing, three blocks out, so slots 0 to 3 sit at 140, 165, 190 and
                // 215 degrees.
                Vec3 spot = alpha.position().add(DunereaverFormation.forward(alpha.getYRot() + 140 + slot * 25).scale(3));
                getNavigation().moveTo(spot.x, spot.y, spot.z, range > 12.0F ? 1.0 : 0.55);
            }
        });
        // Food, roaming and watching naturally fill the idle slots without
        // adding a new client-synchronized action state.
        goalSelector.addGoal(3, new PackLife.FeastGoal(this));
        goalSelector.addGoal(5, new PackLife.RoamGoal(this));
        goalSelector.addGoal(6, new PackLife.MillGoal(this));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 10.0F));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        // Players become targets only within 8 blocks (64 squared) of the creature and within 16
        // blocks (256 squared) of its pack home.
        targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false,
            entity -> validTarget(entity) && distanceToSqr(entity) < 64.0 && packHome().distanceToSqr(entity.position()) < 256.0) {
            // Both target goals defer to canChoosePrey, so pups with a live leader and creatures
            // under command or trial control never pick prey themselves.
            @Override public boolean canUse() { return canChoosePrey() && super.canUse(); }
        });
        // Wider prey search over any living entity, filtered by wildPrey.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 20, true, false, this::wildPrey) {
            @Override public boolean canUse() { return canChoosePrey() && super.canUse(); }
        });
    }

    public DunereaverAction getAction() { return DunereaverAction.values()[entityData.get(ACTION)]; }
    public long getActionStart() { return entityData.get(START); }
    /**
     * Whole ticks since the action began; it keeps growing after the action ends until the next
     * action() call.
     */
    public int actionTick() { return (int)(level().getGameTime() - getActionStart()); }
    /**
     * Maps wall time to clip time: duel lunges use DuelCombat, the pack roar is rescaled (22 ticks
     * play as 46), RECOVER counts down from its duration, and other attacks run at the playback
     * rate.
     */
    public double animationTick(float partial) {
        double elapsed = actionTick() + partial;
        if (entityData.get(DUEL_LUNGE)) return DuelCombat.animationTick(elapsed);
        if (getAction() == DunereaverAction.PACK_ROAR) {
            // The pack roar clip plays at its own fixed rate.
            return elapsed * 92.0 / 44.0;
        }
        // RECOVER plays its clip backwards.
        if (getAction() == DunereaverAction.RECOVER) {
            return Math.max(0.0, DunereaverAction.RECOVER.duration() - elapsed);
        }
        if (getAction() != DunereaverAction.POUNCE) return elapsed * attackPlaybackRate();
        long land = entityData.get(LAND);
        // A pounce holds its airborne frame at 31.79 until LAND is set, then resumes from 31.80
        // plus ticks since landing; five ticks after landing with partial 0.5 gives 37.3.
        return land < 0 ? Math.min(elapsed, 31.79)
            : 31.80 + level().getGameTime() - land + partial;
    }

    /**
     * Uses only the fractional part of the gait phase, so the returned value lies between 0 and
     * cycle.
     */
    public double strideTick(float partial, double cycle) {
        return (gait.phase(partial) % 1.0) * cycle;
    }

    /** Ground speed in blocks per tick, as tracked by the gait. */
    public double horizontalSpeed() { return gait.speed(); }

    /**
     * Frenzy speeds light attacks by 1.6 but leaves full-body actions at normal speed; tickAction
     * scales its tick counter by the same factor.
     */
    private double attackPlaybackRate() {
        return isFrenzied() && getAction().attack() && !getAction().fullBody() ? 1.6 : 1.0;
    }

    @Override
    public void tick() {
        // Position before the vanilla tick, so the gait receives the horizontal distance actually
        // moved this tick on both sides.
        double previousX = getX(), previousZ = getZ();
        super.tick();
        ambientScanHeading.endTick();
        // Keep the pact registry informed of every live Dunereaver.
        if (!level().isClientSide && isAlive() && tickCount % 20 == 0)
            DunereaverPacts.track(this);
        double moved = Math.hypot(getX() - previousX, getZ() - previousZ);
        gait.tick(moved, isSprinting(), getAction().fullBody(), renderScale());
    }

    /**
     * The only place a new action begins; it also resets the per-action hit set, pounce flags and
     * impact sound, so it must run before any action-specific state is set.
     */
    private void action(DunereaverAction next) {
        // Any action other than idle ends resting.
        if (next != DunereaverAction.IDLE) entityData.set(REST_SINCE, 0L);
        // Every new action clears the mounted dash and duel lunge flags.
        entityData.set(PACT_DASH, false);
        entityData.set(DUEL_LUNGE, false);
        entityData.set(ACTION, next.ordinal());
        // START is written after ACTION, and actionTick reads 0 on the tick the action begins.
        entityData.set(START, level().getGameTime());
        entityData.set(LAND, -1L);
        hitVictims.clear();
        launched = false;
        wasAirborne = false;
        impactSoundPlayed = false;
    }

    /** Immediately ends every normal Dunereaver ability/goal in this exact tick. */
    public void pactStop() {
        // Read this before the generic action reset because it is part of
        // the same synchronized local lunge, not a normal finite action.
        boolean duel = isDuelLunging();
        entityData.set(REST_SINCE, 0L);
        setTarget(null);
        getNavigation().stop();
        setSprinting(false);
        if (getAction() != DunereaverAction.IDLE) action(DunereaverAction.IDLE);
        // A duel lunge drives velocity directly, so its horizontal momentum is zeroed here to keep
        // the body from sliding after the stop.
        if (duel) setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
        // Also cancels any pending roar answer and rally hold.
        echoAt = -1L; rallyUntil = 0L;
    }

    /** @param companion entity to glance at while it is within twelve blocks. */
    public void observeAmbient(Entity companion) {
        boolean available = companion != null && companion.isAlive()
            && companion.level() == level() && distanceToSqr(companion) <= 144.0;
        boolean waiting = getAction() == DunereaverAction.IDLE && isAlive()
            && getTarget() == null && getNavigation().isDone();
        boolean attacking = getAction().attack();
        boolean ridden = isVehicle() || isPassenger();
        boolean eating = isEatingOffering();
        boolean submitting = isSubmitting();
        // Leaves the scan state as soon as it is busy in any way, so the next idle spell records a
        // fresh starting facing.
        if (!waiting || attacking || ridden || eating || submitting) {
            ambientScanHeading.clear();
            return;
        }
        // Record the routine-entry facing so each waiting Dunereaver scans its own arc.
        ambientScanHeading.observe(getYRot(), getX(), getZ());
        // AmbientCues chooses, from game time and UUID, whether to look at the companion or sweep
        // left or right; other results leave the look control alone.
        AmbientCues.DuneFocus focus = AmbientCues.dune(level().getGameTime(), getUUID(),
            waiting, available, attacking, ridden, eating, submitting);
        if (focus == AmbientCues.DuneFocus.COMPANION) {
            getLookControl().setLookAt(companion, 8.0F, 6.0F);
        } else if (focus == AmbientCues.DuneFocus.LEFT || focus == AmbientCues.DuneFocus.RIGHT) {
            float direction = ambientScanHeading.targetYaw(focus);
            // The scan target is a point seven blocks out along the chosen yaw, just above eye
            // height.
            Vec3 look = position().add(Vec3.directionFromRotation(0.0F, direction).scale(7.0));
            getLookControl().setLookAt(look.x, getEyeY() + 0.2, look.z, 5.0F, 4.0F);
        }
    }

    /** Clears all wild combat state before the pack/Trial controller may target. */
    public void pactSuppressRage() { pactSuppressRage(false); }

    /** @param preserveCommand keeps the active command buff. */
    public void pactSuppressRage(boolean preserveCommand) {
        entityData.set(RAGE, 0.0F);
        entityData.set(FRENZY, false);
        entityData.set(REVENGE, 0.0F);
        entityData.set(MARK, -1);
        enragePlayed = false;
        echoAt = -1L; rallyUntil = 0L;
        supportMoving = false;
        if (!preserveCommand) clearCommand();
        getAttribute(Attributes.ATTACK_DAMAGE).removeModifier(REVENGE_BUFF);
        getAttribute(Attributes.MOVEMENT_SPEED).removeModifier(REVENGE_BUFF);
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(
            isAlpha() ? (DuelTrial.active(this) ? 9.2 : 8.0) : 5.0);
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(
            isAlpha() ? (DuelTrial.active(this) ? 0.31 : 0.29) : 0.28);
    }

    /** Ordinary Dunereaver attack procedure driven by the pact controller. */
    public void pactFight(LivingEntity target, boolean duel) {
        // While ridden, follow the current target rather than the requested one.
        trackPrey(getControllingPassenger() != null ? getTarget() : target);
        if (duel) { pactFightDuel(target); return; }
        if (pactTickMounted()) return;
        if (getAction().finite()) { tickAction(target); return; }
        if (!validTarget(target)) return;
        setTarget(target);
        double distance = distanceTo(target);
        if (cooldown == 0 && shouldThreaten(target) && hasLineOfSight(target)
                && beginThreat(target)) return;
        if (cooldown == 0 && hasLineOfSight(target)) {
            // The controller-driven pounce fires between 5 and 16 blocks, on the ground, with the
            // special cooldown expired.
            if (isAlpha() && onGround() && distance >= 5 && distance <= 16
                    && specialCooldown == 0
                    && startAttack(DunereaverAction.POUNCE, target)) return;
            if (distance <= meleeRange() + 0.3) {
                DunereaverAction next = DunereaverCombatPolicy.ordinary(
                        random.nextFloat(), random.nextBoolean());
                if (startAttack(next, target)) return;
            }
        }
        // Pups reuse the formation pursuit; the Alpha charges straight in here instead of orbiting
        // as it does in tickAlpha.
        if (!isAlpha()) { pursue(target); return; }
        face(target, 12.0F);
        setSprinting(true);
        if (tickCount % 5 == 0 || getNavigation().isDone()) {
            getNavigation().moveTo(target, 1.05);
        }
    }

    /**
     * The first heavy lunge comes no sooner than 40 ticks after a reset, and the opening bite
     * waits 12 ticks.
     */
    public void pactResetDuelCombat() {
        duelBites = 0;
        duelWait = 0;
        duelNextHeavy = level().getGameTime() + 40L;
        duelTravel = 0.0;
        cooldown = 12;
    }

    public boolean isDuelLunging() { return entityData.get(DUEL_LUNGE); }

    /**
     * Duel loop: after each cooldown, a heavy lunge when its timer has passed and either two bites
     * landed or the target is 5 or more blocks away, otherwise a bite in reach, otherwise a
     * weaving approach.
     */
    private void pactFightDuel(LivingEntity target) {
        if (getAction().finite()) { tickAction(target); return; }
        if (!DuelTrial.fighting(this) || !validTarget(target)) return;
        setTarget(target);
        double distance = distanceTo(target);
        // Below half health the duel Alpha approaches slightly faster (1.03 instead of 0.96).
        boolean specialWindow = getHealth() < getMaxHealth() * 0.5F;
        face(target, 7.0F);
        if (cooldown > 0) {
            getNavigation().stop();
            setSprinting(false);
            return;
        }

        if (onGround() && hasLineOfSight(target)
                && level().getGameTime() >= duelNextHeavy
                && (duelBites >= 2 || distance >= 5.0)) {
            // Post-increment allows 16 back-off calls when the player is inside 3 blocks; after
            // that the lunge fires even at close range.
            if (distance < 3.0 && duelWait++ < 16) {
                // Backs off 2.2 blocks opposite its facing to open room for the lunge, repathing
                // every fifth tick.
                Vec3 spot = position().subtract(forward(getYRot()).scale(2.2));
                if (tickCount % 5 == 0) getNavigation().moveTo(spot.x, spot.y, spot.z, 0.7);
                return;
            }
            if (pactStartDuelLunge(target)) {
                duelBites = 0;
                duelWait = 0;
                // A successful lunge pushes the next heavy attempt 120 ticks out and resets the
                // bite count.
                duelNextHeavy = level().getGameTime() + 120L;
                return;
            }
        }
        if (distance <= meleeRange() + 0.15 && hasLineOfSight(target)
                && startAttack(DunereaverAction.BITE, target)) {
            duelBites++;
            duelWait = 0;
            return;
        }

        setSprinting(distance > 4.0);
        if (tickCount % 8 == 0 || getNavigation().isDone()) {
            Vec3 toward = target.position().subtract(position())
                .multiply(1.0, 0.0, 1.0).normalize();
            // Side offset perpendicular to the line to the target, flipping with each bite's
            // parity so the approach weaves; within 3 blocks it heads straight in.
            Vec3 side = new Vec3(-toward.z, 0.0, toward.x)
                .scale((duelBites % 2 == 0 ? 1 : -1) * 0.65);
            Vec3 spot = distance > 3.0 ? target.position().add(side) : target.position();
            getNavigation().moveTo(spot.x, spot.y, spot.z,
                specialWindow ? 1.03 : 0.96);
        }
    }

    /**
     * A duel lunge is a POUNCE with DUEL_LUNGE set; the distance is the target distance plus 1.3,
     * clamped to 3.5..7.5 and passed through DuelTrial along the committed heading.
     */
    public boolean pactStartDuelLunge(LivingEntity target) {
        if (DuelTrial.fighting(this) && startAttack(DunereaverAction.POUNCE, target)) {
            entityData.set(DUEL_LUNGE, true);
            // Compute the lunge distance along the committed heading.
            duelTravel = DuelTrial.lungeDistance(this, committedYaw, Math.clamp(
                distanceTo(target) + 1.3, 3.5, 7.5));
            return true;
        }
        return false;
    }

    /**
     * Duel lunge timeline: aims for the first 12 ticks, travels on DuelCombat's travel ticks,
     * stamps the landing at tick 32, re-aims slowly after 40 and ends at 60 with a 14-tick
     * cooldown.
     */
    private void tickDuelLunge(LivingEntity target, int tick) {
        getNavigation().stop();
        setSprinting(false);
        if (tick < 12 && validTarget(target)) {
            face(target, 4.0F);
            committedYaw = getYRot();
            duelTravel = DuelTrial.lungeDistance(this, committedYaw,
                Math.clamp(distanceTo(target) + 1.3, 3.5, 7.5));
        }
        // Hold the committed heading for both movement and the hit volume.
        setYRot(committedYaw);
        yBodyRot = committedYaw;
        yHeadRot = committedYaw;
        if (DuelCombat.travels(tick)) {
            // Each travel tick covers one twelfth of the planned distance, for example 6 blocks
            // gives 0.5 per tick.
            Vec3 travel = forward(committedYaw).scale(duelTravel / 12.0);
            // Hitting a wall after tick 20 cancels the remaining travel, and zero travel also
            // zeroes horizontal velocity below.
            if (horizontalCollision && tick > 20) duelTravel = 0.0;
            // Adds a small 0.26 hop at tick 20 when grounded; otherwise the current vertical speed
            // is kept.
            double y = tick == 20 && onGround() ? 0.26 : getDeltaMovement().y;
            setDeltaMovement(duelTravel == 0.0 ? 0.0 : travel.x, y,
                duelTravel == 0.0 ? 0.0 : travel.z);
            hasImpulse = true;
            // Sweeps every travel tick; hitVictims ensures each target is damaged once per lunge.
            melee(committedYaw, 1.8, 48.0, 1.2F, 0.85);
        } else {
            setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
            if (tick == 32) {
                entityData.set(LAND, level().getGameTime());
                playSound(SoundEvents.RAVAGER_STEP, 0.9F, 0.75F);
            }
            if (tick > 40 && validTarget(target)) {
                face(target, 2.0F);
                committedYaw = getYRot();
            }
        }
        if (tick >= 60) {
            action(DunereaverAction.IDLE);
            cooldown = 14;
        }
    }

    @Override
    protected void blockedByShield(LivingEntity verifiedDefender) {
        // A shield block during an allowed duel lunge is handed to DuelCombat instead of the
        // vanilla block response.
        if (isDuelLunging() && verifiedDefender instanceof Player player
                && DuelTrial.permits(this, player)) {
            DuelCombat.blocked(this, player);
            return;
        }
        super.blockedByShield(verifiedDefender);
    }

    @Override
    public boolean isPushable() {
        // Duel spectators neither push nor get pushed, so they cannot shove the duelists.
        return !DuelTrial.spectator(this) && super.isPushable();
    }

    @Override
    public void push(Entity entity) {
        if (DuelTrial.spectator(this) || entity instanceof DunereaverEntity other
                && DuelTrial.spectator(other)) return;
        super.push(entity);
    }

    /** Untamed trial and food-contest creatures stay in their dimension. */
    private boolean trialAnchored() {
        return level() instanceof ServerLevel
            && !isPackTamed() && (DunereaverFoodContest.isTemporary(this)
                || TrialLifecycle.active(DunereaverPacts.record(this)));
    }

    @Override
    public boolean canUsePortal(boolean allowPassengers) {
        return !trialAnchored() && super.canUsePortal(allowPassengers);
    }

    @Override
    public boolean canChangeDimensions(Level from, Level to) {
        return !trialAnchored() && super.canChangeDimensions(from, to);
    }

    /** buffCommand starts the command roar; otherwise a plain pack roar plays. */
    public void pactRoar(boolean buffCommand) {
        if (level().isClientSide || !isAlive()) return;
        if (buffCommand) { beginCommand(getTarget()); }
        else {
            action(DunereaverAction.PACK_ROAR);
            getNavigation().stop();
            setSprinting(false);
            playSound(DunereaverSounds.ALPHA_ROAR.get(), 1.2F, 1.12F);
        }
    }

    public void pactPackRoar(float volume, float pitch) {
        if (level().isClientSide || !isAlive()) return;
        action(DunereaverAction.PACK_ROAR);
        getNavigation().stop();
        setSprinting(false);
        playSound(DunereaverSounds.ALPHA_ROAR.get(), volume, pitch);
    }

    /**
     * Applies the command timer and effects without any roar action.
     */
    public void pactCommandBuff() {
        if (level().isClientSide || !isAlive()) return;
        applyCommand();
    }

    /**
     * Pups only refresh revenge and run the normal fight; the Alpha also marks the target in the
     * pack data, gains rage, may enrage once and then uses its wild decision logic.
     */
    public void pactContestFight(LivingEntity target) {
        if (!isAlpha()) {
            updateRevenge();
            pactFight(target, false);
            return;
        }
        if (!validTarget(target)) { pactStop(); return; }
        setTarget(target);
        trackPrey(target);
        // Casts the level to ServerLevel, so this path must only be called on the server.
        DunereaverPackData.get((ServerLevel)level()).mark(getUUID(), target.getUUID());
        entityData.set(MARK, target.getId());
        updateRage();
        updateRevenge();
        if (getAction().finite()) { tickAction(target); return; }
        if (rage() >= 1.0F && !enragePlayed) {
            enragePlayed = true;
            entityData.set(FRENZY, true);
            action(DunereaverAction.ENRAGE);
            getNavigation().stop();
            setSprinting(false);
            playSound(DunereaverSounds.ALPHA_ENRAGE.get(), 2.0F, 1.0F);
            return;
        }
        tickAlpha(target, distanceTo(target));
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (isPackTamed() && player.getUUID().equals(getOwnerUUID())
                && DunereaverFoodItems.accepts(player.getItemInHand(hand)))
            return PackCare.feedByHand(this, player, hand);
        // On the client the synced DUEL_WON stage is used in place of the server-side accepting
        // check, so the click shows success straight away.
        if (DuelTrial.accepting(this) || level().isClientSide
                && pactStage() == PackQuestState.DUEL_WON) {
            if (isAlpha() && hand == InteractionHand.MAIN_HAND) {
                if (player instanceof ServerPlayer serverPlayer)
                    DuelTrial.confirm(this, serverPlayer);
                // Only the main-hand click of an Alpha confirms; off-hand clicks and pups pass.
                return InteractionResult.sidedSuccess(level().isClientSide);
            }
            return InteractionResult.PASS;
        }
        if (DuelTrial.active(this)) return InteractionResult.PASS;

        if (isAlpha() && hand == InteractionHand.MAIN_HAND) {
            if (isPackTamed() && player.getUUID().equals(getOwnerUUID())) {
                if (player.isShiftKeyDown()) {
                    // Only a sneaking owner with an empty main hand opens the pact.
                    if (!player.getMainHandItem().isEmpty()) return InteractionResult.PASS;
                    if (player instanceof ServerPlayer serverPlayer)
                        return DunereaverPacts.interact(this, serverPlayer);
                    return InteractionResult.SUCCESS;
                }
                // Mounting happens on the server; the client reports success so the hand swing
                // plays.
                if (level().isClientSide) return InteractionResult.SUCCESS;
                if (!isSubmitting() && !player.isShiftKeyDown()) player.startRiding(this);
                return InteractionResult.CONSUME;
            }
            // A stranger needs an empty main hand, and while a duel is waiting an empty off hand
            // too.
            if (!player.getMainHandItem().isEmpty()
                    || DuelTrial.waiting(this) && !player.getOffhandItem().isEmpty())
                return InteractionResult.PASS;
            // The client predicts success for a player wearing the full hunter set.
            if (level().isClientSide && DunereaverHunterGear.isFullSet(player))
                return InteractionResult.SUCCESS;
            if (player instanceof ServerPlayer serverPlayer
                    && DunereaverRecognition.recognized(this, player))
                return DunereaverPacts.interact(this, serverPlayer);
        }
        return super.mobInteract(player, hand);
    }

    /**
     * Target rules by priority: food contest, then duel waiting/accepting, then pack commands,
     * then an active duel, then the wild defaults; the first branch that applies decides alone.
     */
    private boolean validTarget(LivingEntity target) {
        if (DunereaverFoodContest.managesTargets(this))
            return DunereaverFoodContest.allowedTarget(this, target);
        // While a duel is waiting or being accepted, only hostile mobs and
        // non-player attackers are fair targets.
        if (DuelTrial.waiting(this) || DuelTrial.accepting(this)) {
            // While waiting, only hostile mobs or a non-player that last hurt it qualify; while
            // accepting, an Alpha refuses every target. A null target fails the first clause, so
            // the later calls are never reached.
            return (target instanceof Enemy || target != null && target == getLastHurtByMob()
                    && !(target instanceof Player))
                && !(target instanceof DunereaverEntity)
                && target.isAlive() && !target.isSpectator() && target.level() == level()
                && level().getDifficulty() != Difficulty.PEACEFUL
                && (!isAlpha() || !DuelTrial.accepting(this));
        }
        if (PackCommands.managesTargets(this))
            return PackCommands.allowedTarget(this, target);
        if (DuelTrial.active(this)) return DuelTrial.permits(this, target);
        // Wild default: rejects null, itself, the dead, spectators, other Dunereavers, creative
        // players, recognition-protected entities, allies, other dimensions and every target on
        // Peaceful.
        return target != null && target != this && target.isAlive()
            && !target.isSpectator() && !(target instanceof DunereaverEntity)
            && (!(target instanceof Player player) || !player.isCreative())
            && !DunereaverRecognition.protects(this, target)
            && target.level() == level() && !isAlliedTo(target)
            && level().getDifficulty() != Difficulty.PEACEFUL;
    }
    /**
     * Resolves the leader UUID to a living entity on the server; it returns null on the client,
     * when the leader is unloaded or dead, or for an Alpha.
     */
    private DunereaverEntity leaderEntity() {
        return leader != null && level() instanceof ServerLevel server
            && server.getEntity(leader) instanceof DunereaverEntity alpha && alpha.isAlive() ? alpha : null;
    }
    /**
     * Only the Alpha or a pup without a live leader picks prey; led pups inherit the Alpha's
     * target in aiStep.
     */
    private boolean canChoosePrey() {
        return !PackCommands.managesTargets(this)
            && !DunereaverTrials.managesTargets(this) && !isPanicking()
            && getTarget() == null && (isAlpha() || leaderEntity() == null);
    }

    /** General Dunereaver prey discovery for ordinary wild packs. */
    public boolean wildPrey(LivingEntity entity) {
        return validTarget(entity) && entity instanceof Animal
            && (!(entity instanceof OwnableEntity owned) || owned.getOwnerUUID() == null)
            && distanceToSqr(entity) <= 400.0 && !(entity instanceof AbstractGolem)
            && !entity.getType().is(EntityTypeTags.UNDEAD)
            && !(entity instanceof EnderDragon)
            && !(entity instanceof Creeper)
            && !(entity instanceof AbstractVillager);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (level().isClientSide) { heat(); return; }
        if (!isAlive() || isNoAi()) return;
        if (level().getDifficulty() == Difficulty.PEACEFUL && !isPackTamed()) {
            // Untamed Dunereavers leave on Peaceful; tamed packs stay.
            discard();
            return;
        }
        // The first server tick of an Alpha spawns and binds its pups; packEstablished stops
        // repeats.
        if (isAlpha() && !packEstablished) spawnPack();

        if (cooldown > 0) cooldown--;
        if (specialCooldown > 0) specialCooldown--;
        if (spinCooldown > 0) spinCooldown--;
        if (roarCooldown > 0) roarCooldown--;
        if (threatCooldown > 0) threatCooldown--;
        if (noticeCooldown > 0) noticeCooldown--;
        if (commandBuffUntil > 0 && level().getGameTime() >= commandBuffUntil) clearCommand();
        // Each handler returning true owns this tick, so the target and combat logic below is
        // skipped.
        if (PackCare.tick(this)) return;
        if (DunereaverTrials.tick(this)) return;
        if (tickLeaderLoss()) return;
        updateRage();
        updateRevenge();

        LivingEntity target = getTarget();
        // Drops targets that are no longer valid or are beyond 56 blocks (3136 squared).
        if (!validTarget(target) || distanceToSqr(target) > 3136.0) { setTarget(null); target = null; }
        // A pup without its own target adopts its Alpha's target when within 48 blocks (2304
        // squared) of the Alpha.
        if (target == null && leader != null && level() instanceof ServerLevel server
                && server.getEntity(leader) instanceof DunereaverEntity alpha
                && validTarget(alpha.getTarget()) && distanceToSqr(alpha) < 2304.0) {
            setTarget(alpha.getTarget());
            target = getTarget();
        }

        // Drop a target that stays out of sight for five seconds.
        unseenTicks = target == null || hasLineOfSight(target) ? 0 : unseenTicks + 1;
        if (unseenTicks > 100) { setTarget(null); target = null; }
        // The Alpha publishes its prey to the pack data and, when the prey changes, re-arms the
        // opening roar and clears cooldowns.
        if (isAlpha()) {
            DunereaverPackData pack = DunereaverPackData.get((ServerLevel)level());
            UUID marked = target == null ? null : target.getUUID();
            if (!Objects.equals(pack.marked(getUUID()), marked)) {
                pack.mark(getUUID(), marked);
                // Return the newly visible prey to the pre-hunt roar rather
                // than skipping directly to a melee opening.
                if (target != null && !DunereaverTrials.managesTargets(this)) {
                    hasRoared = false;
                    roarCooldown = 0;
                    cooldown = 0;
                }
            }
            entityData.set(MARK, target == null ? -1 : target.getId());
        }
        // Must be computed before trackPrey, which overwrites trackedPrey with the new target.
        boolean quarryChanged = target != null && !target.getUUID().equals(trackedPrey);
        trackPrey(target);

        if (getAction().finite()) { tickAction(target); return; }
        // Recognition may take over the tick, for example to react to a known player, before any
        // new action starts.
        if (DunereaverRecognition.observe(this)) return;

        // A pending answer fires only within 60 ticks of its scheduled time and while the Alpha
        // lives; otherwise it is discarded.
        if (!isAlpha() && echoAt >= 0 && level().getGameTime() >= echoAt) {
            // Answer the Alpha's opening roar while it is recent and the Alpha lives.
            if (level().getGameTime() < echoAt + 60 && leaderEntity() != null) {
                echoAt = -1;
                hasWarned = true;
                action(DunereaverAction.PACK_ROAR);
                getNavigation().stop();
                setSprinting(false);
                if (validTarget(target)) face(target, 360.0F);
                // Pitch rises slightly with slot so answering pups sound distinct.
                playSound(DunereaverSounds.ALPHA_ROAR.get(), 0.8F, 1.48F + slot * 0.025F);
                return;
            }
            echoAt = -1;
        }

        // updateRage raises RAGE only on Alphas; the first time it reaches 1 it plays ENRAGE once
        // and turns on frenzy for good.
        if (rage() >= 1.0F && !enragePlayed) {
            enragePlayed = true;
            entityData.set(FRENZY, true);
            action(DunereaverAction.ENRAGE);
            getNavigation().stop();
            playSound(DunereaverSounds.ALPHA_ENRAGE.get(), 2.0F, 1.0F);
            return;
        }

        // With no prey, pups sprint only while more than 12 blocks from a moving Alpha; after 240
        // quiet ticks the opening roar and warning reset.
        if (target == null) {
            DunereaverEntity alpha = leaderEntity();
            setSprinting(alpha != null && distanceTo(alpha) > 12.0F && !getNavigation().isDone());
            if (++calmTicks > 240) { hasRoared = false; hasWarned = false; }
            return;
        }
        calmTicks = 0;

        // A newly seen quarry may trigger a short ALERT with a sniff, gated by an 80-tick
        // cooldown; the policy receives whether the creature is already engaged (frenzied, hurt,
        // ridden or trial-controlled).
        if (quarryChanged
                && DunereaverCombatPolicy.shouldNotice(distanceTo(target), noticeCooldown,
                isFrenzied() || hurtTime > 0 || getControllingPassenger() != null
                        || DunereaverTrials.managesTargets(this))) {
            noticeCooldown = 80;
            action(DunereaverAction.ALERT);
            getNavigation().stop();
            setSprinting(false);
            face(target, 12.0F);
            playSound(DunereaverSounds.SNIFF.get(), 0.65F, isAlpha() ? 0.85F : 1.05F);
            return;
        }

        // Pups hold still and watch the prey until their rally window after the Alpha's roar ends.
        if (!isAlpha() && level().getGameTime() < rallyUntil && leaderEntity() != null) {
            watch(target);
            getNavigation().stop();
            setSprinting(false);
            return;
        }
        // A pup growls once per encounter, which also delays its first bite by at least 24 ticks.
        if (!isAlpha() && !hasWarned) {
            hasWarned = true;
            playSound(DunereaverSounds.WARNING.get(), 0.75F, 1.0F);
            cooldown = Math.max(cooldown, 24);
        }

        double distance = distanceTo(target);
        if (isAlpha()) { tickAlpha(target, distance); return; }
        // Pups bite or claw when in reach plus 0.3 with sight and no cooldown, otherwise they
        // pursue.
        if (cooldown == 0 && distance <= meleeRange() + 0.3 && hasLineOfSight(target)
                && startAttack(DunereaverCombatPolicy.ordinary(
                        random.nextFloat(), random.nextBoolean()), target)) return;
        pursue(target);
    }

    /**
     * Alpha turn: opening command roar, then threat, then frenzied melee, then the policy's
     * choice; when nothing starts it either charges (frenzied) or orbits at 10 or 11 blocks.
     */
    private void tickAlpha(LivingEntity target, double distance) {
        boolean committed = DunereaverCombatPolicy.committed(
                rage(), DunereaverPackData.get((ServerLevel) level()).size(getUUID()));
        if (cooldown == 0 && onGround() && !isInWaterOrBubble() && hasLineOfSight(target)) {
            if (!hasRoared && !isFrenzied()) { beginCommand(target); return; }
            if (shouldThreaten(target) && beginThreat(target)) return;
            if (isFrenzied() && distance <= meleeRange() + 0.3) {
                DunereaverAction next = DunereaverCombatPolicy.frenzyMelee(
                        random.nextFloat(), spinCooldown == 0, random.nextBoolean());
                if (startAttack(next, target)) return;
            }
            DunereaverAction selected = DunereaverCombatPolicy.alpha(
                    distance, committed, roarCooldown == 0,
                    specialCooldown == 0 && Math.abs(target.getY() - getY()) < 2.0,
                    spinCooldown == 0);
            // Frenzy overrides the policy: only a pounce from 5 to 16 blocks with similar height,
            // or nothing.
            if (isFrenzied()) selected = distance >= 5.0 && distance <= 16.0
                    && specialCooldown == 0 && Math.abs(target.getY() - getY()) < 2.0
                    ? DunereaverAction.POUNCE : DunereaverAction.IDLE;
            if (selected == DunereaverAction.ROAR) { beginCommand(target); return; }
            if (selected.attack() && startAttack(selected, target)) return;
        }
        if (isFrenzied()) {
            watch(target);
            setSprinting(true);
            if (tickCount % 5 == 0) navigateCombat(target.position(), 1.18);
        } else {
            support(target, committed ? 10.0 : 11.0);
        }
    }

    /**
     * Orbits the prey at desiredRadius: the bearing starts from the prey toward the Alpha and
     * drifts toward the side where its pups gather, and the destination is smoothed so the Alpha
     * does not jitter.
     */
    private void support(LivingEntity target, double desiredRadius) {
        setSprinting(true);
        watch(target);
        if (supportDirection == null) {
            supportDirection = position().subtract(target.position()).multiply(1, 0, 1).normalize();
            // Standing almost on the prey gives no usable bearing, so it falls back to behind its
            // own facing.
            if (supportDirection.lengthSqr() < 0.1) supportDirection = forward(getYRot()).scale(-1);
        }

        Vec3 peerAverage = Vec3.ZERO;
        int peerCount = 0;
        for (DunereaverEntity peer : level().getEntitiesOfClass(DunereaverEntity.class,
                getBoundingBox().inflate(24.0), entity -> entity.isAlive() && getUUID().equals(entity.leader))) {
            peerAverage = peerAverage.add(peer.position());
            peerCount++;
        }
        if (peerCount > 0) {
            Vec3 desiredSide = peerAverage.scale(1.0 / peerCount).subtract(target.position())
                .multiply(1, 0, 1);
            // Once the pups' centre lies more than 2 blocks from the prey, the bearing turns
            // toward it by at most 0.7 degrees per call.
            if (desiredSide.horizontalDistance() > 2.0) {
                float direction = (float)Math.toDegrees(Math.atan2(-supportDirection.x, supportDirection.z));
                float equalAverage = (float)Math.toDegrees(Math.atan2(-desiredSide.x, desiredSide.z));
                supportDirection = forward(Mth.approachDegrees(direction, equalAverage, 0.7F));
            }
        }

        // When the prey closes to within radius minus 2, the Alpha retreats directly along its
        // current bearing, skipping the smoothing.
        boolean free = distanceTo(target) < desiredRadius - 2.0;
        if (free) {
            Vec3 freeSide = position().subtract(target.position()).multiply(1, 0, 1).normalize();
            if (freeSide.lengthSqr() > 0.1) supportDirection = freeSide;
        }
        Vec3 desired = target.position().add(supportDirection.scale(desiredRadius));
        // The anchor snaps when the goal jumps more than 12 blocks (144 squared) and otherwise
        // moves 10 percent of the way each call.
        if (supportAnchor == null || supportAnchor.distanceToSqr(desired) > 144.0) supportAnchor = desired;
        else supportAnchor = supportAnchor.lerp(desired, 0.10);
        Vec3 moveTo = free ? desired : supportAnchor;

        double remaining = position().subtract(moveTo).horizontalDistance();
        // Starts moving beyond 2 blocks of the goal and stops within 0.8, which keeps it from
        // flickering between moving and standing.
        if (!supportMoving && (free || remaining > 2.0)) supportMoving = true;
        if (supportMoving && remaining < 0.8) supportMoving = false;
        if (!supportMoving) {
            getNavigation().stop();
            setSprinting(false);
            face(target, 8.0F);
            return;
        }
        // If the path to the goal fails, tries a point rotated 0.35 radians around the prey.
        if ((tickCount % 10 == 0 || getNavigation().isDone()) && !navigateCombat(moveTo, 0.85)) {
            Vec3 sideways = target.position().add(supportDirection.yRot(0.35F).scale(desiredRadius));
            navigateCombat(sideways, 0.85);
        }
    }

    /**
     * Pup pursuit: with fewer than two pups on the same prey it runs straight in to 0.78 of reach;
     * otherwise it chases in formation beyond 9 blocks and takes a lane inside that.
     */
    private void pursue(LivingEntity target) {
        setSprinting(true);
        watch(target);
        if (getNavigation().isDone()) face(target, 6.0F);
        // Path planning runs every fifth tick; approachTicks and the stuck counters below count in
        // steps of 5 for that reason.
        if (tickCount % 5 != 0) return;

        List<DunereaverEntity> peers = packPeers(target);
        if (peers.size() < 2) {
            if (distanceTo(target) > meleeRange() * 0.78) navigateCombat(target.position(), 1.18);
            else { getNavigation().stop(); setSprinting(false); }
            return;
        }
        // Led pups use their saved slot; leaderless ones use their index in the UUID-sorted peer
        // list so every peer computes the same order.
        int averageSlot = leader == null ? peers.indexOf(this) : slot;
        float heading = formationHeading;
        // Pups hunting their Alpha's target share the Alpha's formation heading.
        if (leader != null && level() instanceof ServerLevel server
                && server.getEntity(leader) instanceof DunereaverEntity alpha && target == alpha.getTarget()) {
            heading = alpha.formationHeading;
        }
        double distance = distanceTo(target);
        Vec3 goal;
        boolean chasing = distance > 9.0;
        if (chasing) {
            // Out of strike range: drop the flank lane and chase in formation.
            closingFlank = false;
            approachTicks = 0;
            laneUntil = 0L;
            lastApproachPosition = null;
            goal = DunereaverFormation.chase(target.position(), preyTravel, heading, averageSlot);
        } else {
            // In strike range, pick an approach lane clear of the lanes other
            // pups hold and of pups already close to the prey.
            if (laneUntil <= level().getGameTime()) {
                List<Vec3> occupied = new ArrayList<>();
                for (DunereaverEntity peer : peers) {
                    if (peer == this || !peer.isAlive()) continue;
                    if (peer.laneUntil > level().getGameTime() && !peer.getAction().finite()) {
                        occupied.add(target.position().add(DunereaverFormation.forward(peer.approachHeading).scale(2.8)));
                    } else if (peer.distanceTo(target) < 5.0F) {
                        occupied.add(peer.position());
                    }
                }
                approachHeading = DunereaverFormation.opening(position(), target.position(), occupied);
                laneUntil = level().getGameTime() + 60L;
                closingFlank = false;
                approachTicks = 0;
            }
            approachTicks += 5;
            Vec3 current = position().subtract(target.position()).multiply(1.0, 0.0, 1.0).normalize();
            // Switches to the final closing move once its bearing from the prey lines up with the
            // lane (dot above 0.72) or after 35 ticks.
            if (current.dot(DunereaverFormation.forward(approachHeading)) > 0.72
                    || approachTicks >= 35) closingFlank = true;
            // Waits 2.8 blocks out while the attack cooldown exceeds 5 ticks, then closes to 1.85.
            double approachRange = cooldown > 5 ? 2.8 : 1.85;
            goal = target.position().add(DunereaverFormation.forward(approachHeading).scale(approachRange));
            if (!closingFlank) {
                goal = DunereaverFormation.approach(position(), target.position(), goal, averageSlot);
            }
            // If the lane takes too long or is blocked, close straight in.
            if (approachTicks >= 45 || formationBlocked >= 20) goal = target.position();
            // Moving less than about 0.16 blocks (0.025 squared) over five ticks counts as
            // blocked.
            if (lastApproachPosition != null
                    && position().distanceToSqr(lastApproachPosition) < 0.025) formationBlocked += 5;
            else formationBlocked = 0;
            lastApproachPosition = position();
        }
        // A failed path also adds to the stuck count; at 30 the pup paths straight at the prey.
        if (!navigateCombat(goal, 1.18)) formationBlocked += 5;
        if (formationBlocked >= 30) navigateCombat(target.position(), 1.18);
    }

    /**
     * Called every tick with the current prey: null clears all chase and orbit state, a new prey
     * resets it, and otherwise the prey's movement is smoothed.
     */
    private void trackPrey(LivingEntity target) {
        if (target == null) {
            trackedPrey = null;
            previousPreyPosition = null;
            preyTravel = Vec3.ZERO;
            peers = List.of();
            supportDirection = null;
            supportAnchor = null;
            supportMoving = false;
            return;
        }
        if (!target.getUUID().equals(trackedPrey)) {
            trackedPrey = target.getUUID();
            previousPreyPosition = target.position();
            preyTravel = Vec3.ZERO;
            formationHeading = target.getYRot();
            peerRefresh = 0;
            formationBlocked = 0;
            closingFlank = false;
            laneUntil = 0;
            approachTicks = 0;
            lastApproachPosition = null;
            supportDirection = null;
            supportAnchor = null;
            supportMoving = false;
        }

        Vec3 horizontal = target.position().subtract(previousPreyPosition).multiply(1, 0, 1);
        // Smooth the prey's horizontal movement; a jump of two blocks or more resets it.
        if (horizontal.horizontalDistance() < 2.0) preyTravel = preyTravel.scale(0.65).add(horizontal.scale(0.35));
        else preyTravel = Vec3.ZERO;
        previousPreyPosition = target.position();
        // Below 0.04 blocks per tick of smoothed travel the heading is kept; otherwise it turns at
        // most 3 degrees per call toward the travel direction.
        float measured = preyTravel.horizontalDistance() > 0.04
            ? (float)Math.toDegrees(Math.atan2(-preyTravel.x, preyTravel.z)) : formationHeading;
        formationHeading = Mth.approachDegrees(formationHeading, measured, 3.0F);
    }

    /**
     * Every 10 ticks gathers non-Alpha pups within 32 blocks that share this target and leader
     * (two leaderless pups match too), adds itself, and sorts by UUID.
     */
    private List<DunereaverEntity> packPeers(LivingEntity target) {
        if (level().getGameTime() >= peerRefresh) {
            peers = new ArrayList<>(level().getEntitiesOfClass(DunereaverEntity.class,
                getBoundingBox().inflate(32), entity -> !entity.isAlpha() && entity.isAlive()
                    && !entity.isNoAi() && entity.getTarget() == target
                    && Objects.equals(entity.leader, leader)));
            if (!peers.contains(this)) peers.add(this);
            peers.sort(Comparator.comparing(Entity::getUUID));
            peerRefresh = level().getGameTime() + 10L;
        }
        return peers;
    }

    /**
     * Adds a push away from Dunereavers within 2.2 blocks, capped at 1.2 blocks, turns sprinting
     * on, and returns whether a path was found.
     */
    private boolean navigateCombat(Vec3 base, double speed) {
        Vec3 separation = Vec3.ZERO;
        for (DunereaverEntity peer : level().getEntitiesOfClass(DunereaverEntity.class,
                getBoundingBox().inflate(2.2), entity -> entity != this && entity.isAlive())) {
            separation = separation.add(DunereaverFormation.separation(position(), peer.position(), slot));
        }
        if (separation.horizontalDistance() > 1.2) separation = separation.normalize().scale(1.2);
        Vec3 destination = base.add(separation);
        setSprinting(true);
        return getNavigation().moveTo(destination.x, destination.y, destination.z, speed);
    }

    /**
     * Besides the look control, the head yaw turns up to 16 degrees per tick toward the target.
     */
    private void watch(LivingEntity target) {
        getLookControl().setLookAt(target, 16.0F, 12.0F);
        Vec3 delta = target.position().subtract(position());
        float goal = (float)Math.toDegrees(Math.atan2(-delta.x, delta.z));
        yHeadRot = Mth.approachDegrees(yHeadRot, goal, 16.0F);
    }

    /**
     * Sets the target on every Dunereaver within 32 blocks whose leader is this one.
     */
    private void alertPack(LivingEntity target) {
        for (DunereaverEntity pup : level().getEntitiesOfClass(DunereaverEntity.class,
                getBoundingBox().inflate(32))) {
            if (getUUID().equals(pup.leader)) pup.setTarget(target);
        }
    }

    /**
     * Starts the Alpha's command roar and alerts the pack. On the opening
     * roar every pup schedules its own answering PACK_ROAR, staggered by slot.
     */
    private void beginCommand(LivingEntity target) {
        boolean first = !hasRoared;
        hasRoared = true;
        // The next policy-chosen roar waits 260 to 320 ticks.
        roarCooldown = 260 + random.nextInt(61);
        action(DunereaverAction.ROAR);
        setSprinting(false);
        getNavigation().stop();
        playSound(DunereaverSounds.ALPHA_ROAR.get(), 1.8F, 1.0F);
        alertPack(target);
        if (first) {
            for (DunereaverEntity pup : level().getEntitiesOfClass(DunereaverEntity.class,
                    getBoundingBox().inflate(32), entity -> entity.isAlive()
                        && getUUID().equals(entity.leader))) {
                // The answer time is the Alpha's roar duration plus slotDelay, so slot 2 answers
                // eight ticks after the roar ends; the rally lasts one pack-roar duration beyond
                // that.
                pup.echoAt = level().getGameTime() + DunereaverAction.ROAR.duration()
                    + slotDelay(pup.slot);
                pup.rallyUntil = pup.echoAt + DunereaverAction.PACK_ROAR.duration();
            }
        }
    }

    /** Ticks a pup waits after the Alpha's roar before answering. */
    private static int slotDelay(int slot) { return 2 + slot * 3; }

    /** Grants the command buff for 200 ticks. */
    private void applyCommand() {
        // Server and synced expiry are set together so clients can show commandActive.
        commandBuffUntil = level().getGameTime() + 200L;
        entityData.set(COMMAND_UNTIL, commandBuffUntil);
        // A commanded Dunereaver shakes off being cowed.
        removeEffect(ModEffects.COWED.getHolder());
        addEffect(new MobEffectInstance(ModEffects.PACK_ROAR.getHolder(), 200, 0, false, true, true));
    }

    /**
     * Removes any COMMAND_BUFF modifiers and, on the server, the pack roar effect, and zeroes both
     * expiry values.
     */
    private void clearCommand() {
        getAttribute(Attributes.ATTACK_DAMAGE).removeModifier(COMMAND_BUFF);
        getAttribute(Attributes.MOVEMENT_SPEED).removeModifier(COMMAND_BUFF);
        if (!level().isClientSide) removeEffect(ModEffects.PACK_ROAR.getHolder());
        commandBuffUntil = 0;
        entityData.set(COMMAND_UNTIL, 0L);
    }


    /**
     * Skips the work when the same amount is already applied, within 0.00001, so calling each tick
     * does not churn modifiers; an amount of 0 or less just removes it. ADD_MULTIPLIED_TOTAL
     * multiplies the total by 1 plus amount, so revenge 1 gives 1.3 times damage and 1.1 times
     * speed.
     */
    private void setPackModifier(Holder<Attribute> att, ResourceLocation id, double amount) {
        AttributeInstance instance = getAttribute(att);
        AttributeModifier current = instance.getModifier(id);
        if (current != null && Math.abs(current.amount() - amount) < 0.00001) return;
        instance.removeModifier(id);
        if (amount > 0) instance.addTransientModifier(new AttributeModifier(id,
            amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }


    /**
     * Runs at tick 32 of the ROAR action.
     */
    private void commandPack() { PackRoar.rally(this); }

    /** Starts the Alpha's threat roar. */
    public boolean beginThreat(LivingEntity focus) {
        if (level().isClientSide || !isAlive() || !isAlpha() || getAction().finite())
            return false;
        action(DunereaverAction.THREAT_ROAR);
        threatCooldown = 500;
        getNavigation().stop();
        setSprinting(false);
        if (focus != null && validTarget(focus)) face(focus, 360.0F);
        playSound(DunereaverSounds.ALPHA_THREAT.get(), 1.9F, 0.82F);
        return true;
    }


    /**
     * Turns the head to the prey and warns without starting any action.
     */
    public void callQuarry(LivingEntity prey) {
        if (level().isClientSide || !isAlive() || prey == null) return;
        getLookControl().setLookAt(prey, 30F, 20F);
        playSound(DunereaverSounds.WARNING.get(), 0.7F, 1.2F);
    }

    /**
     * Returns the live candidate closest to the prey; the leader is the starting pick and a peer
     * replaces it only when strictly closer, and the result is null when none is alive.
     */
    public static DunereaverEntity nearestTo(LivingEntity prey, DunereaverEntity leader,
            List<DunereaverEntity> peers) {
        DunereaverEntity best = leader != null && leader.isAlive() ? leader : null;
        for (DunereaverEntity peer : peers) if (peer.isAlive() && (best == null
                || peer.distanceToSqr(prey) < best.distanceToSqr(prey))) best = peer;
        return best;
    }

    /** Threat roar without cooldown or focus. */
    public void pactThreatRoar() {
        if (!level().isClientSide && isAlive()) {
            action(DunereaverAction.THREAT_ROAR);
            getNavigation().stop();
            setSprinting(false);
            playSound(DunereaverSounds.ALPHA_THREAT.get(), 3.1F, 0.8F);
        }
    }

    /** Whether this Dunereaver's threat roar may affect the entity. */
    public boolean canThreaten(LivingEntity target) {
        if (!validTarget(target)) return false;
        // Members of the same pack are excluded even when validTarget would allow them.
        if (target instanceof DunereaverEntity pup
                && DunereaverRecognition.packId(pup).equals(DunereaverRecognition.packId(this)))
                return false;
        // After bonding, players are spared unless they are the current
        // quarry or struck the Alpha.
        if (target instanceof Player) {
            return !isPackTamed() || target == getTarget() || target == getLastHurtByMob();
        }
        return true;
    }

    /** Threatens once on dropping below half health, then whenever enemies press the pack. */
    private boolean shouldThreaten(LivingEntity target) {
        if (!isAlpha() || threatCooldown > 0 || !onGround()
                || isInWaterOrBubble() || isFrenzied() || getAction().finite()) return false;
        if (!threatenedAtHalf && getHealth() < getMaxHealth() * 0.5F) {
            threatenedAtHalf = true;
            return true;
        }
        if (tickCount % 10 != 0) return false;
        return PackRoar.prefersThreat(PackRoar.pressingEnemies(this), false,
            PackCare.allyThreatened(this));
    }

    /**
     * Server-only; pups read the revenge of their leader's pack, and a leaderless pup gets 0,
     * which removes the modifiers.
     */
    private void updateRevenge() {
        UUID key = isAlpha() ? getUUID() : leader;
        float value = key == null ? 0.0F : DunereaverPackData.get((ServerLevel) level()).revenge(key);
        entityData.set(REVENGE, value);
        setPackModifier(Attributes.ATTACK_DAMAGE, REVENGE_BUFF, 0.30 * value);
        setPackModifier(Attributes.MOVEMENT_SPEED, REVENGE_BUFF, 0.10 * value);
    }

    /**
     * Returns true while a pup is fleeing after its Alpha died; once the panic expires it drops
     * its leader and returns false, so it carries on as a lone wild creature.
     */
    private boolean tickLeaderLoss() {
        if (leader == null || isAlpha()) return false;
        DunereaverPackData pack = DunereaverPackData.get((ServerLevel) level());
        if (!pack.leaderDead(leader)) return false;
        clearCommand();
        entityData.set(REVENGE, 0.0F);
        getAttribute(Attributes.ATTACK_DAMAGE).removeModifier(REVENGE_BUFF);
        getAttribute(Attributes.MOVEMENT_SPEED).removeModifier(REVENGE_BUFF);
        echoAt = -1;
        rallyUntil = 0;
        if (pack.panicUntil(leader) <= level().getGameTime()) {
            leader = null;
            fleeFrom = null;
            setTarget(null);
            cooldown = 10;
            getNavigation().stop();
            return false;
        }
        if (fleeFrom == null) {
            UUID threat = pack.panicThreat(leader);
            Entity attacker = threat == null ? null : ((ServerLevel) level()).getEntity(threat);
            // Without a known attacker, the flee origin is set two blocks ahead, so the pup runs
            // backward from its facing.
            fleeFrom = attacker == null ? position().add(forward(getYRot()).scale(2)) : attacker.position();
            if (getAction().finite()) action(DunereaverAction.IDLE);
            getNavigation().stop();
        }
        setTarget(null);
        setSprinting(true);
        if (tickCount % 8 == 0 || getNavigation().isDone()) {
            Vec3 away = position().subtract(fleeFrom).multiply(1, 0, 1).normalize();
            // A pup on top of the origin picks a direction from its slot in 90-degree steps.
            if (away.lengthSqr() < 0.01) away = DunereaverFormation.forward(slot * 90);
            // Slots fan out by (slot - 1.5) * 0.18 radians, so slots 0 to 3 go -0.27, -0.09, 0.09
            // and 0.27 radians off the line, seven blocks out; if that path fails, a shorter
            // 4-block point 0.8 radians to the side is tried.
            Vec3 spread = away.yRot((slot - 1.5F) * 0.18F).scale(7);
            Vec3 goal = position().add(spread);
            if (!getNavigation().moveTo(goal.x, goal.y, goal.z, 1.18)) {
                goal = position().add(away.yRot(slot % 2 == 0 ? 0.8F : -0.8F).scale(4));
                getNavigation().moveTo(goal.x, goal.y, goal.z, 1.18);
            }
        }
        return true;
    }

    private void updateRage() {
        if (!isAlpha()) return;
        // Rage only rises here; at full rage the base speed becomes 0.39 and base damage 12.
        float value = Math.max(rage(), DunereaverPackData.get((ServerLevel) level()).rage(getUUID()));
        if (value != rage()) entityData.set(RAGE, value);
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.29 + value * 0.10);
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(8.0F + value * 4.0F);
    }

    /**
     * Binds the given pups to this Alpha as its pack, assigning leader and
     * slot. Runs once per Alpha, on the server only.
     */
    public void formPack(List<DunereaverEntity> spawned) {
        if (level().isClientSide || !isAlpha() || packEstablished) return;
        List<UUID> ids = new ArrayList<>();
        for (DunereaverEntity pup : spawned) {
            if (pup == this || pup.isAlpha() || pup.level() != level()
                    || pup.leader != null || ids.contains(pup.getUUID())) continue;
            pup.leader = getUUID();
            pup.slot = ids.size() % 4;
            ids.add(pup.getUUID());
        }
        DunereaverPackData.get((ServerLevel) level()).register(getUUID(), ids);
        packEstablished = true;
        DunereaverPacts.track(this);
        spawned.forEach(DunereaverPacts::track);
    }

    /**
     * Spawns three pups spaced 120 degrees apart; each gets up to eight placements that rotate and
     * widen, and the pack is formed even if none could be placed, so spawning is not retried.
     */
    private void spawnPack() {
        List<DunereaverEntity> dunepups = new ArrayList<>();
        ServerLevel server = (ServerLevel)level();
        for (int i = 0; i < 3; i++) {
            DunereaverEntity pup = ModEntities.DUNEREAVER.get().create(server);
            if (pup == null) continue;
            if (isPersistenceRequired()) pup.setPersistenceRequired();
            // Try up to eight spots on a widening ring around the Alpha,
            // dropping each down to solid ground.
            for (int attempt = 0; attempt < 8; attempt++) {
                // Each retry turns the angle by 0.19 of a third of a turn (about 22.8 degrees) and
                // adds 0.25 blocks of radius to the initial 3.
                double angle = (i + attempt * 0.19) * Math.PI * 2 / 3;
                double radius = 3.0 + attempt * 0.25;
                BlockPos requested = BlockPos.containing(getX() + Math.cos(angle) * radius, getY() + 2,
                    getZ() + Math.sin(angle) * radius);
                BlockPos place = requested;
                int drop = 0;
                // Starting two blocks above, drops at most five blocks until the block beneath is
                // solid; if solid ground is still missing, this placement is skipped.
                while (drop < 5 && !server.getBlockState(place.below())
                        .isSolidRender(server, place.below())) { place = place.below(); drop++; }
                if (!server.hasChunkAt(place) || !server.getBlockState(place.below())
                        .isSolidRender(server, place.below())) continue;
                pup.moveTo(place.getX() + 0.5, place.getY(), place.getZ() + 0.5, getYRot(), 0);
                // A pup is kept only if it fits without collision, stands out of liquid and the
                // level accepts it.
                if (server.noCollision(pup) && !server.containsAnyLiquid(pup.getBoundingBox())
                        && server.addFreshEntity(pup)) { dunepups.add(pup); break; }
            }
        }
        formPack(dunepups);
    }

    /**
     * Refuses on the client, while dead or busy, for non-attacks, invalid or unseen targets, and
     * for full-body attacks by pups, off the ground or in water.
     */
    public boolean startAttack(DunereaverAction action, LivingEntity target) {
        if (level().isClientSide || !isAlive() || getAction().finite() || !action.attack()
                || !validTarget(target)
                || (action.fullBody() && (!isAlpha() || !onGround() || isInWaterOrBubble()))
                || !hasLineOfSight(target)) return false;
        setTarget(target);
        face(target, 360.0F);
        committedYaw = getYRot();
        action(action);
        // Starting an attack abandons the current lane so the pup picks a new one afterwards.
        closingFlank = false;
        laneUntil = 0;
        approachTicks = 0;
        formationBlocked = 0;

        // Full-body attacks plant in place; the others keep galloping at the target.
        if (action.fullBody()) { getNavigation().stop(); setSprinting(false); }
        else { setSprinting(true); getNavigation().moveTo(target, 1.10); }
        if (action == DunereaverAction.POUNCE) {
            // Pounce cooldowns: 160 ticks when frenzied, 130 once the Alpha has joined the fight,
            // otherwise 220.
            specialCooldown = isFrenzied() ? 160 : hasJoinedFight() ? 130 : 220;
        }
        if (action == DunereaverAction.SPIN) {
            spinCooldown = isFrenzied() ? 180 : 100;
        }

        SoundEvent sound = switch (action) {
            case BITE -> DunereaverSounds.BITE.get();
            case SPIN -> DunereaverSounds.SPIN.get();
            case POUNCE -> DunereaverSounds.POUNCE.get();
            default -> DunereaverSounds.CLAW.get();
        };
        playSound(sound, isAlpha() ? 1.30F : 0.85F, 1.0F);
        return true;
    }

    /**
     * Advances the current action for one server tick; the tick is scaled by the playback rate, so
     * timed events compare against the previous tick instead of testing equality.
     */
    private void tickAction(LivingEntity target) {
        if (isDuelLunging()) { tickDuelLunge(target, actionTick()); return; }
        DunereaverAction current = getAction();
        int tick = (int)(actionTick() * attackPlaybackRate());
        // With rate 1.6, action ticks 3 and 4 map to 4 and 6, so scaled tick 5 never occurs;
        // crossing checks such as tick >= 6 && previousTick < 6 still fire once.
        int previousTick = (int)((actionTick() - 1) * attackPlaybackRate());

        if (current.fullBody()) {
            getNavigation().stop();
            // Full-body actions hold still, except a launched pounce until it lands.
            if (current != DunereaverAction.POUNCE || !launched
                    || entityData.get(LAND) >= 0L) {
                setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
            }
        }
        if ((current.roar() || current == DunereaverAction.ALERT
                || current == DunereaverAction.ENRAGE && tick < 30)
                && validTarget(target)) {
            face(target, 8.0F);
        }
        if (current.claw() && tick >= 6 && previousTick < 6) {
            playSound(DunereaverSounds.CLAW_SWIPE.get(), 0.70F, isAlpha() ? 0.85F : 1.05F);
        }
        // Roars are not attacks, so their tick is unscaled and the equality check at 32 is
        // reached.
        if (current == DunereaverAction.ROAR && tick == 32) commandPack();
        if (current == DunereaverAction.THREAT_ROAR && tick == 32)
            PackRoar.threaten(this, threatRadius());

        if (current.attack()) {
            // Track the target until the lock tick, then hold the committed heading.
            if (tick < current.lockTick() && validTarget(target)) {
                face(target, 5.0F);
                committedYaw = getYRot();
            } else {
                setYRot(committedYaw);
                yBodyRot = committedYaw;
                yHeadRot = committedYaw;
            }

            // Keep galloping in until the lock tick.
            if (!current.fullBody()) {
                setSprinting(true);
                if (tick < current.lockTick() && validTarget(target)) {
                    // Keeps chasing beyond 0.82 of reach and otherwise stops, so the pup does not
                    // shove into the target.
                    if (distanceTo(target) > meleeRange() * 0.82) {
                        getNavigation().moveTo(target, 1.10);
                    } else {
                        // Close enough: stop rather than push into the target.
                        getNavigation().stop();
                    }
                }
                // At the lock tick, step up to 0.7 blocks further along the
                // committed heading toward the target, or brake.
                if (tick >= current.lockTick() && previousTick < current.lockTick()) {
                    double along = validTarget(target)
                        ? target.position().subtract(position()).dot(forward(committedYaw)) : 0.0;
                    // Steps forward by what the target lies beyond 1.5 blocks along the heading,
                    // capped at 0.7; 2.0 ahead gives 0.5, while 1.6 gives 0.1, which is under 0.15
                    // and brakes instead.
                    double lunge = Math.clamp(along - 1.5, 0.0, 0.7);
                    if (lunge > 0.15) {
                        Vec3 dash = position().add(forward(committedYaw).scale(lunge));
                        getNavigation().moveTo(dash.x, dash.y, dash.z, 0.9);
                    } else {
                        getNavigation().stop();
                        setDeltaMovement(getDeltaMovement().multiply(0.35, 1.0, 0.35));
                    }
                }
            }

            // Light attacks hit once, when scaled tick 9 is crossed; claws cover a 75-degree
            // half-angle, bites 48.
            if (!current.fullBody() && tick >= 9 && previousTick < 9) {
                melee(committedYaw, meleeRange(), current.claw() ? 75.0 : 48.0,
                    1.0F, current.claw() ? 0.35 : 0.25);
            }
            // The tail spin sweeps from tick 18 through 33 with the cone turning along
            // spinDegrees; hitVictims limits each target to one hit.
            if (current == DunereaverAction.SPIN && tick >= 18 && tick <= 33) {
                melee(committedYaw - (float)DunereaverAction.spinDegrees(tick), 4.2, 38.0,
                    1.20F, 1.65);
                if (tick == 18) playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.4F, 0.65F);
            }
            if (current == DunereaverAction.POUNCE) tickPounce(target, tick);
        }
        // A pounce ends when its clip time reaches 50 or, as a cap, after 120 ticks; other actions
        // end at their duration in scaled ticks.
        boolean finished = current == DunereaverAction.POUNCE
            ? animationTick(0.0F) >= 50.0 || tick >= 120 : tick >= current.duration();
        if (finished) {
            action(DunereaverAction.IDLE);
            // Pack roars allow an immediate follow-up, frenzy 1 tick, Alphas 12, pups 12 to 20 at
            // random; a duel bite below half health uses 8.
            cooldown = current == DunereaverAction.PACK_ROAR ? 0
                : isFrenzied() ? 1 : isAlpha() ? 12 : 12 + random.nextInt(9);
            if (DuelTrial.active(this) && current == DunereaverAction.BITE
                    && getHealth() < getMaxHealth() * 0.5F) cooldown = 8;
        }
    }

    /**
     * At tick 13 the leap launches with horizontal speed equal to the target distance minus 0.6,
     * clamped to 2..15.4, divided by 17 per tick, plus 0.65 upward; distance 10 gives about 0.553
     * blocks per tick.
     */
    private void tickPounce(LivingEntity target, int tick) {
        // A rider-triggered dash leaps at full length, and its velocity is left to the rider's
        // client.
        boolean inputLeap = entityData.get(PACT_DASH) && getControllingPassenger() instanceof Player;
        if (tick == 13 && (inputLeap || onGround() && validTarget(target))) {
            playSound(DunereaverSounds.SAND_BURST.get(), 0.65F, 1.15F);
            double speed = inputLeap ? 15.4
                : Mth.clamp(distanceTo(target) - 0.6, 2.0, 15.4);
            leapVelocity = forward(committedYaw).scale(speed / 17.0);
            launched = true;
            if (!inputLeap) {
                setDeltaMovement(leapVelocity.add(0.0, 0.65, 0.0));
                hasImpulse = true;
            }
        }
        if (launched && !onGround()) {
            wasAirborne = true;
            if (!inputLeap) setDeltaMovement(leapVelocity.x, getDeltaMovement().y, leapVelocity.z);
        }
        // The landing counts only after real flight: it stamps LAND, stops the slide, and strikes
        // everything within 5.2 blocks in every direction.
        if (launched && wasAirborne && onGround() && entityData.get(LAND) < 0L) {
            entityData.set(LAND, level().getGameTime());
            if (!inputLeap) setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
            if (inputLeap) {
                pactMountedStrike((Player)getControllingPassenger(), committedYaw, 5.2,
                    180.0, 1.35F, 1.0);
            } else melee(committedYaw, 5.2, 180.0, 1.35F, 1.0);
            playSound(SoundEvents.RAVAGER_STEP, 1.8F, 0.60F);
            playSound(DunereaverSounds.SAND_BURST.get(), 0.95F, 0.80F);
        }
        // If no launch happened by tick 14, LAND is stamped anyway so the clip and the finish
        // check move on.
        if (tick >= 14 && !launched && entityData.get(LAND) < 0L) {
            entityData.set(LAND, level().getGameTime());
        }
    }

    private double meleeRange() { return isAlpha() ? 2.85 : 2.25; }

    /**
     * Damages each valid target within maxDistance horizontally (widened by a quarter of its
     * width), within 1.65 vertically, in sight and inside the cone of the given half-angle; 180
     * degrees covers all around.
     */
    private void melee(float yaw, double maxDistance, double degrees, float damageScale, double knockback) {
        Vec3 look = forward(yaw);
        for (LivingEntity target : level().getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(maxDistance, 0.7, maxDistance), this::validTarget)) {
            Vec3 offset = target.position().subtract(position());
            if (offset.horizontalDistance() > maxDistance + target.getBbWidth() * 0.25) continue;
            if (Math.abs(offset.y) > 1.65) continue;
            if (!hasLineOfSight(target)) continue;
            // Targets almost exactly on top skip the cone test, since their direction is
            // undefined.
            if (offset.horizontalDistanceSqr() > 0.01) {
                Vec3 direction = offset.multiply(1, 0, 1).normalize();
                if (look.dot(direction) < Math.cos(Math.toRadians(degrees))) continue;
            }
            // Records the hit before damaging so a repeat sweep in the same action cannot strike
            // again even if the hurt fails.
            if (hitVictims.add(target.getUUID())) {
                boolean duel = DuelTrial.active(this);
                PackCare.credit(this, target);
                if (target.hurt(damageSources().mobAttack(this),
                        (float)getAttributeValue(Attributes.ATTACK_DAMAGE) * damageScale) && (!duel
                        // The hit itself may end the duel; then skip the follow-up.
                        || DuelTrial.active(this))) {
                    // Knockback pushes the target away from this creature's position.
                    target.knockback(knockback, getX() - target.getX(), getZ() - target.getZ());
                    playImpactSound();
                    PackHuntSynergy.onPackHit(this, target);
                }
            }
        }
    }

    /**
     * Yaw 0 points toward +Z and yaw 90 toward -X, matching the game's rotation convention.
     */
    private static Vec3 forward(float yaw) {
        double radians = Math.toRadians(yaw);
        return new Vec3(-Math.sin(radians), 0.0, Math.cos(radians));
    }

    private void playImpactSound() {
        // One impact sound per action; pounces are skipped because their landing plays its own
        // sounds.
        if (impactSoundPlayed || getAction() == DunereaverAction.POUNCE) return;
        impactSoundPlayed = true;
        SoundEvent sound = switch (getAction()) {
            case BITE -> DunereaverSounds.BITE_HIT.get();
            case SPIN -> DunereaverSounds.TAIL_HIT.get();
            case CLAW_LEFT, CLAW_RIGHT -> DunereaverSounds.CLAW_HIT.get();
            default -> DunereaverSounds.SAND_BURST.get();
        };
        playSound(sound, isAlpha() ? 0.9F : 0.65F, isAlpha() ? 0.9F : 1.05F);
    }

    /**
     * Turns body, head and look together by at most step degrees; 360 snaps to face the target.
     */
    private void face(LivingEntity target, float step) {
        Vec3 delta = target.position().subtract(position());
        float yaw = (float)Math.toDegrees(Math.atan2(-delta.x, delta.z));
        setYRot(Mth.approachDegrees(getYRot(), yaw, step));
        yBodyRot = getYRot();
        yHeadRot = getYRot();
        getLookControl().setLookAt(target, step, 15.0F);
    }

    private void heat() { }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (source.getEntity() instanceof Player player && TrialProtection.blocks(this, player)) return false;
        // Taking damage ends resting.
        if (!level().isClientSide) entityData.set(REST_SINCE, 0L);
        // When tamed, getOwnerUUID is non-null, so the equals call is safe here.
        if (isPackTamed() && source.getEntity() != null
                && getOwnerUUID().equals(source.getEntity().getUUID())) return false;
        boolean legalDuel = DuelTrial.active(this) || DuelTrial.waiting(this)
            || DuelTrial.accepting(this);
        float before = getHealth();
        // Pack revenge reduces incoming damage.
        if (!source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) amount *= 1 - 0.10F * revenge();
        boolean damaged = super.hurt(source, amount);
        if (DunereaverFoodContest.isTemporary(this)) {
            if (damaged && !level().isClientSide && source.getEntity() != null) {
                UUID key = isAlpha() ? getUUID() : leader;
                if (key != null) DunereaverPackData.get((ServerLevel)level()).provoked(key,
                        source.getEntity().getUUID(), Math.max(0, before - getHealth()));
            }
            return damaged;
        }
        // Wild reaction outside a duel: a player who hurts it is reported to recognition, the pack
        // records the provocation, and both this creature and its Alpha turn on the attacker.
        if (!legalDuel && !isPackTamed()) {
            if (damaged && !level().isClientSide
                    && source.getEntity() instanceof Player player)
                DunereaverRecognition.betray(this, player);
            if (damaged && !level().isClientSide && source.getEntity() != null) {
                UUID key = isAlpha() ? getUUID() : leader;
                if (key != null) DunereaverPackData.get((ServerLevel)level()).provoked(key,
                        source.getEntity().getUUID(), Math.max(0, before - getHealth()));
            }
            if (damaged && !level().isClientSide && isAlive()) {
                if (source.getEntity() instanceof LivingEntity attacker && validTarget(attacker) && !isPanicking()) {
                    setTarget(attacker);
                    DunereaverEntity alpha = isAlpha() ? this : leaderEntity();
                    if (alpha != null && alpha.validTarget(attacker)) {
                        alpha.setTarget(attacker);
                        alpha.alertPack(attacker);
                    }
                }
                // A hit interrupts only when nothing else is playing, so attacks are not cancelled
                // by damage.
                if (!getAction().finite() && !isPanicking()) action(DunereaverAction.HURT);
            }
        }
        return damaged;
    }

    @Override
    public void die(DamageSource source) {
        boolean first = !dead;
        super.die(source);
        if (!first || !dead || level().isClientSide) return;
        // A tamed Alpha's death ends its pact.
        if (isPackTamed() && isAlpha()) PackCommands.leaderDeath(this);
        if (leader != null)
            DunereaverPackData.get((ServerLevel) level()).died(leader, getUUID(),
                source.getEntity() == null ? null : source.getEntity().getUUID());
        if (isAlpha()) {
            DunereaverPackData.get((ServerLevel) level()).leaderDied(getUUID(), level().getGameTime());
            entityData.set(MARK, -1);
        }
        TrialLifecycle.creatureDied(this);
        // Release the dead Alpha from the pact registry.
        if (isAlpha()) DunereaverPactData.get((ServerLevel) level()).releaseDeadAlpha(getUUID());
        action(DunereaverAction.DEATH);
        getNavigation().stop();
    }

    @Override
    protected void tickDeath() {
        // Deferring removal until tick 37 lets the death animation finish.
        deathTime++;
        if (deathTime >= 37 && !level().isClientSide && !isRemoved()) {
            level().broadcastEntityEvent(this, (byte)60);
            remove(RemovalReason.KILLED);
        }
    }

    @Override
    public void onRemovedFromWorld() {
        super.onRemovedFromWorld();
        if (!(level() instanceof ServerLevel server)) return;
        Entity.RemovalReason reason = getRemovalReason();
        // Unloading keeps the territory claim; death, discard or leaving the
        // dimension releases it.
        if (naturalTerritory != null && (reason == RemovalReason.KILLED
                || reason == RemovalReason.DISCARDED
                || reason == RemovalReason.CHANGED_DIMENSION))
            DunereaverTerritories.get(server).release(naturalTerritory,
                getUUID(), server.getGameTime());
        if (!isAlpha()) return;
        DunereaverPactData pact = DunereaverPactData.get(server);
        // A discarded wild Alpha fails its trial record and drops its pact and pack data; a tamed
        // one is handled as a leader death.
        if (reason == RemovalReason.DISCARDED) {
            // A discarded tamed Alpha is handled like a leader death.
            if (isPackTamed()) PackCommands.leaderDeath(this);
            else {
                DunereaverPactData.PackRecord record = pact.find(getUUID());
                if (record != null) TrialLifecycle.fail(server, record, "failed.alpha");
                pact.releaseDeadAlpha(getUUID());
                // Forget the pack state of an Alpha that left without dying.
                DunereaverPackData.get(server).forget(getUUID());
            }
        }
        // Finally asks the pact data to forget this Alpha when nothing still refers to it.
        pact.forgetIfUnused(getUUID());
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (naturalTerritory != null) {
            tag.putLong("NaturalTerritory", naturalTerritory.asLong());
            // Remember the dimension so the territory is dropped if loaded elsewhere.
            tag.putString("NaturalTerritoryDimension",
                level().dimension().location().toString());
        }
        if (leader != null) tag.putUUID("DunereaverLeader", leader);
        tag.putInt("PackSlot", slot);
        tag.putBoolean("PackEstablished", packEstablished);
        tag.putFloat("PackRage", rage());
        tag.putBoolean("EnragePlayed", enragePlayed);
        tag.putLong("CommandUntil", commandBuffUntil);
        tag.putLong("EchoAt", echoAt);
        tag.putLong("RallyUntil", rallyUntil);
        tag.putBoolean("ThreatenedAtHalf", threatenedAtHalf);
        // Knockout state is never saved.
        tag.remove("DownedUntil");
        tag.putLong("LastMealAt", lastMealAt);
        tag.putLong("FedUntil", fedUntil);
        if (home != null) tag.putLong("PackHome", home.asLong());
        // PackId is always written, so later loads restore the same pack identity.
        tag.putUUID("PackId", pactId());
        if (getOwnerUUID() != null) tag.putUUID("PactOwner", getOwnerUUID());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        naturalTerritory = tag.contains("NaturalTerritory")
                ? BlockPos.of(tag.getLong("NaturalTerritory")) : null;
        if (naturalTerritory != null && tag.contains("NaturalTerritoryDimension")
                && !tag.getString("NaturalTerritoryDimension")
                        .equals(level().dimension().location().toString()))
            naturalTerritory = null;
        // A pup saved with the 0.34 speed override returns to its base speed.
        if (!isAlpha() && Math.abs(getAttribute(Attributes.MOVEMENT_SPEED).getBaseValue() - 0.34) < 0.0001) {
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.28);
        }
        leader = tag.hasUUID("DunereaverLeader") ? tag.getUUID("DunereaverLeader") : null;
        entityData.set(PACK_ID, Optional.of(tag.hasUUID("PackId") ? tag.getUUID("PackId")
                : isAlpha() || leader == null ? getUUID() : leader));
        entityData.set(PACT_OWNER, tag.hasUUID("PactOwner")
                ? Optional.of(tag.getUUID("PactOwner")) : Optional.empty());
        // floorMod keeps the slot in 0..3 even for a negative stored value.
        slot = Math.floorMod(tag.getInt("PackSlot"), 4);
        packEstablished = tag.getBoolean("PackEstablished");
        entityData.set(RAGE, Mth.clamp(tag.getFloat("PackRage"), 0.0F, 1.0F));
        enragePlayed = tag.getBoolean("EnragePlayed");
        entityData.set(FRENZY, enragePlayed);
        commandBuffUntil = tag.getLong("CommandUntil");
        entityData.set(COMMAND_UNTIL, commandBuffUntil);
        threatenedAtHalf = tag.getBoolean("ThreatenedAtHalf");
        echoAt = tag.contains("EchoAt") ? tag.getLong("EchoAt") : -1L;
        rallyUntil = tag.getLong("RallyUntil");
        lastMealAt = tag.getLong("LastMealAt");
        fedUntil = tag.getLong("FedUntil");
        home = tag.contains("PackHome") ? BlockPos.of(tag.getLong("PackHome")) : null;
        // Restarts the action clock: DEATH if loaded while dying, otherwise IDLE.
        action(isDeadOrDying() ? DunereaverAction.DEATH : DunereaverAction.IDLE);
        cooldown = 20;
        // Delays the first pounce by 40 ticks after loading.
        specialCooldown = 40;
        setTarget(null);
        setSprinting(false);
    }

    /**
     * Natural spawns also require a dune patch for the world seed, a free territory and no Alpha
     * within 256 blocks; every reason needs non-Peaceful difficulty, sand below, open sky and the
     * vanilla mob rules.
     */
    public static boolean canSpawn(EntityType<DunereaverEntity> type,
            ServerLevelAccessor level, MobSpawnType reason, BlockPos pos, RandomSource random) {
        // A natural spawn needs a dune patch, a free territory, no Alpha within
        // 256 blocks and level dry sand sampled around the spot.
        if (reason == MobSpawnType.NATURAL) {
            ServerLevel server = level.getLevel();
            if (!HabitatPolicy.dunePatch(server.getSeed(), pos.getX(), pos.getZ())) return false;
            if (!DunereaverTerritories.get(server).available(pos, server.getGameTime())
                    || !server.getEntitiesOfClass(DunereaverEntity.class,
                    new AABB(pos).inflate(256.0), DunereaverEntity::isAlpha).isEmpty())
                return false;
            // Samples a 7 by 7 grid every 4 blocks from -12 to 12; each point must be loaded,
            // within 3 blocks of the spawn height, topped with sand and dry.
            for (int dx = -12; dx <= 12; dx += 4) {
                for (int dz = -12; dz <= 12; dz += 4) {
                    BlockPos spot = pos.offset(dx, 0, dz);
                    // Refuse when a sampled chunk is not loaded.
                    if (!server.hasChunkAt(spot)) return false;
                    int height = server.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            spot.getX(), spot.getZ());
                    BlockPos floor = new BlockPos(spot.getX(), height - 1, spot.getZ());
                    if (Math.abs(height - pos.getY()) > 3
                            || !server.getBlockState(floor).is(BlockTags.SAND)
                            || !server.getFluidState(floor.above()).isEmpty()) return false;
                }
            }
        }
        // Every spawn needs sand underfoot and open sky.
        return level.getDifficulty() != Difficulty.PEACEFUL
            && level.getBlockState(pos.below()).is(BlockTags.SAND)
            && level.canSeeSky(pos)
            && Mob.checkMobSpawnRules(type, level, reason, pos, random);
    }

    @Override protected SoundEvent getAmbientSound() {
        // Ambient calls play only when calm and not mid-action; hurt sounds are muted during
        // actions.
        return getTarget() == null && !getAction().finite() ? DunereaverSounds.AMBIENT.get() : null;
    }
    @Override protected SoundEvent getHurtSound(DamageSource source) {
        return getAction().finite() ? null : DunereaverSounds.HURT.get();
    }
    @Override protected SoundEvent getDeathSound() { return DunereaverSounds.DEATH.get(); }
    @Override protected void playStepSound(BlockPos pos, BlockState state) {
        // Full-body actions play no footsteps.
        if (!getAction().fullBody()) playSound(state.getSoundType(level(), pos, this).getStepSound(),
            isAlpha() ? 0.40F : 0.25F, 0.80F);
    }
    @Override public int getAmbientSoundInterval() { return 240; }
    @Override public boolean causeFallDamage(float height, float scale, DamageSource source) {
        // Pounce landings take no fall damage because the fall multiplier is zeroed.
        return super.causeFallDamage(height, getAction() == DunereaverAction.POUNCE ? 0.0F : scale, source);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) { }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    // Synchronized, unsaved state for mounted abilities.
    private static final EntityDataAccessor<Boolean> PACT_DASH =
        SynchedEntityData.defineId(DunereaverEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> PACT_DASH_YAW =
        SynchedEntityData.defineId(DunereaverEntity.class, EntityDataSerializers.FLOAT);
    /** Jump sync intentionally uses its own monotonic counter, not action time. */
    private static final EntityDataAccessor<Integer> PACT_JUMP_SEQUENCE =
        SynchedEntityData.defineId(DunereaverEntity.class, EntityDataSerializers.INT);
    /**
     * Game times until each mounted ability may be used again.
     */
    private long pactBiteUntil, pactDashUntil, pactTailUntil, pactRoarUntil, pactJumpUntil;
    /**
     * Long.MIN_VALUE never matches a real action start, so stale comparisons fail.
     */
    private long pactMountedActionStart = Long.MIN_VALUE;
    private long pactLocalPounceStart = Long.MIN_VALUE;
    private boolean pactLocalPounceLaunched;

    private void pactDefineMountData(SynchedEntityData.Builder builder) {
        builder.define(PACT_DASH, false);
        builder.define(PACT_DASH_YAW, 0.0F);
        builder.define(PACT_JUMP_SEQUENCE, 0);
    }

    /**
     * Only a tamed Alpha can be steered, and only by its living, non-spectating owner as first
     * passenger.
     */
    @Override public LivingEntity getControllingPassenger() {
        return isAlpha() && isPackTamed()
            && getFirstPassenger() instanceof Player player
            && player.isAlive() && !player.isSpectator()
            && player.getUUID().equals(getOwnerUUID()) ? player : null;
    }

    /**
     * Only the owner may mount, one rider at a time, not during submission or a timed full-body
     * action.
     */
    @Override protected boolean canAddPassenger(Entity passenger) {
        // No mounting while a full-body action is running.
        return !isSubmitting()
            && (!getAction().finite() || !getAction().fullBody())
            && getPassengers().isEmpty()
            && isAlive() && isAlpha() && isPackTamed()
            && passenger instanceof Player player && player.isAlive()
            && !player.isSpectator()
            && player.getUUID().equals(getOwnerUUID());
    }

    /** Computes where the rider sits. */
    private final DunereaverRiderAttachment pactRiderAttachment =
        new DunereaverRiderAttachment();

    @Override public boolean showVehicleHealth() {
        return isAlive() && isAlpha() && isPackTamed()
            && getControllingPassenger() != null;
    }
    @Override public boolean canSprint() { return isAlpha() && isPackTamed(); }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger,
            EntityDimensions dimensions, float scale) {
        return pactRiderAttachment.offset(this, dimensions.height(), scale);
    }

    @Override
    protected Vec3 getRiddenInput(Player player, Vec3 movementInput) {
        // Full-body actions ignore rider input; strafing is halved and reversing runs at 30
        // percent.
        if (getControllingPassenger() != player) return Vec3.ZERO;
        if (getAction().fullBody() && getAction().finite()) return Vec3.ZERO;
        float strafe = player.xxa;
        float forward = player.zza;
        // Backing up is slow.
        if (forward <= 0.0F) forward *= 0.3F;
        return new Vec3(strafe * 0.5F, 0.0, forward);
    }

    @Override
    protected float getRiddenSpeed(Player player) {
        // Sprinting forward and sand both quicken the ride.
        float pace = player.isSprinting() && player.zza > 0.0F
            ? 0.65F : 0.40F;
        if (getBlockStateOn().is(BlockTags.SAND)) pace *= 1.08F;
        return (float)getAttributeValue(Attributes.MOVEMENT_SPEED) * pace;
    }

    @Override
    protected void tickRidden(Player player, Vec3 movementInput) {
        super.tickRidden(player, movementInput);
        // During a pounce or spin the body keeps the locked dash yaw instead of following the
        // rider's view.
        boolean dash = getAction() == DunereaverAction.POUNCE
            || getAction() == DunereaverAction.SPIN;
        float yaw = dash ? entityData.get(PACT_DASH_YAW) : player.getYRot();
        setRot(yaw, player.getXRot() * 0.35F);
        yBodyRot = getYRot();
        yHeadRot = getYRot();
        yRotO = getYRot();
        setSprinting(!getAction().fullBody() && player.isSprinting() && player.zza > 0.0F);
        // The controlling client predicts the pounce motion itself or holds still in full-body
        // actions, since it owns the movement.
        if (level().isClientSide && isControlledByLocalInstance()) {
            if (getAction() == DunereaverAction.POUNCE && entityData.get(PACT_DASH))
                pactTickLocalPounce();
            else if (getAction().fullBody() && getAction().finite())
                setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
        }
    }

    /**
     * Client prediction of the mounted pounce, restarted whenever a new action start is seen: it
     * launches on the ground from tick 13, keeps the horizontal speed while airborne, and stops
     * once LAND arrives.
     */
    private void pactTickLocalPounce() {
        if (pactLocalPounceStart != getActionStart()) {
            pactLocalPounceStart = getActionStart();
            pactLocalPounceLaunched = false;
        }
        Vec3 direction = forward(entityData.get(PACT_DASH_YAW))
            .scale(0.9058823529411765);
        if (entityData.get(LAND) >= 0L) {
            setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
            return;
        }
        if (!pactLocalPounceLaunched && actionTick() >= 13 && onGround()) {
            pactLocalPounceLaunched = true;
            setDeltaMovement(direction.add(0.0, 0.65, 0.0));
            setOnGround(false);
            hasImpulse = true;
            return;
        }
        if (pactLocalPounceLaunched && !onGround()) {
            setDeltaMovement(direction.x, getDeltaMovement().y, direction.z);
            return;
        }
        setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
    }

    /**
     * Client-side only: applies the jump immediately for the controlling rider when allowed.
     */
    public void pactPredictJump(Player player) {
        if (!level().isClientSide || !isControlledByLocalInstance()
                || getControllingPassenger() != player || !pactCanJump(level().getGameTime())) return;
        pactApplyJump(level().getGameTime());
    }

    /**
     * Jumps need to be alive, not submitting, grounded, dry, free of timed full-body actions and
     * past the 8-tick jump cooldown.
     */
    private boolean pactCanJump(long gameTime) {
        return isAlive() && !isSubmitting()
            && onGround() && !isInWaterOrBubble()
            && (!getAction().fullBody() || !getAction().finite()) && gameTime >= pactJumpUntil;
    }

    private void pactApplyJump(long gameTime) {
        pactJumpUntil = gameTime + 8L;
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x, 0.45, motion.z);
        setOnGround(false);
        hasImpulse = true;
    }

    @Override protected void removePassenger(Entity passenger) {
        super.removePassenger(passenger);
        if (!level().isClientSide) entityData.set(PACT_DASH, false);
        pactLocalPounceStart = Long.MIN_VALUE;
        pactLocalPounceLaunched = false;
    }

    public int pactJumpSequence() { return entityData.get(PACT_JUMP_SEQUENCE); }

    /**
     * Server handler for rider abilities: 3 jump, 0 bite, 1 pounce dash, 6 tail spin, 2 threat or
     * regroup roar; each returns whether it started.
     */
    public boolean pactMountedAbility(int operation, ServerPlayer player) {
        if (level().isClientSide || !isAlive() || isSubmitting() || getControllingPassenger() != player
                || !player.getUUID().equals(getOwnerUUID()) || player.isSpectator() || !player.isAlive()) return false;
        long gameTime = level().getGameTime();
        // The server applies no jump velocity here; it bumps the synchronized jump sequence and
        // sets the same 8-tick cooldown.
        if (operation == 3) {
            if (!pactCanJump(gameTime)) return false;
            entityData.set(PACT_JUMP_SEQUENCE, entityData.get(PACT_JUMP_SEQUENCE) + 1);
            pactJumpUntil = gameTime + 8L;
            setOnGround(false);
            return true;
        }
        if (getAction().finite()) return false;
        // Bite every 24 ticks; dash and spin every 100 and need solid, dry footing.
        if (operation == 0 && gameTime >= pactBiteUntil) {
            pactBiteUntil = gameTime + 24L;
            committedYaw = player.getYRot();
            action(DunereaverAction.BITE); pactMountedActionStart = getActionStart();
            playSound(DunereaverSounds.BITE.get(), 1.3F, 1.0F);
            return true;
        }
        if (operation == 1 && gameTime >= pactDashUntil && onGround() && !isInWaterOrBubble()) {
            pactDashUntil = gameTime + 100L; committedYaw = player.getYRot();
            action(DunereaverAction.POUNCE); pactMountedActionStart = getActionStart();
            entityData.set(PACT_DASH_YAW, committedYaw); entityData.set(PACT_DASH, true);
            playSound(DunereaverSounds.POUNCE.get(), 1.3F, 0.95F);
            return true;
        }
        if (operation == 6 && gameTime >= pactTailUntil
                && onGround() && !isInWaterOrBubble()) {
            pactTailUntil = gameTime + 100L; committedYaw = player.getYRot();
            action(DunereaverAction.SPIN); pactMountedActionStart = getActionStart();
            entityData.set(PACT_DASH_YAW, committedYaw);
            playSound(DunereaverSounds.SPIN.get(), 1.3F, 1.0F);
            return true;
        }
        if (operation == 2) {
            // Threat roar when enemies press and 400 ticks have passed; otherwise a regroup
            // command roar every 220 ticks.
            if (gameTime >= pactThreatUntil
                    && PackRoar.pressingEnemies(this) > 0 && beginThreat(null)) {
                pactThreatUntil = gameTime + 400L; pactMountedActionStart = getActionStart();
                return true;
            }
            // Otherwise regroup the pack with a command roar.
            if (gameTime < pactRoarUntil) return false;
            pactRoarUntil = gameTime + 220L;
            PackCommands.regroup(this);
            pactRoar(true); pactMountedActionStart = getActionStart();
            return true;
        }
        return false;
    }

    /**
     * The threat roar reaches 22 blocks in a food contest and 12 otherwise.
     */
    private double threatRadius() {
        return DunereaverFoodContest.isTemporary(this) ? 22.0 : 12.0;
    }

    public void pactTickAction() {
        // Runs the current timed action on the server, through the mounted path when ridden.
        if (level().isClientSide || !isAlive() || !getAction().finite()) return;
        if (getControllingPassenger() instanceof Player rider) pactTickMountedAction(rider);
        else tickAction(getTarget());
    }

    /**
     * @return true while a rider controls this Dunereaver on the server.
     */
    public boolean pactTickMounted() {
        if (level().isClientSide) return false;
        if (getControllingPassenger() instanceof Player rider) {
            // The rider steers; drop any navigation path.
            getNavigation().stop();
            // Clears the dash flag once an action newer than the last mounted ability has begun.
            if (getActionStart() != pactMountedActionStart && entityData.get(PACT_DASH))
                entityData.set(PACT_DASH, false);
            if (getAction().finite()) pactTickMountedAction(rider);
            return true;
        }
        if (entityData.get(PACT_DASH)) entityData.set(PACT_DASH, false);
        return false;
    }

    /**
     * Mounted actions use unscaled ticks and hit along the body yaw; incapacitating actions fall
     * back to tickAction with no target.
     */
    private void pactTickMountedAction(Player rider) {
        DunereaverAction current = getAction();
        int tick = actionTick();
        if (current.claw() && tick == 6)
            playSound(DunereaverSounds.CLAW_SWIPE.get(), 0.70F, 0.85F);
        if (current.incapacitated()) { tickAction(null); return; }
        if ((current == DunereaverAction.BITE || current.claw()) && tick == 9) {
            pactMountedStrike(rider, getYRot(), meleeRange(),
                current.claw() ? 75.0 : 48.0, 1.0F, 0.30);
        }
        if (current == DunereaverAction.SPIN && tick >= 18 && tick <= 33) {
            pactMountedStrike(rider, committedYaw - (float)DunereaverAction.spinDegrees(tick),
                4.2, 38.0, 1.2F, 1.65);
            if (tick == 18) playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.4F, 0.65F);
        }
        if (current == DunereaverAction.POUNCE) tickPounce(null, tick);
        if (current == DunereaverAction.ROAR && tick == 32) commandPack();
        if (current == DunereaverAction.THREAT_ROAR && tick == 32)
            PackRoar.threaten(this, threatRadius());
        boolean finished = current == DunereaverAction.POUNCE
            ? animationTick(0.0F) >= 50.0 || tick >= 120 : tick >= current.duration();
        if (finished) {
            entityData.set(PACT_DASH, false);
            action(DunereaverAction.IDLE);
        }
    }

    /**
     * Like melee, but it excludes the rider, the owner and the owner's pets, hits players only
     * with PVP on and when the rider may harm them, and makes the nearest damaged target the new
     * marked prey.
     */
    private void pactMountedStrike(Player rider, float yaw, double maximumDistance,
            double degrees, float damageScale, double knockback) {
        Vec3 forward = forward(yaw);
        LivingEntity primary = null;
        for (LivingEntity candidate : level().getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(maximumDistance, 0.7, maximumDistance),
                target -> validTarget(target) && target != rider
                    && !target.getUUID().equals(getOwnerUUID())
                    && (!(target instanceof OwnableEntity owned)
                    || !Objects.equals(owned.getOwnerUUID(), getOwnerUUID())))) {
            if (candidate instanceof Player playerTarget && (!((ServerLevel)level()).getServer().isPvpAllowed()
                    || !rider.canHarmPlayer(playerTarget))) continue;
            Vec3 offset = candidate.position().subtract(position());
            if (offset.horizontalDistance() > maximumDistance + candidate.getBbWidth() * 0.25
                    || Math.abs(offset.y) > 1.65
                    || !hasLineOfSight(candidate)) continue;
            if (offset.horizontalDistanceSqr() > 0.01 && forward.dot(
                    offset.multiply(1, 0, 1).normalize()) < Math.cos(Math.toRadians(degrees))) continue;
            if (hitVictims.add(candidate.getUUID())) {
                PackCare.credit(this, candidate);
                if (candidate.hurt(damageSources().mobAttack(this),
                        (float)getAttributeValue(Attributes.ATTACK_DAMAGE) * damageScale)) {
                    candidate.knockback(knockback, getX() - candidate.getX(), getZ() - candidate.getZ());
                    if (primary == null || distanceToSqr(candidate) < distanceToSqr(primary)) primary = candidate;
                    PackHuntSynergy.onPackHit(this, candidate);
                }
            }
        }
        if (primary != null) {
            setTarget(primary);
            PackCommands.markTarget(this, primary);
            playImpactSound();
        }
    }

}
