package com.quarevik.entity;

import com.quarevik.arena.DrakeNestEncounters;
import com.quarevik.combat.AuthoredBossControl;
import com.quarevik.combat.BossControlPolicy;
import com.quarevik.forge.network.Packets;
import com.quarevik.network.DrakeBreathPayload;
import com.quarevik.network.DrakeIcePayload;
import com.quarevik.network.VaelrimeBossBarPayload;
import com.quarevik.registry.ModBlocks;
import com.quarevik.registry.ModParticles;
import com.quarevik.registry.SnowDrakeSounds;
import com.quarevik.vfx.VfxParticleOptions;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Vaelrime, the snow drake boss.
 */
/// Server AI, geometry state, animation state, and networking live in this one entity.
public final class SnowDrakeEntity extends Monster implements GeoEntity, AuthoredBossControl {
    public static final float RENDER_SCALE = 0.5F;
    public static final float WIDTH = 4.0F;
    public static final float HEIGHT = 3.4F;
    public static final int GAIT_IDLE = 0;
    public static final int GAIT_WALK = 1;
    public static final int GAIT_RUN = 2;
    public static final int ANIM_LEAD = 4;
    public static final float WALK_RATE = 1.4F;
    private static final double WALK_LAG = 3.357142925262451D;
    private static final int WALK_CYCLE = SnowDrakeMotion.clip("walk").length();
    private static final int CHARGE_LEAD = 1;
    private static final double CHARGE_SPEED = 0.25D;
    private static final float PLOUGH_TURN = 3.0F;
    private static final float PLOUGH_SLAM_DAMAGE = 2.6F;
    private static final double PLOUGH_THROW = 1.6D;
    private static final double PLOUGH_THROW_UP = 0.75D;
    private static final float PLOUGH_TRAMPLE_DAMAGE = 1.6F;
    private static final double PLOUGH_MAX = 22.0D;
    private static final double PLOUGH_FROM = 0.5D;
    private static final double PLOUGH_AHEAD = 1.5D;
    private static final double PLOUGH_SHOVE = 0.9D;
    private static final double PLOUGH_DRAG = 0.06D;
    private static final double PLOUGH_HALF = 2.3D;
    private static final double CHARGE_HALF_WIDTH = 2.0D;
    private static final int DECISION_INTERVAL = 5;
    private static final int TARGET_MEMORY = 200;
    private static final int HIDING_TICKS = 60;
    private static final double WALL_SIDE = 4.8D;
    // Storm: how many slab walls a breath plans, by phase.
    private static final int WALLS_CALM = 2;
    private static final int WALLS_ENRAGED = 3;
    private static final int SMASH_LATE = 5;
    // Storm: the pillars a prison raises, by phase.
    private static final int PILLARS_CALM = 3;
    private static final int PILLARS_ENRAGED = 5;
    public static final int DEATH_TICKS = 20;
    public static final int PRISON_RING_TICKS = 8;
    private static final float WALL_RISE_DAMAGE = 1.0F;
    private static final double WALL_RISE_THROW = 0.9D;
    private static final double WALL_RISE_LIFT = 0.55D;
    private static final float BREATH_NECK = 50.0F;
    // The standoff band the circling holds while it breathes, in blocks out from the player.
    private static final double RING_NEAR = 12.0D;
    private static final double RING_FAR = 19.0D;
    // The radius the ring formation can still plan around.
    private static final double RING_MIN = RING_NEAR - 7.5D;
    private static final double RING_MAX = RING_FAR - 13.0D;
    private static final double RING_WALK_IN = 2.0D;
    private static final double RING_PLAN_MARGIN = 1.5D;
    private static final double RING_KEEP_MARGIN = 2.5D;
    private static final int RING_STEP = 4;
    private static final int[] RING_SLOTS = {0, 1, 3, 5};
    private static final double SLAM_SIDE = 0.5D;
    private static final int SLAM_HURT_FROM = 14;
    private static final int SLAM_HURT_TO = 22;
    private static final double PACE_SLIP = 0.2D;
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(SnowDrakeEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> START = SynchedEntityData.defineId(SnowDrakeEntity.class,
            EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Integer> LEAD = SynchedEntityData.defineId(SnowDrakeEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> GAIT = SynchedEntityData.defineId(SnowDrakeEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> LAYER_START = SynchedEntityData.defineId(SnowDrakeEntity.class,
            EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Long> WALK_START = SynchedEntityData.defineId(SnowDrakeEntity.class,
            EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Float> FOG_GAIT_RATE = SynchedEntityData.defineId(SnowDrakeEntity.class,
            EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> WALK_RATE_OFFSET = SynchedEntityData.defineId(SnowDrakeEntity.class,
            EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> SHIFT = SynchedEntityData.defineId(SnowDrakeEntity.class,
            EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> TURN_RATE = SynchedEntityData.defineId(SnowDrakeEntity.class,
            EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> ULT_RATE = SynchedEntityData.defineId(SnowDrakeEntity.class,
            EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> ENRAGED_PHASE = SynchedEntityData.defineId(SnowDrakeEntity.class,
            EntityDataSerializers.BOOLEAN);
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.snow_drake.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.snow_drake.walk");
    private static final RawAnimation RUN = RawAnimation.begin().thenLoop("animation.snow_drake.run");
    private static final RawAnimation CHARGE_LOOP = RawAnimation.begin().thenLoop("animation.snow_drake.charge");
    static final RawAnimation PLOUGH_LOOP = RawAnimation.begin().thenLoop("animation.snow_drake.plough");
    private static final RawAnimation TURN_LOOP_L = RawAnimation.begin().thenLoop("animation.snow_drake.turn_loop_L");
    private static final RawAnimation TURN_LOOP_R = RawAnimation.begin().thenLoop("animation.snow_drake.turn_loop_R");

    private enum Mode {
        HOLD,
        APPROACH,
        STEP_AWAY
    }

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final SnowDrakePartEntity[] parts;
    private final Map<String, Set<UUID>> struck = new HashMap<>();

    private record HitTrace(long start, long tick, Vec3 centre, double radius) {}

    private final Map<String, HitTrace> hitTraces = new HashMap<>();
    // Recently chosen ranged plans, read by the chooser.
    private final Deque<SnowDrakeTactics.RangedPlan> rangedHistory = new ArrayDeque<>();
    private boolean choosingRangedIce;
    private boolean choosingRangedCandidate;
    private final Set<UUID> layerStruck = new HashSet<>();
    private UUID layerTarget;
    private float layerYaw;
    private int attackCooldown = 20;
    private int chargeCooldown = 160;
    private int roarCooldown;
    private int layerCooldown = 30;
    private int decisionTimer;
    private int pivotCooldown = 20;
    // Pivots its body at this many yaw degrees per tick while keeping the head on the player.
    private static final float PIVOT_TRACK_RATE = 4.0F;
    private static final int PIVOT_WAIT = 30;
    private static final int CLOSE_COVER_TICKS = 20;
    private static final double CLOSE_COVER_RANGE = 7.0D;
    private static final double TAIL_SLAM_REACH = 2.0D;
    private static final double TAIL_SLAM_LIFT = 0.7D;
    private static final float TAIL_SLAM_DAMAGE = 2.0F;
    // The jaw facing chases this many degrees per tick during the maul loop.
    private static final float MAUL_TRACK_RATE = 6.0F;
    // The maul's inward pull, blocks per tick.
    private static final double MAUL_TUG = 0.15D;
    private static final double FOOT_SLIDE = 0.25D;
    private double footSlide;
    private boolean holdAim;
    private int pounceCooldown = 120;
    @Nullable
    private Vec3 pounceFrom;
    private Vec3 pounceTo;
    private double pounceTop;
    private boolean pounceBlocked;
    private boolean pounceLanded;
    @Nullable
    private Vec3 spikeRingCentre;
    private long spikeRingDue;
    private long spikeRingUntil;
    private final List<Long> spikeRingIds = new ArrayList<>();
    private final Map<Long, DrakeIceField.Formation> spikeRingWalls = new HashMap<>();
    static final int CROSS_SLOT = 50;
    static final int CROSS_STEP = 6;
    static final int CROSS_LIFE = 200;
    static final double CROSS_GAP = 3.0D;

    private record ArenaSlot(int index, float bearing, long formation) {}

    private final Set<Long> crossIds = new HashSet<>();
    private final Map<Integer, ArenaSlot> arenaSlots = new HashMap<>();
    private final Set<Integer> arenaOpened = new HashSet<>();
    static final double POUNCE_NEAR = 7.0D;
    static final double POUNCE_FAR = 13.5D;
    static final double POUNCE_ANGLE = 40.0D;
    static final double POUNCE_APEX = 3.0D;
    static final double POUNCE_FLIGHT_MIN = 4.0D;
    static final double POUNCE_FLIGHT_MAX = 12.0D;
    static final double POUNCE_IMPACT = 3.0D;
    static final double POUNCE_CLEAR = 8.0D;
    static final float POUNCE_DAMAGE = 1.6F;
    static final double POUNCE_THROW = 0.45D;
    static final double SPIKE_RING_RADIUS = 8.0D;
    static final double SPIKE_RING_LANCES = 7.2D;
    static final int SPIKE_RING_SLOTS = 10;
    static final int SPIKE_RING_LIFE = 240;
    static final int SPIKE_RING_DELAY = 1;
    private static final int SPIKE_RING_RISE = 2;
    private static final int SPIKE_RING_RETRY = 12;
    private static final int POUNCE_AFTER_ARENA = 200;
    private static final int ARENA_SLOT = 100;
    private final ServerBossEvent bossBar = new ServerBossEvent(
            Component.translatable("boss.bestiary_unbound.vaelrime.title"), BossEvent.BossBarColor.BLUE,
            BossEvent.BossBarOverlay.PROGRESS);
    private long lastVoice = -1000L;
    private SnowDrakePartEntity hitPart;
    private boolean engaged;
    private boolean pendingRoar;
    private boolean roaredThisFight;
    private SnowDrakeAction lastAttack = SnowDrakeAction.LOCOMOTION;
    private double chargeTravel;
    private double chargeLimit;
    private float chargeYaw;
    private UUID actionTarget;
    @Nullable
    private BlockPos encounterHome;
    private ResourceKey<Level> encounterDimension;
    private float homeYaw = Float.NaN;
    private int missingTargetTicks;
    private int rearPressureTicks;
    private boolean combatActive;
    private boolean returningHome;
    private boolean resetAfterLoad;
    private boolean homeRefacing;
    // While set, the drake does not stroll and, until combat starts, only targets players within 22 blocks.
    private boolean nestBound;
    private boolean iceDisplay;
    private int displayCooldown = 40;
    private int iceCooldown = 35;
    // Server-side mirror of the synced enraged phase.
    private boolean enraged;
    private Vec3 terrainAim;
    private int ploughCooldown = 80;
    // The plough's progress: distance covered and the run's heading.
    private double ploughTravel;
    private float ploughYaw;
    @Nullable
    private SnowDrakeAction ploughNext;
    private String ploughWhy = "";

    // Storm: each planned wall's anchor and axis.
    private record PlannedWall(BlockPos anchor, Direction.Axis axis) {}

    private record Rising(DrakeIceField.Kind kind, BlockPos anchor, Direction.Axis axis, float yaw, long rise,
            BlockPos origin, int seed, Vec3 from, int slot, int life) {
        Rising(DrakeIceField.Kind kind, BlockPos anchor, Direction.Axis axis, long rise, BlockPos origin, int seed,
                Vec3 from) {
            this(kind, anchor, axis, DrakeIceField.axisYaw(axis), rise, origin, seed, from, -1, 0);
        }

        Rising(DrakeIceField.Kind kind, BlockPos anchor, Direction.Axis axis, float yaw, long rise, BlockPos origin,
                int seed, Vec3 from, int slot) {
            this(kind, anchor, axis, yaw, rise, origin, seed, from, slot, 0);
        }

        // A non-positive life falls back to the kind's own lifetime.
        int lifetime() {
            return life > 0 ? life : kind.lifetime;
        }
    }

    private record Cue(long tick, Vec3 at, SoundEvent sound, float volume) {}

    private record LaterPacket(long tick, Vec3 at, DrakeIcePayload payload) {}

    private record Shrapnel(long tick, DrakeIceBox source, Vec3 direction, double reach, double halfCone, float damage,
            long ignore) {}

    private enum RaiseKind {
        WALLS,
        PRISON,
        BARRAGE,
        HEDGE
    }

    private enum BreathAim {
        DIRECT,
        FORMATION,
        PRISON
    }

    private List<PlannedWall> wallPlan = List.of();
    private RaiseKind raiseKind = RaiseKind.WALLS;
    private BlockPos prisonPlan;
    private final List<Rising> rising = new ArrayList<>();
    private final List<Cue> laterCues = new ArrayList<>();
    private final List<LaterPacket> laterPackets = new ArrayList<>();
    private final List<Shrapnel> shrapnel = new ArrayList<>();
    private long hiddenFormation;
    private long smashFormation;
    private DrakeIceField.Kind hiddenKind = DrakeIceField.Kind.WALL;
    private double hiddenDistance;
    private int hiddenTicks;
    private int coverLostTicks;
    private int smashTicks;
    private int smashTries;
    private int smashStage;
    private boolean chargeBlocked;
    private int breathCooldown = 100;
    private int stampCooldown = 40;
    private int shoveCooldown = 200;
    private int prisonCooldown = 300;
    private int circlingTicks;
    private int circleSign;
    private float lastBearing = Float.NaN;
    private Vec3 stampAim;
    private boolean prisonFollowUp;
    private int prisonWait;
    private long prisonId;
    private BreathAim breathAim = BreathAim.DIRECT;
    private long breathFormation;
    private float breathYaw;
    private final SnowDrakeBreath breath = new SnowDrakeBreath(this);
    private final DrakeSpikes spikes = new DrakeSpikes(this);
    private final DrakeChill chill = new DrakeChill(this);
    final SnowDrakeUltimate ultimate = new SnowDrakeUltimate(this);
    private long shoveFormation;
    private int shoveStage;
    private int shoveTicks;
    private int shoveTries;
    private Vec3 shovePush = Vec3.ZERO;
    private long chargeIce;
    private double chargeStep = 0.25D;
    private boolean chargedOnce;
    private int fightTicks;
    private RingPlan ringPlan;
    private SnowDrakeAction strideNext;
    private int strideWait;
    private static final int STRIDE_WAIT_MAX = 30;
    private boolean ringPending;
    private int ringPendingTicks;

    private record RingSlot(int index, BlockPos anchor, float yaw, float bearing) {}

    private record RingPlan(Vec3 centre, double radius, List<RingSlot> slots) {}

    private int ringCooldown = 200;
    private long ringFront;
    private Vec3 ringCentre;
    private double ringRadius;
    private long slamWall = -1L;
    private String slamWhy = "";
    private int slamStage;
    private int slamTicks;
    private int slamTries;
    private int slamCooldown = 120;
    private float slamHeading;
    private double dashScale = 1.0D;
    private final Map<UUID, Long> dashStruck = new HashMap<>();
    static final double DASH_SCALE_MIN = 0.7D;
    static final double DASH_SCALE_MAX = 1.3D;
    static final double DASH_NEAR = 7.5D;
    static final double DASH_FAR = 12.5D;
    static final double DASH_FROM = 4.5D;
    private static final float DASH_DAMAGE = 2.0F;
    private static final double DASH_THROW = 1.6D;
    private static final double DASH_LIFT = 0.6D;
    private static final int DASH_DRAG = 4;
    private boolean slamBroken;
    private final Set<Long> ownIceHits = new HashSet<>();
    private int ownIceHitsThisPhase;
    private double lastTargetDistance = -1.0D;
    private double retreat;
    private int kiting;

    private enum Combo {
        NONE,
        VOLLEY,
        BIND,
        BARRAGE,
        HEDGE
    }

    private Combo combo = Combo.NONE;
    private int comboStep;
    private int volleyCooldown = 140;
    private int bindCooldown = 240;
    private int barrageCooldown = 200;
    private int hedgeCooldown = 180;

    private record Eruption(long crack, long rise) {}

    private final List<Eruption> eruptions = new ArrayList<>();
    private Vec3 lastEruption;
    private Vec3 targetVelocity = Vec3.ZERO;
    private Vec3 lastTargetPos;
    private double erratic;
    private float coverScore;
    private int shoveFails;
    private int smashFails;
    private int approachBan;
    private int tailFlingCooldown = 100;
    private int turnStreak;
    private static final int TURN_DECIDE = 8;
    private static final int COMBO_LEAD = 6;
    private static final int CHEST_COUNTER_WAIT = 120;
    private Mode mode = Mode.HOLD;
    private int modeTicks;
    // Consecutive ticks the player stood inside the chest zone.
    private int underChestTicks;
    private int stepAwayTicks;
    private int chestCounterCooldown;
    private float turnGoal = Float.NaN;
    private boolean wantRun;
    private boolean direct;
    private Vec3 pathTarget;
    private int pathAge;
    private int progressTicks;
    private int stuckCount;
    private double progressDistance = Double.MAX_VALUE;
    private static final double DEFAULT_HEALTH = 520.0D;
    private static final double DEFAULT_ARMOR = 12.0D;
    private static final double BODY_TARGET_HEIGHT = 1.5D;
    private static final double ELEVATED_ICE_HEIGHT = 12.0D;
    private float renderPartial;
    private static final int ROAR_TURN_MAX = 20;
    private static final int WINDOW_WAIT = 12;
    private int windowWait;
    private static final int TURN_LEAD = 6;
    private static final int TURN_COMMIT = 12;
    private boolean turnRight;

    public SnowDrakeEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        parts = new SnowDrakePartEntity[SnowDrakeMotion.PART_NAMES.length];
        for (int i = 0; i < parts.length; i++)
            parts[i] = new SnowDrakePartEntity(this, SnowDrakeMotion.PART_NAMES[i]);
        // Reserve consecutive ids for the body and each of its parts.
        setId(ENTITY_COUNTER.getAndAdd(parts.length + 1) + 1);
        moveControl = new DrakeMoveControl(this);
        xpReward = 300;
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, DEFAULT_HEALTH)
                .add(Attributes.ARMOR, DEFAULT_ARMOR)
                .add(Attributes.ARMOR_TOUGHNESS, 4.0D)
                .add(Attributes.ATTACK_DAMAGE, 12.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.17D)
                .add(Attributes.FOLLOW_RANGE, 40.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.STEP_HEIGHT, 1.6D);
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        SnowDrakeNavigation navigation = new SnowDrakeNavigation(this, level);
        navigation.setMaxVisitedNodesMultiplier(2.5F);
        return navigation;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ACTION, SnowDrakeAction.LOCOMOTION.ordinal());
        builder.define(START, 0L);
        builder.define(LEAD, ANIM_LEAD);
        builder.define(GAIT, GAIT_IDLE);
        builder.define(LAYER_START, -1L);
        builder.define(WALK_START, 0L);
        builder.define(FOG_GAIT_RATE, 1.0F);
        builder.define(WALK_RATE_OFFSET, 0.0F);
        builder.define(SHIFT, 0.0F);
        builder.define(TURN_RATE, 1.0F);
        builder.define(ULT_RATE, 1.0F);
        builder.define(ENRAGED_PHASE, false);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 1.0D, 0.004F) {
            @Override
            public boolean canUse() {
                return !nestBound && calm() && super.canUse();
            }

            @Override
            public boolean canContinueToUse() {
                return !nestBound && calm() && super.canContinueToUse();
            }
        });
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 20.0F, 0.02F) {
            @Override
            public boolean canUse() {
                return calm() && super.canUse();
            }
        });
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this).setUnseenMemoryTicks(TARGET_MEMORY));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false,
                player -> !nestBound || combatActive || distanceToSqr(player) <= 22.0D * 22.0D)
                .setUnseenMemoryTicks(TARGET_MEMORY));
    }

    private boolean calm() {
        return getTarget() == null && getAction() == SnowDrakeAction.LOCOMOTION;
    }

    public SnowDrakeAction getAction() {
        return SnowDrakeAction.byId(entityData.get(ACTION));
    }

    public boolean isEnraged() {
        return entityData.get(ENRAGED_PHASE);
    }

    private void setEnraged(boolean value) {
        enraged = value;
        entityData.set(ENRAGED_PHASE, value);
    }

    public long getActionStart() {
        return entityData.get(START);
    }

    public int actionAge() {
        return (int) (level().getGameTime() - getActionStart());
    }

    public double clipAge(float partial) {
        return level().getGameTime() - getActionStart() + partial
                - entityData.get(LEAD) - entityData.get(SHIFT);
    }

    public int actionLead() {
        return entityData.get(LEAD);
    }

    // ---- Synchronised accessors (GeoModel reads these) ----------------------

    public double actionShift(){return entityData.get(SHIFT);}
    public float turnRate(){return entityData.get(TURN_RATE);}
    public long walkStart(){return entityData.get(WALK_START);}

    /// Clip age warped for the ultimate's clips; every other action plays at plain age.
    public double clipClock(double age){
        double t=switch(getAction()){
            case ULT_SNATCH -> SnowDrakeUltMath.warp(age,entityData.get(ULT_RATE),3.0);
            case ULT_RAKE_L,ULT_RAKE_R -> SnowDrakeUltMath.after(age,24.0,1.6);
            default -> age;
        };
        return t;
    }
    float ultRate(){return entityData.get(ULT_RATE);}
    void setUltRate(float rate){entityData.set(ULT_RATE,rate);}
    public void renderPartial(float partial){renderPartial=partial;}
    public double clientNow(){return level().getGameTime()+(double) renderPartial;}
    /// Walk clip time since WALK_START, scaled by the frost-fog multiplier and wrapped to the walk cycle.
    public double walkClipTime(double now){
        double t=(now-entityData.get(WALK_START)-WALK_LAG)*WALK_RATE*entityData.get(FOG_GAIT_RATE)+entityData.get(WALK_RATE_OFFSET);
        return t<=0?0:wrapTicks(t,WALK_CYCLE);
    }

    private void updateFogGaitRate(){
        float rate=(float)DrakeFrostFog.speedMultiplier(this);
        float old=entityData.get(FOG_GAIT_RATE);
        if(Math.abs(rate-old)<1.0e-4)return;
        double elapsed=level().getGameTime()-entityData.get(WALK_START)-WALK_LAG;
        // Rebase the offset so the walk phase stays continuous across the rate change.
        entityData.set(WALK_RATE_OFFSET,(float)(entityData.get(WALK_RATE_OFFSET)+elapsed*WALK_RATE*(old-rate)));
        entityData.set(FOG_GAIT_RATE,rate);
    }
    private static double wrapTicks(double value,double period){return value-period*Math.floor(value/period);}
    public double ploughClipTime(double now){
        double t=now-getActionStart()-entityData.get(LEAD)-entityData.get(SHIFT);
        return t<=0?0:wrapTicks(t,SnowDrakeMotion.clip("plough").length());
    }
    public int gait(){return entityData.get(GAIT);}

    /// Ticks since the layer started, or -1 when none is running.
    public double layerAge(float partial){
        long start=entityData.get(LAYER_START);
        if(start<0)return -1;
        double age=level().getGameTime()-start+partial;
        return age<=SnowDrakeMotion.clip("bite_move").length()?age:-1;
    }

    // ---- GeckoLib wiring -----------------------------------------------------

    /// One main controller for the loops, plus a triggerable clip for every triggered action.
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers){
        SnowDrakeController main=new SnowDrakeController(this,4,this::mainState,WALK);main.setAnimationSpeedHandler(drake->drake.getAction()==SnowDrakeAction.LOCOMOTION&&drake.gait()==1?1.399999976158142*drake.entityData.get(FOG_GAIT_RATE):drake.getAction()==SnowDrakeAction.LOCOMOTION&&drake.gait()==2?(double)drake.entityData.get(FOG_GAIT_RATE):drake.getAction().turnLoop()?(double)drake.turnRate():1.0);
        for(SnowDrakeAction action:SnowDrakeAction.values())if(action.triggered()){RawAnimation clip=RawAnimation.begin().thenPlay(action.animation());main.triggerableAnim(action.animationName(),clip);if(action.zeroEntry())main.triggerableAnim(action.animationName()+"@0",clip);}
        controllers.add(main);
    }

    private PlayState mainState(AnimationState<SnowDrakeEntity> s){
        AnimationController<SnowDrakeEntity> c=s.getController();SnowDrakeAction a=getAction();
        if(isDeadOrDying()||a==SnowDrakeAction.DEATH)return PlayState.CONTINUE;
        if(a==SnowDrakeAction.CHARGE){c.transitionLength(1);return s.setAndContinue(CHARGE_LOOP);}
        if(a==SnowDrakeAction.PLOUGH){c.transitionLength(0);return s.setAndContinue(PLOUGH_LOOP);}
        c.transitionLength(4);
        if(a==SnowDrakeAction.TURN_LOOP_L)return s.setAndContinue(TURN_LOOP_L);
        if(a==SnowDrakeAction.TURN_LOOP_R)return s.setAndContinue(TURN_LOOP_R);
        return s.setAndContinue(switch(gait()){case 1->WALK;case 2->RUN;default->IDLE;});
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache(){return cache;}

    // ---- Server AI tick -------------------------------------------------------

    @Override
    public void tick(){
        BossControlPolicy.clearExternalStops(this);
        if(!level().isClientSide)ultimate.tickAlways();
        super.tick();
        if(!level().isClientSide)updateBossHealth();
        placeParts();
    }

    @Override public boolean canBeAffected(MobEffectInstance effect){
        return !BossControlPolicy.rejectsEffect(this,effect)&&super.canBeAffected(effect);
    }

    private void updateBossHealth(){
        bossBar.setProgress(Math.clamp(getHealth()/getMaxHealth(),0,1));
        bossBar.setVisible(isAlive()&&combatActive);
    }

    /// Walking into its own ice bursts that ice, and the blocked horizontal movement is then replayed.
    @Override
    public void move(MoverType type,Vec3 movement){
        boolean bodyImpact=level() instanceof ServerLevel&&type==MoverType.SELF&&(Math.abs(movement.x)>1.0e-8||Math.abs(movement.z)>1.0e-8)
                &&!getAction().charge()&&!getAction().topple();
        Vec3 before=position();
        super.move(type,movement);
        if(!bodyImpact)return;
        ServerLevel server=(ServerLevel)level();
        DrakeIceField field=DrakeIceField.get(server);
        int standing=field.count(getUUID());
        burstOwnIceIn(server,getBoundingBox().inflate(0.05,0,0.05));
        if(field.count(getUUID())>=standing)return;
        // Something burst: move on by the horizontal part that was blocked.
        Vec3 swept=position().subtract(before);
        Vec3 rest=new Vec3(movement.x-swept.x,0,movement.z-swept.z);
        if(rest.horizontalDistanceSqr()<=1.0e-12)return;
        boolean wasGrounded=onGround();
        super.move(type,rest);
        // Stay grounded if there is still ground just below.
        if(wasGrounded&&!onGround()&&!level().noCollision(this,getBoundingBox().move(0,-0.05,0)))setOnGround(true);
    }

    @Override
    protected void customServerAiStep(){
        super.customServerAiStep();
        updateFogGaitRate();
        if(attackCooldown>0)attackCooldown--;
        if(pivotCooldown>0)pivotCooldown--;
        if(chargeCooldown>0)chargeCooldown--;
        if(roarCooldown>0)roarCooldown--;
        if(layerCooldown>0)layerCooldown--;
        if(decisionTimer>0)decisionTimer--;
        if(iceCooldown>0)iceCooldown--;
        if(displayCooldown>0)displayCooldown--;
        if(breathCooldown>0)breathCooldown--;
        if(stampCooldown>0)stampCooldown--;
        if(shoveCooldown>0)shoveCooldown--;
        if(prisonCooldown>0)prisonCooldown--;
        if(ringCooldown>0)ringCooldown--;
        if(slamCooldown>0)slamCooldown--;
        if(volleyCooldown>0)volleyCooldown--;
        if(bindCooldown>0)bindCooldown--;
        if(barrageCooldown>0)barrageCooldown--;
        if(hedgeCooldown>0)hedgeCooldown--;
        if(chestCounterCooldown>0)chestCounterCooldown--;
        if(approachBan>0)approachBan--;
        if(tailFlingCooldown>0)tailFlingCooldown--;
        if(ploughCooldown>0)ploughCooldown--;
        if(pounceCooldown>0&&spikeRingCentre==null&&(getAction()!=SnowDrakeAction.POUNCE||pounceLanded))pounceCooldown--;
        if(spikeRingCentre!=null)tickSpikeRing();
        tickRising();
        tickShrapnel();
        if(spikes.any())spikes.tick((ServerLevel)level(),level().getGameTime());
        if(chill.any((ServerLevel)level()))chill.tick((ServerLevel)level(),level().getGameTime());
        if(!eruptions.isEmpty())tickEruptions();
        ultimate.observeHealth();
        if(encounterHome==null)encounterHome=blockPosition();
        if(Float.isNaN(homeYaw))homeYaw=getYRot();
        if(resetAfterLoad){resetAfterLoad=false;resetBattle();}

        LivingEntity target=validTarget(getTarget())?getTarget():null;
        // A running layer keeps its reserved target, or is cancelled.
        if(layerAge(0)>=0){
            Entity reserved=layerTarget==null?null:((ServerLevel)level()).getEntity(layerTarget);
            if(reserved instanceof LivingEntity living&&validTarget(living)&&withinEncounterLeash(living))target=living;
            else cancelLayer();
        }
        if(target!=null&&!withinEncounterLeash(target))target=null;
        if(target!=null&&iceDisplay){iceDisplay=false;cancelAttack("display interrupted");}
        if(target==null){
            rearPressureTicks=0;
            hiddenTicks=0;
            if(smashFormation!=0)abandonSmash();
            if(getTarget()!=null)setTarget(null);
            combatActive|=engaged;
            if(combatActive&&++missingTargetTicks>=100)resetBattle();
            // A breath aimed at an ice formation, or the gust's end, may finish without a target.
            boolean gustAtIce=getAction()==SnowDrakeAction.FROST_BREATH&&breathAim!=BreathAim.DIRECT&&
                    DrakeIceField.get((ServerLevel)level()).formation(breathFormation)!=null||getAction()==SnowDrakeAction.FROST_GUST_END;
            if(!iceDisplay&&!gustAtIce&&(getAction().attack()||getAction().turnLoop()&&!returningHome))cancelAttack("no target");
            entityData.set(LAYER_START,-1L);engaged=false;lastTargetDistance=-1;
        }else{
            if(returningHome&&getAction().turnLoop())cancelAttack("target back");
            combatActive=true;fightTicks++;missingTargetTicks=0;returningHome=false;homeRefacing=false;
            getLookControl().setLookAt(target,6,20);
            senseTarget(target);
            senseCover(target);
            SnowDrakeTactics.Local rear=SnowDrakeTactics.local(target.getX()-getX(),target.getZ()-getZ(),getYRot());
            boolean behind=rear.forward()<-1.5&&rear.distance()<=8.8&&Math.abs(rear.right())<=6.2;
            rearPressureTicks=behind&&hasLineOfSight(target)?Math.min(40,rearPressureTicks+1):0;
        }
        if(!iceDisplay&&getAction().attack()&&lockedTarget()==null)cancelAttack("tell's target lost");

        if(returningHome&&target==null){
            if(getAction().turnLoop()){tickTurnLoop(getAction(),null);if(homeRefacing&&getAction()==SnowDrakeAction.LOCOMOTION){homeRefacing=false;returningHome=false;standStill();}return;}
            Vec3 home=Vec3.atBottomCenterOf(encounterHome);
            if(position().distanceToSqr(home)<1){homeRefacing=true;}
            float toward=homeRefacing?homeYaw:SnowDrakeTactics.yawToward(home.x-getX(),home.z-getZ());
            float diff=SnowDrakeTactics.wrap(toward-getYRot());
            if(Math.abs(diff)>22){standStill();turnGoal=toward;start(diff>0?SnowDrakeAction.TURN_LOOP_L:SnowDrakeAction.TURN_LOOP_R);return;}
            if(!homeRefacing){
                setMode(Mode.APPROACH);wantRun=false;Vec3 step=home.subtract(position());
                Vec3 waypoint=position().add(step.normalize().scale(Math.min(20,step.length())));
                if(tickCount%20==0||getNavigation().isDone())getNavigation().moveTo(waypoint.x,waypoint.y,waypoint.z,1.0);
                if(getNavigation().isDone())getMoveControl().setWantedPosition(waypoint.x,waypoint.y,waypoint.z,1);
                return;
            }
            homeRefacing=false;returningHome=false;standStill();
        }

        if(ultimate.tryStart(getAction(),target)){tickLayer();return;}
        if(target==null&&nestBound&&!returningHome)tickIceDisplay();

        SnowDrakeAction action=getAction();
        if(action==SnowDrakeAction.LOCOMOTION){
            tickLocomotion(target);
        }else if(action==SnowDrakeAction.CHARGE){
            tickCharge(lockedTarget(),actionAge());
        }else if(action==SnowDrakeAction.PLOUGH){
            tickPlough(lockedTarget(),actionAge());
        }else if(action.turnLoop()){
            tickTurnLoop(action,target);
        }else{
            tickAction(action,actionAge(),target);
        }

        tickLayer();
    }

    private LivingEntity lockedTarget(){Entity entity=actionTarget==null?null:((ServerLevel)level()).getEntity(actionTarget);return entity instanceof LivingEntity living&&validTarget(living)&&withinEncounterLeash(living)?living:null;}
    /// When nest-bound, the target must stay within 64 blocks and the drake within 48 blocks of the encounter home.
    boolean withinEncounterLeash(LivingEntity target){
        if(!nestBound||encounterHome==null)return true;
        Vec3 home=Vec3.atBottomCenterOf(encounterHome);
        return target.distanceToSqr(home)<=64*64&&distanceToSqr(home)<=48*48;
    }
    private void cancelAttack(String reason){
        if(getAction().attack())SnowDrakeAiLog.event(this,"cancel",getAction(),getTarget(),reason);
        if(getAction().triggered())stopTriggeredAnim("main",getAction().animationName());
        if(getAction()==SnowDrakeAction.FROST_BREATH)breath.end((ServerLevel)level(),getEyePosition(),level().getGameTime());
        abandonSmash();
        abandonShove();
        abandonRing(null);
        abandonSlam(null);
        ploughNext=null;
        prisonFollowUp=false;
        combo=Combo.NONE;
        start(SnowDrakeAction.LOCOMOTION);cancelLayer();
        attackCooldown=Math.max(attackCooldown,30);layerCooldown=Math.max(layerCooldown,30);standStill();
    }
    void cancelLayer(){entityData.set(LAYER_START,-1L);layerTarget=null;layerCooldown=Math.max(layerCooldown,30);attackCooldown=Math.max(attackCooldown,30);}

    private void resetBattle() {
        DrakeFrostFog.clear(this);
        rangedHistory.clear();
        hitTraces.clear();
        choosingRangedIce = false;
        choosingRangedCandidate = false;
        if (getAction().triggered()) {
            stopTriggeredAnim("main", getAction().animationName());
        }
        ultimate.reset();
        start(SnowDrakeAction.LOCOMOTION);
        setTarget(null);
        setHealth(getMaxHealth());
        roaredThisFight = false;
        pendingRoar = false;
        engaged = false;
        combatActive = false;
        cancelLayer();
        iceDisplay = false;
        displayCooldown = 100;
        DrakeIceField.get((ServerLevel) level()).clear(getUUID(), DrakeIceField.Cause.RESET);
        spikes.clear((ServerLevel) level());
        chill.clear((ServerLevel) level());
        dropStrideWait("the fight reset");
        wallPlan = List.of();
        rising.clear();
        laterCues.clear();
        laterPackets.clear();
        shrapnel.clear();
        abandonSmash();
        abandonShove();
        abandonRing(null);
        abandonSlam(null);
        ringFront = 0L;
        ringCentre = null;
        ringCooldown = 200;
        slamCooldown = 120;
        combo = Combo.NONE;
        eruptions.clear();
        volleyCooldown = 140;
        bindCooldown = 240;
        barrageCooldown = 200;
        hedgeCooldown = 180;
        underChestTicks = 0;
        chestCounterCooldown = 0;
        ploughCooldown = 80;
        ploughNext = null;
        pounceCooldown = 120;
        if (pounceFrom != null) endFlight();
        spikeRingCentre = null;
        clearArena();
        crossIds.clear();
        coverScore = 0F;
        erratic = 0D;
        turnStreak = 0;
        smashFails = 0;
        shoveFails = 0;
        approachBan = 0;
        tailFlingCooldown = 100;
        targetVelocity = Vec3.ZERO;
        lastTargetPos = null;
        breath.reset();
        prisonFollowUp = false;
        iceCooldown = 60;
        breathCooldown = 100;
        stampCooldown = 40;
        shoveCooldown = 200;
        prisonCooldown = 300;
        circlingTicks = 0;
        chargedOnce = false;
        fightTicks = 0;
        ownIceHits.clear();
        ownIceHitsThisPhase = 0;
        setEnraged(false);
        returningHome = true;
        homeRefacing = false;
        missingTargetTicks = 0;
        layerCooldown = 40;
        attackCooldown = 40;
        chargeCooldown = 160;
        roarCooldown = 0;
        kiting = 0;
        retreat = 0D;
        lastTargetDistance = -1D;
        setMode(Mode.HOLD);
    }

    public void setEncounterHome(BlockPos home) {
        this.encounterHome = home.immutable();
        this.encounterDimension = level().dimension();
        this.nestBound = true;
    }

    @Nullable
    private ServerLevel encounterLevel() {
        if (!(level() instanceof ServerLevel server)) {
            return null;
        }
        return encounterDimension != null && !encounterDimension.equals(server.dimension())
                ? server.getServer().getLevel(encounterDimension) : server;
    }

    // Raises a show of ice walls at the nest while a player watches from a distance.
    private void tickIceDisplay() {
        if (getAction() != SnowDrakeAction.LOCOMOTION || displayCooldown > 0 || !onGround()) {
            return;
        }
        if (distanceToSqr(Vec3.atBottomCenterOf(encounterHome)) > 36D) {
            return;
        }
        boolean observer = level().players().stream().anyMatch(p -> validTarget(p)
                && distanceToSqr(p) > 484D
                && distanceToSqr(p) < 3136D
                && hasLineOfSight(p));
        if (!observer || DrakeIceField.get((ServerLevel) level()).count(getUUID()) >= 6) {
            return;
        }
        standStill();
        startRaise(RaiseKind.WALLS, planWalls(null));
        iceDisplay = true;
        displayCooldown = 500;
    }

    // Tracks the target's smoothed velocity, how erratically it moves, whether it backs off or kites,
    // and whether it circles around the drake.
    private void senseTarget(LivingEntity target) {
        Vec3 here = target.position();
        if (lastTargetPos != null && here.distanceToSqr(lastTargetPos) < 9D) {
            Vec3 step = here.subtract(lastTargetPos).multiply(1D, 0D, 1D);
            if (targetVelocity.lengthSqr() > 0.0049D && step.lengthSqr() > 0.0049D
                    && targetVelocity.normalize().dot(step.normalize()) < 0.45D) {
                erratic = Math.min(12D, erratic + 1D);
            }
            targetVelocity = targetVelocity.scale(0.65D).add(step.scale(0.35D));
        }
        erratic *= 0.985D;
        lastTargetPos = here;
        double distance = distanceTo(target);
        if (lastTargetDistance >= 0D) {
            retreat += (distance - lastTargetDistance - retreat) * 0.3D;
        }
        lastTargetDistance = distance;
        if (distance > 9D && hasLineOfSight(target)) {
            kiting++;
        } else {
            kiting = Math.max(0, kiting - 3);
        }
        float bearing = SnowDrakeTactics.yawToward(target.getX() - getX(), target.getZ() - getZ());
        if (!Float.isNaN(lastBearing) && distance >= 4D && distance <= 8D) {
            float turn = SnowDrakeTactics.wrap(bearing - lastBearing);
            int sign = turn > 0.7F ? 1 : turn < -0.7F ? -1 : 0;
            if (sign != 0 && (sign == circleSign || circlingTicks == 0)) {
                circleSign = sign;
                circlingTicks++;
            } else {
                circlingTicks = Math.max(0, circlingTicks - 2);
            }
        } else {
            circlingTicks = Math.max(0, circlingTicks - 2);
        }
        lastBearing = bearing;
    }

    private void tickLocomotion(LivingEntity target) {
        if (target == null) {
            setMode(Mode.HOLD);
            wantRun = false;
            direct = false;
            dropStrideWait("no target");
            return;
        } else if (combo != Combo.NONE && strideNext == null) {
            combo = Combo.NONE;
        }
        if (!engaged) {
            engaged = true;
            pendingRoar = roarCooldown == 0 && !roaredThisFight;
        }
        modeTicks++;
        Vec3 d = target.position().subtract(position());
        SnowDrakeTactics.Local local = SnowDrakeTactics.local(d.x, d.z, getYRot());
        boolean sight = hasLineOfSight(target);
        if (pendingRoar) {
            standStill();
            if (Math.abs(local.angle()) <= 35D) {
                pendingRoar = false;
                roarCooldown = 400;
                roaredThisFight = true;
                start(SnowDrakeAction.ROAR);
            } else {
                startTurn(local.angle() > 0D);
            }
            return;
        }
        if (prisonFollowUp && tickPrisonFollowUp(target)) {
            return;
        }
        if (ringPending && tickRingApproach(target, local)) {
            return;
        }
        if (slamWall >= 0L && tickSlamApproach(target)) {
            return;
        }
        if (strideNext != null && tickStrideWait(target, local)) {
            return;
        }
        if (ringFront != 0L && attackCooldown == 0 && slamCooldown == 0
                && layerAge(0F) < 0D && insideRing(target)
                && beginSlam(ringFront, "into the ring") && tickSlamApproach(target)) {
            return;
        }
        if (smashFormation != 0L && tickSmashApproach(target)) {
            return;
        }
        if (shoveFormation != 0L && tickShoveApproach(target)) {
            return;
        }
        if (hiddenTicks > 0 && attackCooldown == 0 && layerAge(0F) < 0D
                && answerCloseCover(target)) {
            return;
        }
        if (hiddenTicks >= HIDING_TICKS && attackCooldown == 0 && layerAge(0F) < 0D
                && answerCover(target)) {
            return;
        }
        if (attackCooldown == 0 && layerAge(0F) < 0D && decisionTimer == 0
                && chooseElevatedIce(target, local, sight)) {
            return;
        }
        if (attackCooldown == 0 && layerAge(0F) < 0D && mode == Mode.STEP_AWAY
                && chooseMelee(target, local, sight)) {
            setMode(Mode.HOLD);
            return;
        }
        if (attackCooldown == 0 && layerAge(0F) < 0D && mode != Mode.STEP_AWAY) {
            if (sight
                    && !enraged
                    && getHealth() <= getMaxHealth() * 0.5F
                    && !SnowDrakeUltimate.available()) {
                setEnraged(true);
                ownIceHitsThisPhase = 0;
                iceCooldown = 0;
                start(SnowDrakeAction.ROAR);
                return;
            }
            if (chooseMelee(target, local, sight)) {
                return;
            }
            if (decisionTimer == 0 && chooseRanged(target, local, sight)) {
                return;
            }
        }
        // The moving bite is a head-only layer played over the current locomotion.
        if (mode != Mode.STEP_AWAY
                && layerCooldown == 0
                && layerAge(0F) < 0D
                && sight
                && target.getY() - getY() <= BODY_TARGET_HEIGHT
                && SnowDrakeTactics.moveBite(local)) {
            entityData.set(LAYER_START, level().getGameTime());
            layerTarget = target.getUUID();
            layerYaw = getYRot();
            layerStruck.clear();
            layerCooldown = 32 + random.nextInt(16);
            attackCooldown = Math.max(attackCooldown, 12);
            SnowDrakeAiLog.event(this, "layer", SnowDrakeAction.BITE, target,
                    "the moving bite (head only)");
        }
        if (decisionTimer == 0) {
            decisionTimer = DECISION_INTERVAL;
            if (attackCooldown == 0 && layerAge(0F) < 0D && sight && mode != Mode.STEP_AWAY
                    && target.getY() - getY() <= BODY_TARGET_HEIGHT) {
                SnowDrakeTactics.Situation situation = new SnowDrakeTactics.Situation(roarCooldown == 0, retreat, kiting, random.nextDouble(), lastAttack, cornered(target), jinking());
                SnowDrakeTactics.Plan plan = SnowDrakeTactics.heavy(local, situation);
                if (plan != SnowDrakeTactics.Plan.NONE) {
                    if (plan == SnowDrakeTactics.Plan.ROAR) {
                        roarCooldown = 400;
                    }
                    lastAttack = plan.action();
                    start(plan.action());
                    return;
                }
            }
        }
        // A target pressed under the chest gets a side swat, a hedge of ice, or the drake holds still.
        if (mode != Mode.STEP_AWAY && layerAge(0F) < 0D && target.getY() - getY() <= BODY_TARGET_HEIGHT
                && SnowDrakeTactics.underChest(local)) {
            if (++underChestTicks >= 8) {
                underChestTicks = 0;
                boolean side = Math.abs(local.right()) >= 1.5D
                        && SnowDrakeAction.PIVOT_CLAW_L.authored();
                boolean swatSoon = side && attackCooldown <= 20
                        && pivotCooldown <= 20;
                if (swatSoon && (attackCooldown > 0 || pivotCooldown > 0)) {
                    underChestTicks = 7;
                    setMode(Mode.HOLD);
                    standStill();
                    return;
                }
                if (attackCooldown > 0) {
                    underChestTicks = 7;
                    setMode(Mode.HOLD);
                    standStill();
                    return;
                }
                if (attackCooldown == 0 && pivotCooldown == 0
                        && side) {
                    SnowDrakeAction swat = local.right() > 0D ? SnowDrakeAction.PIVOT_CLAW_L
                            : SnowDrakeAction.PIVOT_CLAW_R;
                    pivotCooldown = PIVOT_WAIT + random.nextInt(10);
                    lastAttack = swat;
                    SnowDrakeAiLog.event(this, "plan", swat, target,
                            "pressed under the chest at a side");
                    start(swat);
                    return;
                }
                if (chestCounterCooldown == 0 && SnowDrakeAction.ICE_RAISE.authored()
                        && SnowDrakeAction.BODY_SLAM_L.authored()) {
                    chestCounterCooldown = CHEST_COUNTER_WAIT;
                    startHedge(target, true);
                    return;
                }
                underChestTicks = 7;
                setMode(Mode.HOLD);
                standStill();
                return;
            }
        } else {
            underChestTicks = 0;
        }

        switch (mode) {
            case HOLD, APPROACH -> {
                boolean approach = !sight
                        || SnowDrakeTactics.approach(local, mode == Mode.APPROACH);
                if (mode == Mode.APPROACH && !approach && modeTicks < 10) {
                    approach = true;
                }
                if (approach) {
                    // Turn in place first when the target is well off to the side and near.
                    if (Math.abs(local.angle()) > 65D && layerAge(0F) < 0D
                            && local.distance() < 12D) {
                        standStill();
                        setMode(Mode.HOLD);
                        startTurn(local.angle() > 0D);
                        return;
                    }
                    setMode(Mode.APPROACH);
                    chase(target, local);
                } else {
                    setMode(Mode.HOLD);
                    standStill();
                    Vec3 going = predict(target, 6);
                    int side = SnowDrakeTactics.turn(SnowDrakeTactics.local(going.x - getX(),
                            going.z - getZ(), getYRot()), false);
                    // Don't reverse a turn that has only just started.
                    if (side != 0 && level().getGameTime() - turnStartedAt < 12 && (side > 0) != turnRight) {
                        side = 0;
                    }
                    boolean waiting = windowWait < WINDOW_WAIT && windowComing(target);
                    if (waiting) {
                        windowWait++;
                    }
                    if (side != 0 && layerAge(0F) < 0D && !waiting
                            && local.distance() >= 2.6D) {
                        windowWait = 0;
                        startTurn(side > 0);
                    }
                }
            }
            case STEP_AWAY -> {
                if (--stepAwayTicks > 0 && !(local.distance() > 11D)) {
                    wantRun = false;
                    getNavigation().stop();
                    Vec3 ahead = position().add(SnowDrakeTactics.offset(getYRot(), 4D, 0D));
                    getMoveControl().setWantedPosition(ahead.x, ahead.y, ahead.z, 1D);
                } else {
                    setMode(Mode.HOLD);
                }
            }
            default -> {
            }
        }
    }

    private void setMode(Mode next) {
        if (mode != next) {
            mode = next;
            modeTicks = 0;
        }
    }

    private void startStepAway(SnowDrakeTactics.Local local) {
        boolean right = local.right() < 0D || local.right() == 0D && random.nextBoolean();
        stepAwayTicks = 36 + random.nextInt(16);
        setMode(Mode.STEP_AWAY);
        turnGoal = getYRot() + (right ? 90 : -90);
        start(right ? SnowDrakeAction.TURN_LOOP_L : SnowDrakeAction.TURN_LOOP_R);
    }

    private void startTurn(boolean right) {
        turnGoal = Float.NaN;
        SnowDrakeAction loop = right ? SnowDrakeAction.TURN_LOOP_L : SnowDrakeAction.TURN_LOOP_R;
        start(loop);
        LivingEntity target = getTarget();
        // Turn faster when the target is close.
        boolean near = target != null && distanceTo(target) <= 8D;
        entityData.set(TURN_RATE, near ? 1.6F : 1F);
        turnRight = right;
        turnStartedAt = level().getGameTime();
        if (target != null) {
            SnowDrakeAiLog.event(this, "turn", loop, target,
                    String.format(Locale.ROOT, "%.0f deg off, x%.1f",
                            SnowDrakeTactics.local(target.getX() - getX(), target.getZ() - getZ(), getYRot()).angle(),
                            turnRate()));
        }
    }

    // Whether the target is about to walk into reach of a pivot or a heavy attack, so turning can wait.
    private boolean windowComing(LivingEntity target) {
        if (attackCooldown > 6
                || layerAge(0F) >= 0D
                || !hasLineOfSight(target)
                || target.getY() - getY() > BODY_TARGET_HEIGHT) {
            return false;
        }
        Vec3 going = predict(target, 6);
        if (going.distanceToSqr(target.position()) < 0.25D) {
            return false;
        }
        SnowDrakeTactics.Local ahead = SnowDrakeTactics.local(going.x - getX(), going.z - getZ(), getYRot());
        if (ahead.distance() > 7.5D) {
            return false;
        }
        if (pivotCooldown <= 6
                && SnowDrakeTactics.pivot(ahead, false, lastAttack, 0.5D) != SnowDrakeTactics.Pivot.NONE) {
            return true;
        }
        SnowDrakeTactics.Plan plan = SnowDrakeTactics.heavy(ahead, new SnowDrakeTactics.Situation(false, retreat, kiting, 0.5D, lastAttack, cornered(target), jinking()));
        return switch (plan) {
            case BITE,
                    DOUBLE_BITE,
                    SLAM_L,
                    SLAM_R,
                    TAIL_SWEEP_L,
                    TAIL_SWEEP_R,
                    TAIL_SLAM_L,
                    TAIL_SLAM_R,
                    MAUL ->
                true;
            default -> false;
        };
    }

    private long turnStartedAt = Long.MIN_VALUE / 4;
    private static final double BIND_GAP = 1.2;
    private boolean barrageLances;
    private boolean hedgeRound;
    private static final double TAIL_FLING_SPEED = 1.4;
    static final double LIFT_CAP = 0.72D;

    /** Picks a pivot or heavy melee attack when the target is close and level
     *  with the drake; returns whether one started. */
    private boolean chooseMelee(LivingEntity target, SnowDrakeTactics.Local local, boolean close) {
        if (!close || !onGround() || local.distance() > 7.5 || target.getY() - getY() > BODY_TARGET_HEIGHT) {
            return false;
        }
        /** Where the target will be in 6 ticks, in body space. */
        Vec3 going = predict(target, 6);
        SnowDrakeTactics.Local then = SnowDrakeTactics.local(
                going.x - getX(), going.z - getZ(), getYRot());
        if (pivotCooldown == 0) {
            double roll = random.nextDouble();
            SnowDrakeTactics.Pivot pivot =
                    SnowDrakeTactics.pivot(local, turnStreak >= 1, lastAttack, roll);
            /** Commit to a pivot only if the target will be in the window it
             *  swings for; otherwise score the predicted position instead. */
            if (pivot != SnowDrakeTactics.Pivot.NONE
                    && !SnowDrakeTactics.inPivotWindow(pivot, then, turnStreak >= 1)) {
                pivot = SnowDrakeTactics.pivot(then, turnStreak >= 1, lastAttack, roll);
            }
            SnowDrakeAction pivotAction = pivot.action(then.angle() > 0);
            if (pivot != SnowDrakeTactics.Pivot.NONE && pivotAction.authored()
                    && SnowDrakeTactics.inPivotWindow(pivot, then, turnStreak >= 1)) {
                pivotCooldown = PIVOT_WAIT + random.nextInt(10);
                lastAttack = pivotAction;
                SnowDrakeAiLog.event(this, "plan", pivotAction, target,
                        String.format(java.util.Locale.ROOT, "pivot at %.0f deg, %.1f blocks",
                                local.angle(), local.distance()));
                start(pivotAction);
                return true;
            }
        }
        SnowDrakeTactics.Situation situation = new SnowDrakeTactics.Situation(
                false, retreat, kiting, random.nextDouble(),
                lastAttack, cornered(target), jinking());
        SnowDrakeTactics.Plan plan = SnowDrakeTactics.heavy(local, situation);
        if ((plan == SnowDrakeTactics.Plan.SLAM_L || plan == SnowDrakeTactics.Plan.SLAM_R)
                && !SnowDrakeTactics.inSlamWindow(then, plan == SnowDrakeTactics.Plan.SLAM_L)) {
            plan = SnowDrakeTactics.heavy(then, situation);
        }
        switch (plan) {
            case BITE, DOUBLE_BITE, SLAM_L, SLAM_R, TAIL_SWEEP_L,
                    TAIL_SWEEP_R, TAIL_SLAM_L, TAIL_SLAM_R, MAUL -> {
                lastAttack = plan.action();
                SnowDrakeAiLog.event(this, "plan", plan.action(), target, "in reach of its body");
                start(plan.action());
                return true;
            }
            default -> { return false; }
        }
    }

    /** Walk to the target, along a path when the navigator finds one, otherwise
     *  steering straight at it. */
    private void chase(LivingEntity target, SnowDrakeTactics.Local local) {
        /** Run when far away, and keep running down to 7 blocks. */
        wantRun = hiddenTicks == 0 && !ringPending && slamWall < 0L && strideNext == null
                && (local.distance() > 10.0 || (wantRun && local.distance() > 7.0));
        Vec3 goal = target.position();
        pathAge++;
        trackProgress(local.distance());
        if (getAction() != SnowDrakeAction.LOCOMOTION) {
            return;
        }
        if (pathTarget == null || goal.distanceToSqr(pathTarget) > 4 || pathAge > 40
                || (!direct && getNavigation().isDone())) {
            pathTarget = goal;
            pathAge = 0;
            /** While steering directly, only look for a path again after two stalls. */
            Path path = (direct && stuckCount < 2)
                    ? null : getNavigation().createPath(goal.x, goal.y, goal.z, 1);
            direct = path == null || (!path.canReach() && path.getDistToTarget() > 6.0F);
            if (!direct) {
                if (!getNavigation().moveTo(path, 1.0)) {
                    /** The navigator refused the path: steer at the target. */
                    direct = true;
                } else if (!path.isDone()) {
                    /** Steer the body at the path's next node. */
                    Vec3 next = path.getNextEntityPos(this);
                    getMoveControl().setWantedPosition(next.x, next.y, next.z, 1.0);
                }
            }
            if (direct) {
                getNavigation().stop();
            }
        }
        if (direct) {
            getMoveControl().setWantedPosition(goal.x, goal.y, goal.z, 1.0);
        }
    }

    /** Tick movement progress. Every 40 ticks: if the straight-line distance
     *  to the target has not fallen by at least 0.75 blocks, count a stall
     *  and flip the route; at 3 stalls stop pathing and reset the decision
     *  timer. */
    private void trackProgress(double distance) {
        if (++progressTicks < 40) {
            return;
        }
        boolean stuck = distance > progressDistance - 0.75;
        progressTicks = 0;
        progressDistance = distance;
        if (!stuck) {
            stuckCount = 0;
            return;
        }
        stuckCount++;
        direct = !direct;
        pathTarget = null;
        if (stuckCount >= 3) {
            stuckCount = 0;
            getNavigation().stop();
            decisionTimer = 0;
        }
    }

    /** Stops navigation, clears the move control's request and resets the
     *  progress check. */
    void standStill() {
        wantRun = false;
        getNavigation().stop();
        ((DrakeMoveControl) moveControl).stopRequest();
        progressTicks = 0;
        progressDistance = Double.MAX_VALUE;
    }

    /** Walls beside the target, across its lane, up to the cap; without a
     *  target, one wall ahead of the drake to a random side. */
    private List<PlannedWall> planWalls(LivingEntity target) {
        int standing = countKind(DrakeIceField.Kind.WALL);
        int cap = target == null ? 1 : (enraged ? 3 : 2);
        List<PlannedWall> plan = new ArrayList<>();
        if (standing >= cap) {
            return plan;
        }
        if (target == null) {
            Vec3 across = SnowDrakeTactics.offset(getYRot(), 0, 1);
            double side = random.nextBoolean() ? 4.5 : -4.5;
            PlannedWall wall = wallAt(
                    position().add(SnowDrakeTactics.offset(getYRot(), 7, side)),
                    Math.abs(across.x) >= Math.abs(across.z) ? Direction.Axis.X : Direction.Axis.Z,
                    null, plan);
            if (wall != null) {
                plan.add(wall);
            }
            return plan;
        }
        Vec3 lane = target.position().subtract(position()).multiply(1, 0, 1);
        if (lane.lengthSqr() < 1) {
            return plan;
        }
        lane = lane.normalize();
        /** Roll which side comes first, so the pattern differs between casts. */
        Vec3 side = new Vec3(-lane.z, 0, lane.x);
        Direction.Axis axis = Math.abs(side.x) >= Math.abs(side.z) ? Direction.Axis.X : Direction.Axis.Z;
        int first = random.nextBoolean() ? 1 : -1;
        for (int s : new int[] {first, -first}) {
            if (standing + plan.size() >= cap) {
                break;
            }
            /** Candidate offsets: extra distance to the side, then distance along the lane. */
            for (double[] shift : new double[][] {{0, .8}, {.6, 1.6}, {-.4, .3}, {.8, 2.4}}) {
                Vec3 at = target.position().add(side.scale(s * (WALL_SIDE + shift[0]))).add(lane.scale(shift[1]));
                PlannedWall wall = wallAt(at, axis, target, plan);
                if (wall != null) {
                    plan.add(wall);
                    break;
                }
            }
        }
        return plan;
    }

    /** A wall anchored on the ground near {@code at}, or {@code null} if it
     *  would leave the nest radius, overlap standing, planned or rising ice or
     *  the target, stand in the drake's line to the target, be refused by the
     *  field, or leave the target no escape. */
    private PlannedWall wallAt(Vec3 at, Direction.Axis axis, LivingEntity target,
                               List<PlannedWall> plan) {
        DrakeIceField field = DrakeIceField.get((ServerLevel) level());
        BlockPos column = BlockPos.containing(at);
        for (int y = 2; y >= -3; y--) {
            BlockPos anchor = column.offset(0, y, 0);
            if (!level().hasChunkAt(anchor) || !level().hasChunkAt(anchor.below())) {
                continue;
            }
            BlockState surface = level().getBlockState(anchor);
            if (!surface.isAir() && !surface.is(Blocks.SNOW)
                    || !level().getBlockState(anchor.below()).isSolid()) {
                continue;
            }
            AABB volume = DrakeIceField.volume(DrakeIceField.Kind.WALL, anchor, axis);
            if (encounterHome != null && nestBound
                    && Vec3.atBottomCenterOf(encounterHome).distanceTo(volume.getCenter()) > 24) {
                return null;
            }
            for (DrakeIceField.Formation other : field.occupying(getUUID())) {
                if (other.volume().inflate(2).intersects(volume)) {
                    return null;
                }
            }
            for (PlannedWall other : plan) {
                if (DrakeIceField.volume(DrakeIceField.Kind.WALL, other.anchor(), other.axis())
                        .inflate(2).intersects(volume)) {
                    return null;
                }
            }
            for (Rising other : rising) {
                if (DrakeIceField.volume(other.kind(), other.anchor(), other.axis())
                        .inflate(2).intersects(volume)) {
                    return null;
                }
            }
            if (target != null) {
                if (target.getBoundingBox().inflate(1.5).intersects(volume)) {
                    return null;
                }
                /** Keep every cell out of the 15-degree cone between the drake and the target. */
                Vec3 lane = target.position().subtract(position()).multiply(1, 0, 1);
                for (BlockPos cell : DrakeIceField.layout(DrakeIceField.Kind.WALL, anchor, axis)) {
                    Vec3 v = Vec3.atCenterOf(cell).subtract(position()).multiply(1, 0, 1);
                    double cos = v.dot(lane) / Math.max(1e-6, v.length() * lane.length());
                    if (v.length() < lane.length() && cos > Math.cos(Math.toRadians(15))) {
                        return null;
                    }
                }
            }
            if (!field.canPlace(getUUID(), DrakeIceField.Kind.WALL, anchor, axis, blockPosition(),
                    level().getGameTime() + 500L)) {
                return null;
            }
            /** The escape check also counts walls that are planned or still rising. */
            if (target != null) {
                Set<BlockPos> extra = new HashSet<>(
                        DrakeIceField.layout(DrakeIceField.Kind.WALL, anchor, axis));
                for (PlannedWall other : plan) {
                    extra.addAll(DrakeIceField.layout(DrakeIceField.Kind.WALL, other.anchor(), other.axis()));
                }
                for (Rising other : rising) {
                    extra.addAll(DrakeIceField.layout(other.kind(), other.anchor(), other.axis()));
                }
                if (!DrakeTerrainSafety.escapes((ServerLevel) level(), target.blockPosition(), extra, 16)) {
                    return null;
                }
            }
            return new PlannedWall(anchor.immutable(), axis);
        }
        return null;
    }

    /** The first air or snow block over solid ground, from 2 above to 3 below
     *  {@code at}, or {@code null}. */
    BlockPos groundAt(Vec3 at) {
        BlockPos column = BlockPos.containing(at);
        for (int y = 2; y >= -3; y--) {
            BlockPos anchor = column.offset(0, y, 0);
            if (!level().hasChunkAt(anchor) || !level().hasChunkAt(anchor.below())) {
                continue;
            }
            BlockState surface = level().getBlockState(anchor);
            if ((surface.isAir() || surface.is(Blocks.SNOW))
                    && level().getBlockState(anchor.below()).isSolid()) {
                return anchor.immutable();
            }
        }
        return null;
    }

    /** One wall ahead of a circling target, on the side it circles toward. */
    private List<PlannedWall> planCircleWall(LivingEntity target) {
        DrakeIceField.get((ServerLevel) level());
        int cap = enraged ? 3 : 2;
        if (countKind(DrakeIceField.Kind.WALL) >= cap) {
            return List.of();
        }
        float bearing = SnowDrakeTactics.yawToward(target.getX() - getX(), target.getZ() - getZ());
        /** Try each lead angle until a wall fits. */
        for (float lead : new float[] {28, 38, 20}) {
            float yaw = bearing + circleSign * lead;
            Vec3 radial = SnowDrakeTactics.offset(yaw, 1, 0);
            Vec3 centre = position().add(radial.scale(5.1));
            Direction.Axis axis = Math.abs(radial.x) >= Math.abs(radial.z)
                    ? Direction.Axis.X : Direction.Axis.Z;
            PlannedWall wall = wallAt(centre, axis, target, List.of());
            if (wall != null) {
                return List.of(wall);
            }
        }
        return List.of();
    }

    private int countKind(DrakeIceField.Kind kind) {
        int n = 0;
        for (DrakeIceField.Formation f
                : DrakeIceField.get((ServerLevel) level()).occupying(getUUID())) {
            if (f.kind == kind) {
                n++;
            }
        }
        for (Rising r : rising) {
            if (r.kind() == kind) {
                n++;
            }
        }
        return n;
    }

    private boolean chooseElevatedIce(LivingEntity target, SnowDrakeTactics.Local local, boolean close) {
        double height = target.getY() - getY();
        if (!close || !onGround() || height <= BODY_TARGET_HEIGHT || height > ELEVATED_ICE_HEIGHT || local.distance() > 20
                || combo != Combo.NONE) {
            return false;
        }
        /** Only when the target stands on ground a pillar can rise from. */
        BlockPos support = groundAt(target.position());
        if (support == null || Math.abs(support.getY() - target.getY()) > 0.6) {
            return false;
        }
        int cap = enraged ? 5 : 3;
        if (stampCooldown == 0 && Math.abs(local.angle()) < 60
                && countKind(DrakeIceField.Kind.PILLAR) - crossStanding() < cap
                && pillarAt(target.position(), target) != null) {
            stampAim = target.position();
            lastAttack = SnowDrakeAction.ICE_STAMP_L;
            SnowDrakeAiLog.event(this, "plan", lastAttack, target, "a pillar at the elevated target's feet");
            start(lastAttack);
            stampCooldown = enraged ? 120 : 160;
            return true;
        }
        return barrageCooldown == 0 && startBarrage(target);
    }

    private boolean chooseTerrain(LivingEntity target, SnowDrakeTactics.Local local, boolean close) {
        if (!onGround()) {
            return false;
        }
        double d = local.distance();
        boolean ahead = Math.abs(local.angle()) < 25;
        if (shoveCooldown == 0 && random.nextFloat() < 0.5F && beginShove(target, false)) {
            return true;
        }
        if (!close) {
            return false;
        }
        if (prisonCooldown == 0 && kiting > 60 && d >= 8 && d <= 14 && ahead
                && countKind(DrakeIceField.Kind.PRISON) == 0 && planPrison(target)) {
            startRaise(RaiseKind.PRISON, List.of());
            prisonCooldown = enraged ? 400 : 500;
            iceCooldown = Math.max(iceCooldown, 120);
            return true;
        }
        /** Only 2+ seconds of sustained circling earns a wall. */
        if (iceCooldown == 0 && circlingTicks >= 40) {
            List<PlannedWall> wall = planCircleWall(target);
            if (!wall.isEmpty()) {
                startRaise(RaiseKind.WALLS, wall);
                iceCooldown = enraged ? 170 : 230;
                circlingTicks = 0;
                return true;
            }
        }
        if (ringCooldown == 0 && d >= 13.5 && d <= 20 && Math.abs(local.angle()) < 20
                && SnowDrakeAction.ICE_RING.authored() && countKind(DrakeIceField.Kind.RAMPART) == 0
                && planRing(target.position(), d) != null) {
            ringPending = true;
            ringPendingTicks = 0;
            SnowDrakeAiLog.event(this, "plan", SnowDrakeAction.ICE_RING, target, "walking on to the stride");
            return true;
        }
        /** The rest only at mid range. */
        if (d < 7 || d > 14) {
            return false;
        }
        if (decisionTimer != 0) {
            return false;
        }
        if (!iceAtMidRange(d)) {
            return false;
        }
        int pillars = enraged ? 5 : 3;
        if (stampCooldown == 0 && Math.abs(local.angle()) < 60
                && countKind(DrakeIceField.Kind.PILLAR) - crossStanding() < pillars
                && pillarAt(target.position(), target) != null) {
            stampAim = target.position();
            lastAttack = SnowDrakeAction.ICE_STAMP_L;
            start(SnowDrakeAction.ICE_STAMP_L);
            stampCooldown = enraged ? 120 : 160;
            return true;
        }
        if (!ahead) {
            return false;
        }
        if (breathCooldown == 0 && random.nextFloat() < 0.4F
                && lastAttack != SnowDrakeAction.FROST_BREATH
                && DrakeIceField.get((ServerLevel) level())
                .firstOnSegment(getUUID(), getEyePosition(), chest(target), 0L) == null) {
            startBreath(BreathAim.DIRECT, 0L, target);
            return true;
        }
        if (iceCooldown == 0) {
            /** No room for walls: try again in 40 ticks. */
            List<PlannedWall> walls = planWalls(target);
            if (walls.isEmpty()) {
                iceCooldown = 40;
                return false;
            }
            startRaise(RaiseKind.WALLS, walls);
            iceCooldown = enraged ? 170 : 230;
            return true;
        }
        return false;
    }

    /** Begin a wind-up that raises {@code kind}; {@code walls} are used
     *  only when the kind is {@link RaiseKind#WALLS}. */
    private void startRaise(RaiseKind kind, List<PlannedWall> walls) {
        lastAttack = SnowDrakeAction.ICE_RAISE;
        raiseKind = kind;
        wallPlan = kind == RaiseKind.WALLS ? walls : List.of();
        start(SnowDrakeAction.ICE_RAISE);
    }

    /** Plans a prison around the ground under the target; returns whether
     *  one can be placed. */
    private boolean planPrison(LivingEntity target) {
        BlockPos centre = groundAt(target.position());
        if (centre == null) {
            return false;
        }
        DrakeIceField field = DrakeIceField.get((ServerLevel) level());
        BlockPos anchor = DrakeIceField.prisonAnchor(centre);
        AABB volume = DrakeIceField.volume(DrakeIceField.Kind.PRISON, anchor, Direction.Axis.X);
        for (DrakeIceField.Formation other : field.occupying(getUUID())) {
            if (other.volume().inflate(1).intersects(volume)) {
                return false;
            }
        }
        if (volume.intersects(getBoundingBox().inflate(1))) {
            return false;
        }
        if (!field.canPlace(getUUID(), DrakeIceField.Kind.PRISON, anchor, Direction.Axis.X,
                blockPosition(), level().getGameTime()
                + DrakeIceField.Kind.PRISON.lifetime, true)) {
            return false;
        }
        prisonPlan = centre;
        return true;
    }

    /** A pillar anchor on the ground under {@code at}, or {@code null} if it
     *  would leave the nest radius, overlap ice or the drake, be refused by
     *  the field, or leave no escape beside it. */
    private BlockPos pillarAt(Vec3 at, LivingEntity target) {
        BlockPos anchor = groundAt(at);
        if (anchor == null) {
            return null;
        }
        if (encounterHome != null && nestBound && Vec3.atBottomCenterOf(encounterHome)
                .distanceTo(Vec3.atBottomCenterOf(anchor)) > 24) {
            return null;
        }
        DrakeIceField field = DrakeIceField.get((ServerLevel) level());
        AABB volume = DrakeIceField.volume(DrakeIceField.Kind.PILLAR, anchor, Direction.Axis.X);
        for (DrakeIceField.Formation other : field.occupying(getUUID())) {
            if (other.volume().inflate(1.5).intersects(volume)) {
                return null;
            }
        }
        for (Rising other : rising) {
            if (DrakeIceField.volume(other.kind(), other.anchor(), other.axis())
                    .inflate(1.5).intersects(volume)) {
                return null;
            }
        }
        if (getBoundingBox().inflate(0.5).intersects(volume)) {
            return null;
        }
        if (!field.canPlace(getUUID(), DrakeIceField.Kind.PILLAR, anchor, Direction.Axis.X,
                blockPosition(), level().getGameTime() + DrakeIceField.Kind.PILLAR.lifetime, true)) {
            return null;
        }
        /** The escape check sees the pillar and every formation still rising. */
        if (target != null) {
            Set<BlockPos> extra = new HashSet<>(
                    DrakeIceField.layout(DrakeIceField.Kind.PILLAR, anchor, Direction.Axis.X));
            for (Rising other : rising) {
                extra.addAll(DrakeIceField.layout(other.kind(), other.anchor(), other.axis()));
            }
            BlockPos beside = anchor.relative(Direction.Plane.HORIZONTAL.getRandomDirection(random));
            if (!DrakeTerrainSafety.escapes((ServerLevel) level(), beside, extra, 16)) {
                return null;
            }
        }
        return anchor;
    }

    /** Whether a charge may start: always once the opener is spent or the
     *  fight has run 600 ticks; before that only when one of the drake's
     *  pillars stands along the lane to the target. */
    private boolean chargeBait(LivingEntity target) {
        if (chargedOnce || fightTicks > 600) {
            return true;
        }
        Vec3 from = position();
        Vec3 to = target.position();
        Vec3 lane = to.subtract(from).multiply(1, 0, 1);
        double length = lane.length();
        if (length < 1) {
            return false;
        }
        Vec3 dir = lane.scale(1 / length);
        for (DrakeIceField.Formation f : DrakeIceField.get((ServerLevel) level()).formations(getUUID())) {
            if (f.kind != DrakeIceField.Kind.PILLAR) {
                continue;
            }
            Vec3 v = f.base().subtract(from);
            double along = v.x * dir.x + v.z * dir.z;
            double aside = Math.abs(v.x * dir.z - v.z * dir.x);
            if (along > 3 && along < length + 3 && aside <= 2) {
                return true;
            }
        }
        return false;
    }

    private static Vec3 chest(LivingEntity target) {
        return target.position().add(0, target.getBbHeight() * .6, 0);
    }

    /** Whether the body can travel the given distance ahead (up to twenty blocks) without hitting blocks or losing the floor. */
    private boolean clearLane(double distance) {
        Vec3 dir = SnowDrakeTactics.offset(getYRot(), 1.0, 0.0);
        AABB body = getBoundingBox().inflate(-0.05, -0.02, -0.05);
        for (double s = 1.0; s < Math.min(distance, 20.0); s += 1.0) {
            AABB ahead = body.move(dir.scale(s));
            for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(ahead.minX, ahead.minY, ahead.minZ),
                    BlockPos.containing(ahead.maxX, ahead.maxY, ahead.maxZ))) {
                if (level().hasChunkAt(pos) && level().getWorldBorder().isWithinBounds(pos)) {
                    for (AABB shape : level().getBlockState(pos).getCollisionShape(level(), pos).toAabbs()) {
                        if (shape.move(pos).intersects(ahead)) {
                            return false;
                        }
                    }
                    continue;
                }
                return false;
            }
            BlockPos floor = BlockPos.containing(position().add(dir.scale(s)).add(0.0, -0.2, 0.0));
            if (!level().hasChunkAt(floor) || !level().hasChunkAt(floor.below())) {
                return false;
            }
            if (!level().getBlockState(floor).isSolid() && !level().getBlockState(floor.below()).isSolid()) {
                return false;
            }
        }
        return true;
    }

    private void start(SnowDrakeAction next) {
        if (strideNext == null && waitForStride(next)) {
            return;
        }
        int lead = getAction() == SnowDrakeAction.CHARGE ? 1 : 4;
        if (next == SnowDrakeAction.CHARGE) {
            lead = 1;
        }
        begin(next, lead, 0.0);
    }

    /** Switches to the next action with the given transition length and clip shift, resetting per-action state. */
    void begin(SnowDrakeAction next, int lead, double shift) {
        SnowDrakeAction current = getAction();
        if (current == SnowDrakeAction.POUNCE && next != SnowDrakeAction.POUNCE && pounceFrom != null) {
            endFlight();
        }
        double was = Math.max(((DrakeMoveControl) moveControl).speed,
                Math.hypot(getDeltaMovement().x, getDeltaMovement().z));
        if (strideNext != null && next != SnowDrakeAction.LOCOMOTION) {
            if (next != strideNext) {
                SnowDrakeAiLog.event(this, "abandon", strideNext, getTarget(),
                        "cut by " + next.name() + ", " + strideWait + " ticks");
            }
            strideNext = null;
        }
        holdAim = false;
        footSlide = 0.0;
        if (next.attack() && !current.charge() && (!current.plough() || !next.plough())) {
            actionTarget = getTarget() == null ? null : getTarget().getUUID();
        }
        if (next.attack()) {
            turnStreak = 0;
            windowWait = 0;
        }
        if (next == SnowDrakeAction.LOCOMOTION || next == SnowDrakeAction.DEATH) {
            actionTarget = null;
        }
        entityData.set(LEAD, lead);
        entityData.set(SHIFT, (float) shift);
        entityData.set(TURN_RATE, 1.0F);
        entityData.set(ULT_RATE, 1.0F);
        entityData.set(ACTION, next.ordinal());
        entityData.set(START, level().getGameTime());
        if ((!current.charge() || !next.charge()) && (!current.plough() || !next.plough())) {
            struck.clear();
        }
        terrainAim = null;
        if (next != SnowDrakeAction.ICE_RAISE) {
            wallPlan = List.of();
            raiseKind = RaiseKind.WALLS;
        }
        if (next != SnowDrakeAction.CHARGE_END && next != SnowDrakeAction.CHARGE_BLOCKED) {
            chargeBlocked = false;
        }
        getNavigation().stop();
        if (current == SnowDrakeAction.CHARGE && next != SnowDrakeAction.CHARGE || lead == 0 && next.triggered()) {
            ((DrakeMoveControl) moveControl).speed = 0.0;
            setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
        }
        if (next != SnowDrakeAction.LOCOMOTION && entityData.get(LAYER_START) >= 0L) {
            cancelLayer();
        }
        if (next.triggered()) {
            triggerAnim("main", lead == 0 && next.zeroEntry() ? next.animationName() + "@0" : next.animationName());
        }
        if (SnowDrakeAiLog.on() && next != current
                && (next.attack() || next.topple() || next == SnowDrakeAction.ROAR || next == SnowDrakeAction.STAGGER)
                && (!current.charge() || !next.charge()) && (!current.plough() || !next.plough())) {
            SnowDrakeAiLog.event(this, "start", next, getTarget(),
                    "from " + current.name() + " at " + String.format(Locale.ROOT, "%.3f b/t", was)
                    + (lead == 0 && next.ploughEntry()
                    ? String.format(Locale.ROOT, ", at the plough's frame %d (+%.2f t), no transition",
                    next.clip().enterPloughFrame(), shift)
                    : lead == 0
                    ? String.format(Locale.ROOT, ", stride entry at walk frame %d (+%.2f t), no transition",
                    next.clip().enterWalkFrame(), shift)
                    : ", transition " + lead + " t"));
        }
    }

    /** Runs one tick of the current action: aiming, hits, effects, and ending it when its clip is done. */
    private void tickAction(SnowDrakeAction action, int age, LivingEntity target) {
        if (action.ultimate()) {
            ultimate.tick(action, age, target);
            return;
        }
        SnowDrakeMotion.Clip clip = action.clip();
        int t = age - entityData.get(LEAD);
        if (action.attack()) {
            target = lockedTarget();
        }
        if (action == SnowDrakeAction.ICE_SMASH_L && tracking(action, clip, t)) {
            DrakeIceField.Formation wall = DrakeIceField.get((ServerLevel) level()).formation(smashFormation);
            if (wall != null) {
                Vec3 aim = wall.base();
                float goal = SnowDrakeTactics.yawToward(aim.x - getX(), aim.z - getZ()) - smashAim();
                setYRot(SnowDrakeTactics.approachYaw(getYRot(), goal, 3.0F));
            }
        } else if (target != null && !holdAim && tracking(action, clip, t)) {
            Vec3 aim = terrainAim != null ? terrainAim : target.position();
            if (terrainAim == null && leads(action) && !clip.hits().isEmpty()) {
                aim = predict(target, Math.max(0, nextContact(clip, t) - Math.max(0, t)) / 2);
            }
            float goal = SnowDrakeTactics.aimYaw(action, SnowDrakeTactics.yawToward(aim.x - getX(), aim.z - getZ()));
            float rate = action == SnowDrakeAction.ROAR ? 2.0F : action == SnowDrakeAction.MAUL ? MAUL_TRACK_RATE : 3.0F;
            if (action.pivot() || action.bodySlam() || action.tailAttack()) {
                // Correct the goal by the angle between the root's heading and the clip's point of contact.
                double[] root = clip.root(Math.max(0.0, t - actionShift()));
                double[] meet = pivotAim(clip);
                double psi = Math.toRadians(root[2]);
                double df = meet[0] - root[0];
                double dr = meet[1] - root[1];
                goal -= (float) Math.toDegrees(Math.atan2(-df * Math.sin(psi) + dr * Math.cos(psi),
                        df * Math.cos(psi) + dr * Math.sin(psi)));
                rate = PIVOT_TRACK_RATE;
            }
            if (!action.pivot() && !action.tailAttack()) {
                setYRot(SnowDrakeTactics.approachYaw(getYRot(), goal, rate));
            } else {
                turnAboutFeet(clip, t, SnowDrakeTactics.approachYaw(getYRot(), goal, rate) - getYRot());
            }
        }
        if (action == SnowDrakeAction.FROST_BREATH) {
            aimBreath(clip, t, target);
        }
        if (t >= 0) {
            boolean harmless = action.iceRaise() || action == SnowDrakeAction.ICE_STAMP_L
                    || action == SnowDrakeAction.FROST_BREATH || action == SnowDrakeAction.SHOVE_L
                    || action == SnowDrakeAction.CHARGE_CRASH || action == SnowDrakeAction.CHARGE_BLOCKED
                    || action == SnowDrakeAction.CHARGE_END && chargeBlocked;
            if (action == SnowDrakeAction.PLOUGH_START && t >= clip.phaseStart("launch", 9) - 1
                    || action.ploughSlam() && t <= clip.phaseEnd("plow", 13)) {
                shoveLane((ServerLevel) level(), getYRot());
            }
            if (action.bodySlam() && dashClip() && t >= clip.phaseStart("flight", 12) - 1 && t <= contactTick(clip) + 2) {
                shoveLane((ServerLevel) level(), slamHeading);
            }
            for (SnowDrakeMotion.Hit hit : harmless ? List.<SnowDrakeMotion.Hit>of() : clip.hits()) {
                strike(action, hit, clip, t);
            }
            cues(action, clip, t);
            if (action.iceRaise() && t == raiseContact(clip)) {
                launchColdLines(clip, t);
            }
            if (action == SnowDrakeAction.ICE_STAMP_L && t == stampDrag(clip)) {
                launchCrack(clip, t);
            }
            if (action == SnowDrakeAction.ICE_SMASH_L) {
                tickSmash(clip, t);
            }
            if (action == SnowDrakeAction.FROST_BREATH) {
                tickBreath(clip, t, target);
            }
            if ((action == SnowDrakeAction.TAIL_SLAM_L || action == SnowDrakeAction.TAIL_SLAM_R)
                    && t == impactTick(clip)) {
                tailSlamImpact(action, clip, t);
            }
            if (action == SnowDrakeAction.SHOVE_L) {
                tickShove(clip, t);
            }
            if (action == SnowDrakeAction.ICE_RING) {
                tickRing(clip, t);
            }
            if (action.bodySlam()) {
                tickSlam(clip, t);
            }
            if (action.ploughSlam()) {
                tickPloughSlam(clip, t);
            }
            if (action == SnowDrakeAction.POUNCE) {
                tickPounce(clip, t, target);
            }
            if (action == SnowDrakeAction.PLOUGH_START && t == clip.phaseStart("launch", 12)) {
                burst(position().add(SnowDrakeTactics.offset(getYRot(), -2.4, 0.0)), 24);
                playSound(SnowDrakeSounds.VOICE_SHOUT.get(), 2.8F, 1.0F);
                playSound(SoundEvents.RAVAGER_STEP, 2.6F, 0.4F);
            }
            if ((action == SnowDrakeAction.CHARGE_CRASH || action == SnowDrakeAction.CHARGE_BLOCKED) && chargeIce != 0L
                    && t == iceContact(clip)) {
                burstChargeIce(clip, t);
            }
            carryRoot(clip, t);
        }
        yBodyRot = getYRot();
        if (action == SnowDrakeAction.DEATH) {
            return;
        }
        if (action == SnowDrakeAction.FROST_BREATH && gustSpent(clip, t)) {
            breath.end((ServerLevel) level(), mouth(clip, t), level().getGameTime());
            SnowDrakeAiLog.event(this, "gust", action, getTarget(),
                    "its ice has gone, beam tick " + (t - breathStart(clip)));
            begin(SnowDrakeAction.FROST_GUST_END, 0, 0.0);
            return;
        }
        int cut = comboCut(action, clip);
        if (cut > 0 && t == cut && t + 1 < action.duration()) {
            finish(action);
            return;
        }
        if (t + 1 >= action.duration()) {
            finish(action);
        }
    }

    /** The tick at which the current combo cuts this action short, or zero when it plays out in full. */
    private int comboCut(SnowDrakeAction action, SnowDrakeMotion.Clip clip) {
        if (!action.authored()) {
            return 0;
        }
        return switch (combo) {
            case VOLLEY -> action == SnowDrakeAction.ICE_STAMP_L ? clip.phaseStart("recover", -1) + 1
                    : action == SnowDrakeAction.SLAM_R && enraged ? clip.phaseEnd("after", -1) : 0;
            case HEDGE -> action == SnowDrakeAction.ICE_RAISE ? clip.phaseStart("recover", -1) : 0;
            default -> 0;
        };
    }

    /** The tick at which the claws meet the ground in an ice raise. */
    private static int raiseContact(SnowDrakeMotion.Clip clip) {
        double[] anchor = clip.point("claw_L");
        if (anchor != null) {
            return (int) anchor[0];
        }
        return clip.hits().isEmpty() ? 15 : clip.hits().get(0).contact() + 1;
    }

    /** Where the claws touch the ground, between both claws when the clip marks them. */
    private Vec3 raiseClaws(SnowDrakeMotion.Clip clip, int t) {
        double[] left = clip.point("claw_L");
        double[] right = clip.point("claw_R");
        if (left != null && right != null) {
            double forward = (left[1] + right[1]) * 0.5;
            double side = (left[2] + right[2]) * 0.5;
            return clipPoint(clip, t, forward, side, 0.0);
        }
        double[] ground = clip.point("ground");
        if (ground != null) {
            return clipPoint(clip, t, ground[1], ground[2], 0.0);
        }
        SnowDrakeMotion.Sample sample =
                clip.hits().isEmpty() ? null : clip.hits().get(0).at(t);
        if (sample != null) {
            return clipPoint(clip, t, sample.forward(), sample.right(), 0.0);
        }
        return position().add(SnowDrakeTactics.offset(getYRot(), 4.9, 1.3));
    }

    /** The claw nearer to the given point, so its wall runs from there. */
    private Vec3 nearerClaw(SnowDrakeMotion.Clip clip, int t, Vec3 to) {
        double[] left = clip.point("claw_L");
        double[] right = clip.point("claw_R");
        if (left != null && right != null) {
            Vec3 l = clipPoint(clip, t, left[1], left[2], 0.0);
            Vec3 r = clipPoint(clip, t, right[1], right[2], 0.0);
            return l.distanceToSqr(to) <= r.distanceToSqr(to) ? l : r;
        }
        return raiseClaws(clip, t);
    }

    /** Sends the cold lines of the planned raise (barrage, hedge, prison or walls) out from the claws. */
    private void launchColdLines(SnowDrakeMotion.Clip clip, int t) {
        long now = level().getGameTime();
        ServerLevel server = (ServerLevel) level();
        if (raiseKind == RaiseKind.BARRAGE) {
            scheduleBarrage(raiseClaws(clip, t), now);
            return;
        }
        if (raiseKind == RaiseKind.HEDGE) {
            raiseHedge(now);
            return;
        }
        if (raiseKind == RaiseKind.PRISON && prisonPlan != null) {
            Vec3 claw = raiseClaws(clip, t);
            Vec3 centre = Vec3.atBottomCenterOf(prisonPlan);
            double distance = Math.hypot(centre.x - claw.x, centre.z - claw.z);
            int travel = coldTravel(distance, 5, 14);
            int seed = random.nextInt();
            BlockPos anchor = DrakeIceField.prisonAnchor(prisonPlan);
            long close = now + travel + 8;
            rising.add(new Rising(DrakeIceField.Kind.PRISON, anchor, Direction.Axis.X,
                    close, blockPosition(), seed, claw));
            DrakeIcePayload.sendNear(server, claw, 64.0, DrakeIcePayload.coldLine(DrakeIceField.Kind.PRISON,
                    anchor, Direction.Axis.X, claw, close, seed));
            for (int i = 0; i < 3; i++) {
                laterCues.add(new Cue(now + travel + i * 8, centre.add(0, 0.3, 0),
                        SnowDrakeSounds.PRISON_RING.get(), 1.6f));
            }
            prisonPlan = null;
            return;
        }
        for (PlannedWall wall : wallPlan) {
            Vec3 base = Vec3.atBottomCenterOf(wall.anchor());
            Vec3 claw = nearerClaw(clip, t, base);
            double distance = Math.hypot(base.x - claw.x, base.z - claw.z);
            int travel = coldTravel(distance, 5, 14);
            int seed = random.nextInt();
            rising.add(new Rising(DrakeIceField.Kind.WALL, wall.anchor(), wall.axis(),
                    now + travel, blockPosition(), seed, claw));
            DrakeIcePayload.sendNear(server, claw, 64.0, DrakeIcePayload.coldLine(
                    DrakeIceField.Kind.WALL, wall.anchor(), wall.axis(), claw, now + travel, seed));
        }
        wallPlan = List.of();
    }

    /** How long a cold line takes to cover the distance, in ticks, clamped to the given range. */
    private static int coldTravel(double distance, int min, int max) {
        return Math.clamp((int) Math.round(distance * 1.2), min, max);
    }

    /** The tick at which the stamp's drag ends. */
    private static int stampDrag(SnowDrakeMotion.Clip clip) {
        double[] end = clip.point("drag_end");
        if (end != null) {
            return (int) end[0];
        }
        return clip.hits().isEmpty() ? 20 : clip.hits().get(0).contact() + 6;
    }

    /** Sends a crack from the drag's end toward the stamp aim; it raises a pillar there unless a formation blocks it. */
    private void launchCrack(SnowDrakeMotion.Clip clip, int t) {
        if (stampAim == null) {
            return;
        }
        ServerLevel server = (ServerLevel) level();
        long now = server.getGameTime();
        double[] end = clip.point("drag_end");
        Vec3 from;
        if (end != null) {
            from = clipPoint(clip, t, end[1], end[2], 0.0);
        } else {
            SnowDrakeMotion.Sample sample =
                    clip.hits().isEmpty() ? null : clip.hits().get(0).at(Math.min(t, clip.hits().get(0).to()));
            from = sample != null ? clipPoint(clip, t, sample.forward(), sample.right(), 0.0)
                    : position().add(SnowDrakeTactics.offset(getYRot(), 3.0, 1.8));
        }
        Vec3 aim = new Vec3(stampAim.x, from.y, stampAim.z);
        int seed = random.nextInt();
        DrakeIceField field = DrakeIceField.get(server);
        DrakeIceField.Formation block = field.firstOnSegment(getUUID(), from.add(0, 0.4, 0),
                aim.add(0, 0.4, 0), 0L);
        BlockPos anchor = block == null ? pillarAt(stampAim, lockedTarget()) : null;
        Vec3 end2 = block != null ? block.volume().clip(from.add(0, 0.4, 0), aim.add(0, 0.4, 0))
                .orElse(aim).add(0, -0.4, 0)
                : anchor != null ? Vec3.atBottomCenterOf(anchor) : aim;
        double distance = Math.hypot(end2.x - from.x, end2.z - from.z);
        int travel = coldTravel(distance, 4, 12);
        BlockPos lineEnd = anchor != null ? anchor : BlockPos.containing(end2.x, from.y + 0.01, end2.z);
        DrakeIcePayload.sendNear(server, from, 64.0, DrakeIcePayload.coldLine(DrakeIceField.Kind.PILLAR,
                lineEnd, Direction.Axis.X, from, now + travel,
                block != null ? (-(1) - Math.abs(seed % 1000)) : seed));
        if (anchor != null) {
            rising.add(new Rising(DrakeIceField.Kind.PILLAR, anchor, Direction.Axis.X,
                    now + travel, blockPosition(), seed, from));
            Vec3 centre = Vec3.atBottomCenterOf(anchor);
            scheduleCross(centre, SnowDrakeTactics.yawToward(centre.x - getX(), centre.z - getZ()), now + travel);
        } else if (block != null) {
            laterCues.add(new Cue(now + travel, end2.add(0, 0.5, 0), SnowDrakeSounds.BREATH_FROST.get(), 1.4f));
        }
        stampAim = null;
    }

    private void tickRising() {
        if (rising.isEmpty() && laterCues.isEmpty() && laterPackets.isEmpty()) {
            return;
        }
        ServerLevel server = (ServerLevel) level();
        long now = server.getGameTime();
        DrakeIceField field = DrakeIceField.get(server);
        Iterator<LaterPacket> it = laterPackets.iterator();
        while (it.hasNext()) {
            LaterPacket later = it.next();
            if (now < later.tick()) {
                continue;
            }
            it.remove();
            DrakeIcePayload.sendNear(server, later.at(), 64.0, later.payload());
        }
        Iterator<Rising> it1 = rising.iterator();
        while (it1.hasNext()) {
            Rising r = it1.next();
            if (now < r.rise()) {
                continue;
            }
            // Slots 100..299 are arena ring walls, which are retried for a short while if placement fails.
            boolean arena = r.slot() >= 100 && r.slot() < 300;
            if (!arena) {
                it1.remove();
            }
            Vec3 base = r.kind() == DrakeIceField.Kind.PRISON
                    ? Vec3.atBottomCenterOf(DrakeIceField.prisonCentre(r.anchor()))
                    : Vec3.atBottomCenterOf(r.anchor());
            if (r.kind() == DrakeIceField.Kind.PILLAR) {
                launchOff(r, base);
            }
            if (r.kind() == DrakeIceField.Kind.RAMPART && (!arena || now == r.rise())) {
                pushOff(r);
            }
            if (r.kind() == DrakeIceField.Kind.WALL) {
                wallStrike(r);
            }
            DrakeIceField.Formation formation = r.slot() >= 100
                    ? field.placeJoined(getUUID(), r.anchor(), r.yaw(), r.origin(), now + r.lifetime(), r.seed(), 6)
                    : field.placeFormation(getUUID(), r.kind(), r.anchor(), r.axis(), r.yaw(), r.origin(), -1L,
                            now + r.lifetime(), r.seed(),
                            r.kind() == DrakeIceField.Kind.PILLAR ? 8
                                    : (r.kind() == DrakeIceField.Kind.RAMPART || r.kind() == DrakeIceField.Kind.WALL)
                                            ? 6
                                            : 0);
            if (formation == null) {
                if (arena && now < r.rise() + 12) {
                    continue;
                }
                if (arena) {
                    it1.remove();
                }
                if (r.kind() == DrakeIceField.Kind.PRISON) {
                    DrakeIcePayload.sendNear(server, base, 64.0, DrakeIcePayload.collapse(0L,
                            r.kind(), r.anchor(), r.axis(), DrakeIceField.Cause.FAILED.ordinal(), r.seed()));
                    playAt(base.add(0.0, 1.0, 0.0), SnowDrakeSounds.COLLAPSE.get(), 1.6F, 1.1F);
                }
                server.sendParticles(ParticleTypes.SNOWFLAKE, base.x, base.y + 0.3, base.z, 8, 0.6, 0.1, 0.6, 0.02);
                continue;
            }
            if (arena) {
                it1.remove();
            }
            switch (r.kind()) {
            case PILLAR:
                if (r.slot() == CROSS_SLOT) {
                    crossIds.add(formation.id);
                }
                playAt(base, SnowDrakeSounds.PILLAR_RISE.get(), 2.4F, 1.0F);
                playAt(base, SnowDrakeSounds.RISE_CRYSTAL.get(), 1.6F, 1.1F);
                playAt(base, SnowDrakeSounds.RISE_SNOW.get(), 1.4F, 1.0F);
                break;
            case RAMPART:
                playAt(base.add(0.0, 1.0, 0.0), SnowDrakeSounds.RISE.get(), 2.6F, 0.85F);
                playAt(base.add(0.0, 1.5, 0.0), SnowDrakeSounds.RISE_CRYSTAL.get(), 1.8F, 0.9F);
                playAt(base, SnowDrakeSounds.RISE_SNOW.get(), 1.6F, 0.9F);
                if (r.slot() == 0) {
                    ringFront = formation.id;
                }
                if (r.slot() >= 300) {
                    ultimate.ringRisen(r.slot() - 300, formation);
                } else if (r.slot() >= 100) {
                    spikeRingIds.add(formation.id);
                    spikeRingWalls.put(formation.id, formation);
                    arenaSlots.put(r.slot() - 100,
                            new ArenaSlot(r.slot() - 100, SnowDrakeTactics.wrap(180.0F - r.yaw()), formation.id));
                }
                break;
            case PRISON:
                prisonId = formation.id;
                playAt(base, SnowDrakeSounds.PRISON_CLOSE.get(), 2.4F, 1.0F);
                playAt(base, SnowDrakeSounds.RISE.get(), 2.0F, 1.1F);
                playAt(base, SnowDrakeSounds.RISE_CRYSTAL.get(), 1.6F, 0.9F);
                LivingEntity target = validTarget(getTarget()) ? getTarget() : null;
                if (target != null && formation.interior().inflate(0.3).intersects(target.getBoundingBox())) {
                    prisonFollowUp = true;
                    prisonWait = 0;
                }
                break;
            default:
                playAt(base, SnowDrakeSounds.RISE.get(), 2.2F, 1.0F);
                playAt(base, SnowDrakeSounds.RISE_CRYSTAL.get(), 1.6F, 1.0F);
                playAt(base, SnowDrakeSounds.RISE_SNOW.get(), 1.4F, 1.0F);
                break;
            }
            double spread = r.kind() == DrakeIceField.Kind.PRISON || r.kind() == DrakeIceField.Kind.RAMPART ? 2.4
                    : r.kind() == DrakeIceField.Kind.PILLAR ? 0.7 : 1.3;
            server.sendParticles(VfxParticleOptions.of(ModParticles.VFX_DUST, 0x9DB8CC, 1.0F), base.x,
                    base.y + 0.12, base.z, 10, spread, 0.06, spread, 0.025);
            server.sendParticles(VfxParticleOptions.of(ModParticles.VFX_GRAIN, 0xEEF7FA, 1.0F), base.x,
                    base.y + 0.4, base.z, 10, spread * 0.9, 0.3, spread * 0.9, 0.08);
            laterCues.add(new Cue(now + 12, base.add(0.0, 1.0, 0.0), SnowDrakeSounds.SETTLE.get(), 1.2F));
        }
        Iterator<Cue> it2 = laterCues.iterator();
        while (it2.hasNext()) {
            Cue cue = it2.next();
            if (now < cue.tick()) {
                continue;
            }
            it2.remove();
            playAt(cue.at(), cue.sound(), cue.volume(), 1.0F);
        }
    }

    private void wallStrike(Rising r) {
        DrakeIceBox box = DrakeIceField.box(DrakeIceField.Kind.WALL, r.anchor(), r.axis(),
                DrakeIceField.axisYaw(r.axis()));
        Vec3 base = Vec3.atBottomCenterOf(r.anchor());
        Vec3 n = box.across();
        double side = base.subtract(Vec3.atBottomCenterOf(r.origin())).dot(n) >= 0.0 ? 1.0 : -1.0;
        boolean struck = false;
        for (LivingEntity victim : level().getEntitiesOfClass(LivingEntity.class,
                box.bounds().inflate(0.3, 0.0, 0.3),
                e -> e != this && e.isAlive() && !e.isSpectator() && !(e instanceof SnowDrakeEntity))) {
            double[] l = box.local(victim.position());
            if (Math.abs(l[0]) > box.halfLength() + 0.3 || Math.abs(l[2]) > box.halfThick() + 0.3) {
                continue;
            }
            struck = true;
            if (victim instanceof Player p && p.isCreative()) {
                continue;
            }
            victim.invulnerableTime = 0;
            damage(victim, 1.0F, n.scale(side * WALL_RISE_THROW), WALL_RISE_LIFT);
        }
        if (struck) {
            playAt(base.add(0.0, 1.0, 0.0), SnowDrakeSounds.PILLAR_LAUNCH.get(), 2.0F, 0.9F);
        }
    }

    private void launchOff(Rising r, Vec3 base) {
        AABB column = new AABB(r.anchor()).expandTowards(0.0, 2.0, 0.0).inflate(0.3, 0.0, 0.3);
        Vec3 away = base.subtract(r.from()).multiply(1.0, 0.0, 1.0);
        away = away.lengthSqr() < 1.0E-6 ? Vec3.ZERO : away.normalize();
        boolean launched = false;
        for (LivingEntity victim : level().getEntitiesOfClass(LivingEntity.class, column,
                e -> e != this && e.isAlive() && !e.isSpectator() && !(e instanceof SnowDrakeEntity))) {
            launched = true;
            if (victim instanceof Player p && p.isCreative()) {
                continue;
            }
            float amount = attackDamage() * 0.9F;
            if (victim.hurt(damageSources().mobAttack(this), amount)) {
                double keep = Math.max(0.0, 1.0 - victim.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
                victim.setDeltaMovement(away.x * 0.35 * keep, 0.8, away.z * 0.35 * keep);
                victim.hasImpulse = true;
                victim.hurtMarked = true;
            }
        }
        if (launched) {
            playAt(base.add(0.0, 1.0, 0.0), SnowDrakeSounds.PILLAR_LAUNCH.get(), 2.0F, 1.0F);
        }
    }

    private void senseCover(LivingEntity target) {
        DrakeIceField field = DrakeIceField.get((ServerLevel) level());
        Vec3 chest = chest(target);
        DrakeIceField.Formation wall = field.firstOnSegment(getUUID(), getEyePosition(), chest, 0L);
        boolean hidden = (wall != null && wall.kind != DrakeIceField.Kind.PRISON)
                || distanceTo(target) < 24.0F && !hasLineOfSight(target);
        coverScore = hidden ? Math.min(120.0F, coverScore + 1.0F) : Math.max(0.0F, coverScore - 0.5F);
        if (wall != null && wall.kind != DrakeIceField.Kind.PRISON && wall.centre().distanceTo(chest) <= 12.0) {
            coverLostTicks = 0;
            hiddenDistance = wall.centre().distanceTo(chest);
            hiddenKind = wall.kind;
            if (wall.id == hiddenFormation) {
                hiddenTicks++;
            } else {
                hiddenFormation = wall.id;
                hiddenTicks = 1;
            }
            return;
        }
        hiddenTicks = 0;
        hiddenFormation = 0L;
        coverLostTicks++;
    }

    private boolean answerCover(LivingEntity target) {
        if (breathCooldown == 0) {
            DrakeIceField.Formation cover = coverToGust(target);
            if (cover != null) {
                return startGust(target, cover, "the cover it hides behind");
            }
        }
        SnowDrakeTactics.Local local = SnowDrakeTactics.local(target.getX() - getX(), target.getZ() - getZ(),
                getYRot());
        if (choosePounce(target, local, hasLineOfSight(target), "the cover it hides behind")) {
            return true;
        }
        if (ploughCooldown == 0 && choosePlough(target, local, hasLineOfSight(target))) {
            return true;
        }
        if ((hiddenKind == DrakeIceField.Kind.WALL || hiddenKind == DrakeIceField.Kind.RAMPART) && slamCooldown == 0
                && beginSlam(hiddenFormation, "the cover it hides behind")) {
            return tickSlamApproach(target);
        }
        if (hiddenKind == DrakeIceField.Kind.WALL && hiddenDistance <= 8.5 && beginSmash()) {
            return tickSmashApproach(target);
        }
        if (shoveCooldown == 0 && beginShove(target, true)) {
            return true;
        }
        return false;
    }

    @Nullable
    private DrakeIceField.Formation coverToGust(LivingEntity target) {
        DrakeIceField field = DrakeIceField.get((ServerLevel) level());
        Vec3 eye = getEyePosition();
        Vec3 chest = chest(target);
        DrakeIceField.Formation cover = field.firstOnSegment(getUUID(), eye, chest, 0L);
        if (cover != null && cover.kind != DrakeIceField.Kind.PRISON && cover.chillStage == 0) {
            Vec3 face = cover.box().entry(eye, chest);
            if (face.distanceTo(eye) > 10.5) {
                return null;
            }
            Vec3 before = face.subtract(chest.subtract(eye).normalize().scale(0.1));
            return unobstructed(eye, before) ? cover : null;
        }
        return null;
    }

    private boolean startGust(LivingEntity target, @Nullable DrakeIceField.Formation at, String why) {
        SnowDrakeAiLog.event(this, "plan", SnowDrakeAction.FROST_BREATH, target, "gust: " + why);
        if (at == null) {
            startBreath(BreathAim.DIRECT, 0L, target);
        } else {
            startBreath(at.kind == DrakeIceField.Kind.PRISON ? BreathAim.PRISON : BreathAim.FORMATION, at.id, target);
        }
        return true;
    }

    private boolean beginSmash() {
        boolean ok = beginSmashPlan();
        if (ok) {
            SnowDrakeAiLog.event(this, "plan", SnowDrakeAction.ICE_SMASH_L, getTarget(),
                    "approach to the wall it hides behind");
        }
        return ok;
    }

    private boolean beginSmashPlan() {
        if (!SnowDrakeMotion.has("ice_smash_L") || approachBan > 0 || erratic > 4.0) {
            return false;
        }
        DrakeIceField.Formation wall = DrakeIceField.get((ServerLevel) level()).formation(hiddenFormation);
        if (wall == null || !wall.standing() || wall.expiresAt() - level().getGameTime() < 90L) {
            return false;
        }
        smashFormation = wall.id;
        smashStage = 0;
        smashTries = 0;
        smashTicks = 0;
        coverLostTicks = 0;
        DrakeIceField.get((ServerLevel) level()).extend(getUUID(), wall.id, level().getGameTime() + 320L);
        return true;
    }

    void abandonShove() {
        if (shoveFormation == 0L) {
            return;
        }
        if (shoveStage < 4) {
            SnowDrakeAiLog.event(this, "abandon", SnowDrakeAction.SHOVE_L, getTarget(),
                    "stage " + shoveStage + ", " + shoveTicks + " ticks");
        }
        if (shoveStage < 4 && ++shoveFails >= 2) {
            banApproaches("the shove failed twice");
        }
        ((DrakeMoveControl) moveControl).stopCreep();
        shoveFormation = 0L;
        shoveStage = 0;
        shoveTries = 0;
        shoveTicks = 0;
        attackCooldown = Math.max(attackCooldown, 20);
    }

    void abandonSmash() {
        ((DrakeMoveControl) moveControl).stopCreep();
        if (smashFormation == 0L) {
            return;
        }
        if (getAction() != SnowDrakeAction.ICE_SMASH_L) {
            SnowDrakeAiLog.event(this, "abandon", SnowDrakeAction.ICE_SMASH_L, getTarget(),
                    "stage " + smashStage + ", " + smashTicks + " ticks");
            if (++smashFails >= 2) {
                banApproaches("the smash approach failed twice");
            }
        }
        smashFormation = 0L;
        smashStage = 0;
        smashTries = 0;
        smashTicks = 0;
        hiddenTicks = 0;
        attackCooldown = Math.max(attackCooldown, 20);
    }

    private static double[] smashTarget() {
        double[] w = SnowDrakeMotion.clip("ice_smash_L").wallTarget();
        return w == null ? new double[] { 3.4, 2.2 } : new double[] { w[0] - 0.1, w[1] + 0.1 };
    }

    private static float smashAim() {
        double[] w = smashTarget();
        return (float) Math.toDegrees(Math.atan2(w[1], w[0]));
    }

    private boolean tickSmashApproach(LivingEntity target) {
        DrakeIceField.Formation wall = DrakeIceField.get((ServerLevel) level()).formation(smashFormation);
        DrakeMoveControl move = (DrakeMoveControl) moveControl;
        if (wall == null || !wall.standing() || ++smashTicks > 260 || coverLostTicks > 30) {
            move.stopCreep();
            abandonSmash();
            return false;
        }
        Vec3 base = wall.base();
        Vec3 normal = wall.axis == Direction.Axis.X ? new Vec3(0.0, 0.0, 1.0) : new Vec3(1.0, 0.0, 0.0);
        Vec3 through = target.position().subtract(base).dot(normal) >= 0.0 ? normal : normal.scale(-1.0);
        float yaw = SnowDrakeTactics.yawToward(through.x, through.z);
        double[] at = smashTarget();
        Vec3 stand = base.subtract(SnowDrakeTactics.offset(yaw, at[0], at[1]));
        Vec3 before = stand.subtract(SnowDrakeTactics.offset(yaw, 2.5, 0.0));
        getLookControl().setLookAt(base.x, base.y + 1.2, base.z, 6.0F, 20.0F);
        double toStand = Math.hypot(stand.x - getX(), stand.z - getZ());
        switch (smashStage) {
        case 0 -> {
            SnowDrakeTactics.Local local = SnowDrakeTactics.local(stand.x - getX(), stand.z - getZ(), yaw);
            boolean lined = local.forward() > 0.4 && local.forward() < 3.0 && Math.abs(local.right()) < 0.5;
            if (!lined && !(Math.hypot(before.x - getX(), before.z - getZ()) < 0.7)) {
                setMode(Mode.APPROACH);
                walkTo(before);
            } else {
                smashStage = 1;
            }
            return true;
        }
        case 1 -> {
            standStill();
            setMode(Mode.HOLD);
            float face = SnowDrakeTactics.yawToward(stand.x - getX(), stand.z - getZ());
            float turn = SnowDrakeTactics.wrap(face - getYRot());
            if (toStand > 0.15 && Math.abs(turn) > 3.0F && smashTries < 3) {
                smashTries++;
                turnGoal = face;
                start(turn > 0.0F ? SnowDrakeAction.TURN_LOOP_L : SnowDrakeAction.TURN_LOOP_R);
            } else {
                smashStage = 2;
                move.creep(stand);
            }
            return true;
        }
        case 2 -> {
            getNavigation().stop();
            if (!move.creepDone()) {
                move.creep(stand);
            } else {
                move.stopCreep();
                smashStage = 3;
                smashTries = 0;
            }
            return true;
        }
        default -> {
            standStill();
            setMode(Mode.HOLD);
            float turn = SnowDrakeTactics.wrap(yaw - getYRot());
            if (Math.abs(turn) > 4.0F && smashTries < 2) {
                smashTries++;
                turnGoal = yaw;
                start(turn > 0.0F ? SnowDrakeAction.TURN_LOOP_L : SnowDrakeAction.TURN_LOOP_R);
            } else {
                hiddenTicks = 0;
                lastAttack = SnowDrakeAction.ICE_SMASH_L;
                start(SnowDrakeAction.ICE_SMASH_L);
                terrainAim = base;
            }
            return true;
        }
        }
    }

    private void walkTo(Vec3 goal) {
        wantRun = false;
        if (getAction() != SnowDrakeAction.LOCOMOTION) return;
        pathAge++;
        boolean replan = pathTarget == null
                || goal.distanceToSqr(pathTarget) > 1.0
                || pathAge > 40
                || (!direct && getNavigation().isDone());
        if (replan) {
            pathTarget = goal;
            pathAge = 0;
            Path path = getNavigation().createPath(goal.x, goal.y, goal.z, 0);
            direct = path == null || !getNavigation().moveTo(path, 1.0);
            if (direct) getNavigation().stop();
            else if (!path.isDone()) {
                Vec3 next = path.getNextEntityPos(this);
                getMoveControl().setWantedPosition(next.x, next.y, next.z, 1.0);
            }
        }
        if (direct || getNavigation().isDone())
            getMoveControl().setWantedPosition(goal.x, goal.y, goal.z, 1.0);
    }

    /**
     * Breathes into the prison holding the target, turning to face it first. Returns true while
     * the follow-up uses this tick.
     */
    private boolean tickPrisonFollowUp(LivingEntity target) {
        DrakeIceField.Formation prison = DrakeIceField.get((ServerLevel) level()).formation(prisonId);
        if (prison != null && prison.standing()) {
            // The target is no longer inside the prison.
            if (!prison.interior().inflate(0.3).intersects(target.getBoundingBox())) {
                prisonFollowUp = false;
                return false;
            }
            Vec3 c = prison.base();
            SnowDrakeTactics.Local local = SnowDrakeTactics.local(c.x - getX(), c.z - getZ(), getYRot());
            if (Math.abs(local.angle()) > 70.0) {
                standStill();
                startTurn(local.angle() > 0.0);
                return true;
            }
            prisonFollowUp = false;
            standStill();
            startBreath(BreathAim.PRISON, prison.id, target);
            return true;
        }
        // Wait up to 40 ticks for the prison to stand.
        if (prison == null || ++prisonWait > 40) prisonFollowUp = false;
        return prison != null;
    }

    /**
     * Starts the frost breath, aimed at the target directly, at a formation or at a prison.
     */
    private void startBreath(BreathAim aim, long formation, LivingEntity target) {
        lastAttack = SnowDrakeAction.FROST_BREATH;
        start(SnowDrakeAction.FROST_BREATH);
        breathAim = aim;
        breathFormation = formation;
        breathYaw = getYHeadRot();
        breath.reset();
        terrainAim = aim == BreathAim.DIRECT ? null : breathAimPoint(target);
        breathCooldown = enraged ? 220 : 280;
    }

    /** When the beam starts, from dedicated cues when the authored breath has them. */
    private static int breathStart(SnowDrakeMotion.Clip clip) {
        int v = clip.phaseStart("beam", -1);
        return v >= 0 ? v : clip.phaseStart("effect", 30);
    }

    /** When the beam stops, from dedicated cues when the breath has them, else at most 40 ticks after it starts. */
    private static int breathEnd(SnowDrakeMotion.Clip clip) {
        int v = clip.phaseEnd("beam", -1);
        return v >= 0 ? v : Math.min(clip.length() - 4, breathStart(clip) + 40);
    }

    /** Where the current breath aims: a point on the targeted formation, else the target's chest. */
    private Vec3 breathAimPoint(LivingEntity target) {
        DrakeIceField field = DrakeIceField.get((ServerLevel) level());
        if (breathAim != BreathAim.DIRECT) {
            DrakeIceField.Formation f = field.formation(breathFormation);
            if (f != null) return breathAim == BreathAim.PRISON
                    ? f.base().add(0, 1.0, 0)
                    : f.base().add(0, Math.min(1.6, f.box().height() * 0.5), 0);
        }
        return target == null ? null : chest(target);
    }

    /** Keeps the head and the aimed beam pointing at the same place. */
    private void aimBreath(SnowDrakeMotion.Clip clip, int t, LivingEntity target) {
        Vec3 aim = breathAimPoint(target);
        if (aim == null) return;
        if (t < breathStart(clip)) {
            getLookControl().setLookAt(aim.x, aim.y, aim.z, 6.0F, 30.0F);
            breathYaw = getYHeadRot();
            return;
        }
        // Turn the beam toward the aim by at most 1.6 degrees a tick, within 50 degrees of the body.
        float want = SnowDrakeTactics.yawToward(aim.x - getX(), aim.z - getZ());
        float rel = Math.clamp(SnowDrakeTactics.wrap(want - getYRot()), -BREATH_NECK, BREATH_NECK);
        float cur = Math.clamp(SnowDrakeTactics.wrap(breathYaw - getYRot()), -BREATH_NECK, BREATH_NECK);
        cur += Math.clamp(rel - cur, -1.6F, 1.6F);
        breathYaw = getYRot() + cur;
        Vec3 along = getEyePosition().add(SnowDrakeTactics.offset(breathYaw, 8.0, 0));
        getLookControl().setLookAt(along.x, along.y, along.z, 360.0F, 90.0F);
        setYHeadRot(breathYaw);
    }

    /** Where the breath leaves the mouth on this frame. */
    private Vec3 mouth(SnowDrakeMotion.Clip clip, int t) {
        double[] m = clip.track("mouth", t);
        double[] weighted = clip.track("yaw_pivot", t);
        double[] neck = clip.point("neck_pivot");
        float off = SnowDrakeTactics.wrap(breathYaw - getYRot());
        // Rotate the mouth about the "yaw_pivot" track, or the neck pivot when the clip lacks it,
        // by the breath's offset from the body.
        double[] pivot = weighted != null ? weighted
                : neck == null ? null : new double[]{neck[1], neck[2], neck[3]};
        if (m != null && pivot != null) {
            double a = Math.toRadians(off);
            double df = m[0] - pivot[0];
            double dr = m[1] - pivot[1];
            double f = df * Math.cos(a) - dr * Math.sin(a);
            double r = df * Math.sin(a) + dr * Math.cos(a);
            return clipPoint(clip, t, pivot[0] + f, pivot[1] + r, m[2]);
        }
        double[] parts = clip.partsAt(Math.max(0, t));
        Vec3 head = parts == null ? getEyePosition() : clipPoint(clip, t, parts[0], parts[1], parts[2]);
        return head.add(SnowDrakeTactics.offset(breathYaw, 0.9, 0)).add(0, -0.25, 0);
    }

    /** Runs the breath: the inhale at the start, the beam between its cues, and its end right after. */
    private void tickBreath(SnowDrakeMotion.Clip clip, int t, LivingEntity target) {
        ServerLevel server = (ServerLevel) level();
        long now = server.getGameTime();
        int from = breathStart(clip);
        int to = breathEnd(clip);
        Vec3 mouth = mouth(clip, t);
        if (t == 0) {
            playAt(mouth, SnowDrakeSounds.BREATH_INHALE.get(), 2.2f, 1.0f);
            DrakeBreathPayload.sendNear(server, mouth, DrakeBreathPayload.quiet(getId(), 0, now, mouth));
        }
        if (t < from || t > to) {
            // Ends the breath on the tick after the beam.
            if (t == to + 1 && breath.last() != null) breath.end(server, mouth, now);
            return;
        }
        Vec3 aim = breathAimPoint(target);
        double[] dir = clip.track("mouth_dir", t);
        float head = dir == null ? -8F
                : (float) Math.toDegrees(Math.atan2(dir[2], Math.hypot(dir[0], dir[1])));
        float want = aim == null ? head : (float) Math.toDegrees(Math.atan2(
                aim.y - mouth.y, Math.hypot(aim.x - mouth.x, aim.z - mouth.z)));
        float pitch = Math.clamp(want, head - 10F, head + 10F);
        boolean strikes = t >= clip.phaseEnd("thrust", from);
        SnowDrakeBreath.Gust gust = breath.tick(
                server, mouth, breathYaw, pitch, now, t == from, strikes);

        // The start sounds once, then the beam rumble and the frost hiss every 8 ticks, offset
        // from each other.
        if (t == from) {
            playAt(mouth, SnowDrakeSounds.BREATH_START.get(), 2.6f, 1.0f);
            level().playSound(null, mouth.x, mouth.y, mouth.z,
                    SnowDrakeSounds.VOICE_BREATH.get(), SoundSource.HOSTILE, 2.6f, 1.0f);
        }
        if ((t - from) % 8 == 0) playAt(gust.mid(), SnowDrakeSounds.BREATH_BEAM.get(), 2.0f, 1.0f);
        if (!gust.touches().isEmpty() && (t - from) % 8 == 4)
            playAt(gust.touches().getFirst(), SnowDrakeSounds.BREATH_FROST.get(), 1.6f, 1.0f);
    }

    // ---- shove ----

    /**
     * Where the shove's paw lands relative to the body, from the authored clip when there is one.
     */
    private static double[] shoveTarget(DrakeIceField.Kind kind) {
        SnowDrakeAction action = SnowDrakeAction.SHOVE_L;
        double[] t = action.authored()
                ? action.clip().targets().get(kind == DrakeIceField.Kind.PILLAR
                ? "pillar_target" : "wall_target")
                : null;
        if (t != null) return new double[]{t[0], t[1] + 0.15};
        return kind == DrakeIceField.Kind.PILLAR
                ? new double[]{1.0, 2.55} : new double[]{0.8, 2.55};
    }

    /** The horizontal direction that pushes the formation toward the target; walls only along their normal. */
    private static Vec3 pushToward(DrakeIceField.Formation f, Vec3 target) {
        Vec3 rel = target.subtract(f.base()).multiply(1, 0, 1);
        if (f.kind == DrakeIceField.Kind.WALL) {
            Vec3 n = f.axis == Direction.Axis.X ? new Vec3(0, 0, 1) : new Vec3(1, 0, 0);
            return rel.dot(n) >= 0 ? n : n.scale(-1);
        }
        return rel.lengthSqr() < 1.0e-6 ? Vec3.ZERO : rel.normalize();
    }

    /** The body yaw for a shove along {@code push}, a quarter turn from the push direction. */
    private static float shoveYaw(Vec3 push) {
        return SnowDrakeTactics.yawToward(push.z, -push.x);
    }

    /** Where the body must stand for the foot to land on the formation's target. */
    private Vec3 shoveStand(DrakeIceField.Formation f, Vec3 push) {
        double[] at = shoveTarget(f.kind);
        return f.base().subtract(SnowDrakeTactics.offset(shoveYaw(push), at[0], at[1]));
    }

    /**
     * Picks the nearest standing formation in line with the target to shove toward it, and plans
     * the approach. With {@code coverOnly} only the cover the drake hides behind counts.
     */
    private boolean beginShove(LivingEntity target, boolean coverOnly) {
        if (approachBan > 0 || erratic > 4) return false;
        DrakeIceField field = DrakeIceField.get((ServerLevel) level());
        List<DrakeIceField.Formation> candidates = new ArrayList<>();
        if (coverOnly) {
            DrakeIceField.Formation f = field.formation(hiddenFormation);
            if (f != null) candidates.add(f);
        } else {
            candidates.addAll(field.formations(getUUID()));
        }
        DrakeIceField.Formation best = null;
        Vec3 bestPush = null;
        double bestDistance = Double.MAX_VALUE;
        for (DrakeIceField.Formation f : candidates) {
            // Prisons and ramparts are never shoved, nor formations about to expire.
            if (f.kind == DrakeIceField.Kind.PRISON || f.kind == DrakeIceField.Kind.RAMPART || !f.standing()
                    || f.expiresAt() - level().getGameTime() < 120) continue;
            Vec3 push = pushToward(f, target.position());
            if (push.lengthSqr() < 0.5) continue;
            // The target must stand ahead of the formation along the push, neither too near nor
            // too far, and close to its line.
            Vec3 rel = target.position().subtract(f.base()).multiply(1, 0, 1);
            double along = rel.dot(push);
            double aside = Math.abs(rel.x * push.z - rel.z * push.x);
            if (along < 3.0 || along > 10.0
                    || aside > (f.kind == DrakeIceField.Kind.WALL ? 2.4 : 1.2)) continue;
            Vec3 stand = shoveStand(f, push);
            if (groundAt(stand) == null) continue;
            // Skip stand spots where the body would overlap cells of the drake's occupying formations.
            AABB body = getBoundingBox().move(stand.subtract(position())).deflate(0.05);
            boolean blocked = false;
            for (DrakeIceField.Formation other : field.occupying(getUUID()))
                for (BlockPos cell : other.cells()) {
                    if (new AABB(cell).intersects(body)) {
                        blocked = true;
                        break;
                    }
                }
            if (blocked) continue;
            double distance = stand.distanceTo(position());
            // Nearest stand spot within 16 blocks; while choosing a ranged option it must also be
            // reachable, turns included, within 110 ticks.
            if (distance > 16.0 || distance >= bestDistance) continue;
            if (choosingRangedCandidate) {
                float travelYaw = SnowDrakeTactics.yawToward(stand.x - getX(), stand.z - getZ());
                double approachTicks = distance / (DrakeMoveControl.WALK * DrakeFrostFog.speedMultiplier(this))
                        + Math.abs(SnowDrakeTactics.wrap(travelYaw - getYRot())) / 3.0F
                        + Math.abs(SnowDrakeTactics.wrap(shoveYaw(push) - travelYaw)) / 1.875
                        + 8;
                if (approachTicks > 110) continue;
            }
            best = f;
            bestPush = push;
            bestDistance = distance;
        }
        if (best == null) return false;
        shoveFormation = best.id;
        SnowDrakeAiLog.event(this, "plan", SnowDrakeAction.SHOVE_L, target,
                coverOnly ? "the cover it hides behind" : "a formation in line");
        shovePush = bestPush;
        shoveTries = 0;
        shoveTicks = 0;
        shoveStage = 0;
        field.extend(getUUID(), best.id, level().getGameTime() + 320);
        return true;
    }

    /**
     * Walks and turns into shoving position, then starts the shove. Returns false when the plan
     * is abandoned.
     */
    private boolean tickShoveApproach(LivingEntity target) {
        DrakeIceField.Formation f = DrakeIceField.get((ServerLevel) level()).formation(shoveFormation);
        DrakeMoveControl move = (DrakeMoveControl) moveControl;
        boolean lost = f == null || !f.standing();
        if (lost || ++shoveTicks > 260) {
            abandonShove();
            return false;
        }
        // Give up when the target has left the push line.
        Vec3 rel = target.position().subtract(f.base()).multiply(1, 0, 1);
        double along = rel.dot(shovePush);
        double aside = Math.abs(rel.x * shovePush.z - rel.z * shovePush.x);
        if (along < 2.0 || along > 12.0 || aside > 2.5) {
            abandonShove();
            return false;
        }
        float yaw = shoveYaw(shovePush);
        Vec3 stand = shoveStand(f, shovePush);
        Vec3 before = stand.subtract(SnowDrakeTactics.offset(yaw, 2.5, 0));
        Vec3 c = f.centre();
        getLookControl().setLookAt(c.x, c.y, c.z, 6.0F, 20.0F);
        double toStand = Math.hypot(stand.x - getX(), stand.z - getZ());
        switch (shoveStage) {
            case 0 -> {
                // Walk to a point 2.5 short of the stand spot until lined up behind it.
                SnowDrakeTactics.Local local = SnowDrakeTactics.local(
                        stand.x - getX(), stand.z - getZ(), yaw);
                boolean lined = local.forward() > 0.4 && local.forward() < 3.0
                        && Math.abs(local.right()) < 0.5;
                if (lined || Math.hypot(before.x - getX(), before.z - getZ()) < 0.7) {
                    shoveStage = 1;
                } else {
                    setMode(Mode.APPROACH);
                    walkTo(before);
                }
                return true;
            }
            case 1 -> {
                // Turn in place toward the stand spot, at most three times, then creep onto it.
                standStill();
                setMode(Mode.HOLD);
                float face = SnowDrakeTactics.yawToward(stand.x - getX(), stand.z - getZ());
                float turn = SnowDrakeTactics.wrap(face - getYRot());
                if (toStand > 0.15 && Math.abs(turn) > 3.0 && shoveTries < 3) {
                    shoveTries++;
                    turnGoal = face;
                    start(turn > 0 ? SnowDrakeAction.TURN_LOOP_L : SnowDrakeAction.TURN_LOOP_R);
                    return true;
                }
                shoveStage = 2;
                move.creep(stand);
                return true;
            }
            case 2 -> {
                getNavigation().stop();
                if (!move.creepDone()) {
                    move.creep(stand);
                    return true;
                }
                move.stopCreep();
                shoveStage = 3;
                shoveTries = 0;
                return true;
            }
            default -> {
                // Turn to the shove yaw once more in case the creep left us skewed, then shove.
                standStill();
                setMode(Mode.HOLD);
                float turn = SnowDrakeTactics.wrap(yaw - getYRot());
                if (Math.abs(turn) > 4.0 && shoveTries < 2) {
                    shoveTries++;
                    turnGoal = yaw;
                    start(turn > 0 ? SnowDrakeAction.TURN_LOOP_L : SnowDrakeAction.TURN_LOOP_R);
                    return true;
                }
                hiddenTicks = 0;
                lastAttack = SnowDrakeAction.SHOVE_L;
                long keep = shoveFormation;
                start(SnowDrakeAction.SHOVE_L);
                shoveFormation = keep;
                shoveStage = 4;
                shoveFails = 0;
                shoveCooldown = enraged ? 200 : 240;
                return true;
            }
        }
    }

    /**
     * The shove itself: during the contact frames, slides the formation once the paw touches it,
     * and drops the plan after the last contact frame either way.
     */
    private void tickShove(SnowDrakeMotion.Clip clip, int t) {
        if (shoveFormation == 0) return;
        double[] push = clip.push();
        int contact = push != null ? (int) push[0]
                : clip.hits().isEmpty() ? 14 : clip.hits().get(0).contact();
        if (t < contact) return;
        ServerLevel server = (ServerLevel) level();
        DrakeIceField.Formation f = DrakeIceField.get(server).formation(shoveFormation);
        if (f == null || t > contact + 4) {
            shoveFormation = 0;
            shoveStage = 0;
            return;
        }
        // Where the paw is this tick.
        Vec3 at = push != null ? clipPoint(clip, t, push[1], push[2], push[3])
                : position().add(SnowDrakeTactics.offset(getYRot(), 0.8, 1.6)).add(0, 1.1, 0);
        // Wait for the paw to touch, up to the last contact frame.
        Vec3 touch = closest(f.volume(), at);
        if (touch.distanceTo(at) > 0.8 && t < contact + 4) return;
        // Push horizontally.
        Vec3 dir = shovePush.lengthSqr() > 0.5 ? shovePush : SnowDrakeTactics.offset(getYRot(), 0, 1);
        dir = new Vec3(dir.x, 0, dir.z).normalize();
        if (DrakeIceSlideEntity.shove(server, this, f, dir, 0.55) != null) {
            mediumSounds(touch);
            playAt(touch, SnowDrakeSounds.SLIDE.get(), 2.0f, 1.0f);
            burst(new Vec3(touch.x, f.base().y, touch.z), 10);
        }
        shoveFormation = 0;
        shoveStage = 0;
    }

    /**
     * The wall smash: warns at the start, then during the contact frames shatters the wall once
     * the claws touch it and throws the pieces down the lane.
     */
    private void tickSmash(SnowDrakeMotion.Clip clip, int t) {
        ServerLevel server = (ServerLevel) level();
        DrakeIceField field = DrakeIceField.get(server);
        DrakeIceField.Formation wall = field.formation(smashFormation);
        int contact = clip.hits().isEmpty() ? 23 : clip.hits().get(0).contact();
        long now = server.getGameTime();
        if (t == 0 && wall != null) {
            // Keep the wall standing until after the slam and warn nearby players.
            field.extend(getUUID(), wall.id, now + contact + 40);
            Vec3 c = wall.centre();
            DrakeIcePayload.sendNear(server, new Vec3(c.x, c.y, c.z), 64,
                    DrakeIcePayload.warn(wall.id, wall.anchor, wall.axis, position(), now + contact));
            playAt(c, SnowDrakeSounds.WARN.get(), 1.8f, 1.0f);
        }
        // Where the paw is this tick.
        SnowDrakeMotion.Hit hit = clip.hits().isEmpty() ? null : clip.hits().get(0);
        SnowDrakeMotion.Sample sample = hit == null ? null : hit.at(t);
        Vec3 paw = sample != null
                ? clipPoint(clip, t, sample.forward(), sample.right(), sample.up())
                : wall != null ? wall.centre()
                : position().add(SnowDrakeTactics.offset(getYRot(), 3.5, 1.5)).add(0, 1.2, 0);
        // The whoosh plays a tick before the strike phase.
        if (t == clip.phaseStart("strike", contact - 3) - 1)
            playAt(paw, SnowDrakeSounds.WHOOSH.get(), 1.8f, 1.0f);
        if (t < contact || t > contact + 5 || smashFormation == 0) return;
        double[] w = clip.wallTarget();
        SnowDrakeMotion.Sample atContact = hit == null ? null : hit.at(contact);
        Vec3 claws = paw;
        if (w != null && sample != null && atContact != null)
            claws = clipPoint(clip, t, w[6] + sample.forward() - atContact.forward(),
                    w[7] + sample.right() - atContact.right(),
                    w[8] + sample.up() - atContact.up());
        // Strike only when the claws touch the wall, or on the last contact frame.
        boolean touching = wall == null
                || closest(wall.volume(), claws).distanceTo(claws) < 0.45;
        if (!touching && t < contact + 5) return;
        if (wall != null && field.shatterFormationNow(
                getUUID(), wall.id, DrakeIceField.Cause.SMASH) != null) {
            Vec3 normal = wall.axis == Direction.Axis.X ? new Vec3(0, 0, 1) : new Vec3(1, 0, 0);
            Vec3 dir = wall.base().subtract(position()).dot(normal) >= 0
                    ? normal : normal.scale(-1);
            sendShatter(wall, claws, dir, 60F, 8F, DrakeIceField.Cause.SMASH);
            shatterSounds(claws, true);
            // Throw the broken pieces down the lane beyond the wall.
            flingPieces(wall.box(), dir, 8.5, 30, 1.2F, wall.id);
        } else {
            Vec3 ground = new Vec3(claws.x, getY(), claws.z);
            mediumSounds(ground);
            burst(ground, 16);
        }
        smashFormation = 0;
    }

    void flingPieces(Vec3 origin, Vec3 direction, double reach, double halfCone,
                                    float damage, long ignore) {
        flingPieces(new DrakeIceBox(origin, 0, 0, 0, 0), direction,
                reach, halfCone, damage, ignore);
    }

    private boolean chooseRanged(LivingEntity target, SnowDrakeTactics.Local local, boolean sight) {
        if (!onGround()) return false;
        EnumSet<SnowDrakeTactics.RangedPlan> ready = EnumSet.noneOf(SnowDrakeTactics.RangedPlan.class);
        if (slamCooldown == 0 && slamWall < 0 && dashClip()) ready.add(SnowDrakeTactics.RangedPlan.DASH);
        if (ploughCooldown == 0) ready.add(SnowDrakeTactics.RangedPlan.PLOUGH);
        if (breathCooldown == 0) ready.add(SnowDrakeTactics.RangedPlan.GUST);
        if (pounceCooldown == 0) ready.add(SnowDrakeTactics.RangedPlan.POUNCE);
        if (combo == Combo.NONE && (volleyCooldown == 0 || bindCooldown == 0
                || barrageCooldown == 0 || hedgeCooldown == 0 || tailFlingCooldown == 0))
            ready.add(SnowDrakeTactics.RangedPlan.COMBO);
        if (iceCooldown == 0 || stampCooldown == 0 || prisonCooldown == 0 || shoveCooldown == 0
                || ringCooldown == 0) ready.add(SnowDrakeTactics.RangedPlan.TERRAIN);
        // Ice is near the target if the drake hides behind some, or any own formation is within 4 blocks of it.
        boolean cover = hiddenFormation != 0;
        boolean nearby = cover;
        if (!nearby) for (DrakeIceField.Formation f : DrakeIceField.get((ServerLevel) level()).formations(getUUID()))
            if (f.box().closest(target.position()).distanceTo(target.position()) <= 4) { nearby = true; break; }
        SnowDrakeTactics.RangedSituation situation = new SnowDrakeTactics.RangedSituation(
                cover, nearby, sight, spikeRingStanding(),
                target.getY() - getY(), jinking() || circlingTicks > 20
                        || coverScore > 25.0F, retreat > 0.05,
                lastAttack, List.copyOf(rangedHistory), random.nextDouble());
        for (SnowDrakeTactics.RangedPlan plan : SnowDrakeTactics.rangedOrder(local, situation, ready)) {
            choosingRangedCandidate = true;
            choosingRangedIce = plan == SnowDrakeTactics.RangedPlan.GUST
                    || plan == SnowDrakeTactics.RangedPlan.COMBO
                    || plan == SnowDrakeTactics.RangedPlan.TERRAIN;
            try {
                boolean chosen = switch (plan) {
            case DASH -> sight || !cover || hiddenKind != DrakeIceField.Kind.WALL
                    && hiddenKind != DrakeIceField.Kind.RAMPART ? chooseDash(target, local, sight)
                    : beginSlam(hiddenFormation, "shoulder through its cover") && tickSlamApproach(target);
            case PLOUGH -> choosePlough(target, local, sight);
            case GUST -> {
                DrakeIceField.Formation mass = cover ? coverToGust(target) : null;
                yield mass != null ? startGust(target, mass, "its cover is in reach")
                        : chooseGust(target, local, sight);
            }
            case POUNCE -> choosePounce(target, local, sight, cover ? "over its cover" : null);
            case COMBO -> chooseCombo(target, local, sight);
            case TERRAIN -> chooseTerrain(target, local, sight);
                };
                if (chosen) {
                    rangedHistory.addFirst(plan);
                    while (rangedHistory.size() > 4) rangedHistory.removeLast();
                    return true;
                }
            } finally {
                choosingRangedIce = false;
                choosingRangedCandidate = false;
            }
        }
        return false;
    }

    /** Queues shrapnel along the flat direction; it lands two ticks later. */
    void flingPieces(DrakeIceBox source, Vec3 direction, double reach,
                     double halfCone, float damage, long ignore) {
        Vec3 flat = new Vec3(direction.x, 0, direction.z);
        if (flat.lengthSqr() < 1.0E-6D && halfCone < 179.0D) return;
        shrapnel.add(new Shrapnel(level().getGameTime() + 2, source,
                flat.normalize(), reach, halfCone, damage, ignore));
    }

    /** Resolves due shrapnel: one hit per victim, blocked by terrain and by other ice. */
    private void tickShrapnel() {
        if (shrapnel.isEmpty()) return;
        long now = level().getGameTime();
        DrakeIceField field = DrakeIceField.get((ServerLevel) level());
        Iterator<Shrapnel> it = shrapnel.iterator();
        while (it.hasNext()) {
            Shrapnel s = it.next();
            if (now < s.tick()) continue;
            it.remove();
            Set<UUID> done = new HashSet<>();
            AABB query = s.source().bounds().inflate(s.reach(), 3.0D, s.reach());
            for (LivingEntity victim : level().getEntitiesOfClass(LivingEntity.class, query,
                    e -> e != this && e.isAlive() && !e.isSpectator() && !(e instanceof SnowDrakeEntity))) {
                DrakeHitGeometry.Contact contact = DrakeHitGeometry.fanContact(s.source(), s.direction(),
                        s.reach(), s.halfCone(), 3.0D, victim.getBoundingBox());
                if (contact == null) continue;
                Vec3 centre = contact.target();
                if (level().clip(new ClipContext(contact.source(), centre, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, this)).getType() != HitResult.Type.MISS
                        || field.firstOnSegment(getUUID(), contact.source(), centre, s.ignore()) != null
                        || !done.add(victim.getUUID())) continue;
                Vec3 push = s.direction().lengthSqr() < 1.0E-6D ? centre.subtract(s.source().centre())
                        .multiply(1.0D, 0.0D, 1.0D).normalize() : s.direction();
                damage(victim, s.damage(), push.scale(0.75D), 0.28D);
                playAt(centre, SnowDrakeSounds.DEBRIS.get(), 1.2F, 1.0F);
            }
        }
    }

    /** Shatters own formations within the radius of a point and loose ice cells; returns how many broke. */
    private int breakIce(Vec3 at, double radius, DrakeIceField.Cause cause, Vec3 direction,
                         float cone, float reach, float shrapnel) {
        DrakeIceField field = DrakeIceField.get((ServerLevel) level());
        int broken = 0;
        for (DrakeIceField.Formation wall : field.formations(getUUID())) {
            if (wall.box().closest(at).distanceTo(at) <= radius
                    && field.shatterFormationNow(getUUID(), wall.id, cause) != null) {
                broken++;
                Vec3 dir = direction.lengthSqr() < 1.0E-6D ? Vec3.ZERO
                        : direction.multiply(1.0D, 0.0D, 1.0D).normalize();
                Vec3 impact = wall.box().closest(at);
                sendShatter(wall, impact, dir, cone, reach, cause);
                shatterSounds(impact, true);
                if (shrapnel > 0.0F) flingPieces(wall.box(), dir, reach, cone * 0.5D, shrapnel, wall.id);
            }
        }
        int cells = field.shatter(getUUID(), at, radius, 4);
        if (cells > 0) playSound(SoundEvents.GLASS_BREAK, 1.6F, 0.6F);
        return broken + cells;
    }

    void sendShatter(DrakeIceField.Formation wall, Vec3 impact, Vec3 direction,
                     float cone, float reach, DrakeIceField.Cause cause) {
        ServerLevel server = (ServerLevel) level();
        boolean radial = direction.lengthSqr() < 1.0E-6D;
        DrakeIcePayload.sendNear(server, new Vec3(impact.x, impact.y, impact.z), 64.0D,
                DrakeIcePayload.shatter(wall.id, wall.kind, wall.anchor, wall.axis,
                        impact, radial ? Vec3.ZERO : direction,
                        radial ? 360.0F : cone, reach, cause.ordinal(), wall.seed,
                        server.getGameTime()).withYaw(wall.yaw));
    }

    /** Medium-sized impact audio. */
    void mediumSounds(Vec3 at) {
        playAt(at, SnowDrakeSounds.IMPACT.get(), 2.4F, 1.0F);
        playAt(at, SnowDrakeSounds.CRACK.get(), 1.8F, 1.0F);
        playAt(at, SnowDrakeSounds.SNOW_BURST.get(), 1.6F, 1.0F);
    }

    /** Shatter audio on top of the impact; a whole break adds the tail sound. */
    void shatterSounds(Vec3 at, boolean whole) {
        mediumSounds(at);
        playAt(at, SnowDrakeSounds.SHATTER.get(), 2.6F, 1.0F);
        playAt(at, SnowDrakeSounds.SHATTER_CERAMIC.get(), 1.8F, 1.0F);
        playAt(at, SnowDrakeSounds.SHATTER_CRYSTAL.get(), 1.8F, 1.0F);
        if (whole) playAt(at, SnowDrakeSounds.SHATTER_TAIL.get(), 2.0F, 1.0F);
    }

    /** Point audio with mild pitch jitter. */
    void playAt(Vec3 at, SoundEvent sound, float volume, float pitch) {
        level().playSound(null, at.x, at.y, at.z, sound, SoundSource.HOSTILE,
                volume, pitch * (0.94F + random.nextFloat() * 0.12F));
    }

    /** Whether the action may still turn toward its target at tick {@code t}. */
    private static boolean tracking(SnowDrakeAction action, SnowDrakeMotion.Clip clip, int t) {
        return switch (action) {
            // Tracks until just before the first contact, or through the tell if there are no hits.
            case BITE, SLAM_L, SLAM_R -> t < (clip.hits().isEmpty() ? tellEnd(clip) : contactTick(clip) - 1);
            case CHARGE_START, ICE_SMASH_L, ICE_STAMP_L -> t < tellEnd(clip);
            case FROST_BREATH -> t < SnowDrakeEntity.breathStart(clip) - 2;
            case PIVOT_BITE_L, PIVOT_BITE_R, PIVOT_CLAW_L, PIVOT_CLAW_R,
                 HIP_CHECK_L, HIP_CHECK_R, TAIL_SWEEP_L, TAIL_SWEEP_R,
                 TAIL_SLAM_L, TAIL_SLAM_R ->
                    // Tracks until four ticks before the first contact.
                t < (clip.hits().isEmpty() ? 6 : clip.hits().getFirst().contact() - 4);
            // Re-aims between the two bites.
            case DOUBLE_BITE -> t < 7 || (t >= 12 && t < 19);
            case POUNCE -> t < clip.phaseStart("air", 14) - 2; // tracks until shortly before the air phase
            case BODY_SLAM_L, BODY_SLAM_R -> clip.phases().containsKey("flight") && t < clip.phaseStart("burst", 10);
            // Tracks only while the next contact is more than four ticks away.
            case MAUL -> nextContact(clip, t) - t > 4;
            case ROAR -> t < 20;
            default -> false;
        };
    }

    /** Tick where the wind-up ends: the end of the tell phase, else the start of the strike phase. */
    private static int tellEnd(SnowDrakeMotion.Clip clip) {
        int tell = clip.phaseEnd("tell", -1);
        return tell >= 0 ? tell : clip.phaseStart("strike", 0);
    }

    private static int phaseEnd(SnowDrakeMotion.Clip clip, String phase) {
        int[] p = clip.phases().get(phase);
        return p == null ? 0 : p[1];
    }

    /** Moves and turns the body by the clip's root motion for one tick. */
    private void carryRoot(SnowDrakeMotion.Clip clip, int t) {
        if (!clip.hasRoot()) return;
        double ts = clip.loop() ? Math.floorMod(t, clip.length()) : (double) t - actionShift();
        if (!clip.loop() && ts >= clip.length()) return; // past the clip's end: no root motion
        double[] a = clip.root(Math.max(0, ts)), b = clip.root(ts + 1);
        double psi = Math.toRadians(a[2]);
        double df = b[0] - a[0], dr = b[1] - a[1];
        if (getAction().bodySlam() && dashScale != 1.0 && ts >= clip.phaseStart("flight", Integer.MAX_VALUE)
                && ts < clip.phaseEnd("flight", -1)) { df *= dashScale; dr *= dashScale; }
        double forward = df * Math.cos(psi) + dr * Math.sin(psi);
        double right   = -df * Math.sin(psi) + dr * Math.cos(psi);
        // Before the clip starts, keep moving forward at the entry speed.
        if (ts < 0) forward += (getAction().ploughEntry() ? SnowDrakeMotion.clip("plough").speedPerTick()
                : DrakeMoveControl.WALK) * (-ts);
        rootMove(SnowDrakeTactics.offset(getYRot(), forward, right));
        setYRot(getYRot() + (float) (b[2] - a[2]));
    }

    /** Applies the clip's root motion between two clip times, across the loop boundary if it is crossed. */
    private void carryRootSpan(SnowDrakeMotion.Clip clip, double from, double to) {
        if (!clip.hasRoot()) return;
        int length = clip.length();
        double a0 = SnowDrakeEntity.wrapTicks(from, length), b0 = SnowDrakeEntity.wrapTicks(to, length);
        double[] a = clip.root(a0), b = clip.root(b0);
        double df, dr, dyaw;
        if (Math.floor(to / length) > Math.floor(from / length)) {
            // Across the boundary: to the clip's end, then from its start.
            double[] end = clip.root(length), start = clip.root(0.0);
            df = end[0] - a[0] + b[0] - start[0]; dr = end[1] - a[1] + b[1] - start[1];
            dyaw = end[2] - a[2] + b[2] - start[2];
        } else {
            df = b[0] - a[0]; dr = b[1] - a[1]; dyaw = b[2] - a[2];
        }
        double psi = Math.toRadians(a[2]);
        double forward = df * Math.cos(psi) + dr * Math.sin(psi);
        double right   = -df * Math.sin(psi) + dr * Math.cos(psi);
        rootMove(SnowDrakeTactics.offset(getYRot(), forward, right));
        setYRot(getYRot() + (float) dyaw);
    }

    /**
     * Turns the body about the centroid of its planted feet, read from the clip's {@code feet}
     * track, limited by the foot slide still allowed.
     */
    private void turnAboutFeet(SnowDrakeMotion.Clip clip, int t, float want) {
        // Pivot bites turn without the foot slide limit.
        boolean whip = getAction() == SnowDrakeAction.PIVOT_BITE_L
                || getAction() == SnowDrakeAction.PIVOT_BITE_R;
        int ts = (int) Math.round(Math.max(0.0D, (double) t - actionShift()));
        double[] row = clip.track("feet", ts);
        if (row == null || row.length < 12) { setYRot(getYRot() + want); return; }
        double cf = 0, cr = 0; int down = 0;
        for (int k = 0; k < 4; k++) { if (row[3 * k + 2] < 0.5) continue; cf += row[3 * k]; cr += row[3 * k + 1]; down++; }
        if (down == 0) { setYRot(getYRot() + want); return; }   // nothing planted: turn freely
        if (!whip && (down == 4 || t < 0)) return;             // all feet planted or clip not started: no turn
        cf /= down; cr /= down;
        // Farthest planted foot from the centroid.
        double reach = 0;
        for (int k = 0; k < 4; k++) if (row[3 * k + 2] >= 0.5)
            reach = Math.max(reach, Math.hypot(row[3 * k] - cf, row[3 * k + 1] - cr));
        float cap = whip ? 360.0F
                : reach > 1.0E-3 ? (float) Math.toDegrees(Math.max(0.0D, 0.25 - footSlide) / reach)
                              : 360.0F;
        float turn = Math.clamp(want, -cap, cap);
        if (Math.abs(turn) < 1.0E-4F) return;
        footSlide += Math.abs(Math.toRadians(turn)) * reach;
        double[] root = clip.root(ts);
        double psi = Math.toRadians(root[2]);
        double df = cf - root[0], dr = cr - root[1];
        double bf = df * Math.cos(psi) + dr * Math.sin(psi); // centroid in the body's own basis
        double br = -df * Math.sin(psi) + dr * Math.cos(psi);
        Vec3 before = SnowDrakeTactics.offset(getYRot(), bf, br);
        Vec3 after = SnowDrakeTactics.offset(getYRot() + turn, bf, br);
        rootMove(before.subtract(after));                   // keeps the centroid in place
        setYRot(getYRot() + turn);
    }

    /** Moves by the given offset, staying on the ground if it was on the ground before. */
    void rootMove(Vec3 by) {
        boolean ground = onGround();
        move(MoverType.SELF, by);
        if (ground) setOnGround(true);
    }

    private static boolean leads(SnowDrakeAction action) {
        return action.pivot() || action == SnowDrakeAction.BITE || action == SnowDrakeAction.DOUBLE_BITE
                || action == SnowDrakeAction.SLAM_L || action == SnowDrakeAction.SLAM_R || action.bodySlam()
                || action.tailAttack() || action == SnowDrakeAction.MAUL;
    }

    /** The first contact tick at or after {@code t}, or {@code t} if there is none. */
    private static int nextContact(SnowDrakeMotion.Clip clip, int t) {
        int next = Integer.MAX_VALUE;
        for (SnowDrakeMotion.Hit hit : clip.hits()) {
            if (hit.contact() >= t && hit.contact() < next) next = hit.contact();
        }
        return next == Integer.MAX_VALUE ? t : next;
    }

    /** Centre (forward, right) of the active hits at a tick and the reach around it, or null if none is active. */
    @Nullable
    private static double[] strikeReach(SnowDrakeMotion.Clip clip, int tick) {
        double f = 0, r = 0; int n = 0;
        for (SnowDrakeMotion.Hit hit : clip.hits()) {
            SnowDrakeMotion.Sample s = hit.at(tick);
            if (s == null) continue;
            f += s.forward(); r += s.right(); n++;
        }
        if (n == 0) return null;
        f /= n; r /= n;
        double reach = 0;
        for (SnowDrakeMotion.Hit hit : clip.hits()) {
            SnowDrakeMotion.Sample s = hit.at(tick);
            if (s != null) reach = Math.max(reach, Math.hypot(s.forward() - f, s.right() - r) + s.radius());
        }
        return new double[]{f, r, reach};
    }

    private static int contactTick(SnowDrakeMotion.Clip clip) {
        return clip.hits().isEmpty() ? -1 : clip.hits().getFirst().contact();
    }

    /** Aim point of a pivot clip: its "aim" point, else the first hit at contact, else straight ahead. */
    private static double[] pivotAim(SnowDrakeMotion.Clip clip) {
        double[] aim = clip.points().get("aim");
        if (aim != null) return new double[]{aim[1], aim[2]};
        SnowDrakeMotion.Hit hit = clip.hits().isEmpty() ? null : clip.hits().getFirst();
        SnowDrakeMotion.Sample s = hit == null ? null : hit.at(hit.contact());
        return s == null ? new double[]{1.0, 0.0} : new double[]{s.forward(), s.right()};
    }

    private Vec3 clipPoint(SnowDrakeMotion.Clip clip, int t, double f, double r, double up) {
        return clipPointAt(clip, clip.loop() ? Math.floorMod(t, clip.length()) : Math.max(0.0, t - actionShift()),
                f, r, up);
    }

    /** World position of the clip's first hit at the given time, or null if there is none. */
    public Vec3 hitPoint(SnowDrakeMotion.Clip clip, double time) {
        if (clip != null && !clip.hits().isEmpty()) {
            SnowDrakeMotion.Sample s = sample(clip.hits().getFirst(), time);
            return s == null ? null : clipPointAt(clip, time, s.forward(), s.right(), s.up());
        }
        return null;
    }

    /** World position of a clip-space point, taken relative to the clip's root at the given time. */
    Vec3 clipPointAt(SnowDrakeMotion.Clip clip, double time, double f, double r, double up) {
        double[] root = clip.root(time);
        double psi = Math.toRadians(root[2]);
        double df = f - root[0], dr = r - root[1];
        double forward = df * Math.cos(psi) + dr * Math.sin(psi);
        double right   = -df * Math.sin(psi) + dr * Math.cos(psi);
        return position().add(SnowDrakeTactics.offset(getYRot(), forward, right)).add(0.0, up, 0.0);
    }

    private void finish(SnowDrakeAction done) {
        if (done.attack() || done.topple() || done == SnowDrakeAction.ROAR || done == SnowDrakeAction.STAGGER) {
            SnowDrakeAiLog.event(this, "done", done, getTarget(), "");
        }
        if (done == SnowDrakeAction.CHARGE_START) {
            chargeTravel = 0.0;
            chargeYaw = getYRot();
            chargedOnce = true;
            start(SnowDrakeAction.CHARGE);
            return;
        }
        if (done == SnowDrakeAction.PLOUGH_START) {
            ploughTravel = 0.0;
            ploughYaw = getYRot();
            ploughNext = null;
            begin(SnowDrakeAction.PLOUGH, 0, 1.0 + actionShift());
            return;
        }
        if (done == SnowDrakeAction.FROST_BREATH && breath.last() != null) {
            breath.end((ServerLevel) level(), getEyePosition(), level().getGameTime());
        }
        if (done.bodySlam()) {
            if (slamWall > 0 && slamWall == ringFront) {
                ringFront = 0;
            }
            slamWall = -1;
        }
        boolean wasDisplay = iceDisplay;
        if (combo != Combo.NONE && continueCombo(done)) {
            decisionTimer = 2;
            return;
        }
        start(SnowDrakeAction.LOCOMOTION);
        iceDisplay = false;
        if (wasDisplay) {
            returningHome = true;
            homeRefacing = false;
        }
        decisionTimer = 2;
        setMode(Mode.HOLD);
        int rest = switch (done) {
            case BITE, SLAM_L, SLAM_R, DOUBLE_BITE, PIVOT_BITE_L, PIVOT_BITE_R -> 8 + random.nextInt(8);
            case ICE_SMASH_L, SHOVE_L -> 12 + random.nextInt(6);
            case ICE_STAMP_L -> 10 + random.nextInt(6);
            case FROST_BREATH -> 12 + random.nextInt(6);
            case PIVOT_CLAW_L, PIVOT_CLAW_R, TAIL_SWEEP_L, TAIL_SWEEP_R -> 8 + random.nextInt(6);
            case HIP_CHECK_L, HIP_CHECK_R -> 8 + random.nextInt(6);
            case TAIL_SLAM_L, TAIL_SLAM_R, MAUL -> 8 + random.nextInt(6);
            case POUNCE -> 6 + random.nextInt(6);
            case BODY_SLAM_L, BODY_SLAM_R -> 12 + random.nextInt(6);
            case ROAR -> 6;
            case ICE_RAISE_L, ICE_RAISE_R, ICE_RAISE -> 14;
            case ICE_RING -> 6;
            case PLOUGH_SLAM_L, PLOUGH_SLAM_R -> 10 + random.nextInt(6);
            case FROST_GUST_END -> 12 + random.nextInt(6);
            case PLOUGH_END -> 16;
            case PLOUGH_DRIFT_L, PLOUGH_DRIFT_R -> 4;
            case CHARGE_END, CHARGE_BLOCKED -> 30;
            case TOPPLE_CRASH -> 10;
            case STAGGER -> 8;
            default -> attackCooldown;
        };
        attackCooldown = rest;
        if (done.attack()) {
            layerCooldown = Math.max(layerCooldown, 14);
        }
        if (done == SnowDrakeAction.CHARGE_END || done == SnowDrakeAction.CHARGE_BLOCKED
                || done == SnowDrakeAction.TOPPLE_CRASH) {
            chargeCooldown = Math.max(chargeCooldown, 260 + random.nextInt(120));
        }
        if (getAction() == SnowDrakeAction.STAGGER) {
            attackCooldown = Math.max(attackCooldown, 10);
        }
    }

    private void tickTurnLoop(SnowDrakeAction action, LivingEntity target) {
        int elapsed = actionAge() - getEntityData().get(LEAD);
        boolean left = action == SnowDrakeAction.TURN_LOOP_L;
        double per = turnRate();
        int length = action.clip().length();
        if (elapsed < 0) {
            yBodyRot = getYRot();
            return;
        }
        float before = getYRot();
        carryRootSpan(action.clip(), elapsed * per, (elapsed + 1) * per);
        yBodyRot = getYRot();
        if (pendingRoar && target != null && elapsed >= 20) {
            pendingRoar = false;
            roarCooldown = 400;
            roaredThisFight = true;
            start(SnowDrakeAction.ROAR);
            return;
        }
        boolean repositioning = mode == Mode.STEP_AWAY && !Float.isNaN(turnGoal);
        if (target != null && (Float.isNaN(turnGoal) || repositioning) && !pendingRoar && layerAge(0) < 0
                && elapsed >= 4 && elapsed % 4 == 0) {
            SnowDrakeTactics.Local read = SnowDrakeTactics.local(target.getX() - getX(), target.getZ() - getZ(), getYRot());
            if (attackCooldown == 0
                    && (chooseElevatedIce(target, read, hasLineOfSight(target))
                    || chooseMelee(target, read, hasLineOfSight(target)))) {
                if (repositioning) {
                    turnGoal = Float.NaN;
                    setMode(Mode.HOLD);
                }
                return;
            }
            if (!repositioning && windowWait < WINDOW_WAIT && windowComing(target)) {
                turnStreak++;
                SnowDrakeAiLog.event(this, "turned", action, target, String.format(Locale.ROOT,
                        "%d ticks, waits: it is coming into reach at %.0f deg", elapsed, read.angle()));
                start(SnowDrakeAction.LOCOMOTION);
                decisionTimer = 0;
                setMode(Mode.HOLD);
                return;
            }
        }
        if (target != null && Float.isNaN(turnGoal) && !pendingRoar && rearPressureTicks >= 12
                && attackCooldown == 0 && layerAge(0) < 0
                && Math.floor((elapsed + 1) * per / length) > Math.floor(elapsed * per / length)) {
            SnowDrakeTactics.Local read = SnowDrakeTactics.local(target.getX() - getX(), target.getZ() - getZ(), getYRot());
            if (SnowDrakeTactics.inTailBand(read) && Math.abs(read.right()) <= 6.2 && hasLineOfSight(target)) {
                rearPressureTicks = 0;
                lastAttack = read.right() >= 0.0 ? SnowDrakeAction.TAIL_SWEEP_L : SnowDrakeAction.TAIL_SWEEP_R;
                start(lastAttack);
                return;
            }
        }
        if (target != null && Float.isNaN(turnGoal) && !pendingRoar && attackCooldown == 0 && layerAge(0) < 0
                && elapsed >= 10 && elapsed % 8 == 0) {
            SnowDrakeTactics.Local read = SnowDrakeTactics.local(target.getX() - getX(), target.getZ() - getZ(), getYRot());
            if (chooseCombo(target, read, hasLineOfSight(target))) {
                return;
            }
        }
        float turned = Math.abs(SnowDrakeTactics.wrap(getYRot() - before));
        double remaining;
        if (!Float.isNaN(turnGoal)) {
            remaining = SnowDrakeTactics.wrap(turnGoal - getYRot());
        } else if (target != null) {
            Vec3 ahead = predict(target, 6);
            remaining = SnowDrakeTactics.local(ahead.x - getX(), ahead.z - getZ(), getYRot()).angle();
        } else {
            remaining = 0.0;
        }
        double overshoot = Float.isNaN(turnGoal) && target != null && attackCooldown == 0 && distanceTo(target) <= 7.5
                ? 15.0 : 3.0;
        boolean passed = left ? remaining < overshoot : remaining > -overshoot;
        if (passed || Math.abs(remaining) <= turned || elapsed > 240) {
            boolean repositioned = !Float.isNaN(turnGoal);
            if (!repositioned && target != null) {
                turnStreak++;
                SnowDrakeAiLog.event(this, "turned", action, target,
                        String.format(Locale.ROOT, "%d ticks, %.0f deg left", elapsed, remaining));
            }
            turnGoal = Float.NaN;
            start(SnowDrakeAction.LOCOMOTION);
            decisionTimer = 0;
            if (!repositioned) {
                setMode(Mode.HOLD);
            }
        }
    }

    private void tickCharge(@Nullable LivingEntity target, int elapsed) {
        float yaw = chargeYaw;
        SnowDrakeTactics.Local local = target == null ? null
                : SnowDrakeTactics.local(target.getX() - getX(), target.getZ() - getZ(), yaw);
        setYRot(yaw);
        yBodyRot = yaw;
        chargeStep = CHARGE_SPEED;
        if (elapsed >= getEntityData().get(LEAD) && chargeIntoIce(yaw)) {
            return;
        }
        if (elapsed > 3 && horizontalCollision) {
            wallImpact();
            start(SnowDrakeAction.CHARGE_END);
            setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
            chargeCooldown = 300 + random.nextInt(100);
            return;
        }
        Vec3 shove = SnowDrakeTactics.offset(yaw, chargeStep, 0.0);
        setDeltaMovement(shove.x, getDeltaMovement().y, shove.z);
        chargeTravel += chargeStep;
        SnowDrakeMotion.Clip clip = SnowDrakeMotion.clip("charge");
        int frame = elapsed - getEntityData().get(LEAD);
        for (SnowDrakeMotion.Hit hit : clip.hits()) {
            SnowDrakeMotion.Sample at = hit.at(Math.floorMod(frame, clip.length()));
            if (at == null || frame < 0) {
                continue;
            }
            strikeAt(SnowDrakeAction.CHARGE, "charge",
                    position().add(SnowDrakeTactics.offset(yaw, at.forward(), at.right())).add(0.0, at.up(), 0.0),
                    at.radius(), yaw);
        }
        if (elapsed % 6 == 0) {
            playSound(SoundEvents.RAVAGER_STEP, 1.6F, 0.55F);
        }
        boolean passed = local == null || local.forward() < -1.0;
        if (chargeTravel >= chargeLimit || passed || elapsed >= 100) {
            start(SnowDrakeAction.CHARGE_END);
        }
    }

    private boolean choosePlough(LivingEntity target, SnowDrakeTactics.Local local, boolean sighted) {
        if (ploughCooldown > 0 || !onGround()
                || !SnowDrakeAction.PLOUGH.authored() || !SnowDrakeAction.PLOUGH_START.authored()) {
            return false;
        }
        if (insideSpikeRing(target)) {
            return false;
        }
        double distance = local.distance();
        double angle = Math.abs(local.angle());
        if (distance < 6.0 || distance > 24.0 || angle > 70.0) {
            return false;
        }
        DrakeIceField field = DrakeIceField.get((ServerLevel) level());
        Vec3 line = position();
        Vec3 goal = target.position();
        int crossed = 0;
        int beside = 0;
        int nearTarget = 0;
        for (DrakeIceField.Formation formation : field.formations(getUUID())) {
            DrakeIceBox box = formation.box();
            Vec3 center = box.base();
            double flat = DrakeSpikes.distanceToSegment(new Vec3(center.x, line.y, center.z), line,
                    new Vec3(goal.x, line.y, goal.z)) - Math.max(box.halfLength(), box.halfThick());
            if (box.clip(line.add(0.0, 1.0, 0.0), goal.add(0.0, 1.0, 0.0)).isPresent()) {
                crossed++;
            } else if (flat <= 3.0) {
                beside++;
            }
            if (box.closest(goal).distanceTo(goal) <= 4.0) {
                nearTarget++;
            }
        }
        if (!sighted && crossed == 0) {
            return false;
        }
        String why = crossed > 0 ? "its ice in the lane"
                : beside >= 2 ? "its ice along the lane"
                : coverScore > 15.0F && nearTarget > 0 ? "the target weaves among its ice"
                : distance >= 8.0 && distance <= 24.0 && angle <= 30.0 && chance(0.3F)
                ? "open ground: a long body slam" : null;
        if (why == null) {
            return false;
        }
        if (angle > 40.0 && crossed == 0 && beside < 2 && nearTarget == 0) {
            return false;
        }
        return startPlough(target, why);
    }

    private boolean chooseGust(LivingEntity target, SnowDrakeTactics.Local local, boolean sighted) {
        double distance = local.distance();
        double angle = Math.abs(local.angle());
        if (chill.frozen(target)) {
            if (distance <= 5.2 && angle <= 40.0) {
                lastAttack = SnowDrakeAction.BITE;
                SnowDrakeAiLog.event(this, "plan", SnowDrakeAction.BITE, target, "the target is frozen: the bite");
                start(SnowDrakeAction.BITE);
                return true;
            }
            if (ploughCooldown == 0 && distance >= 6.0 && distance <= 22.0 && angle <= 40.0
                    && SnowDrakeAction.PLOUGH_START.authored()) {
                return startPlough(target, "the target is frozen: the plough");
            }
        }
        if (breathCooldown > 0 || !sighted || distance > 11.0 || angle > 40.0 || !onGround()) {
            return false;
        }
        DrakeIceField field = DrakeIceField.get((ServerLevel) level());
        long tick = level().getGameTime();
        boolean pillarNear = false;
        for (DrakeIceField.Formation formation : field.formations(getUUID())) {
            if (formation.kind == DrakeIceField.Kind.PILLAR
                    && formation.box().closest(target.position()).distanceTo(target.position()) <= 3.5) {
                pillarNear = true;
            }
        }
        for (DrakeSpikes.Spike spike : spikes.standing(tick)) {
            if (Math.hypot(spike.base.x - target.getX(), spike.base.z - target.getZ()) <= 3.5) {
                pillarNear = true;
            }
        }
        if (pillarNear && distance >= 4.0 && iceAtMidRange(distance)) {
            return startGust(target, null, "its ice beside the target");
        }
        if (distance >= 5.0 && distance <= 12.0 && chance(0.3F) && iceAtMidRange(distance)
                && field.firstOnSegment(getUUID(), getEyePosition(), chest(target), 0L) == null) {
            return startGust(target, null, "open ground ahead");
        }
        return false;
    }

    private boolean startPlough(LivingEntity target, String why) {
        ploughCooldown = enraged ? 160 : 220;
        ploughNext = null;
        ploughWhy = why;
        lastAttack = SnowDrakeAction.PLOUGH_START;
        SnowDrakeAiLog.event(this, "plan", SnowDrakeAction.PLOUGH_START, target, why);
        start(SnowDrakeAction.PLOUGH_START);
        return true;
    }

    private void tickPlough(LivingEntity target, int elapsed) {
        ServerLevel level = (ServerLevel) level();
        SnowDrakeMotion.Clip clip = SnowDrakeMotion.clip("plough");
        double per = clip.speedPerTick();
        double tick = level().getGameTime() - getActionStart() - getEntityData().get(LEAD) - getEntityData().get(SHIFT);
        if (target != null) {
            float wanted = SnowDrakeTactics.yawToward(target.getX() - getX(), target.getZ() - getZ());
            ploughYaw = SnowDrakeTactics.approachYaw(ploughYaw, wanted, PLOUGH_TURN);
        }
        setYRot(ploughYaw);
        yBodyRot = ploughYaw;
        ploughNext = ploughDecide(target, tick);
        if (ploughNext != null) {
            double frames = wrapTicks(ploughNext.clip().enterPloughFrame() - tick, clip.length());
            if (frames < 1.0) {
                SnowDrakeAction next = ploughNext;
                ploughNext = null;
                SnowDrakeAiLog.event(this, "plough", next, target,
                        String.format(Locale.ROOT, "%.1f blocks run", ploughTravel));
                begin(next, 0, frames);
                // The branch runs its first tick at once.
                tickAction(next, 0, target);
                return;
            }
        }
        if (elapsed > 2 && horizontalCollision && !burstOwnIceAround(level)) {
            wallImpact();
            start(SnowDrakeAction.PLOUGH_END);
            setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
            ploughCooldown = Math.max(ploughCooldown, 300);
            return;
        }
        shoveLane(level, ploughYaw);
        Vec3 shove = SnowDrakeTactics.offset(ploughYaw, per, 0.0);
        setDeltaMovement(shove.x, getDeltaMovement().y, shove.z);
        ploughTravel += per;
        trample(level, target);
        int beat = (int) Math.floor(wrapTicks(tick, clip.length()));
        if (beat == 1 || beat == clip.length() / 2 + 1) {
            burst(position().add(SnowDrakeTactics.offset(ploughYaw, 2.6, beat == 1 ? 1.0 : -1.0)), 16);
            playSound(SoundEvents.RAVAGER_STEP, 2.6F, 0.42F);
        }
    }

    boolean choosePounce(LivingEntity target, SnowDrakeTactics.Local local, boolean sighted, @Nullable String why) {
        if (pounceCooldown > 0 || !onGround() || !SnowDrakeAction.POUNCE.authored() || spikeRingStanding()) {
            return false;
        }
        if (!sighted && why == null) {
            return false;
        }
        double distance = local.distance();
        double angle = Math.abs(local.angle());
        if (distance < POUNCE_NEAR || distance > POUNCE_FAR || angle > POUNCE_ANGLE) {
            return false;
        }
        if (why == null) {
            boolean weaving = false;
            if (coverScore > 15.0F) {
                for (DrakeIceField.Formation f : DrakeIceField.get((ServerLevel) level()).formations(getUUID())) {
                    if (f.box().closest(target.position()).distanceTo(target.position()) <= 4.0) {
                        weaving = true;
                        break;
                    }
                }
            }
            why = kiting > 40 || retreat > 0.05 ? "it keeps its distance"
                    : weaving ? "it weaves among the ice"
                    : erratic > 4.0 ? "it jinks about"
                    : decisionTimer == 0 && distance >= 10.0 && chance(0.25F) ? "a leap at it" : null;
        }
        if (why == null) {
            return false;
        }
        Vec3 landing = pounceLanding(target, pounceAir());
        if (landing == null || !pounceLane(position(), landing)) {
            return false;
        }
        beginPounce(target, why);
        return true;
    }

    /** The leap's time in the air, in ticks, from the clip's "air" phase. */
    private static int pounceAir() {
        SnowDrakeMotion.Clip clip = SnowDrakeAction.POUNCE.clip();
        return clip.phaseEnd("air", 28) - clip.phaseStart("air", 14);
    }

    private void beginPounce(LivingEntity target, String why) {
        pounceCooldown = 200;
        pounceLanded = false;
        lastAttack = SnowDrakeAction.POUNCE;
        SnowDrakeAiLog.event(this, "plan", SnowDrakeAction.POUNCE, target, why);
        start(SnowDrakeAction.POUNCE);
    }

    /**
     * The spot the leap is aimed at: out along the line to where the target will be, stopping short
     * of it by the clip's aim reach. Null when the target is too near, or there is no ground to land on.
     */
    @Nullable
    private Vec3 pounceLanding(LivingEntity target, int air) {
        double[] aim = SnowDrakeAction.POUNCE.clip().points().get("aim");
        double offset = aim == null ? 2.0 : aim[1];
        Vec3 ahead = predict(target, air);
        Vec3 span = new Vec3(ahead.x - getX(), 0.0, ahead.z - getZ());
        double distance = span.length();
        if (distance - offset < POUNCE_FLIGHT_MIN) {
            return null;
        }
        Vec3 want = position().add(span.scale(Math.min(distance - offset, POUNCE_FLIGHT_MAX) / distance));
        BlockPos ground = pounceGroundAt(want);
        if (ground == null || Math.abs(ground.getY() - getY()) > 2.0
                || !level().getFluidState(ground.below()).isEmpty()) {
            return null;
        }
        Vec3 point = new Vec3(want.x, ground.getY(), want.z);
        // No landing where the body would overlap the world there.
        return worldIn(getBoundingBox().move(point.subtract(position())).inflate(-0.05, -0.02, -0.05))
                ? null : point;
    }

    /**
     * Is there clear air for the whole leap? The straight lane between the
     * two points is sampled at three heights above the start.
     */
    private boolean pounceLane(Vec3 from, Vec3 to) {
        double len = Math.hypot(to.x - from.x, to.z - from.z);
        for (double h : new double[] {0.6, 1.6, 2.6}) {
            for (double s = 0.0; s <= len; s += 0.4) {
                double u = len < 1e-6 ? 0.0 : s / len;
                if (worldAt(BlockPos.containing(from.x + (to.x - from.x) * u, from.y + h,
                        from.z + (to.z - from.z) * u))) return false;
            }
        }
        return true;
    }

    /** The one question every pass through space asks: is this solid, and
     *  is it not your own ice? */
    boolean worldAt(BlockPos pos) {
        if (!level().hasChunkAt(pos)) return true; // an unloaded chunk counts as solid
        BlockState state = level().getBlockState(pos);
        if (state.getCollisionShape(level(), pos).isEmpty()) return false;
        // Cells of the drake's own ice are not world.
        return !DrakeIceField.get((ServerLevel) level()).ownsCell(getUUID(), pos);
    }

    /**
     * The footing a leap may land on near a point, looking from two blocks
     * above down to three below: the first open cell (air, snow or own ice)
     * over a sturdy support that is not drake ice, with no fluid in either.
     */
    @Nullable
    private BlockPos pounceGroundAt(Vec3 at) {
        DrakeIceField field = DrakeIceField.get((ServerLevel) level());
        BlockPos column = BlockPos.containing(at);
        for (int y = 2; y >= -3; y--) {
            BlockPos anchor = column.offset(0, y, 0);
            if (!level().hasChunkAt(anchor) || !level().hasChunkAt(anchor.below())) continue;
            BlockState surface = level().getBlockState(anchor);
            BlockState support = level().getBlockState(anchor.below());
            // Open air at the feet, and a solid resting surface under it.
            boolean open = surface.isAir() || surface.is(Blocks.SNOW) || field.ownsCell(getUUID(), anchor);
            if (!open || support.is(ModBlocks.DRAKE_ICE.get())
                    || !support.isFaceSturdy(level(), anchor.below(), Direction.UP)) continue;
            if (!level().getFluidState(anchor).isEmpty() || !level().getFluidState(anchor.below()).isEmpty()) continue;
            return anchor.immutable();
        }
        return null;
    }

    /** Does any part of the world, other than the drake's own ice, collide
     *  with this box? */
    boolean worldIn(AABB box) {
        for (BlockPos pos : BlockPos.betweenClosed(
                BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (!worldAt(pos)) continue;
            // The shape, not the block: a slab or snow layer fills only
            // part of its cell.
            for (AABB shape : level().getBlockState(pos).getCollisionShape(level(), pos).toAabbs()
                    .stream().map(b -> b.move(pos)).toList())
                if (shape.intersects(box)) return true;
        }
        return false;
    }

    /**
     * The pounce: over the clip's air phase the drake is steered tick by
     * tick along an arc from where it stood to where it lands, and comes
     * down at the end of it.
     */
    private void tickPounce(SnowDrakeMotion.Clip clip, int t, @Nullable LivingEntity target) {
        int up = clip.phaseStart("air", 14);
        int down = clip.phaseEnd("air", 28);
        ServerLevel server = (ServerLevel) level();

        if (t == up && pounceFrom == null) {
            // No target means it comes down where it stands.
            Vec3 land = target == null ? null : pounceLanding(target, down - up);
            // A landing whose lane is blocked is given up for the spot it
            // leaves from.
            if (land == null || !pounceLane(position(), land)) land = position();
            pounceFrom = position();
            pounceTo = land;
            // The top of the arc is measured above both ends.
            pounceTop = Math.max(pounceFrom.y, pounceTo.y) + POUNCE_APEX;
            pounceBlocked = false;
            if (land.distanceToSqr(pounceFrom) > 0.01) {
                float yaw = SnowDrakeTactics.yawToward(land.x - getX(), land.z - getZ());
                setYRot(yaw);
                yBodyRot = yaw;
            }
            // Weightless for the flight, so gravity does not fight the arc.
            setNoGravity(true);
            burst(position(), 24);
            playSound(SoundEvents.RAVAGER_STEP, 2.2F, 0.45F);
            playAt(position().add(0, 1.5, 0), SnowDrakeSounds.WHOOSH.get(), 2.0F, 0.7F);
            SnowDrakeAiLog.event(this, "pounce", SnowDrakeAction.POUNCE, target,
                    String.format(Locale.ROOT, "flies %.1f blocks",
                            Math.hypot(land.x - pounceFrom.x, land.z - pounceFrom.z)));
        }

        if (pounceFrom == null || t < up) return; // on the ground still

        if (t < down) {
            double u = (t + 1 - up) / (double) (down - up);
            double y0 = pounceFrom.y, y1 = pounceTo.y;
            // A parabola through both ends that peaks near pounceTop.
            double y = y0 + (y1 - y0) * u + 4.0 * (pounceTop - 0.5 * (y0 + y1)) * u * (1.0 - u);
            // Once blocked, the drake only rises and falls where it is.
            Vec3 next = pounceBlocked
                    ? new Vec3(getX(), y, getZ())
                    : new Vec3(pounceFrom.x + (pounceTo.x - pounceFrom.x) * u, y,
                            pounceFrom.z + (pounceTo.z - pounceFrom.z) * u);
            // Own ice in the way of this tick's move breaks.
            burstOwnIceIn(server, getBoundingBox().minmax(getBoundingBox().move(next.subtract(position()))).inflate(0.35, 0.0, 0.35));
            setDeltaMovement(Vec3.ZERO);
            move(MoverType.SELF, next.subtract(position()));
            fallDistance = 0.0F;
            if (!pounceBlocked && horizontalCollision) {
                pounceBlocked = true;
                SnowDrakeAiLog.event(this, "pounce", SnowDrakeAction.POUNCE, target,
                        "a wall of the world stops it: it comes down here");
            }
        }

        if (t == down) landPounce(clip, t);
    }

    /** Breaks every piece of the drake's own ice that the box touches,
     *  showing the shatter of those still standing. */
    void burstOwnIceIn(ServerLevel server, AABB box) {
        DrakeIceField field = DrakeIceField.get(server);
        // Formations being removed are included, so they break too.
        for (DrakeIceField.Formation f : field.formationsIncludingRemoval(getUUID())) {
            if (!f.volume().intersects(box)) continue;
            boolean show = field.formation(f.id) != null; // not already visibly gone
            if (field.shatterFormationNow(getUUID(), f.id, DrakeIceField.Cause.SLAM) != null && show) {
                Vec3 touch = f.box().closest(box.getCenter());
                sendShatter(f, touch, SnowDrakeTactics.offset(getYRot(), 1.0, 0.0), 70.0F, 7.0F,
                        DrakeIceField.Cause.SLAM);
                shatterSounds(touch, true);
            }
        }
        field.shatterLooseNow(getUUID(), box);
    }

    /** Gives gravity back and clears the leap. */
    private void endFlight() {
        setNoGravity(false);
        fallDistance = 0.0F;
        pounceFrom = null;
        pounceBlocked = false;
    }

    private void landPounce(SnowDrakeMotion.Clip clip, int t) {
        ServerLevel server = (ServerLevel) level();
        endFlight();
        pounceLanded = true;
        double[] paws = clip.points().get("paws");
        // The impact lands at the clip's paw point, or in front of the drake
        // when the clip has none.
        Vec3 at = paws == null ? position().add(SnowDrakeTactics.offset(getYRot(), 1.5, 0.0))
                : clipPoint(clip, t, paws[1], paws[2], 0.0);
        Set<UUID> done = struck.computeIfAbsent("attack", k -> new HashSet<>());
        for (LivingEntity victim : victims(at.add(0, 0.9, 0), POUNCE_IMPACT)) {
            if (!done.add(victim.getUUID())) continue;
            Vec3 away = victim.position().subtract(at).multiply(1, 0, 1);
            away = away.lengthSqr() < 1.0E-4 ? SnowDrakeTactics.offset(getYRot(), 1.0, 0.0) : away.normalize();
            damage(victim, POUNCE_DAMAGE, away.scale(POUNCE_THROW), 0.35);
        }

        // Whatever of its own ice stood within eight blocks breaks outward
        // under the impact.
        DrakeIceField field = DrakeIceField.get(server);
        int broke = 0;
        for (DrakeIceField.Formation f : field.formationsIncludingRemoval(getUUID())) {
            if (f.box().closest(position()).distanceTo(position()) > POUNCE_CLEAR) continue;
            if (field.shatterFormationNow(getUUID(), f.id, DrakeIceField.Cause.SLAM) == null) continue;
            broke++;
            Vec3 out = f.centre().subtract(position()).multiply(1, 0, 1);
            out = out.lengthSqr() < 1.0E-4 ? SnowDrakeTactics.offset(getYRot(), 1.0, 0.0) : out.normalize();
            Vec3 impact = f.box().closest(position());
            sendShatter(f, impact, out, 60.0F, 6.0F, DrakeIceField.Cause.SLAM);
            shatterSounds(impact, true);
            flingPieces(f.box(), out, 6.0, 30.0, 1.0F, f.id);
        }
        field.shatterLooseNow(getUUID(), new AABB(position(), position()).inflate(POUNCE_CLEAR));
        int lances = spikes.breakNear(server, position(), POUNCE_CLEAR);

        burst(at, 40);
        mediumSounds(at);
        playSound(SoundEvents.RAVAGER_STEP, 2.6F, 0.4F);

        // The arena goes up round the landing on the next tick.
        spikeRingCentre = position().add(SnowDrakeTactics.offset(getYRot(), 1.0, 0.0));
        spikeRingDue = server.getGameTime() + 1;
        spikeRingUntil = spikeRingDue + 40 + SPIKE_RING_LIFE;
        clearArena();
        SnowDrakeAiLog.event(this, "pounce", SnowDrakeAction.POUNCE, getTarget(),
                String.format(Locale.ROOT, "came down: %d of its ice broke, %d lances", broke, lances));
    }

    /** The arena itself: up to ten ramparts in a ring round the point, and
     *  a ring of lances inside them. */
    private void raiseSpikeRing(Vec3 centre) {
        ServerLevel server = (ServerLevel) level();
        DrakeIceField field = DrakeIceField.get(server);
        long now = server.getGameTime();
        BlockPos middle = BlockPos.containing(centre);

        // Try a few radii and turns of the ring. The first ring that leaves
        // no way out of the middle is taken; failing that, the one with the
        // most ramparts that fit.
        List<RingSlot> plan = null;
        boolean shut = false;
        scan:
        for (double radius : new double[] {8.0, 7.75, 8.25, 7.5}) {
            for (int turn = 0; turn < 36; turn += 6) {
            List<RingSlot> slots = new ArrayList<>();
            Set<BlockPos> cells = new HashSet<>();
            for (int k = 0; k < SPIKE_RING_SLOTS; k++) {
                float bearing = getYRot() + turn + 36.0F * k;
                Vec3 want = centre.add(SnowDrakeTactics.offset(bearing, radius, 0));
                BlockPos anchor = pounceGroundAt(want);
                // A slot with no footing is skipped.
                if (anchor == null) continue;
                // Each rampart faces the centre; one that does not fit is
                // skipped.
                float yaw = SnowDrakeTactics.wrap(180.0F - bearing);
                if (!arenaFootprintFits(anchor, yaw)) continue;
                cells.addAll(DrakeIceField.layout(DrakeIceField.Kind.RAMPART, anchor, Direction.Axis.X, yaw));
                slots.add(new RingSlot(k, anchor.immutable(), yaw, bearing));
            }
            if (plan == null || slots.size() > plan.size()) plan = slots;
            if (DrakeTerrainSafety.escapes(server, middle, cells, (int) Math.ceil(radius) + 3)) continue;
            plan = slots;
            shut = true;
            break scan;
        }
        }

        // Clear the ground first: own ice in the footprint, or already being
        // removed, breaks now.
        Set<BlockPos> footprint = new HashSet<>();
        for (RingSlot slot : plan)
            footprint.addAll(DrakeIceField.layout(DrakeIceField.Kind.RAMPART, slot.anchor(), Direction.Axis.X, slot.yaw()));
        for (DrakeIceField.Formation old : field.formationsIncludingRemoval(getUUID())) {
            if (old.cells().stream().anyMatch(footprint::contains) || field.formation(old.id) == null)
                field.shatterFormationNow(getUUID(), old.id, DrakeIceField.Cause.SLAM);
        }
        for (BlockPos cell : footprint) field.shatterLooseNow(getUUID(), new AABB(cell));
        // The oldest ice gives way until the whole ring fits under the cap.
        ArrayList<DrakeIceField.Formation> old = new ArrayList<>(field.formationsIncludingRemoval(getUUID()));
        old.sort(Comparator.comparingLong(f -> f.born));
        for (DrakeIceField.Formation f : old) {
            if (field.reservedCount(getUUID()) + footprint.size() <= 192) break;
            field.shatterFormationNow(getUUID(), f.id, DrakeIceField.Cause.LIFETIME);
        }

        long last = now;
        int raised = 0;
        for (RingSlot slot : plan) {
            int k = slot.index();
            BlockPos anchor = slot.anchor();
            float yaw = slot.yaw();
            long arrive = now + 2;
            int seed = random.nextInt();
            DrakeIcePayload.sendNear(server, centre, 64.0, DrakeIcePayload.coldLine(
                    DrakeIceField.Kind.RAMPART, anchor, Direction.Axis.X, centre, arrive, seed).withYaw(yaw));
            // Ring slots are 100 + index, and the ramparts stand 240 ticks.
            rising.add(new Rising(DrakeIceField.Kind.RAMPART, anchor.immutable(), Direction.Axis.X, yaw,
                    arrive, blockPosition(), seed, centre, 100 + k, SPIKE_RING_LIFE));
            last = Math.max(last, arrive);
            raised++;
        }
        // The inner ring of lances rises just after the ramparts.
        spikes.ring(centre, SPIKE_RING_LANCES, 30, last + 2, 0.40, 1.3, 1.8, SPIKE_RING_LIFE, 0);
        spikeRingUntil = last + SPIKE_RING_LIFE;
        playAt(centre, SnowDrakeSounds.COLD_LINE.get(), 2.2F, 0.7F);
        SnowDrakeAiLog.event(this, "arena", SnowDrakeAction.POUNCE, getTarget(),
                String.format(Locale.ROOT, "%d ramparts round it, %s", raised,
                        shut ? "shut" : "the ground leaves a way out"));
    }

    /** Does a rampart fit here? Every cell must be loaded, in the world
     *  and open (air, snow or own ice) with no fluid, and the bottom row
     *  must stand on a sturdy, dry floor that is not drake ice. */
    private boolean arenaFootprintFits(BlockPos anchor, float yaw) {
        DrakeIceField field = DrakeIceField.get((ServerLevel) level());
        for (BlockPos cell : DrakeIceField.layout(DrakeIceField.Kind.RAMPART, anchor, Direction.Axis.X, yaw)) {
            if (!level().hasChunkAt(cell) || level().isOutsideBuildHeight(cell)
                    || !level().getWorldBorder().isWithinBounds(cell)) return false;
            BlockState state = level().getBlockState(cell);
            if (!state.isAir() && !state.is(Blocks.SNOW) && !field.ownsCell(getUUID(), cell)
                    || !level().getFluidState(cell).isEmpty()) return false;
            if (cell.getY() == anchor.getY()) {
                BlockState floor = level().getBlockState(cell.below());
                if (floor.is(ModBlocks.DRAKE_ICE.get()) || !floor.isFaceSturdy(level(), cell.below(), Direction.UP)
                        || !level().getFluidState(cell.below()).isEmpty())
                    return false;
            }
        }
        return true;
    }

    /** The arena's life: raise it when due, open a gap where a rampart has
     *  gone, finish it once nothing of it is left, and push whoever stands
     *  in a standing rampart's slot back inside. */
    private void tickSpikeRing() {
        long now = level().getGameTime();

        if (spikeRingDue > 0L) {
            if (now < spikeRingDue) return;
            spikeRingDue = 0L;
            raiseSpikeRing(spikeRingCentre);
            return;
        }

        Vec3 c = spikeRingCentre;
        DrakeIceField field = DrakeIceField.get((ServerLevel) level());

        // Where a rampart is gone, the lances at its slot break once,
        // opening a gap.
        for (ArenaSlot s : arenaSlots.values()) {
            DrakeIceField.Formation f = field.formation(s.formation());
            if (f == null && arenaOpened.add(s.index()))
                spikes.breakNear((ServerLevel) level(), c.add(SnowDrakeTactics.offset(s.bearing(), SPIKE_RING_LANCES, 0)), 2.6);
        }

        // The arena lasts while a ring piece (slots 100 to 299) is still to
        // rise or a wall of it has not been cleared.
        boolean scheduled = rising.stream().anyMatch(r -> r.slot() >= 100 && r.slot() < 300);
        boolean physical = spikeRingWalls.values().stream().anyMatch(f -> f.clearedAt() < 0L);
        if (!scheduled && !physical) {
            finishArena(now);
            return;
        }

        // Bodies in the band of a standing rampart are pushed back in.
        AABB round = new AABB(c, c).inflate(9.0, 4.0, 9.0);
        for (LivingEntity body : level().getEntitiesOfClass(LivingEntity.class, round, e -> e != this && e.isAlive()
                && !e.isSpectator() && !(e instanceof SnowDrakeEntity)
                && !(e instanceof Player p && p.isCreative()))) {
            Vec3 rel = body.position().subtract(c).multiply(1, 0, 1);
            double r = rel.length();
            if (r < 6.6000000000000005 || r > 8.5 || r < 1.0E-3) continue;
            ArenaSlot slot = arenaSlotAt(SnowDrakeTactics.yawToward(rel.x, rel.z));
            if (slot == null || arenaOpened.contains(slot.index())) continue;
            DrakeIceField.Formation wall = field.formation(slot.formation());
            if (wall == null || !wall.standing()) continue;
            Vec3 in = rel.scale(-0.15 / r);
            body.push(in.x, 0, in.z);
            body.hurtMarked = true;
        }
    }

    /** The arena slot nearest a bearing, within 19 degrees of it. */
    private ArenaSlot arenaSlotAt(float bearing) {
        ArenaSlot best = null;
        float gap = 19.0F;
        for (ArenaSlot s : arenaSlots.values()) {
            float d = Math.abs(SnowDrakeTactics.wrap(bearing - s.bearing()));
            if (d <= gap) {
                gap = d;
                best = s;
            }
        }
        return best;
    }

    /**
     * Shatters the drake's oldest formations until a coming piece of
     * {@code need} cells fits under the cap of 192, telling nearby clients
     * of each collapse.
     */
    void makeRoomFor(int need) {
        ServerLevel server = (ServerLevel) level();
        DrakeIceField field = DrakeIceField.get(server);
        List<DrakeIceField.Formation> old = new ArrayList<>(field.formations(getUUID()));
        old.sort(Comparator.comparingLong(f -> f.born));
        for (DrakeIceField.Formation f : old) {
            if (field.count(getUUID()) + need <= 192) break;
            if (field.shatterFormation(getUUID(), f.id, DrakeIceField.Cause.LIFETIME) != null)
                DrakeIcePayload.sendNear(server, f.centre(), 64.0, DrakeIcePayload.collapse(0, f.kind,
                        f.anchor, f.axis, DrakeIceField.Cause.LIFETIME.ordinal(), f.seed).withYaw(f.yaw));
        }
    }

    /** The winter lines: pillars raced out across the ground in four
     *  directions, wave after wave. */
    private void scheduleCross(Vec3 centre, float yaw, long rise) {
        ServerLevel server = (ServerLevel) level();
        // Room for every pillar of every wave is made up front.
        int waves = enraged ? 3 : 2;
        makeRoomFor(waves * 4 * DrakeIceField.layout(DrakeIceField.Kind.PILLAR, BlockPos.ZERO, Direction.Axis.X, 0.0F).size());
        // Each wave lands six ticks after the last, three blocks further
        // out; its cold line is sent when the wave before it lands.
        for (int w = 1; w <= waves; w++) { long at = rise + 6L * w; long sent = rise + 6L * (w - 1);
        for (int k = 0; k < 4; k++) {
            float bearing = yaw + 90.0F * k;
            Vec3 from = centre.add(SnowDrakeTactics.offset(bearing, CROSS_GAP * (w - 1), 0));
            Vec3 spot = centre.add(SnowDrakeTactics.offset(bearing, CROSS_GAP * w, 0));
            // No pillar right next to the drake.
            if (Math.hypot(spot.x - getX(), spot.z - getZ()) < 3.5) continue;
            BlockPos anchor = pillarAt(spot, null);
            int seed = random.nextInt();
            DrakeIcePayload line;
            if (anchor != null) {
                line = DrakeIcePayload.coldLine(DrakeIceField.Kind.PILLAR, anchor,
                        Direction.Axis.X, from, at, seed);
                rising.add(new Rising(DrakeIceField.Kind.PILLAR, anchor, Direction.Axis.X,
                        DrakeIceField.axisYaw(Direction.Axis.X), at, blockPosition(), seed, from, CROSS_SLOT, CROSS_LIFE));
            } else {
                Vec3 ground = spikes.ground(spot);
                if (ground == null) continue;
                // Where no pillar can stand, a cluster of spikes comes up
                // instead; the line's negative seed marks it as such.
                line = DrakeIcePayload.coldLine(DrakeIceField.Kind.PILLAR,
                        BlockPos.containing(ground.x, ground.y + 0.01, ground.z),
                        Direction.Axis.X, from, at, -(1 + Math.abs(seed % 1000)));
                spikes.cluster(ground, at, 46);
            }
            laterPackets.add(new LaterPacket(sent, from, line));
        } }
        spikes.flush();
    }

    /** Cross pillars standing or still to rise. */
    private int crossStanding() {
        DrakeIceField field = DrakeIceField.get((ServerLevel) level());
        crossIds.removeIf(id -> field.formation(id) == null);
        int n = crossIds.size();
        // The pieces still coming up count too.
        for (Rising r : rising) if (r.slot() == CROSS_SLOT) n++;
        return n;
    }

    /** Forgets the arena's walls and slots. */
    void clearArena() {
        spikeRingIds.clear();
        spikeRingWalls.clear();
        arenaSlots.clear();
        arenaOpened.clear();
    }

	/** Ends the spiked ring; the pounce cooldown counts from when its last wall cleared. */
	private void finishArena(long now) {
		long gone = spikeRingWalls.values().stream().mapToLong(DrakeIceField.Formation::clearedAt).max().orElse(now);
		pounceCooldown = (int) Math.max(0L, POUNCE_AFTER_ARENA - Math.max(0L, now - gone));
		if (spikeRingCentre != null) {
			spikes.breakNear((ServerLevel) level(), spikeRingCentre, 9.0);
		}
		spikeRingCentre = null;
		spikeRingDue = 0L;
		clearArena();
	}

	private boolean spikeRingStanding() {
		return spikeRingCentre != null;
	}

	// ---------------------------------------------------------------------------------
	// Ultimate hooks
	// ---------------------------------------------------------------------------------

	/** Drops every pending plan and in-flight move before the ultimate takes over. */
	void ultClearPlans() {
		if (getAction() == SnowDrakeAction.FROST_BREATH) {
			breath.end((ServerLevel) level(), getEyePosition(), level().getGameTime());
		}
		abandonSmash();
		abandonShove();
		abandonRing(null);
		abandonSlam(null);
		dropStrideWait("the ultimate");
		ploughNext = null;
		prisonFollowUp = false;
		ringPending = false;
		combo = Combo.NONE;
		cancelLayer();
		standStill();
		if (pounceFrom != null) {
			endFlight();
		}
	}

	/** Cancels pending arena risers and breaks the spiked ring's walls outward from its centre. */
	void ultClearArena() {
		ServerLevel server = (ServerLevel) level();
		rising.removeIf(r -> r.slot() >= 100 && r.slot() < 300);
		if (spikeRingCentre == null) {
			return;
		}
		DrakeIceField field = DrakeIceField.get(server);
		for (long id : List.copyOf(spikeRingIds)) {
			DrakeIceField.Formation f = field.formation(id);
			if (f == null) {
				// Already gone; still let the field retire the id.
				field.shatterFormationNow(getUUID(), id, DrakeIceField.Cause.SLAM);
				continue;
			}
			if (field.shatterFormationNow(getUUID(), id, DrakeIceField.Cause.SLAM) == null) {
				continue;
			}
			Vec3 out = f.centre().subtract(spikeRingCentre).multiply(1, 0, 1);
			out = out.lengthSqr() < 1.0E-4
				? SnowDrakeTactics.offset(getYRot(), 1.0, 0.0)
				: out.normalize();
			sendShatter(f, f.centre(), out, 60f, 6f, DrakeIceField.Cause.SLAM);
			shatterSounds(f.centre(), true);
		}
		spikes.breakNear(server, spikeRingCentre, 9.0);
		spikeRingDue = 0L;
		if (spikeRingWalls.values().stream().noneMatch(f -> f.clearedAt() < 0L)) {
			finishArena(server.getGameTime());
		}
	}

	/** Queues a rampart to rise at {@code rise} and tells nearby clients about it. */
	void ultScheduleRampart(BlockPos anchor, float yaw, long rise, Vec3 from, int slot, int life, int seed) {
		rising.add(new Rising(DrakeIceField.Kind.RAMPART, anchor.immutable(), Direction.Axis.X, yaw, rise, blockPosition(), seed, from, slot, life));
		DrakeIcePayload.sendNear((ServerLevel) level(), from, 64.0,
			DrakeIcePayload.coldLine(DrakeIceField.Kind.RAMPART, anchor, Direction.Axis.X, from, rise, seed).withYaw(yaw));
	}

	/** After the ultimate: back to locomotion, enraged, with the attack timers reset. */
	void ultDone() {
		start(SnowDrakeAction.LOCOMOTION);
		setEnraged(true);
		ownIceHitsThisPhase = 0;
		iceCooldown = 0;
		attackCooldown = Math.max(attackCooldown, 20);
		layerCooldown = Math.max(layerCooldown, 20);
		decisionTimer = 2;
		setMode(Mode.HOLD);
		standStill();
	}

	// ---------------------------------------------------------------------------------
	// The ring: its arena and its figure
	// ---------------------------------------------------------------------------------

	/** Where the encounter is anchored, or {@code null} if it has none. */
	@Nullable
	BlockPos home() {
		return encounterHome;
	}

	boolean nestBound() {
		return nestBound;
	}

	boolean pounceAirborne() {
		return pounceFrom != null;
	}

	boolean inFight() {
		return combatActive && missingTargetTicks < 100;
	}

	private boolean insideSpikeRing(LivingEntity target) {
		return spikeRingCentre != null && Math.hypot(target.getX() - spikeRingCentre.x, target.getZ() - spikeRingCentre.z) < SPIKE_RING_RADIUS;
	}

	/** Shatters the drake's own ice that overlaps its body; returns whether any broke. */
	private boolean burstOwnIceAround(ServerLevel server) {
		DrakeIceField field = DrakeIceField.get(server);
		AABB body = getBoundingBox().inflate(0.35, 0.0, 0.35);
		boolean any = false;
		for (DrakeIceField.Formation f : List.copyOf(field.formationsIncludingRemoval(getUUID()))) {
			if (!f.volume().intersects(body)) {
				continue;
			}
			// Formations already being removed still break, but get no shatter effects.
			boolean visible = field.formation(f.id) != null;
			if (field.shatterFormationNow(getUUID(), f.id, DrakeIceField.Cause.SLAM) == null) {
				continue;
			}
			any = true;
			if (!visible) {
				continue;
			}
			Vec3 touch = f.box().closest(position().add(0, 1.2, 0));
			sendShatter(f, touch, SnowDrakeTactics.offset(ploughYaw, 1, 0), 70f, 7f, DrakeIceField.Cause.SLAM);
			shatterSounds(touch, true);
		}
		return any;
	}

	/** Picks the plough's next step: an end or drift when the target is lost, too far behind or
	 *  the plough has run long, otherwise the soonest slam that would meet the target, or null. */
	private SnowDrakeAction ploughDecide(@Nullable LivingEntity target, double clock) {
		if (target == null) {
			return SnowDrakeAction.PLOUGH_END;
		}
		SnowDrakeTactics.Local local = SnowDrakeTactics.local(target.getX() - getX(), target.getZ() - getZ(), ploughYaw);
		if (ploughTravel >= PLOUGH_MAX || Math.abs(local.angle()) > 100.0) {
			return ploughEnd(local);
		}
		int cycle = SnowDrakeMotion.clip("plough").length();
		double speed = SnowDrakeMotion.clip("plough").speedPerTick();
		SnowDrakeAction best = null;
		double bestAhead = Double.MAX_VALUE;
		for (SnowDrakeAction slam : new SnowDrakeAction[]{SnowDrakeAction.PLOUGH_SLAM_L, SnowDrakeAction.PLOUGH_SLAM_R}) {
			if (!slam.authored()) {
				continue;
			}
			SnowDrakeMotion.Clip c = slam.clip();
			var hit = c.hits().isEmpty() ? null : c.hits().getFirst();
			if (hit == null) {
				continue;
			}
			boolean right = slam == SnowDrakeAction.PLOUGH_SLAM_L; // _L is camera-right
			if (right ? local.right() < -0.6 : local.right() > 0.6) {
				continue;
			}
			double ahead = wrapTicks(c.enterPloughFrame() - clock, cycle);
			if (ahead < bestAhead && ploughFinisherMeets(c, target, ahead, speed)) {
				best = slam;
				bestAhead = ahead;
			}
		}
		return best;
	}

	/** Whether the finisher's hit path, started {@code ahead} ticks from now, would sweep the
	 *  target's box, allowing for the target's movement. */
	private boolean ploughFinisherMeets(SnowDrakeMotion.Clip clip, LivingEntity target,
	                                    double ahead, double speed) {
		Vec3 start = position().add(SnowDrakeTactics.offset(ploughYaw, speed * ahead, 0));
		AABB body = target.getBoundingBox();
		for (var hit : clip.hits()) {
			Vec3 previous = null;
			for (int t = hit.from(); t <= hit.to(); t++) {
				var sample = hit.at(t);
				if (sample == null) {
					previous = null;
					continue;
				}
				Vec3 lead = targetVelocity.scale(ahead + t);
				if (lead.lengthSqr() > 36.0) {
					lead = lead.normalize().scale(6.0);
				}
				Vec3 at = start
					.add(SnowDrakeTactics.offset(ploughYaw, sample.forward(), sample.right()))
					.add(0.0, sample.up(), 0.0)
					.subtract(lead);
				if (DrakeHitGeometry.sweepContact(previous == null ? at : previous, at, sample.radius(), body) != null) {
					return true;
				}
				previous = at;
			}
		}
		return false;
	}

	private static SnowDrakeAction ploughEnd(SnowDrakeTactics.Local local) {
		SnowDrakeAction drift = local.right() >= 0 ? SnowDrakeAction.PLOUGH_DRIFT_L : SnowDrakeAction.PLOUGH_DRIFT_R;
		return drift.authored() ? drift : SnowDrakeAction.PLOUGH_END;
	}

	/** Clears the drake's lane of its own ice: thin formations are slid aside, the rest burst,
	 *  and spikes in the lane are flung. */
	private void shoveLane(ServerLevel server, float yaw) {
		DrakeIceField field = DrakeIceField.get(server);
		Vec3 fwd = SnowDrakeTactics.offset(yaw, 1, 0);
		Vec3 side = SnowDrakeTactics.offset(yaw, 0, 1);
		double[] snout = SnowDrakeMotion.clip("plough").point("snout");
		double reach = (snout == null ? 4.4 : snout[1]) + PLOUGH_AHEAD;
		for (DrakeIceField.Formation f : List.copyOf(field.formationsIncludingRemoval(getUUID()))) {
			double[] along = f.box().extent(position(), fwd);
			double[] across = f.box().extent(position(), side);
			if (across[1] < -PLOUGH_HALF || across[0] > PLOUGH_HALF || along[1] < 0.5 || along[0] > reach) {
				continue;
			}
			if (field.formation(f.id) == null) {
				// Already being removed: just finish it off, with no effects.
				field.shatterFormationNow(getUUID(), f.id, DrakeIceField.Cause.SLAM);
				continue;
			}
			double mid = (across[0] + across[1]) * 0.5;
			Vec3 out = side.scale(mid >= 0 ? 1 : -1).add(fwd.scale(0.35)).normalize();
			Vec3 touch = f.box().closest(position().add(fwd.scale(reach * 0.5)).add(0, 1.2, 0));
			// Chilled ice, ramparts and prisons always burst; anything else is slid aside if it can be.
			boolean burstIt = f.chill >= 0.5F
				|| f.kind == DrakeIceField.Kind.RAMPART
				|| f.kind == DrakeIceField.Kind.PRISON;
			if (!burstIt && DrakeIceSlideEntity.shove(server, this, f, out, PLOUGH_SHOVE) != null) {
				mediumSounds(touch);
				playAt(touch, SnowDrakeSounds.SLIDE.get(), 2.2f, 1.1f);
				burst(new Vec3(touch.x, f.base().y, touch.z), 14);
				SnowDrakeAiLog.event(this, "plough", SnowDrakeAction.PLOUGH, getTarget(),
					"slid its " + f.kind.name().toLowerCase(Locale.ROOT) + " aside");
				continue;
			}
			if (field.shatterFormationNow(getUUID(), f.id, DrakeIceField.Cause.SLAM) == null) {
				continue;
			}
			sendShatter(f, touch, out, 80f, 7f, DrakeIceField.Cause.SLAM);
			shatterSounds(touch, true);
			flingPieces(f.box(), out, 7.0, 40.0, 1.0F, f.id);
			SnowDrakeAiLog.event(this, "plough", SnowDrakeAction.PLOUGH, getTarget(),
				"burst its " + f.kind.name().toLowerCase(Locale.ROOT));
		}
		int flung = spikes.fling(server, position().add(fwd.scale(0.5)), fwd, reach, PLOUGH_HALF, 0.5F, 6.0);
		if (flung > 0) {
			playAt(position().add(fwd.scale(3)), SnowDrakeSounds.SHATTER_CRYSTAL.get(), 2.0f, 1.0f);
		}
	}

	/** Runs down entities in the plough's path, once each, knocking them to the side. The target
	 *  is spared unless it is close to the drake's front. */
	private void trample(ServerLevel server, @Nullable LivingEntity target) {
		Vec3 fwd = SnowDrakeTactics.offset(ploughYaw, 1, 0);
		Vec3 side = SnowDrakeTactics.offset(ploughYaw, 0, 1);
		double[] snout = SnowDrakeMotion.clip("plough").point("snout");
		double reach = snout == null ? 4.4 : snout[1];
		Set<UUID> done = struck.computeIfAbsent("trample", k -> new HashSet<>());
		for (LivingEntity e : server.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(reach, 1.0, reach))) {
			if (e == this || !e.isAlive() || done.contains(e.getUUID()) || e.isAlliedTo(this)) {
				continue;
			}
			Vec3 rel = e.position().subtract(position());
			double along = rel.dot(fwd);
			double across = rel.dot(side);
			if (along < 0 || along > reach || Math.abs(across) > PLOUGH_HALF + e.getBbWidth() * 0.5) {
				continue;
			}
			if (e == target && along > 2.0 + e.getBbWidth() * 0.5) {
				continue;
			}
			done.add(e.getUUID());
			Vec3 off = side.scale(across >= 0 ? 1.2 : -1.2).add(fwd.scale(0.8));
			damage(e, PLOUGH_TRAMPLE_DAMAGE, off, 0.6);
			playAt(e.position(), SnowDrakeSounds.IMPACT.get(), 2.0f, 0.7f);
			SnowDrakeAiLog.event(this, "plough", SnowDrakeAction.PLOUGH, e, "ran it down");
		}
	}

	/**
	 * Per-tick effects of a plough slam: the shout, the impact sound, and carrying a struck
	 * target along with the drake until the plow phase ends, where it is thrown forward.
	 */
	private void tickPloughSlam(SnowDrakeMotion.Clip clip, int t) {
		if (t == 1) playSound(SnowDrakeSounds.VOICE_SHOUT.get(), 2.4f, 1.0f);
		var hit = clip.hits().isEmpty() ? null : clip.hits().getFirst();
		int contact = hit == null ? 9 : hit.contact();
		if (t == contact) {
			playAt(position().add(SnowDrakeTactics.offset(getYRot(), 3.5, 0)).add(0, 1.0, 0),
				SnowDrakeSounds.IMPACT.get(), 2.6f, 0.8f);
		}
		LivingEntity victim = lockedTarget();
		int plowEnd = clip.phaseEnd("plow", contact + 4);
		if (victim == null || t < contact || t > plowEnd) {
			return;
		}
		Set<UUID> done = struck.get("attack");
		if (done == null || !done.contains(victim.getUUID())) {
			return;
		}
		if (t == plowEnd) {
			Vec3 throwIt = SnowDrakeTactics.offset(ploughYaw, PLOUGH_THROW, 0);
			victim.setDeltaMovement(throwIt.x, PLOUGH_THROW_UP, throwIt.z);
			victim.hurtMarked = true;
			playAt(victim.position(), SnowDrakeSounds.IMPACT.get(), 2.0f, 0.6f);
			return;
		}
		double[] a = clip.root(Math.max(0.0, t - actionShift()));
		double[] b = clip.root(t + 1 - actionShift());
		double moved = Math.hypot(b[0] - a[0], b[1] - a[1]);
		Vec3 along = SnowDrakeTactics.offset(ploughYaw, moved + PLOUGH_DRAG, 0);
		victim.setDeltaMovement(along.x, Math.max(victim.getDeltaMovement().y, 0.0), along.z);
		victim.hurtMarked = true;
	}

	/** Checks the charge's heading for the drake's own ice. With none ahead, loose ice at the ram
	 *  point is shattered and the charge goes on; with a formation ahead, the charge is paced to
	 *  reach its face and then switches to the blocked charge. Returns whether it was blocked. */
	private boolean chargeIntoIce(float yaw) {
		DrakeIceField field = DrakeIceField.get((ServerLevel) level());
		Vec3 fwd = SnowDrakeTactics.offset(yaw, 1, 0);
		Vec3 side = SnowDrakeTactics.offset(yaw, 0, 1);
		DrakeIceField.Formation first = null;
		double near = Double.MAX_VALUE;
		for (DrakeIceField.Formation f : field.formations(getUUID())) {
			// Nearest formation overlapping the charge's lane.
			double[] along = f.box().extent(position(), fwd);
			double[] across = f.box().extent(position(), side);
			if (across[1] < -CHARGE_HALF_WIDTH || across[0] > CHARGE_HALF_WIDTH || along[1] < 0 || along[0] < -1.0) {
				continue;
			}
			if (along[0] < near) {
				near = along[0];
				first = f;
			}
		}
		if (first == null) {
			Vec3 ram = position().add(SnowDrakeTactics.offset(yaw, 3.2, 0)).add(0, 0.7, 0);
			if (field.shatter(getUUID(), ram, 2.25, 4) > 0) {
				playSound(SoundEvents.GLASS_BREAK, 1.6f, 0.6f);
			}
			return false;
		}
		SnowDrakeAction next = SnowDrakeAction.CHARGE_BLOCKED;

		double gap = near - iceFace(next);
		if (gap > 0.125) {
			if (next.authored()) {
				chargeStep = pacedChargeStep(gap);
			}
			// Keep running until the face is within half a step.
			if (gap > chargeStep * 0.5) {
				return false;
			}
		}
		chargeIce = first.id;
		start(SnowDrakeAction.CHARGE_BLOCKED);
		chargeBlocked = true;

		chargeCooldown = 300;
		setDeltaMovement(0, getDeltaMovement().y, 0);
		if (!next.authored()) {
			burstChargeIce(next.clip(), 0);
		}
		return true;
	}

	/** A per-tick charge speed that covers {@code gap} in a whole number of charge cycles,
	 *  falling back to 0.25 when none fits. */
	private double pacedChargeStep(double gap) {
		int cycle = SnowDrakeMotion.clip("charge").length();
		int phase = Math.floorMod(actionAge() - entityData.get(LEAD), cycle);
		for (int ticks = cycle - phase; ticks <= cycle * 6; ticks += cycle) {
			double v = gap / ticks;
			if (v <= 0.3) {
				return v >= 0.2 ? v : 0.25;
			}
		}
		return 0.25;
	}

	/** How far ahead of the drake the action's clip meets the ice face. */
	private static double iceFace(SnowDrakeAction action) {
		double[] t = action.authored() ? action.clip().targets().get(
			action == SnowDrakeAction.CHARGE_CRASH ? "pillar_target" : "wall_target") : null;
		return t == null ? 3.2 : t[0] - t[4] * 0.5;
	}

	/** The clip's chest contact frame, or 0 when it has no chest point. */
	private static int iceContact(SnowDrakeMotion.Clip clip) {
		double[] chest = clip.point("chest");
		return chest == null ? 0 : (int) chest[0];
	}

	/** Range the box covers along a horizontal direction, measured from the drake. */
	private double[] extent(AABB box, Vec3 dir) {
		double a = (box.minX - getX()) * dir.x, b = (box.maxX - getX()) * dir.x;
		double c = (box.minZ - getZ()) * dir.z, d = (box.maxZ - getZ()) * dir.z;
		return new double[]{Math.min(a, b) + Math.min(c, d), Math.max(a, b) + Math.max(c, d)};
	}

	/** Shatters the ice the charge hit, plus any of the drake's ice near the ram point. A crash
	 *  breaks pillars in every direction; otherwise the pieces fly ahead. */
	private void burstChargeIce(SnowDrakeMotion.Clip clip, int t) {
		DrakeIceField field = DrakeIceField.get((ServerLevel) level());
		float yaw = getYRot();
		boolean crash = getAction() == SnowDrakeAction.CHARGE_CRASH;
		double[] chest = clip.point("chest");
		Vec3 ram = chest != null ? clipPoint(clip, t, chest[1], chest[2], chest[3])
			: position().add(SnowDrakeTactics.offset(yaw, 3.2, 0)).add(0, 0.7, 0);
		List<DrakeIceField.Formation> struckIce = new ArrayList<>();
		DrakeIceField.Formation first = field.formation(chargeIce);
		if (first != null) {
			struckIce.add(first);
		}
		for (DrakeIceField.Formation f : field.formations(getUUID())) {
			if (f.id != chargeIce && f.box().closest(ram).distanceTo(ram) <= 2.25) {
				struckIce.add(f);
			}
		}
		chargeIce = 0L;
		Vec3 ahead = SnowDrakeTactics.offset(yaw, 1, 0);
		for (DrakeIceField.Formation f : struckIce) {
			boolean all = crash && f.kind == DrakeIceField.Kind.PILLAR;
			if (field.shatterFormation(getUUID(), f.id, all ? DrakeIceField.Cause.CRASH : DrakeIceField.Cause.CHARGE) == null) {
				continue;
			}
			Vec3 impact = f.box().closest(ram);
			if (all) {
				sendShatter(f, impact, Vec3.ZERO, 360f, 5f, DrakeIceField.Cause.CRASH);
			} else {
				sendShatter(f, impact, ahead, 40f, 6f, DrakeIceField.Cause.CHARGE);
			}
			shatterSounds(impact, true);
		}
		playAt(ram, SnowDrakeSounds.CHARGE_CRASH.get(), 2.6f, crash ? 1.0f : 1.15f);
	}

    /**
     * Drives the moving bite layer: samples the current hit volume each tick
     * and strikes anyone it passes over.
     */
    private void tickLayer() {
        double age = layerAge(0.0F);
        if (age < 0.0) {
            return;
        }
        // The layer ends as soon as the drake leaves locomotion
        if (this.getAction() != SnowDrakeAction.LOCOMOTION) {
            this.entityData.set(LAYER_START, -1L);
            return;
        }
        // Voice a tick before the snap lands
        SnowDrakeMotion.Hit bite =
                SnowDrakeMotion.clip("bite_move").hits().get(0);
        if ((int) age == bite.contact() - 1) {
            playSound(SnowDrakeSounds.VOICE_BITE.get(),
                    1.4F, 1.0F);
        }
        SnowDrakeMotion.Sample s =
                bite.at((int) age);
        if (s == null) {
            return;
        }
        Vec3 centre = position()
                .add(SnowDrakeTactics.offset(
                        getYRot(), s.forward(), s.right()))
                .add(0.0, s.up(), 0.0);
        long layerStart = this.entityData.get(LAYER_START);
        long now = this.level().getGameTime();
        // Sweep from last tick's centre only when it belongs to this layer and
        // was sampled on the tick right before
        HitTrace prev = this.hitTraces.put("moving_bite",
                new HitTrace(layerStart, now, centre, s.radius()));
        Vec3 from = prev != null && prev.start() == layerStart
                && prev.tick() == now - 1L ? prev.centre() : centre;
        for (LivingEntity l : victims(from, centre, s.radius())) {
            if (this.layerStruck.add(l.getUUID())) {
                damage(l, 1.1F, SnowDrakeTactics.offset(getYRot(), 0.6, 0.0), 0.1);
                playSound(SoundEvents.PLAYER_ATTACK_STRONG, 1.2F, 0.6F);
            }
        }
    }

    /** A hit's sample at a fractional time, blended linearly between the two
     *  tick samples around it; null outside the hit's window. */
    static SnowDrakeMotion.Sample sample(
            SnowDrakeMotion.Hit h, double t) {
        if (t < h.from() || t > h.to()) {
            return null;
        }
        int f = (int) Math.floor(t);
        double alpha = t - f;
        SnowDrakeMotion.Sample a = h.at(f);
        if (alpha < 1.0e-6) {
            return a;
        }
        SnowDrakeMotion.Sample b = h.at(f + 1);
        if (a == null || b == null) {
            return a != null ? a : b;
        }
        return new SnowDrakeMotion.Sample(f,
                a.forward() + (b.forward() - a.forward()) * alpha,
                a.right() + (b.right() - a.right()) * alpha,
                a.up() + (b.up() - a.up()) * alpha,
                a.radius() + (b.radius() - a.radius()) * alpha);
    }

    /** True while tick [t] of [action] lies inside one of its hits. */
    private static boolean hurts(SnowDrakeAction action, int t) {
        SnowDrakeMotion.Clip clip = action.clip();
        return clip != null && clip.hits().stream().anyMatch(h -> t >= h.from() && t <= h.to());
    }

    /** Whether the walk's stride can be timed right now: walking at gait 1 and
        past the walk's first few ticks. */
    private boolean strideKnown() {
        if (this.getAction() != SnowDrakeAction.LOCOMOTION || this.gait() != 1) {
            return false;
        }
        return this.level().getGameTime() >= this.walkStart() + 3.357143F + 1.0;
    }

    /** Ticks until the walk reaches [frame] under the measured pace, or
     *  [Double.NaN] when the stride cannot be timed. */
    private double ticksToStride(double frame) {
        if (!strideKnown()) {
            return Double.NaN;
        }
        return wrapTicks(frame - this.walkClipTime(this.level().getGameTime()),
                WALK_CYCLE) / (WALK_RATE * this.entityData.get(FOG_GAIT_RATE));
    }

    /** Starts [next] if its stride entry is less than a tick away, returning
     *  whether it did. */
    private boolean startOnStride(SnowDrakeAction next) {
        if (!next.authored() || !next.strideEntry() || !next.clip().entersFromWalk()) {
            return false;
        }
        double ahead = ticksToStride(next.clip().enterWalkFrame());
        if (Double.isNaN(ahead) || ahead >= 1.0) {
            return false;
        }
        LivingEntity target = this.validTarget(this.getTarget())
                ? this.getTarget() : null;
        begin(next, 0, ahead);
        tickAction(next, 0, target);
        return true;
    }

    /** Holds [next] until the walk reaches its entry frame, so the act joins
     *  the stride the way the clip was authored. Returns whether [next] was
     *  started or is now waiting. */
    private boolean waitForStride(SnowDrakeAction next) {
        if (next.bodySlam() || next == SnowDrakeAction.ICE_RING || !next.strideEntry() || !next.authored()
                || !next.clip().entersFromWalk() || this.getAction() != SnowDrakeAction.LOCOMOTION
                || !strideKnown()) {
            return false;
        }
        // Already at the stride: start at once
        if (startOnStride(next)) {
            return true;
        }
        this.strideNext = next;
        this.strideWait = 0;
        SnowDrakeAiLog.event(this, "plan", next, this.getTarget(),
                String.format(Locale.ROOT, "walking on to the stride (%.1f t)",
                        ticksToStride(next.clip().enterWalkFrame())));
        return true;
    }

    /** Drops the act waiting for the stride, if any. */
    void dropStrideWait(String why) {
        if (this.strideNext == null) {
            return;
        }
        SnowDrakeAiLog.event(this, "abandon", this.strideNext,
                this.getTarget(), why + ", " + this.strideWait + " ticks");
        // A waiting raise drops its planned walls with it
        if (this.strideNext == SnowDrakeAction.ICE_RAISE) {
            this.wallPlan = List.of();
        }
        this.strideNext = null;
    }

    /** Keeps chasing while the waited act's stride approaches, then starts it;
     *  starts it anyway once the walk stops or 30 ticks have passed. */
    private boolean tickStrideWait(LivingEntity target, SnowDrakeTactics.Local local) {
        SnowDrakeAction next = this.strideNext;
        double ahead = ticksToStride(next.clip().enterWalkFrame());
        if (!Double.isNaN(ahead) && ++this.strideWait <= STRIDE_WAIT_MAX) {
            setMode(Mode.APPROACH);
            chase(target, local);
            if (!(ahead < 1.0)) {
                return true;
            }
            if (next == SnowDrakeAction.ICE_STAMP_L && this.combo == Combo.NONE
                    && pillarAt(target.position(), target) != null) {
                this.stampAim = target.position();
            }
            if (!startOnStride(next)) {
                begin(next, 4, 0.0);
            }
            return true;
        }
        SnowDrakeAiLog.event(this, "plan", next, target,
                Double.isNaN(ahead) ? "the walk stopped, " + this.strideWait + " ticks" : "no stride in time");
        begin(next, 4, 0.0);
        return true;
    }

    /** How far in front of a wall the slam stands, from the clip's wall target. */
    private static double slamFace() {
        double[] w = SnowDrakeAction.BODY_SLAM_L.authored() ? SnowDrakeAction.BODY_SLAM_L.clip().wallTarget() : null;
        return w == null ? 6.0 : w[0] - w[4] * 0.5;
    }

    /** Finds ring slots around [centre] that can all be placed, trying radii
     *  outward from the wanted one; null when no ring fits or the target would
     *  have no way out. */
    private RingPlan planRing(Vec3 centre, double distance) {
        ServerLevel server = (ServerLevel) level();
        DrakeIceField field = DrakeIceField.get(server);
        double want = Math.clamp(distance - (0.8500000000000001 + slamFace()) - 2.0, 4.5, 6.0);
        float toDrake = SnowDrakeTactics.yawToward(getX() - centre.x, getZ() - centre.z);
        long expiry = level().getGameTime() + DrakeIceField.Kind.RAMPART.lifetime;
        for (double radius = want; radius <= 6.76; radius += 0.5) {
            List<RingSlot> slots = new ArrayList<>();
            Set<BlockPos> cells = new HashSet<>();
            for (int k : RING_SLOTS) {
                float bearing = toDrake + 60 * k;
                BlockPos anchor = groundAt(centre.add(SnowDrakeTactics.offset(bearing, radius, 0.0)));
                if (anchor == null) {
                    continue;
                }
                float yaw = SnowDrakeTactics.wrap(180.0F - bearing);
                AABB bounds = DrakeIceField.volume(DrakeIceField.Kind.RAMPART, anchor, Direction.Axis.X, yaw);
                if (bounds.intersects(getBoundingBox().inflate(0.5))) {
                    continue;
                }
                // A nest-bound drake keeps its ring near home
                if (encounterHome != null && nestBound
                        && Vec3.atBottomCenterOf(encounterHome).distanceTo(Vec3.atBottomCenterOf(anchor)) > 24.0) {
                    continue;
                }
                boolean clash = false;
                for (DrakeIceField.Formation other : field.occupying(getUUID())) {
                    clash |= other.volume().inflate(1.0).intersects(bounds);
                }
                for (Rising other : rising) {
                    clash |= DrakeIceField.volume(other.kind(), other.anchor(), other.axis(), other.yaw())
                            .inflate(1.0).intersects(bounds);
                }
                List<BlockPos> mine = DrakeIceField.layout(DrakeIceField.Kind.RAMPART, anchor, Direction.Axis.X,
                        yaw);
                if (!clash && mine.stream().noneMatch(cells::contains) && field.canPlace(getUUID(),
                        DrakeIceField.Kind.RAMPART, anchor, Direction.Axis.X, yaw, blockPosition(), expiry,
                        true)) {
                    cells.addAll(mine);
                    slots.add(new RingSlot(k, anchor.immutable(), yaw, bearing));
                }
            }
            if (slots.size() >= 3 && slots.getFirst().index() == 0) {
                if (field.count(getUUID()) + cells.size() > 192) {
                    return null;
                }
                if (DrakeTerrainSafety.escapes(server, BlockPos.containing(centre), cells, 16)) {
                    return new RingPlan(centre, radius, List.copyOf(slots));
                }
            }
        }
        return null;
    }

    /** Approaches for a pending ring and casts it on the stride once a ring
     *  fits. Abandons it after 70 ticks or when the target leaves range or
     *  sight, returning false then. */
    private boolean tickRingApproach(LivingEntity target,
            SnowDrakeTactics.Local local) {
        double dist = local.distance();
        if (++this.ringPendingTicks > 70 || dist < 9.5 || dist > 22.0 || !hasLineOfSight(target)) {
            abandonRing(this.ringPendingTicks > 70 ? "no stride in time" : "the target left the ring's range");
            return false;
        }
        setMode(Mode.APPROACH);
        chase(target, local);

        if (Math.abs(local.angle()) > 25.0) {
            return true;
        }
        if (!(ticksToStride(SnowDrakeAction.ICE_RING.clip().enterWalkFrame()) < 1.0)) {
            return true;
        }
        RingPlan plan = planRing(target.position(), dist);
        if (plan == null) {
            return true;
        }
        this.ringPlan = plan;
        if (!startOnStride(SnowDrakeAction.ICE_RING)) {
            this.ringPlan = null;
            return true;
        }
        this.ringPending = false;
        this.lastAttack = SnowDrakeAction.ICE_RING;
        this.ringCooldown = enraged ? 450 : 600;
        // No other ice right after the ring
        this.iceCooldown = Math.max(iceCooldown, 80);
        return true;
    }

    private void abandonRing(String relevant) {
        if (!this.ringPending) {
            return;
        }
        if (relevant != null) {
            SnowDrakeAiLog.event(this, "abandon", SnowDrakeAction.ICE_RING,
                    this.getTarget(), relevant + ", "
                    + this.ringPendingTicks + " ticks");
        }
        this.ringPending = false;
        this.ringPlan = null;
        this.ringCooldown = Math.max(ringCooldown, 60);
    }

    /**
     * Drives the ring: the tail sweep draws its trail, and at the arc's end the
     * cold line runs around the ring and the ramparts rise slot by slot.
     */
    private void tickRing(SnowDrakeMotion.Clip clip, int t) {
        ServerLevel level = (ServerLevel) this.level();
        long now = level.getGameTime();
        double[] enter = clip.point("arc_start");
        double[] leave = clip.point("arc_end");
        int arcFrom = enter == null ? 10 : (int) enter[0];
        int arcTo = leave == null ? 24 : (int) leave[0];
        if (t == clip.phaseStart("sweep", 8)) {
            playAt(position().add(0.0, 1.5, 0.0),
                    SnowDrakeSounds.WHOOSH.get(), 1.6F, 0.8F);
        }
        // The trail follows the tail tip one tick at a time along the clip's track
        if (t >= arcFrom && t < arcTo) {
            double[] a = clip.track("tail_tip", t);
            double[] b = clip.track("tail_tip", t + 1);
            if (a != null && b != null) {
                Vec3 p0 = clipPoint(clip, t, a[0], a[1], 0.0);
                Vec3 p1 = clipPoint(clip, t, b[0], b[1], 0.0);
                DrakeIcePayload.sendNear(level, p0, 64.0,
                        DrakeIcePayload
                                .trail(p0, p1, now));
                level.sendParticles(ParticleTypes.SNOWFLAKE,
                        p1.x, p1.y + 0.2, p1.z, 3, 0.25, 0.05, 0.25, 0.02);
                if ((t - arcFrom) % 4 == 0) {
                    playAt(p1, SnowDrakeSounds.RISE_SNOW.get(), 1.3F, 1.25F);
                }
            }
        }
        if (t != arcTo) {
            return;
        }

        // Re-plan around the locked target; fall back to the plan made at the cast
        LivingEntity lock = lockedTarget();
        RingPlan plan = lock != null ? planRing(lock.position(), distanceTo(lock)) : null;
        if (plan == null) {
            plan = ringPlan;
        }
        ringPlan = null;
        if (plan == null) {
            SnowDrakeAiLog.event(this, "cancel",
                    SnowDrakeAction.ICE_RING, lock, "no ring can stand any more");
            return;
        }

        // The cold line runs from the tail tip to slot 0
        Vec3 tip = leave != null ? clipPoint(clip, t, leave[1], leave[2], 0.0) : position();
        RingSlot first = plan.slots().getFirst();
        Vec3 inside = Vec3.atBottomCenterOf(first.anchor());
        long arriveAt = now + coldTravel(Math.hypot(inside.x - tip.x, inside.z - tip.z), 5, 16);
        int seed = random.nextInt();
        DrakeIcePayload.sendNear(level, tip, 64.0,
                DrakeIcePayload.coldLine(
                        DrakeIceField.Kind.RAMPART, first.anchor(),
                        Direction.Axis.X, tip, arriveAt, seed).withYaw(first.yaw()));
        // Then it runs on around the ring, one slot every 4 ticks
        Vec3 prev = inside;
        for (int k = 1; k < 6; k++) {
            Vec3 next = plan.centre().add(SnowDrakeTactics.offset(
                    first.bearing() + 60 * k, plan.radius(), 0.0));
            BlockPos g = groundAt(next);
            BlockPos to = g != null ? g : BlockPos.containing(next.x, prev.y + 0.01, next.z);
            laterPackets.add(new LaterPacket(arriveAt + 4L * (k - 1), prev,
                    DrakeIcePayload.coldLine(
                            DrakeIceField.Kind.RAMPART, to, Direction.Axis.X,
                            prev, arriveAt + 4L * k, seed + k)
                            .withYaw(first.yaw() - 60.0F * k)));
            prev = Vec3.atBottomCenterOf(to);
        }
        // Each rampart rises when the line reaches its slot
        for (RingSlot slot : plan.slots()) {
            this.rising.add(new Rising(DrakeIceField.Kind.RAMPART, slot.anchor(),
                    Direction.Axis.X, slot.yaw(), arriveAt + 4L * slot.index(), blockPosition(),
                    random.nextInt(), tip, slot.index()));
        }
        this.ringCentre = plan.centre();
        this.ringRadius = plan.radius();
        this.ringFront = 0L;
        playAt(tip, SnowDrakeSounds.COLD_LINE.get(), 2.0F, 0.75F);
        SnowDrakeAiLog.event(this, "ring", SnowDrakeAction.ICE_RING, lock,
                String.format(Locale.ROOT,
                        "radius %.1f, %d ramparts, slot 0 rises in %d t",
                        plan.radius(), plan.slots().size(), arriveAt - now));
    }

    /** Pushes bodies off a rising formation. */
    private void pushOff(Rising r) {
        DrakeIceBox box = DrakeIceField.box(DrakeIceField.Kind.RAMPART, r.anchor(), r.axis(), r.yaw());
        // Slots from 300 up belong to the ultimate
        if (r.slot() >= 300) {
            ultimate.ringRising(box);
            return;
        }
        // Slots from 100 up belong to the spike ring: hurt and push towards its centre
        if (r.slot() >= 100 && spikeRingCentre != null) {
            AABB band = box.bounds().inflate(0.3, 0.0, 0.3);
            for (LivingEntity l : level().getEntitiesOfClass(
                    LivingEntity.class, band,
                    e -> e != this && e.isAlive() && !e.isSpectator()
                            && !(e instanceof SnowDrakeEntity))) {
                Vec3 pull = spikeRingCentre.subtract(l.position()).multiply(1.0, 0.0, 1.0);
                pull = pull.lengthSqr() < 1.0e-4 ? box.across() : pull.normalize();
                damage(l, 0.6F, pull.scale(0.8), 0.4);
            }
            return;
        }

        // Otherwise shove bodies out of the box to the side they stand on
        AABB band = box.bounds().inflate(0.3, 0.0, 0.3);
        for (LivingEntity l : level().getEntitiesOfClass(LivingEntity.class, band,
                e -> e != this && e.isAlive() && !e.isSpectator()
                        && !(e instanceof SnowDrakeEntity))) {
            double[] local = box.local(l.position());
            if (Math.abs(local[0]) > box.halfLength() + 0.4
                    || Math.abs(local[2]) > box.halfThick() + 0.45) {
                continue;
            }
            Vec3 out = box.across().scale(local[2] >= 0.0 ? 1.0 : -1.0);
            double keep = Math.max(0.0,
                    1.0 - l.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
            l.setDeltaMovement(
                    out.x * 0.65 * keep, 0.3, out.z * 0.65 * keep);
            l.hasImpulse = true;
            l.hurtMarked = true;
        }
    }

    /** True while the ring's front formation stands and [target] is inside
     *  its circle. */
    private boolean insideRing(LivingEntity target) {
        if (ringCentre == null) {
            return false;
        }
        DrakeIceField.Formation f = DrakeIceField.get((ServerLevel) level()).formation(ringFront);
        if (f == null || !f.standing()) {
            ringFront = 0L;
            return false;
        }
        return Math.hypot(target.getX() - ringCentre.x, target.getZ() - ringCentre.z)
                < ringRadius - 0.4;
    }

    /** Plans a body slam against [wall], or on open ground when [wall] is 0.
     *  A wall must be a standing wall or rampart with enough life left, with
     *  ground at the slam spot within reach; its life is then extended. */
    private boolean beginSlam(long wall, String reason) {
        if (!SnowDrakeAction.BODY_SLAM_L.authored() || this.slamWall >= 0L) {
            return false;
        }
        if (wall != 0L) {
            DrakeIceField.Formation f = DrakeIceField.get((ServerLevel) level()).formation(wall);
            if (f == null || !f.standing()
                    || (f.kind != DrakeIceField.Kind.WALL
                            && f.kind != DrakeIceField.Kind.RAMPART)
                    || f.expiresAt() - level().getGameTime() < 120L) {
                return false;
            }
            Vec3 face = slamSpot(f);
            if (groundAt(face) == null || face.distanceTo(position()) > 22.0) {
                return false;
            }
            DrakeIceField.get((ServerLevel) level()).extend(getUUID(), f.id, level().getGameTime() + 260L);
        }
        this.slamWall = wall;
        this.slamWhy = reason;
        this.slamTries = 0;
        this.slamTicks = 0;
        this.slamStage = 0;
        SnowDrakeAiLog.event(this, "plan", SnowDrakeAction.BODY_SLAM_L,
                this.getTarget(), reason);
        return true;
    }

    /** Drops the planned slam; always returns false. */
    private boolean abandonSlam(String relevant) {
        if (this.slamWall < 0L) {
            return false;
        }
        if (relevant != null) {
            SnowDrakeAiLog.event(this, "abandon",
                    SnowDrakeAction.BODY_SLAM_L, this.getTarget(),
                    this.slamWhy + ": " + relevant + ", stage "
                    + this.slamStage + ", " + this.slamTicks + " ticks");
        }
        this.slamWall = -1L;
        this.slamCooldown = Math.max(slamCooldown, 40);
        return false;
    }

    /** The wall's outward normal on the side the drake stands on. */
    private Vec3 slamNormal(DrakeIceField.Formation f) {
        DrakeIceBox box = f.box();
        return box.across().scale(box.local(position())[2] >= 0.0 ? 1.0 : -1.0);
    }

    /** Where the drake stands to slam into [f], on its own side of the wall. */
    private Vec3 slamSpot(DrakeIceField.Formation f) {
        DrakeIceBox box = f.box();
        return box.base().add(slamNormal(f).scale(box.halfThick() + slamFace()));
    }

    private boolean tickSlamApproach(LivingEntity target) {
        if (++slamTicks > 220) return abandonSlam("took too long");

        if (slamWall != 0 && !dashClip()) {
            DrakeIceField.Formation wall =
                    DrakeIceField.get((ServerLevel) level()).formation(slamWall);
            if (wall == null || !wall.standing()) return abandonSlam("the wall went");

            DrakeMoveControl move = (DrakeMoveControl) moveControl;
            Vec3 n = slamNormal(wall);
            float heading = SnowDrakeTactics.yawToward(-n.x, -n.z);
            Vec3 spot = slamSpot(wall);
            SnowDrakeTactics.Local rel = SnowDrakeTactics.local(
                    spot.x - getX(), spot.z - getZ(), heading);
            float yawError = SnowDrakeTactics.wrap(heading - getYRot());
            Vec3 c = wall.centre();
            getLookControl().setLookAt(c.x, c.y, c.z, 6, 20);
            switch (slamStage) {
                case 0 -> {
                    boolean lined = Math.abs(rel.right()) <= 0.5
                            && rel.forward() > 1.2 && rel.forward() < 12
                            && Math.abs(yawError) < 30;
                    if (lined) {
                        slamStage = 2;
                        return true;
                    }
                    Vec3 lineup = spot.subtract(
                            SnowDrakeTactics.offset(heading, 3.5, 0));
                    if (Math.hypot(lineup.x - getX(), lineup.z - getZ()) < 0.8) {

                        slamStage = 1;
                        return true;
                    }
                    setMode(Mode.APPROACH);
                    walkTo(lineup);
                    return true;
                }
                case 1 -> {
                    standStill();
                    setMode(Mode.HOLD);
                    if (Math.abs(yawError) > 4 && slamTries++ < 3) {
                        turnGoal = heading;
                        start(yawError > 0 ? SnowDrakeAction.TURN_LOOP_L
                                : SnowDrakeAction.TURN_LOOP_R);
                        return true;
                    }
                    slamStage = 2;
                    return true;
                }
                default -> {

                    if (rel.forward() < -0.3 || Math.abs(rel.right()) > 1.4) {
                        slamStage = 0;
                        return true;
                    }

                    setMode(Mode.APPROACH);
                    getNavigation().stop();

                    float steer = rel.forward() > 1.5
                            ? (float) Math.clamp(
                            Math.toDegrees(Math.atan2(rel.right(), rel.forward())),
                            -12, 12)
                            : 0;
                    return paceIntoSlam(move, heading + steer, rel.forward(),
                            Math.abs(yawError) < 6 && Math.abs(rel.right()) <= 0.5);
                }
            }
        }
        return tickOpenSlam(target);
    }

    // Picks the slam variant whose stride entry matches the remaining distance at a walking pace.
    private boolean paceIntoSlam(DrakeMoveControl move, float heading, double remaining,
                                 boolean square) {

        double walk = DrakeMoveControl.WALK;
        double pace = walk;
        double best = Double.MAX_VALUE;
        SnowDrakeAction pick = null;
        for (SnowDrakeAction a : new SnowDrakeAction[]{
                SnowDrakeAction.BODY_SLAM_L, SnowDrakeAction.BODY_SLAM_R}) {
            if (!a.authored()) continue;
            double first = ticksToStride(a.clip().enterWalkFrame());
            if (Double.isNaN(first)) continue;

            if (first < 1 && square && Math.abs(remaining - move.speed() * first) <= 0.15
                    && startOnStride(a)) {
                slamStarted(a);
                return true;
            }

            for (int lap = 0; lap < 4; lap++) {
                double ticks = first + lap * WALK_CYCLE / WALK_RATE;
                if (ticks < 1) continue;

                double v = remaining / ticks;
                if (v < walk * 0.8 || v > walk * 1.2) continue;

                if (ticks < best) {
                    best = ticks;
                    pick = a;
                    pace = v;
                }
                break;
            }
        }
        boolean synced = pick != null;

        if (gait() != 1 && Math.abs(remaining) < 0.3 && square) {
            SnowDrakeAction a = SnowDrakeAction.BODY_SLAM_L;
            start(a);
            slamStarted(a);
            return true;
        }

        move.pace(heading, synced ? pace : remaining < 0.3 ? 0 : walk);
        return true;
    }

    private boolean tickOpenSlam(LivingEntity target) {
        SnowDrakeTactics.Local local = SnowDrakeTactics.local(
                target.getX() - getX(), target.getZ() - getZ(), getYRot());

        boolean dash = dashClip();

        if (dash && slamWall > 0 && strideNext == null && slamTicks <= 60
                && local.distance() <= 16 && local.distance() >= DASH_FROM
                && Math.abs(local.angle()) > 35) {
            standStill();
            startTurn(local.angle() > 0);
            return true;
        }
        if (slamTicks > (dash ? 80 : 40) || local.forward() < (dash ? DASH_FROM : 3.8)
                || local.distance() > (dash ? 16 : 11)
                || Math.abs(local.angle()) > (dash ? 35 : 30)) {
            return abandonSlam("the target left its reach");
        }

        DrakeMoveControl move = (DrakeMoveControl) moveControl;
        setMode(Mode.APPROACH);
        getNavigation().stop();

        boolean inReach = dash
                ? local.forward() <= DASH_FAR && Math.abs(local.right()) <= 2.0
                && Math.abs(local.angle()) <= 15
                : local.forward() >= 5.3 && local.forward() <= 8.2
                && Math.abs(local.right()) <= 1.3 && Math.abs(local.angle()) <= 12;

        for (SnowDrakeAction a : new SnowDrakeAction[]{
                SnowDrakeAction.BODY_SLAM_L, SnowDrakeAction.BODY_SLAM_R}) {
            if (inReach && startOnStride(a)) {
                slamStarted(a);
                return true;
            }
        }

        if (gait() != 1 && inReach && (dash || local.forward() <= 7.5)) {
            start(SnowDrakeAction.BODY_SLAM_L);
            slamStarted(SnowDrakeAction.BODY_SLAM_L);
            return true;
        }
        move.pace(SnowDrakeTactics.yawToward(target.getX() - getX(),
                target.getZ() - getZ()), DrakeMoveControl.WALK);
        return true;
    }

    private void slamStarted(SnowDrakeAction action) {
        lastAttack = action;
        slamHeading = getYRot();
        slamBroken = false;
        dashScale = 1.0;
        dashStruck.clear();
        slamCooldown = enraged ? 140 : 200;
        hiddenTicks = 0;
    }

    private void tickSlam(SnowDrakeMotion.Clip clip, int t) {
        if (clip.phases().containsKey("flight")) {
            tickDash(clip, t);
            return;
        }
        var server = (ServerLevel) level();
        DrakeIceField field = DrakeIceField.get(server);
        DrakeIceField.Formation wall =
                slamWall > 0 ? field.formation(slamWall) : null;
        long now = server.getGameTime();
        SnowDrakeMotion.Hit hit = clip.hits().isEmpty() ? null : clip.hits().get(0);
        int contact = hit == null ? 16 : hit.contact();
        double[] shoulder = clip.point("shoulder");
        Vec3 at = shoulder != null
                ? clipPoint(clip, t, shoulder[1], shoulder[2], shoulder[3])
                : position().add(SnowDrakeTactics.offset(slamHeading, 6, 0)).add(0, 1.5, 0);

        if (t == 0) {
            if (wall != null) {
                field.extend(getUUID(), wall.id, now + contact + 40);
                Vec3 c = wall.centre();

                DrakeIcePayload.sendNear(server, c, 64,
                        DrakeIcePayload.warn(wall, position(), now + contact));
                playAt(c, SnowDrakeSounds.WARN.get(), 1.8f, 0.9f);
            }
            playSound(SnowDrakeSounds.VOICE_CALL.get(), 2.2f, 1f);
        }

        if (t == clip.phaseStart("drive", 7) + 2) {
            Vec3 heel = clipPoint(clip, t, -1.6, 0, 0);
            burst(heel, 10);
            playAt(heel, SnowDrakeSounds.SNOW_BURST.get(), 1.6f, 0.8f);
            playSound(SoundEvents.RAVAGER_STEP, 2.2f, 0.5f);
        }
        if (t == clip.phaseStart("drive", 7) + 4) {
            playAt(at, SnowDrakeSounds.WHOOSH.get(), 1.8f, 0.75f);
        }

        if (t >= contact - 3 && t <= contact + 6) {
            int flung = spikes.fling(server, position(),
                    SnowDrakeTactics.offset(slamHeading, 1, 0), 5.5, 2.8, 0.7f, 10);
            if (flung > 0) {
                playAt(at, SnowDrakeSounds.SHATTER_CRYSTAL.get(), 2.2f, 0.9f);
                SnowDrakeAiLog.event(this, "fling", getAction(), getTarget(),
                        flung + " lances");
            }
        }

        if (wall != null && !slamBroken
                && t >= contact - 1 && t <= contact + 5) {
            SnowDrakeMotion.Sample s = hit == null ? null
                    : sample(hit, t + 1 - actionShift());
            Vec3 centre = s == null ? null
                    : clipPoint(clip, t, s.forward(), s.right(), s.up());
            DrakeIceBox box = wall.box();

            boolean reaches = box.closest(at).distanceTo(at) < 1
                    || (centre != null
                    && box.closest(centre).distanceTo(centre) <= s.radius() + 0.2);
            if (reaches || t == contact + 5) breakSlamWall(wall, at);
        }

        if (t == contact && (wall == null || !slamBroken)) {
            Vec3 ground = new Vec3(at.x, getY(), at.z);
            mediumSounds(ground);
            burst(ground, 14);
        }

        if (t >= contact && t <= 26 && (t - contact) % 3 == 0) {
            Vec3 feet = position().add(SnowDrakeTactics.offset(getYRot(), 1.2, 0));
            burst(feet, 8);
            playAt(feet, SnowDrakeSounds.RISE_SNOW.get(), 1.3f, 0.8f);
        }

        if (t == 26) {
            playSound(SoundEvents.RAVAGER_STEP, 2.4f, 0.45f);
        }
        if (t == 33) playSound(SnowDrakeSounds.VOICE_GRUNT.get(), 1.4f, 1f);
    }

    private static boolean dashClip() {
        return SnowDrakeAction.BODY_SLAM_L.authored()
                && SnowDrakeAction.BODY_SLAM_L.clip().phases().containsKey("flight");
    }

    private boolean chooseDash(LivingEntity target, SnowDrakeTactics.Local local,
                               boolean sight) {
        if (!sight || !onGround() || slamCooldown > 0 || slamWall >= 0 || !dashClip()) {
            return false;
        }
        if (local.forward() < DASH_NEAR || local.forward() > DASH_FAR
                || Math.abs(local.angle()) > 25) {
            return false;
        }
        if (!pounceLane(position(), target.position()) || !chance(0.85f)) {
            return false;
        }
        return beginSlam(0, "open ground: the shoulder dash") && tickSlamApproach(target);
    }

    private double dashScaleFor(SnowDrakeMotion.Clip clip, int t, LivingEntity target) {
        int f0 = clip.phaseStart("flight", -1);
        int f1 = clip.phaseEnd("flight", -1);
        double[] aim = clip.point("aim");
        if (target == null || f0 < 0 || f1 <= f0 || aim == null) return 1;
        double[] now = clip.root(Math.max(0, t - actionShift()));
        double[] r0 = clip.root(f0);
        double[] r1 = clip.root(f1);
        double flight = r1[0] - r0[0];
        if (flight < 1) return 1;
        Vec3 at = predict(target, Math.max(0, (int) aim[0] - t));
        SnowDrakeTactics.Local local = SnowDrakeTactics.local(
                at.x - getX(), at.z - getZ(), getYRot() - (float) now[2]);
        double need = local.forward() - (aim[1] - now[0]);
        return Math.clamp(1 + need / flight, DASH_SCALE_MIN, DASH_SCALE_MAX);
    }

    private void tickDash(SnowDrakeMotion.Clip clip, int t) {
        var server = (ServerLevel) level();
        int f0 = clip.phaseStart("flight", 12);
        int f1 = clip.phaseEnd("flight", 19);
        int contact = clip.hits().isEmpty() ? 20 : clip.hits().getFirst().contact();

        if (atClipTick(t, f0 - 1)) {

            double[] now = clip.root(Math.max(0, t - actionShift()));
            slamHeading = SnowDrakeTactics.wrap(getYRot() - (float) now[2]);
            ploughYaw = slamHeading;
            dashScale = dashScaleFor(clip, t, lockedTarget());
            Vec3 heel = clipPoint(clip, t, -1.6, 0, 0);
            burst(heel, 16);
            playAt(heel, SnowDrakeSounds.SNOW_BURST.get(), 2.0f, 0.7f);
            playSound(SoundEvents.RAVAGER_STEP, 2.4f, 0.5f);
            SnowDrakeAiLog.event(this, "dash", getAction(), getTarget(),
                    String.format(Locale.ROOT, "flight x%.2f", dashScale));
        }
        if (atClipTick(t, f0)) {
            playAt(position(), SnowDrakeSounds.WHOOSH.get(), 2.0f, 0.7f);
        }

        if (t >= f0 - 1 && t <= contact + 2 && t >= f0
                && dashScale != 0 && horizontalCollision && !burstOwnIceAround(server)) {
            wallImpact();
            setDeltaMovement(0, getDeltaMovement().y, 0);
            slamCooldown = Math.max(slamCooldown, 300);
            dashScale = 0;
        }

        if (atClipTick(t, contact)) {
            Vec3 at = position().add(SnowDrakeTactics.offset(slamHeading, 3, 0));
            mediumSounds(at);
            burst(at, 16);
        }

        long now = server.getGameTime();
        double[] a = clip.root(Math.max(0, t - actionShift()));
        double[] b = clip.root(t + 1 - actionShift());

        double moved = Math.hypot(b[0] - a[0], b[1] - a[1])
                * (t >= f0 && t < f1 ? dashScale : 1);
        // Struck bodies are carried along for a few ticks, then thrown forward.
        Iterator<Map.Entry<UUID, Long>> it = dashStruck.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> e = it.next();
            Entity body = server.getEntity(e.getKey());
            if (!(body instanceof LivingEntity victim) || !victim.isAlive()) {
                it.remove();
                continue;
            }
            long age = now - e.getValue();
            if (age < DASH_DRAG) {

                Vec3 along = SnowDrakeTactics.offset(slamHeading, moved + 0.06, 0);
                victim.setDeltaMovement(along.x,
                        Math.max(victim.getDeltaMovement().y, 0), along.z);
            } else {

                double keep = Math.max(0,
                        1 - victim.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
                Vec3 throwOn = SnowDrakeTactics.offset(slamHeading, DASH_THROW * keep, 0);
                victim.setDeltaMovement(throwOn.x, DASH_LIFT * keep, throwOn.z);
                victim.hasImpulse = true;
                it.remove();
            }
            victim.hurtMarked = true;
        }

        int skidEnd = clip.phaseEnd("skid", 30);
        if (t > contact && t <= skidEnd && (t - contact) % 3 == 0) {
            Vec3 feet = position().add(SnowDrakeTactics.offset(getYRot(), 1.2, 0));
            burst(feet, 8);
            playAt(feet, SnowDrakeSounds.RISE_SNOW.get(), 1.3f, 0.8f);
        }
        if (t == skidEnd) playSound(SoundEvents.RAVAGER_STEP, 2.4f, 0.45f);
    }

    private void breakSlamWall(DrakeIceField.Formation wall, Vec3 at) {
        slamBroken = true;
        DrakeIceField field = DrakeIceField.get((ServerLevel) level());
        if (field.shatterFormationNow(getUUID(), wall.id,
                DrakeIceField.Cause.SLAM) == null) {
            return;
        }
        Vec3 dir = SnowDrakeTactics.offset(slamHeading, 1, 0);

        Vec3 impact = wall.box().closest(at);
        sendShatter(wall, impact, dir, 70, 9, DrakeIceField.Cause.SLAM);
        shatterSounds(impact, true);
        playAt(impact, SnowDrakeSounds.CHARGE_CRASH.get(), 2.4f, 1.1f);

        flingPieces(wall.box(), dir, 9, 35, 1.2f, wall.id);
        SnowDrakeAiLog.event(this, "break", getAction(), getTarget(),
                wall.kind.name() + " " + wall.id);
    }

    private void banApproaches(String why) {
        approachBan = 240;
        smashFails = 0;
        shoveFails = 0;
        SnowDrakeAiLog.event(this, "plan", SnowDrakeAction.SHOVE_L, getTarget(),
                "no exact approaches for a while: " + why);
    }

    Vec3 predict(LivingEntity target, int ticks) {
        Vec3 lead = targetVelocity.scale(ticks);
        if (lead.lengthSqr() > 36) lead = lead.normalize().scale(6);
        return target.position().add(lead);
    }

    private boolean iceAtMidRange(double d) {
        if (choosingRangedIce) return true;
        if (d < 8.5 || d > 13.5) return true;
        boolean charge = (slamCooldown == 0 && dashClip()) || ploughCooldown == 0 || pounceCooldown == 0;
        return random.nextFloat() < (charge ? 0.2f : 0.35f);
    }

    private boolean chance(float p) {
        return choosingRangedCandidate || random.nextFloat() < p;
    }

    private boolean chooseCombo(LivingEntity target, SnowDrakeTactics.Local local,
                                boolean sight) {
        if (!onGround() || combo != Combo.NONE) return false;

        if (chooseTailFling(target)) return true;

        double d = local.distance();
        double a = Math.abs(local.angle());
        boolean evasive = circlingTicks > 20 || erratic > 3 || coverScore > 25
                || kiting > 50;

        if (hedgeCooldown == 0 && slamCooldown == 0 && SnowDrakeAction.BODY_SLAM_L.authored()
                && d <= 6.5 && a <= 50 && local.forward() > -1 && chance(0.45f)) {
            startHedge(target, d < 3.5 || a > 60);
            return true;
        }

        if (breathCooldown == 0 && coverScore > 18) {
            DrakeIceField.Formation cover = coverToGust(target);
            if (cover != null && startGust(target, cover, "hiding: the cover")) {
                return true;
            }
        }

        boolean ice = iceAtMidRange(d);

        if (barrageCooldown == 0 && ice && evasive && d >= 6 && d <= 18
                && chance(0.6f) && startBarrage(target)) {
            return true;
        }
        if (!sight) return false;

        if (bindCooldown == 0 && ice && breathCooldown == 0 && a <= 12
                && d >= 6 && d <= 16 && random.nextFloat() < 0.45f) {
            startCombo(Combo.BIND, target, "zigzag bind");
            bindCooldown = enraged ? 300 : 400;

            breathCooldown = Math.max(breathCooldown, 60);
            return true;
        }

        if (volleyCooldown == 0 && ice && a <= 60 && d >= 5.5 && d <= 15
                && chance(0.55f)) {
            startCombo(Combo.VOLLEY, target, "lance volley");
            volleyCooldown = enraged ? 220 : 300;
            return true;
        }
        return false;
    }

    private void startCombo(Combo kind, LivingEntity target, String why) {
        combo = kind;
        comboStep = 0;
        stampAim = null;
        lastAttack = SnowDrakeAction.ICE_STAMP_L;
        SnowDrakeAiLog.event(this, "plan", SnowDrakeAction.ICE_STAMP_L,
                target, why);
        start(SnowDrakeAction.ICE_STAMP_L);
    }

    // Lays lances from the claw toward the target: a straight line, or when binding a zigzag
    // capped by a shackle at the predicted spot.
    private void lanceRun(Vec3 claw, boolean bind) {
        LivingEntity target = lockedTarget();
        if (target == null) return;
        long now = level().getGameTime();
        Vec3 flat = target.position().subtract(claw).multiply(1, 0, 1);
        double length = flat.length();
        if (length < 1.5) return;
        int travel = (int) Math.round(length / 0.8);
        Vec3 aim = predict(target, travel + 1);
        Vec3 dir = aim.subtract(claw).multiply(1, 0, 1);
        double reach = Math.max(2, dir.length());
        dir = dir.normalize();
        Vec3 from = claw.add(dir.scale(0.6));
        if (bind) {
            Vec3 end = aim.subtract(dir.scale(1.2));
            boolean close = (aim.x - from.x) * dir.x + (aim.z - from.z) * dir.z - 1.2
                    < 0.8; // already almost at the target - no zigzag needed
            List<DrakeSpikes.Spike> laid = close ? List.of()
                    : spikes.zigzag(from, end, 0.8, 0.85, now + 1, 1, 1.1, 1.9, 110, 0);
            long arrive = now + 2 + laid.size();
            if (close || !laid.isEmpty() && laid.getLast().base.distanceTo(end) < 1.8) {
                spikes.shackle(aim, arrive, 52);
            }
        } else {
            spikes.line(from, claw.add(dir.scale(reach + 3.5)), 0.85, now + 1, 0.8, 1, 2.5, 34, 0);
        }
        spikes.flush();
        playAt(claw, SnowDrakeSounds.COLD_LINE.get(), 2f, bind ? 1.35f : 1.15f);
        SnowDrakeAiLog.event(this, "lances", getAction(), target,
                (bind ? "zigzag" : "line") + String.format(Locale.ROOT, " %.1f blocks", reach));
    }

    // Starts the combo's next step after `action`; false ends the combo.
    private boolean continueCombo(SnowDrakeAction action) {
        LivingEntity target = lockedTarget();
        switch (combo) {
            case VOLLEY -> {
                if (target == null) break;
                SnowDrakeTactics.Local local = SnowDrakeTactics.local(target.getX() - getX(), target.getZ() - getZ(), getYRot());
                boolean next = action == SnowDrakeAction.ICE_STAMP_L ||
                        enraged && comboStep == 1 && action == SnowDrakeAction.SLAM_R;
                if (!next || local.distance() > 16 || Math.abs(local.angle()) > 70) break;
                SnowDrakeAction slam = action == SnowDrakeAction.ICE_STAMP_L ? SnowDrakeAction.SLAM_R : SnowDrakeAction.SLAM_L;
                comboStep++;
                lastAttack = slam;
                begin(slam, 6, 0);
                return true;
            }
            case BIND -> {
                // A bound target gets a gust at its feet.
                if (target == null || action != SnowDrakeAction.ICE_STAMP_L) break;
                combo = Combo.NONE;
                startGust(target, null, "at the shackled feet");
                breathCooldown = enraged ? 180 : 240;
                return true;
            }
            case HEDGE -> {
                // After the hedge rises, a body slam follows toward the target's side.
                if (action != SnowDrakeAction.ICE_RAISE || target == null || !SnowDrakeAction.BODY_SLAM_L.authored())
                    break;
                SnowDrakeTactics.Local local = SnowDrakeTactics.local(target.getX() - getX(), target.getZ() - getZ(), getYRot());
                boolean chestFollowUp = hedgeRound && SnowDrakeTactics.underChest(local);
                if ((chestFollowUp || !(Math.abs(local.angle()) > 70)) && !(local.distance() > 12)) {
                    SnowDrakeAction slam = local.right() > 0 ? SnowDrakeAction.BODY_SLAM_R : SnowDrakeAction.BODY_SLAM_L;
                    slamWall = 0;
                    slamWhy = "through its hedge";
                    begin(slam, 6, 0);
                    slamStarted(slam);
                    slamWall = -1L;
                    comboStep = 1;
                    return true;
                }
            }
            default -> {
            }
        }
        combo = Combo.NONE;
        return false;
    }

    private boolean startBarrage(LivingEntity target) {
        DrakeIceField field = DrakeIceField.get((ServerLevel) level());
        // Without room for the barrage's formations, it falls back to lances.
        barrageLances = field.count(getUUID()) + 18 > 192;
        combo = Combo.BARRAGE;
        raiseKind = RaiseKind.BARRAGE;
        wallPlan = List.of();
        lastAttack = SnowDrakeAction.ICE_RAISE;
        barrageCooldown = enraged ? 260 : 340;
        iceCooldown = Math.max(iceCooldown, 60);
        SnowDrakeAiLog.event(this, "plan", SnowDrakeAction.ICE_RAISE, target,
                barrageLances ? "lance barrage" : "pillar barrage");
        start(SnowDrakeAction.ICE_RAISE);
        return true;
    }

    // Queues the barrage's eruptions, one every seven ticks.
    private void scheduleBarrage(Vec3 claws, long now) {
        int count = enraged ? 6 : 5;
        eruptions.clear();
        for (int k = 0; k < count; k++) {
            eruptions.add(new Eruption(now + 2 + 7L * k, now + 8 + 7L * k));
        }
        lastEruption = claws;
        combo = Combo.NONE;
    }

    // Fires due eruptions as pillars near the predicted target, or as lance clusters where no
    // pillar fits; a lost or distant target cancels the rest.
    private void tickEruptions() {
        long now = level().getGameTime();
        ServerLevel server = (ServerLevel) level();
        Iterator<Eruption> it = eruptions.iterator();
        while (it.hasNext()) {
            Eruption e = it.next();
            if (now < e.crack()) continue;
            it.remove();
            LivingEntity target = validTarget(getTarget()) ? getTarget() : null;
            if (target == null || target.distanceTo(this) > 24) {
                eruptions.clear();
                return;
            }
            Vec3 aim = predict(target, (int) (e.rise() - now));
            BlockPos anchor = null;
            // Try the predicted spot first, then rings around it.
            for (double r : barrageLances ? new double[0] : new double[]{0, 1.5, 2.7}) {
                for (int i = 0, n = r == 0 ? 1 : 8; i < n && anchor == null; i++) {
                    anchor = pillarAt(aim.add(SnowDrakeTactics.offset(i * 45, r, 0)), target);
                }
                if (anchor != null) break;
            }
            // Each eruption trails from the previous one when it is near, else from the drake.
            int seed = random.nextInt();
            Vec3 from = lastEruption != null && lastEruption.distanceTo(aim) < 12 ? lastEruption : position();
            if (anchor == null) {
                Vec3 spot = spikes.ground(aim);
                if (spot == null) continue;
                DrakeIcePayload.sendNear(server, from, 64, DrakeIcePayload.coldLine(
                        DrakeIceField.Kind.PILLAR, BlockPos.containing(spot.x, spot.y + 0.01, spot.z), Direction.Axis.X,
                        from, e.rise(), -1 - Math.abs(seed % 1000)));
                spikes.cluster(spot, e.rise(), 46);
                spikes.flush();
                lastEruption = spot;
                continue;
            }
            DrakeIcePayload.sendNear(server, from, 64, DrakeIcePayload.coldLine(
                    DrakeIceField.Kind.PILLAR, anchor, Direction.Axis.X, from, e.rise(), seed));
            rising.add(new Rising(DrakeIceField.Kind.PILLAR, anchor, Direction.Axis.X,
                    DrakeIceField.axisYaw(Direction.Axis.X), e.rise(), blockPosition(), seed, from, -1, 70));
            lastEruption = Vec3.atBottomCenterOf(anchor);
        }
    }

    private void startHedge(LivingEntity target, boolean round) {
        combo = Combo.HEDGE;
        comboStep = 0;
        raiseKind = RaiseKind.HEDGE;
        wallPlan = List.of();
        hedgeRound = round;
        lastAttack = SnowDrakeAction.ICE_RAISE;
        hedgeCooldown = enraged ? 260 : 340;
        SnowDrakeAiLog.event(this, "plan", SnowDrakeAction.ICE_RAISE, target,
                round ? "lance burst under the chest" : "lance hedge");
        start(SnowDrakeAction.ICE_RAISE);
    }

    // Raises lances in a disc around the drake, or in an arc on the side the target is on.
    private void raiseHedge(long now) {
        Vec3 centre = position();
        float yaw = getYRot();
        if (hedgeRound) {
            spikes.disc(centre, 2.9, yaw, now + 1, 0.9, 1.3, 2.2, 70, 4);
        } else {
            LivingEntity target = lockedTarget();
            SnowDrakeTactics.Local local = target == null ? null
                    : SnowDrakeTactics.local(target.getX() - getX(), target.getZ() - getZ(), yaw);
            boolean fromRight = local != null && local.right() < 0;
            float a = yaw + (fromRight ? 85 : -85);
            float b = yaw + (fromRight ? -85 : 85);
            double radius = local == null ? 3.5 : Math.clamp(Math.hypot(local.forward() - 1, local.right()), 2.6, 4.6);
            spikes.arc(centre.add(SnowDrakeTactics.offset(yaw, 1, 0)), radius,
                    a, b, 11, now + 1, 1.1, 1.5, 2.6, 70, 4);
        }
        spikes.flush();
        playAt(centre, SnowDrakeSounds.COLD_LINE.get(), 2.2f, 0.9f);
    }

    // ---- Lab test hooks ----
    private boolean labVolley() {
        if (getTarget() == null) return false;
        startCombo(Combo.VOLLEY, getTarget(), "lab");
        return true;
    }

    private boolean labBind() {
        if (getTarget() == null) return false;
        startCombo(Combo.BIND, getTarget(), "lab");
        return true;
    }

    private boolean labBarrage() {
        return getTarget() != null && startBarrage(getTarget());
    }

    private boolean labHedge() {
        if (getTarget() == null) return false;
        startHedge(getTarget(), distanceTo(getTarget()) < 3.5);
        return true;
    }

    // Targets the nearest living entity of the given type within 48 blocks.
    private boolean labTargetNearest(String type) {
        ResourceLocation key = ResourceLocation.tryParse(type);
        if (key == null) return false;
        LivingEntity best = null;
        for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(48),
                e1 -> e1 != this && e1.isAlive()
                        && BuiltInRegistries.ENTITY_TYPE.getKey(e1.getType()).equals(key))) {
            if (best == null || e.distanceToSqr(this) < best.distanceToSqr(this)) best = e;
        }
        if (best == null) return false;
        setTarget(best);
        return true;
    }

    private boolean labChillTarget(int times) {
        if (getTarget() == null) return false;
        for (int i = 0; i < times; i++) chill.chillBody(getTarget(), level().getGameTime());
        return true;
    }

    private boolean labLanceAhead(double forward, double right) {
        return labLanceChilled(position().add(SnowDrakeTactics.offset(getYRot(), forward, right)));
    }

    private boolean labPlough() {
        if (getTarget() == null || !SnowDrakeAction.PLOUGH_START.authored()) return false;
        return startPlough(getTarget(), "lab");
    }

    private boolean labGustAtCover() {
        LivingEntity target = getTarget();
        if (target == null) return false;
        DrakeIceField.Formation cover = coverToGust(target);
        return cover != null && startGust(target, cover, "lab: the cover");
    }

    private void labChillBody(LivingEntity victim) {
        chill.chillBody(victim, level().getGameTime());
    }

    // Chills every formation the drake owns; returns how many.
    private int labChillAll(float amount, float pushYaw) {
        int n = 0;
        for (DrakeIceField.Formation f : DrakeIceField.get((ServerLevel) level()).formations(getUUID())) {
            chill.set(f, amount, SnowDrakeTactics.offset(pushYaw, 1, 0), level().getGameTime());
            n++;
        }
        return n;
    }

    private boolean labChill(long id, float amount, float pushYaw) {
        DrakeIceField.Formation f = DrakeIceField.get((ServerLevel) level()).formation(id);
        if (f == null) return false;
        chill.set(f, amount, SnowDrakeTactics.offset(pushYaw, 1, 0), level().getGameTime());
        return true;
    }

    private boolean labTailFling() {
        tailFlingCooldown = 0;
        return getTarget() != null && chooseTailFling(getTarget());
    }

    private void labCoverAnswers() {
        tailFlingCooldown = 0;
        barrageCooldown = 0;
        breathCooldown = 0;
        attackCooldown = 0;
    }

    private int labLances() {
        return spikes.standing(level().getGameTime()).size();
    }

    // Places one lance at the spot now and primes it.
    private boolean labLanceChilled(Vec3 at) {
        long now = level().getGameTime();
        DrakeSpikes.Spike lance = spikes.add(spikes.newRun(), at, 1.9, 0, 0, now, 200, 0);
        if (lance == null) return false;
        spikes.flush();
        spikes.prime(lance, now);
        return true;
    }

    private boolean labRooted() {
        return getTarget() != null && spikes.isRooted(getTarget());
    }

    private int labGustTouches() {
        SnowDrakeBreath.Gust gust = breath.last();
        return gust == null ? 0 : gust.touches().size();
    }

    // Places a rampart from "x y z [yaw]".
    private boolean labRampart(String spec) {
        String[] p = spec.trim().split("\\s+");
        BlockPos at = new BlockPos(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
        float yaw = p.length > 3 ? Float.parseFloat(p[3]) : 0;
        return DrakeIceField.get((ServerLevel) level()).placeFormation(getUUID(),
                DrakeIceField.Kind.RAMPART, at, Direction.Axis.X, yaw, blockPosition(), -1L,
                level().getGameTime() + DrakeIceField.Kind.RAMPART.lifetime, random.nextInt(), 0) != null;
    }

    private boolean labRing() {
        if (getTarget() == null) return false;
        ringPending = true;
        ringPendingTicks = 0;
        slamCooldown = 0;
        attackCooldown = 0;
        return true;
    }

    // Slams through the nearest owned wall or rampart, or with no wall if none stands.
    private boolean labSlam() {
        if (getTarget() == null) return false;
        DrakeIceField.Formation best = null;
        for (DrakeIceField.Formation f : DrakeIceField.get((ServerLevel) level()).formations(getUUID())) {
            if (f.kind != DrakeIceField.Kind.WALL && f.kind != DrakeIceField.Kind.RAMPART) continue;
            if (best == null || f.centre().distanceTo(position()) < best.centre().distanceTo(position())) best = f;
        }
        return beginSlam(best == null ? 0L : best.id, "lab");
    }

    private boolean raiseWallsFor(LivingEntity target) {
        List<PlannedWall> walls = planWalls(target);
        if (walls.isEmpty()) return false;
        startRaise(RaiseKind.WALLS, walls);
        return true;
    }

    private boolean raisePrisonFor(LivingEntity target) {
        if (!planPrison(target)) return false;
        startRaise(RaiseKind.PRISON, List.of());
        return true;
    }

    private boolean stampAt(LivingEntity target) {
        if (pillarAt(target.position(), target) == null) return false;
        stampAim = target.position();
        start(SnowDrakeAction.ICE_STAMP_L);
        return true;
    }

    // Breathes at the given formation if it exists, else straight at the target.
    private void breatheAt(LivingEntity target, long formation) {
        DrakeIceField.Formation f = formation == 0 ? null
                : DrakeIceField.get((ServerLevel) level()).formation(formation);
        BreathAim aim = f == null ? BreathAim.DIRECT
                : f.kind == DrakeIceField.Kind.PRISON ? BreathAim.PRISON : BreathAim.FORMATION;
        startBreath(aim, f == null ? 0L : formation, target);
    }

    private boolean shoveFor(LivingEntity target) {
        return beginShove(target, false);
    }

    // Pushes every cooldown far out so tests can trigger abilities one at a time.
    private void labQuiet() {
        engaged = true;
        pendingRoar = false;
        prisonCooldown = 4000;
        shoveCooldown = 4000;
        stampCooldown = 4000;
        breathCooldown = 4000;
        layerCooldown = 4000;
        chargeCooldown = 4000;
        iceCooldown = 4000;
        attackCooldown = 4000;
        slamCooldown = 4000;
        ringCooldown = 4000;
        pivotCooldown = 4000;
        ploughCooldown = 4000;
        tailFlingCooldown = 4000;
        hedgeCooldown = 4000;
        barrageCooldown = 4000;
        bindCooldown = 4000;
        volleyCooldown = 4000;
        pounceCooldown = 4000;
    }

    // The lab's POUNCE probe: take the leap at the current target if it is eligible now.
    private boolean labPounce() {
        LivingEntity target = getTarget();
        if (target == null || !SnowDrakeAction.POUNCE.authored() || !onGround()) return false;
        Vec3 land = pounceLanding(target, pounceAir());
        if (land == null || !pounceLane(position(), land)) return false;
        beginPounce(target, "lab");
        return true;
    }

    private boolean labDash() {
        if (getTarget() == null || !dashClip()) return false;
        slamWall = 0;
        slamWhy = "lab";
        start(SnowDrakeAction.BODY_SLAM_L);
        slamStarted(SnowDrakeAction.BODY_SLAM_L);
        return true;
    }

    private boolean labUlt() {
        return ultimate.labStart(validTarget(getTarget()) ? getTarget() : null);
    }

    private Map<String, Object> labUltInfo() {
        return ultimate.info();
    }

    private boolean labPounceLanded() {
        return pounceLanded;
    }

    private boolean labSpikeRing() {
        return spikeRingStanding();
    }

    private boolean labStart(String name) {
        SnowDrakeAction action = SnowDrakeAction.valueOf(name);
        if (action.authored() && getTarget() != null) {
            lastAttack = action;
            start(action);
            return true;
        }
        return false;
    }

    private boolean labWalls() {
        return getTarget() != null && raiseWallsFor(getTarget());
    }

    // Pushes every non-melee cooldown far out, leaving only the melee attacks.
    private void labMeleeOnly() {
        engaged = true;
        pendingRoar = false;
        ringCooldown = 4000;
        prisonCooldown = 4000;
        shoveCooldown = 4000;
        stampCooldown = 4000;
        breathCooldown = 4000;
        chargeCooldown = 4000;
        iceCooldown = 4000;
        roarCooldown = 4000;
        ploughCooldown = 4000;
        tailFlingCooldown = 4000;
        hedgeCooldown = 4000;
        barrageCooldown = 4000;
        bindCooldown = 4000;
        volleyCooldown = 4000;
        chestCounterCooldown = 4000;
        pounceCooldown = 4000;
    }

    // Raise one wall at an explicit ground anchor (lab / tests only): a wall that cannot be
    // placed there is refused.
    private boolean labRaiseWallAt(BlockPos anchor, String axis) {
        Direction.Axis a = axis.equalsIgnoreCase("Z") ? Direction.Axis.Z : Direction.Axis.X;
        if (!DrakeIceField.get((ServerLevel) level()).canPlace(getUUID(), DrakeIceField.Kind.WALL,
                anchor, a, blockPosition(), level().getGameTime() + 500, true)) {
            return false;
        }
        rising.add(new Rising(DrakeIceField.Kind.WALL, anchor.immutable(), a,
                level().getGameTime() + 4, blockPosition(), random.nextInt(), position()));
        return true;
    }

    // ===== Geometric combat seams =====

    /** Test hook: places a formation from a "KIND x y z [axis]" spec. */
    private boolean labPlace(String spec) {
        String[] p = spec.trim().split("\\s+");
        DrakeIceField.Kind kind = DrakeIceField.Kind.valueOf(p[0]);
        BlockPos at = new BlockPos(Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]));
        Direction.Axis axis = p.length > 4 && p[4].equalsIgnoreCase("Z") ? Direction.Axis.Z : Direction.Axis.X;
        BlockPos anchor = kind == DrakeIceField.Kind.PRISON ? DrakeIceField.prisonAnchor(at) : at;
        return DrakeIceField.get((ServerLevel) level()).placeFormation(getUUID(), kind, anchor, axis,
                blockPosition(), level().getGameTime() + kind.lifetime, random.nextInt()) != null;
    }

    /** Test hook: raises a prison around the current target. */
    private boolean labPrison() {
        return getTarget() != null && raisePrisonFor(getTarget());
    }

    /** Test hooks for the stamp and shove attacks. */
    private boolean labStamp() { return getTarget() != null && stampAt(getTarget()); }

    private boolean labShove() { return getTarget() != null && shoveFor(getTarget()); }

    /** Test hook: breathes at the target, aimed at the prison holding it if there is one. */
    private boolean labBreath() {
        LivingEntity target = getTarget();
        if (target == null) return false;
        long id = 0;
        for (DrakeIceField.Formation f : DrakeIceField.get((ServerLevel) level()).formations(getUUID())) {
            if (f.kind == DrakeIceField.Kind.PRISON && f.interior().inflate(0.3).intersects(target.getBoundingBox())) {
                id = f.id;
                break;
            }
        }
        breatheAt(target, id);
        return true;
    }

    /** Places the hitbox parts from the current clip's frame. */
    private void placeParts() {
        SnowDrakeAction action = getAction();
        SnowDrakeMotion.Clip clip;
        int tick;
        if (action == SnowDrakeAction.LOCOMOTION) {
            clip = SnowDrakeMotion.clip(gait() == 2 ? "run" : gait() == 1 ? "walk" : "idle");
            tick = tickCount;
        } else {
            clip = action.clip();
            tick = (int) Math.floor(action.clipTick(clipClock(Math.max(0.0, clipAge(0.0F)))));
        }
        double[] centres = clip.partsAt(tick);
        if (centres == null) return;
        // Root motion of the clip moves every part.
        double rootTime = clip.loop() ? Math.floorMod(tick, clip.length()) : Math.min(tick, clip.length());
        for (int i = 0; i < parts.length; i++) {
            Vec3 c = clipPointAt(clip, rootTime, centres[i * 3], centres[i * 3 + 1], centres[i * 3 + 2]);
            double h = SnowDrakeMotion.PART_SIZES[i] * 0.5;
            parts[i].place(new AABB(c.x - h, c.y - h, c.z - h, c.x + h, c.y + h, c.z + h));
        }
    }

    /** Applies one hit of the clip for this server tick. */
    private void strike(SnowDrakeAction action, SnowDrakeMotion.Hit hit, SnowDrakeMotion.Clip clip, int t) {
        DrakeHitGeometry.ActiveSpan active = DrakeHitGeometry.activeSpan(t - actionShift() - 1.0, t - actionShift(), hit.from(), hit.to());
        if (active == null) return;

        SnowDrakeMotion.Sample opening = sample(hit, active.from());
        SnowDrakeMotion.Sample sample = sample(hit, active.to());
        if (opening == null || sample == null) return;
        Vec3 from = clipPoint(clip, t, opening.forward(), opening.right(), opening.up());
        Vec3 at = clipPoint(clip, t, sample.forward(), sample.right(), sample.up());
        Vec3 drive = action.tailAttack() ? hitDrive(hit, clip, t) : Vec3.ZERO;
        // When this hit was also struck on the previous tick of the same action, sweep on from there.
        String key = action.name() + ":" + hit.label();
        HitTrace previous = hitTraces.put(key, new HitTrace(getActionStart(), level().getGameTime(), at, sample.radius()));
        boolean continuous = previous != null && previous.start() == getActionStart()
                && previous.tick() == level().getGameTime() - 1;
        double radius = Math.max(opening.radius(), sample.radius());
        strikeAlong(action, hit.label(), continuous ? previous.centre() : from, at,
                continuous ? Math.max(previous.radius(), radius) : radius, getYRot(), drive);
        if (!action.tailAttack()) return;
        // Tail attacks also break ice; all but the tail slams can fling formations along their drive.
        double reach = action.authored() ? sample.radius() + 0.2 : 1.6;
        if (action == SnowDrakeAction.TAIL_SLAM_L || action == SnowDrakeAction.TAIL_SLAM_R) {
            breakIce(at, reach, DrakeIceField.Cause.TAIL, Vec3.ZERO, 360, 3, 0);
        } else {
            Vec3 along = drive.lengthSqr() > 1.0e-6 ? drive
                    : SnowDrakeTactics.offset(getYRot(), 0,
                    action == SnowDrakeAction.TAIL_SWEEP_L || action == SnowDrakeAction.HIP_CHECK_L ? 1.0 : -1.0);
            tailFling(action, at, reach, along);
            breakIce(at, reach, DrakeIceField.Cause.TAIL, along, 40, 6, 1);
        }
    }

    /** The world-space direction a hit travels around tick t, from its neighbouring samples turned by the
     * clip root's angle; zero when the samples are missing or do not move. */
    private Vec3 hitDrive(SnowDrakeMotion.Hit hit, SnowDrakeMotion.Clip clip, int t) {
        double ts = t - actionShift();
        SnowDrakeMotion.Sample a = sample(hit, Math.max(hit.from(), ts - 1));
        SnowDrakeMotion.Sample b = sample(hit, Math.min(hit.to(), ts + 1));
        if (a == null || b == null) return Vec3.ZERO;
        double psi = Math.toRadians(clip.root(Math.max(0, ts))[2]);
        double df = b.forward() - a.forward();
        double dr = b.right() - a.right();
        Vec3 d = SnowDrakeTactics.offset(getYRot(),
                df * Math.cos(psi) + dr * Math.sin(psi), -df * Math.sin(psi) + dr * Math.cos(psi));
        return d.lengthSqr() < 1.0e-8 ? Vec3.ZERO : d.normalize();
    }

    private static int impactTick(SnowDrakeMotion.Clip clip) {
        double[] p = clip.points().get("impact");
        return p == null ? -1 : (int) p[0];
    }

    /**
     * Tail slam: the club comes down at the clip's "impact" point.
     */
    private void tailSlamImpact(SnowDrakeAction action, SnowDrakeMotion.Clip clip, int t) {
        double[] p = clip.points().get("impact");
        if (p == null) return;
        ServerLevel server = (ServerLevel) level();
        long now = server.getGameTime();
        Vec3 at = clipPoint(clip, t, p[1], p[2], 0);
        strikeAt(action, "tail_slam:impact", at.add(0, 0.9, 0), TAIL_SLAM_REACH, getYRot());
        spikes.ring(at, 1.6, 6, now + 2, 0.3, 0.9, 1.3, 30, 0);
        LivingEntity target = validTarget(getTarget()) ? getTarget() : null;
        Vec3 toward = target == null ? Vec3.ZERO : target.position().subtract(at).multiply(1, 0, 1);
        breakIce(at, TAIL_SLAM_REACH, DrakeIceField.Cause.TAIL, toward.lengthSqr() > 1.0e-4 ? toward : Vec3.ZERO,
                toward.lengthSqr() > 1.0e-4 ? 50 : 360, 7, toward.lengthSqr() > 1.0e-4 ? 1 : 0);
        burst(at, 36);
        mediumSounds(at);
        playAt(at, SnowDrakeSounds.CRACK.get(), 2.2F, 0.8F);
        playSound(SoundEvents.RAVAGER_STEP, 2.6F, 0.45F);
        SnowDrakeAiLog.event(this, "tail slam", action, target,
                String.format(Locale.ROOT, "the club comes down %.1f blocks out",
                        Math.hypot(at.x - getX(), at.z - getZ())));
    }

    /** The first tick an attack's hit reaches a formation, where it is then, and the hit's direction there. */
    private record Touch(int tick, Vec3 at, Vec3 drive) {}

    @Nullable
    private Touch touches(SnowDrakeAction action, DrakeIceField.Formation f) {
        SnowDrakeMotion.Clip clip = action.clip();
        Touch first = null;
        for (SnowDrakeMotion.Hit hit : clip.hits()) {
            for (int t = hit.from(); t <= hit.to() && (first == null || t < first.tick()); t++) {
                SnowDrakeMotion.Sample s = hit.at(t);
                if (s == null) continue;
                Vec3 c = position().add(SnowDrakeTactics.offset(getYRot(), s.forward(), s.right())).add(0, s.up(), 0);
                if (closest(f.volume(), c).distanceTo(c) > s.radius() + 0.2) continue;
                SnowDrakeMotion.Sample a = hit.at(t - 1) != null ? hit.at(t - 1) : s;
                SnowDrakeMotion.Sample b = hit.at(t + 1) != null ? hit.at(t + 1) : s;
                Vec3 drive = SnowDrakeTactics.offset(getYRot(),
                        b.forward() - a.forward(), b.right() - a.right());
                first = new Touch(t, c, drive.lengthSqr() < 1.0e-8 ? Vec3.ZERO : drive.normalize());
            }
        }
        return first;
    }

    /**
     * Answers a target hiding close behind a standing formation: a tail or hip attack that can fling it at
     * the target comes first, then a slam that smashes it, then any attack that touches it, and last a gust
     * when the target has hidden long enough and the mouth has a clear line to the cover.
     */
    private boolean answerCloseCover(LivingEntity target) {
        DrakeIceField.Formation f = DrakeIceField.get((ServerLevel) level()).formation(hiddenFormation);
        if (f == null || !f.standing() || f.kind == DrakeIceField.Kind.PRISON) return false;
        if (distanceTo(target) > CLOSE_COVER_RANGE) return false;

        SnowDrakeAction knock = null;
        for (SnowDrakeAction a : new SnowDrakeAction[]{SnowDrakeAction.HIP_CHECK_L, SnowDrakeAction.HIP_CHECK_R,
                SnowDrakeAction.TAIL_SWEEP_L, SnowDrakeAction.TAIL_SWEEP_R,
                SnowDrakeAction.TAIL_SLAM_L, SnowDrakeAction.TAIL_SLAM_R}) {
            if (!a.authored()) continue;
            Touch touch = touches(a, f);
            if (touch == null) continue;
            if (a.name().startsWith("TAIL_SLAM")) { if (knock == null) knock = a; continue; }
            if (tailFlung(f, target, touch.drive()) != null) return startCover(a, target, "close cover: knocked at it");
            if (knock == null) knock = a;
        }
        for (SnowDrakeAction a : new SnowDrakeAction[]{SnowDrakeAction.SLAM_L, SnowDrakeAction.SLAM_R}) {
            if (touches(a, f) != null) return startCover(a, target, "close cover: smashed");
        }
        if (knock != null) return startCover(knock, target, "close cover: knocked away");
        if (hiddenTicks >= CLOSE_COVER_TICKS && breathCooldown == 0 && mouthBefore(f, target))
            return startGust(target, f, "close cover: the gust");
        return false;
    }

    /** Starts a cover answer as a planned attack. */
    private boolean startCover(SnowDrakeAction action, LivingEntity target, String why) {
        lastAttack = action;
        if (action.pivot()) pivotCooldown = PIVOT_WAIT + random.nextInt(10);
        SnowDrakeAiLog.event(this, "plan", action, target, why);
        start(action);
        holdAim = true;
        hiddenTicks = 0;
        return true;
    }

    /** Whether the formation is ahead of the drake, the mouth at the breath's start is outside it, and the
     * mouth has a clear line to the formation's face toward the target. */
    private boolean mouthBefore(DrakeIceField.Formation f, LivingEntity target) {
        Vec3 c = f.centre();
        if (Math.abs(SnowDrakeTactics.local(c.x - getX(), c.z - getZ(), getYRot()).angle()) > 30) return false;
        SnowDrakeMotion.Clip gust = SnowDrakeAction.FROST_BREATH.clip();
        double[] m = gust == null ? null : gust.track("mouth", breathStart(gust));
        float yaw = SnowDrakeTactics.yawToward(c.x - getX(), c.z - getZ());
        Vec3 mouth = position().add(SnowDrakeTactics.offset(yaw, m == null ? 4.2 : m[0], 0))
                .add(0, m == null ? 1.6 : m[2], 0);
        Vec3 chest = chest(target);
        AABB box = f.volume();
        if (box.inflate(0.3).contains(mouth)) return false;
        Optional<Vec3> face = box.clip(mouth, chest);
        // Aim just short of the face so the face's own ice does not count as an obstruction.
        return face.isPresent() && unobstructed(mouth, face.get().subtract(chest.subtract(mouth).normalize().scale(0.1)));
    }

    /**
     * Whether a block or one of this drake's formations lies just behind the target, on the side away
     * from the drake.
     */
    private boolean cornered(LivingEntity target) {
        Vec3 out = target.position().subtract(position()).multiply(1, 0, 1);
        if (out.lengthSqr() < 1e-4) return false;
        out = out.normalize().scale(2.5 + target.getBbWidth() * 0.5);
        DrakeIceField field = DrakeIceField.get((ServerLevel) level());
        for (double up : new double[]{0.4, 1.2}) {
            Vec3 from = target.position().add(0, up, 0);
            Vec3 to = from.add(out);
            if (level().clip(new ClipContext(from, to,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, target)).getType()
                    != HitResult.Type.MISS) return true;
            if (field.firstOnSegment(getUUID(), from, to, 0) != null) return true;
        }
        return false;
    }

    /** Whether the target's erratic movement score is high. */
    private boolean jinking() { return erratic >= 2.0; }

    /** Whether a gust aimed at a formation is inside its breath window while that formation is gone or
     * fully chilled. */
    private boolean gustSpent(SnowDrakeMotion.Clip clip, int t) {
        if (breathAim == BreathAim.DIRECT || !SnowDrakeAction.FROST_BREATH.authored()
                || !SnowDrakeAction.FROST_GUST_END.authored()) return false;
        if (t < breathStart(clip) || t >= breathEnd(clip)) return false;
        DrakeIceField.Formation f = DrakeIceField.get((ServerLevel) level()).formation(breathFormation);
        return f == null || f.chillStage == 2;
    }

    /** Starts a tail sweep when one would touch a formation and fling it at the target. */
    private boolean chooseTailFling(LivingEntity target) {
        if (tailFlingCooldown > 0) return false;
        DrakeIceField field = DrakeIceField.get((ServerLevel) level());
        for (SnowDrakeAction sweep : new SnowDrakeAction[]{SnowDrakeAction.TAIL_SWEEP_L, SnowDrakeAction.TAIL_SWEEP_R}) {
            if (sweep.clip().hits().isEmpty()) continue;
            for (DrakeIceField.Formation f : field.formations(getUUID())) {
                Touch touch = touches(sweep, f);
                if (touch != null && tailFlung(f, target, touch.drive()) != null) {
                    tailFlingCooldown = enraged ? 8 * 20 : 11 * 20;
                    lastAttack = sweep;
                    SnowDrakeAiLog.event(this, "plan", sweep, target, "the tail flings its " + f.kind.name().toLowerCase(Locale.ROOT));
                    start(sweep);
                    holdAim = true;
                    return true;
                }
            }
        }
        return false;
    }

    /** The direction to fling a standing wall or pillar toward the target, or null when there is no target
     * or the drive does not point from the formation at them. */
    private Vec3 tailFlung(DrakeIceField.Formation f, LivingEntity target, Vec3 drive) {
        if (target == null || (f.kind != DrakeIceField.Kind.WALL && f.kind != DrakeIceField.Kind.PILLAR) || !f.standing()) return null;
        if (drive.lengthSqr() < 1.0e-6) return null;
        Vec3 to = target.position().subtract(f.base()).multiply(1, 0, 1);
        double along = to.dot(drive);
        double across = Math.abs(to.x * drive.z - to.z * drive.x);
        if (along < 1.2 || along > 16.0 || across > Math.max(2.5, along * 0.8)) return null;
        return to.normalize();
    }

    /** Flings the formations within reach of the tail toward the target. */
    private void tailFling(SnowDrakeAction action, Vec3 at, double radius, Vec3 drive) {
        LivingEntity target = validTarget(getTarget()) ? getTarget() : null;
        if (target == null) return;
        ServerLevel server = (ServerLevel) level();
        for (DrakeIceField.Formation f : List.copyOf(DrakeIceField.get(server).formations(getUUID()))) {
            if (closest(f.volume(), at).distanceTo(at) > radius) continue;
            Vec3 dir = tailFlung(f, target, drive);
            if (dir == null || DrakeIceSlideEntity.shove(server, this, f, dir, 0.77) == null) continue;
            Vec3 touch = closest(f.volume(), at);
            mediumSounds(touch);
            playAt(touch, SnowDrakeSounds.SLIDE.get(), 2.2F, 1.15F);
            burst(new Vec3(touch.x, f.base().y, touch.z), 14);
            SnowDrakeAiLog.event(this, "fling", action, target,
                    "the tail sends its " + f.kind.name().toLowerCase(Locale.ROOT));
        }
    }

    // ===== Attack events =====

    /** Strikes everything within radius of one point. */
    private void strikeAt(SnowDrakeAction action, String label, Vec3 centre, double radius, float yaw) {
        strikeAt(action, label, centre, radius, yaw, Vec3.ZERO);
    }

    private void strikeAt(SnowDrakeAction action, String label, Vec3 centre, double radius, float yaw, Vec3 drive) {
        strikeAlong(action, label, centre, centre, radius, yaw, drive);
    }

    /** Strikes everything along the swept segment between two centres, each victim once per ledger. */
    private void strikeAlong(SnowDrakeAction action, String label, Vec3 from, Vec3 centre, double radius,
                             float yaw, Vec3 drive) {
        int cut = label.lastIndexOf(':');
        // Maul hits keep a ledger per label prefix; every other attack shares one.
        Set<UUID> done = struck.computeIfAbsent(action == SnowDrakeAction.MAUL && cut > 0
                ? label.substring(0, cut) : "attack", k -> new HashSet<>());
        for (LivingEntity victim : victims(from, centre, radius)) {
            if (!done.add(victim.getUUID())) continue;
            Vec3 away = victim.position().subtract(position()).multiply(1, 0, 1).normalize();
            Vec3 right = SnowDrakeTactics.offset(yaw, 0, 1);
            switch (action) {
                case BITE -> damage(victim, 1.45F, away.scale(0.5), 0.1);
                case SLAM_L, SLAM_R -> {
                    damage(victim, 1.55F, away.scale(0.6), 0.45);
                    burst(centre, 18);
                }
                case ICE_SMASH_L -> damage(victim, 1.3F, away.scale(0.6), 0.3);
                case DOUBLE_BITE -> damage(victim, 0.9F, away.scale(0.4), 0.05);
                case PIVOT_BITE_L, PIVOT_BITE_R -> damage(victim, 1.2F, away.scale(0.5), 0.1);
                case PIVOT_CLAW_L -> damage(victim, 1.0F, right.scale(1.0).add(away.scale(0.4)), 0.3);
                case PIVOT_CLAW_R -> damage(victim, 1.0F, right.scale(-1.0).add(away.scale(0.4)), 0.3);
                case HIP_CHECK_L, HIP_CHECK_R -> damage(victim, 1.5F, away.scale(1.3), 0.5);
                case TAIL_SWEEP_L, TAIL_SWEEP_R -> {
                    // The sweep throws along its own motion, or sideways when it has none.
                    Vec3 along = drive.lengthSqr() > 1.0e-6 ? drive
                            : right.scale(action == SnowDrakeAction.TAIL_SWEEP_L ? 1.0 : -1.0);
                    damage(victim, 1.4F, along.scale(1.2).add(away.scale(0.4)), 0.45);
                }
                case TAIL_SLAM_L, TAIL_SLAM_R -> damage(victim, TAIL_SLAM_DAMAGE, away.scale(0.4), TAIL_SLAM_LIFT);
                case MAUL -> {
                    // Maul hits follow each other quickly, so invulnerability frames are cleared.
                    victim.invulnerableTime = 0;
                    if (label.startsWith("maul:bite3")) {
                        damage(victim, 0.9F, away.scale(0.7), 0.6);
                    } else {
                        holdHurt(victim, 0.9F, away.scale(-MAUL_TUG));
                    }
                }
                case BODY_SLAM_L, BODY_SLAM_R -> {
                    if (dashClip()) {
                        damage(victim, DASH_DAMAGE, Vec3.ZERO, 0.0);
                        dashStruck.put(victim.getUUID(), level().getGameTime());
                    } else {
                        damage(victim, 1.7F, SnowDrakeTactics.offset(slamHeading, 1.4, 0.0).add(away.scale(0.5)), 0.4);
                    }
                }
                case ICE_RING -> damage(victim, 1.0F, away.scale(0.7), 0.2);
                case PLOUGH_SLAM_L, PLOUGH_SLAM_R -> damage(victim, PLOUGH_SLAM_DAMAGE, SnowDrakeTactics.offset(ploughYaw, 2.4, 0.0).add(away.scale(0.7)), 0.8);
                case CHARGE_END -> damage(victim, 1.0F, SnowDrakeTactics.offset(yaw, 1.0, 0.0), 0.25);
                case CHARGE -> damage(victim, 1.6F, SnowDrakeTactics.offset(yaw, 1.8, 0.0).add(away.scale(0.4)), 0.45);
                default -> damage(victim, 1.0F, away.scale(0.5), 0.1);
            }
        }
    }

    /** Victims within radius of one point. */
    List<LivingEntity> victims(Vec3 centre, double radius) {
        return victims(centre, centre, radius);
    }

    /** Local forward/right/up offsets turned into a world position. */
    public static Vec3 toWorld(Vec3 base, float yaw, double forward, double right, double up) {
        return base.add(SnowDrakeTactics.offset(yaw, forward, right)).add(0.0, up, 0.0);
    }

    List<LivingEntity> victims(Vec3 from, Vec3 to, double radius) {
        AABB cage = new AABB(from, to).inflate(radius + 0.5);
        return level().getEntitiesOfClass(LivingEntity.class, cage, e -> {
            if (e == this || !e.isAlive() || e.isSpectator() || e instanceof SnowDrakeEntity) return false;
            DrakeHitGeometry.Contact contact = DrakeHitGeometry.sweepContact(from, to, radius, e.getBoundingBox());
            if (contact == null) return false;
            Vec3 blocked = position().add(0.0, Math.clamp(
                    contact.source().y - getY(), 0.6, getBbHeight() - 0.2), 0.0);
            // Both legs must be clear: from the drake's body to the contact
            // source, and from the source to the target.
            return unobstructed(blocked, contact.source()) && unobstructed(contact.source(), contact.target());
        });
    }

    private boolean unobstructed(Vec3 start, Vec3 end) {
        return level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    /** Closest point of the box to {@code p}. */
    private static Vec3 closest(AABB b, Vec3 p) {
        return new Vec3(Math.clamp(p.x, b.minX, b.maxX), Math.clamp(p.y, b.minY, b.maxY), Math.clamp(p.z, b.minZ, b.maxZ));
    }

    float attackDamage() {
        return (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
    }

    DrakeSpikes spikes() {
        return spikes;
    }

    DrakeChill chill() {
        return chill;
    }

    /** Breath damage with a small push along the breath; frozen victims are not pushed. */
    void breathHurt(LivingEntity victim, float amount, Vec3 along) {
        Vec3 before = victim.getDeltaMovement();
        if (!victim.hurt(damageSources().mobAttack(this), amount)) return;
        double scale = Math.max(0.0, 1.0 - victim.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
        Vec3 push = !chill.frozen(victim) && !(along.lengthSqr() < 1.0E-6)
                ? along.normalize().scale(0.06 * scale) : Vec3.ZERO;
        victim.setDeltaMovement(before.add(push));
        victim.hasImpulse = true;
        victim.hurtMarked = true;
    }

    /**
     * Hurts the drake with its own broken ice when it stands in the fan of the
     * break. Each formation counts once, and at most two per phase.
     */
    public void struckByOwnIce(@Nullable Entity by, DrakeIceField.Formation f,
                               Vec3 from, Vec3 heading, double reach, double cone) {
        if (!isAlive() || ownIceHitsThisPhase >= 2 || !ownIceHits.add(f.id)) return;
        Vec3 nearest = closest(getBoundingBox(), from);
        Vec3 sideways = nearest.subtract(from).multiply(1.0, 0.0, 1.0);
        double distance = sideways.length();
        boolean inSilhouette = distance <= reach && (distance < 0.5
                || sideways.x * heading.x + sideways.z * heading.z
                >= distance * Math.cos(Math.toRadians(cone)));
        if (!inSilhouette) {
            Vec3 centredRay = getBoundingBox().getCenter().subtract(from)
                    .multiply(1.0, 0.0, 1.0);
            double centredDistance = centredRay.length();
            inSilhouette = centredDistance <= reach + 2.0 && centredDistance > 0.0
                    && centredRay.x * heading.x + centredRay.z * heading.z
                    >= centredDistance * Math.cos(Math.toRadians(cone));
        }
        if (!inSilhouette) {
            ownIceHits.remove(f.id);
            return;
        }
        ownIceHitsThisPhase++;
        // A breaking player is named as the attacker.
        DamageSource source = by instanceof Player p ? damageSources().playerAttack(p)
                : damageSources().generic();
        hurt(source, 12.0F);
    }

    /** Horizontal push scaled by knockback resistance; vertical motion is kept. */
    private void holdHurt(LivingEntity it, float mult, Vec3 push) {
        Vec3 keep = it.getDeltaMovement();
        if (!it.hurt(damageSources().mobAttack(this), attackDamage() * mult)) return;
        double scale = Math.max(0.0, 1.0 - it.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
        it.setDeltaMovement(keep.x + push.x * scale, keep.y, keep.z + push.z * scale);
        it.hasImpulse = true;
        it.hurtMarked = true;
    }

    /** Scaled damage with resistance-scaled push and lift; upward speed is
     * capped at the larger of 0.72 and the speed before the hit. */
    void damage(LivingEntity it, float mult, Vec3 push, double lift) {
        float d = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * mult;
        double keeped = it.getDeltaMovement().y;
        if (!it.hurt(damageSources().mobAttack(this), d)) return;
        double scale = Math.max(0.0, 1.0 - it.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
        Vec3 moved = it.getDeltaMovement().add(push.x * scale, lift * scale, push.z * scale);
        it.setDeltaMovement(moved.x, Math.min(moved.y, Math.max(LIFT_CAP, keeped)), moved.z);
        it.hasImpulse = true;
        it.hurtMarked = true;
    }

    /** Scales damage by the part hit: head 1.25, tail tip 0.9, others 1. */
    boolean hurtPart(SnowDrakePartEntity part, DamageSource source, float amount) {
        float multiplier = switch (part.partName) {
            case "head" -> 1.25F;
            case "tail_tip" -> 0.90F;
            default -> 1.0F;
        };
        hitPart = part;
        try {
            return hurt(source, amount * multiplier);
        } finally {
            hitPart = null;
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (!level().isClientSide && ultimate.invulnerable() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            ultimate.blocked(source);
            return false;
        }
        // Hits land harder while the drake is down after a topple.
        if (getAction().topple() && getAction().clip().in("down", (int) clipAge(0F))) {
            amount *= 1.35F;
        }
        boolean accepted = super.hurt(source, amount);
        if (!level().isClientSide) {
            updateBossHealth();
        }
        if (accepted && !level().isClientSide && isAlive()) {
            if (source.getEntity() instanceof LivingEntity attacker
                    && getTarget() == null
                    && validTarget(attacker)) {
                setTarget(attacker);
            }
            chips(source, hitPart);
        }
        return accepted;
    }

    /**
     * Keeps the drake at 1 health while the first hunt is still available,
     * unless the damage bypasses invulnerability.
     */
    protected void actuallyHurt(DamageSource source, float amount) {
        boolean floor = !level().isClientSide && isAlive() && ultimate.firstHuntAvailable()
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
        super.actuallyHurt(source, amount);
        if (floor && getHealth() <= 0.0F) setHealth(1.0F);
        if (!level().isClientSide) ultimate.observeHealth();
    }

    /** Ice chips, dust and a chip sound at the point of impact. */
    private void chips(DamageSource source, SnowDrakePartEntity part) {
        if (!(level() instanceof ServerLevel world)) return;
        AABB box = part != null ? part.getBoundingBox() : getBoundingBox();
        Vec3 origin = source.getSourcePosition();
        if (source.getDirectEntity() instanceof LivingEntity striker) origin = striker.getEyePosition();
        Vec3 point = origin == null ? box.getCenter() : closest(box, origin);
        world.sendParticles(VfxParticleOptions.of(ModParticles.VFX_SHARD, 0xA9DCEC, 1.0F),
                point.x, point.y, point.z, 4, 0.15, 0.15, 0.15, 0.09);
        world.sendParticles(VfxParticleOptions.of(ModParticles.VFX_DUST, 0xEEF7FA, 1.1F),
                point.x, point.y, point.z, 2, 0.12, 0.12, 0.12, 0.02);
        playAt(point, SnowDrakeSounds.HIT_CHIP.get(), 1.3F, 1.0F);
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        Packets.sendToPlayer(player, new VaelrimeBossBarPayload(bossBar.getId(), getUUID(), true));
        bossBar.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bossBar.removePlayer(player);
        Packets.sendToPlayer(player, new VaelrimeBossBarPayload(bossBar.getId(), getUUID(), false));
    }

    @Override
    public void setCustomName(@Nullable Component name) {
        super.setCustomName(name);
        bossBar.setName(name != null ? name : Component.translatable("boss.bestiary_unbound.vaelrime.title"));
    }

    @Override
    public void die(DamageSource cause) {
        boolean wasDead = dead;
        super.die(cause);
        if (!level().isClientSide) bossBar.setVisible(false);
        // On the first death only: clear everything the drake left in the
        // world and play the death clip.
        if (!level().isClientSide && !wasDead && dead) {
            DrakeFrostFog.clear(this);
            ServerLevel serverLevel = encounterLevel();
            if (serverLevel != null) DrakeNestEncounters.confirmDeath(
                    serverLevel, getUUID());
            ultimate.onDeath();
            if (getAction() == SnowDrakeAction.FROST_BREATH) breath.end(
                    (ServerLevel) level(), getEyePosition(), level().getGameTime());
            DrakeIceField.get((ServerLevel) level()).clear(getUUID(), DrakeIceField.Cause.DEATH);
            spikes.clear((ServerLevel) level());
            chill.clear((ServerLevel) level());
            rising.clear();
            laterPackets.clear();
            shrapnel.clear();
            start(SnowDrakeAction.DEATH);
        }
    }

    @Override
    protected void tickDeath() {
        // The body is removed 20 ticks after death.
        ++deathTime;
        if (level().isClientSide) return;
        if (deathTime >= DEATH_TICKS && !isRemoved()) {
            level().broadcastEntityEvent(this, (byte) 60);
            remove(Entity.RemovalReason.KILLED);
        }
    }

    // ── authored cues ─────────────────────────────────────────────────────

    /** True on the one tick whose shifted clip frame crosses {@code start}. */
    private boolean atClipTick(int current, int start) {
        double age = current - actionShift();
        return age >= start && age - 1.0 < start;
    }

    private void cues(SnowDrakeAction action, SnowDrakeMotion.Clip clip, int t) {
        switch (action) {
            case CHARGE_START -> {
                if (t == 1) playSound(SnowDrakeSounds.VOICE_CALL.get(), 2.5F, 1.0F);
                if (t == clip.phaseStart("launch", 11)) playSound(SoundEvents.RAVAGER_STEP, 2.0F, 0.5F);
            }
            case BITE, DOUBLE_BITE -> {
                for (SnowDrakeMotion.Hit h : clip.hits()) {
                    if (t == h.contact() - 1) {
                        playSound(SnowDrakeSounds.VOICE_BITE.get(), 1.6F, 1.0F);
                        break;
                    }
                }
            }
            case SLAM_L, SLAM_R, ICE_RAISE_L, ICE_RAISE_R -> {
                double[] gnd = clip.point("ground");
                // In a volley combo a slam's planted paw starts the lance run.
                if (combo == Combo.VOLLEY && (action == SnowDrakeAction.SLAM_L || action == SnowDrakeAction.SLAM_R)
                        && t == (gnd == null ? 15 : (int) gnd[0])) {
                    SnowDrakeMotion.Sample s = clip.hits().get(0).at(t);
                    Vec3 paw = gnd != null ? clipPoint(clip, t, gnd[1], gnd[2], 0)
                            : s != null ? clipPoint(clip, t, s.forward(), s.right(), 0) : position();
                    lanceRun(paw, false);
                }
                if (t == 15) {
                    playSound(SoundEvents.RAVAGER_STEP, 2.5F, 0.45F);
                    SnowDrakeMotion.Hit h = clip.hits().get(0);
                    SnowDrakeMotion.Sample s = h.at(t);
                    if (s != null) {
                        Vec3 at = gnd == null ? clipPoint(clip, t, s.forward(), s.right(), 0)
                                : clipPoint(clip, t, gnd[1], gnd[2], 0);
                        LivingEntity pin = holdAim && validTarget(getTarget())
                                ? getTarget() : null;
                        // With a held aim the broken ice is thrown in a cone
                        // toward the target; otherwise it breaks all round.
                        // Ice raises break nothing here.
                        Vec3 lean = pin == null ? Vec3.ZERO
                                : pin.position().subtract(at).multiply(1.0, 0.0, 1.0);
                        int spikes = action.iceRaise() ? 0 : lean.lengthSqr() > 1.0E-4
                                ? breakIce(at, 2.2, DrakeIceField.Cause.STRIKE,
                                        lean, 50.0F, 8.0F, 1.0F)
                                : breakIce(at, 2.2, DrakeIceField.Cause.STRIKE,
                                        Vec3.ZERO, 360.0F, 3.0F, 0.0F);
                        burst(at, spikes > 0 ? 18 : 6);
                    }
                }
            }
            case ICE_STAMP_L -> {
                double[] claw = clip.point("claw");
                int contact = claw == null
                        ? (clip.hits().isEmpty() ? 15 : clip.hits().get(0).contact() + 1)
                        : (int) claw[0];
                Vec3 at = claw == null ? position()
                        : clipPoint(clip, t, claw[1], claw[2], 0);
                if (action.authored() && t == clip.phaseStart("strike", -1)) {
                    playAt(at.add(0, 1.2, 0), SnowDrakeSounds.WHOOSH.get(), 1.4F, 1.1F);
                }
                if (action.authored() && t == clip.phaseStart("drag", -1)) {
                    playAt(at, SnowDrakeSounds.COLD_LINE.get(), 1.6F, 0.8F);
                }
                if (t == contact) {
                    Vec3 paw = claw == null ? raiseClaws(clip, t)
                            : clipPoint(clip, t, claw[1], claw[2], 0);
                    mediumSounds(paw);
                    burst(paw, 8);
                    if (combo == Combo.VOLLEY || combo == Combo.BIND) lanceRun(paw, combo == Combo.BIND);
                }
            }
            case CHARGE_END -> {
                if (t <= 10 && (t % 2 == 0)) burst(clipPoint(clip, t, 3.5, 0, 0), 6);
            }
            case BODY_SLAM_L, BODY_SLAM_R -> {
                if (dashClip() && atClipTick(t, clip.phaseStart("burst", 10))) playSound(SnowDrakeSounds.VOICE_DASH.get(), 2.0F, 1.0F);
            }
            case ROAR -> {
                if (atClipTick(t, clip.phaseStart("effect", 20))) playSound(SnowDrakeSounds.VOICE_ROAR.get(), 4.0F, 1.0F);
            }
            case MAUL -> {
                for (SnowDrakeMotion.Hit h : clip.hits()) {
                    if (t == h.contact()) {
                        playSound(SnowDrakeSounds.VOICE_SCREECH.get(), 1.8F, 1.0F);
                        break;
                    }
                }
            }
            case TAIL_SLAM_L, TAIL_SLAM_R -> {
                if (t == clip.phaseStart("strike", 18)) playAt(position(), SnowDrakeSounds.WHOOSH.get(), 2.2F, 0.55F);
            }
            case TAIL_SWEEP_L, TAIL_SWEEP_R -> {
                if (!action.authored()) {
                    if (t == 14) playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 2.0F, 0.45F);
                    break;
                }
                if (t == clip.phaseStart("strike", 13)) playAt(position(), SnowDrakeSounds.WHOOSH.get(), 2.0F, 0.7F);
                if (t == contactTick(clip))
                    playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 2.4F, 0.4F);
            }
            case HIP_CHECK_L, HIP_CHECK_R -> {
                if (action.authored() && t == clip.phaseStart("strike", 8)) playAt(position(), SnowDrakeSounds.WHOOSH.get(), 1.8F, 0.6F);
                if (action.authored() && t == contactTick(clip)) playSound(SoundEvents.RAVAGER_STEP, 2.4F, 0.5F);
            }
            case TOPPLE_CRASH -> {
                if (t == clip.phaseStart("down", 18)) {
                    playSound(SnowDrakeSounds.TOPPLE.get(), 3.0F, 1.0F);
                    burst(clipPoint(clip, t, 0, 2, 0), 30);
                }
            }
            case TOPPLE_L, TOPPLE_R -> {
                if (t == 18) {
                    playSound(SoundEvents.RAVAGER_STEP, 3.0F, 0.4F);
                    burst(clipPoint(clip, t, 0, action == SnowDrakeAction.TOPPLE_R ? -2 : 2, 0), 30);
                }
            }
            case ICE_RAISE -> {
                if (action.authored() && t == clip.phaseStart("strike", -1)) {
                    playAt(raiseClaws(clip, t).add(0, 1.2, 0), SnowDrakeSounds.WHOOSH.get(), 1.6F, 0.9F);
                }
                if (t == raiseContact(clip)) {
                    playSound(SoundEvents.RAVAGER_STEP, 2.5F, 0.45F);
                    Vec3 claws = raiseClaws(clip, t);
                    mediumSounds(claws);
                    burst(claws, 10);
                }
            }
            default -> {
            }
        }
    }

    /** Crash into a wall: stun voice, an explosion and a snow burst ahead of the body. */
    private void wallImpact() {
        playSound(SnowDrakeSounds.VOICE_STUN.get(), 2.5F, 1.0F);
        playSound(SoundEvents.GENERIC_EXPLODE.value(), 0.9F, 0.7F);
        burst(position().add(SnowDrakeTactics.offset(getYRot(), 4.0, 0.0)).add(0.0, 1.2, 0.0), 40);
    }

    /** Block particles of the ground under {@code at}; snow where the ground is air. */
    void burst(Vec3 at, int count) {
        if (!(level() instanceof ServerLevel world)) return;
        BlockState ground = level().getBlockState(BlockPos.containing(at.x, at.y - 0.5, at.z));
        if (ground.isAir()) ground = Blocks.SNOW_BLOCK.defaultBlockState();
        world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                at.x, at.y + 0.2, at.z, count, 0.8, 0.2, 0.8, 0.15);
    }

    // ── audio ────────────────────────────────────────────────────────────

    protected SoundEvent getAmbientSound() { return calm() ? SnowDrakeSounds.VOICE_AMBIENT.get() : null; }

    public int getAmbientSoundInterval() { return 320; }

    protected SoundEvent getHurtSound(DamageSource source) {
        long t = level().getGameTime();
        if (t - lastVoice < 60) return null;
        lastVoice = t;
        return SnowDrakeSounds.VOICE_HURT.get();
    }

    protected SoundEvent getDeathSound() { return SnowDrakeSounds.VOICE_DEATH.get(); }

    public float getVoicePitch() {
        return 1.0F;
    }

    /** Voice sounds play from the head; all others from the body. */
    @Override
    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (!isSilent() && sound.getLocation().getPath().startsWith("snow_drake.voice.")) {
            Vec3 head = toWorld(position(), getYRot(), 4.2, 0.0, 2.3);
            level().playSound(null, head.x, head.y, head.z, sound, getSoundSource(), volume, pitch);
            return;
        }
        super.playSound(sound, volume, pitch);
    }

    protected float getSoundVolume() { return 2.0F; }

    protected void playStepSound(BlockPos pos, BlockState state) {
        if (getAction() == SnowDrakeAction.LOCOMOTION || getAction().turnLoop()) {
            playSound(SoundEvents.RAVAGER_STEP, 0.7F, 0.6F);
        }
    }

    // ── misc ─────────────────────────────────────────────────────────────

    boolean validTarget(LivingEntity t) {
        return t != null && t.isAlive() && !t.isSpectator()
                && !(t instanceof Player p && p.isCreative()) && t.level() == level();
    }

    /** Snaps to the server position and rotation in one step. */
    @Override
    public void lerpTo(double x, double y, double z, float yaw, float pitch, int posRotationIncrements) {
        super.lerpTo(x, y, z, yaw, pitch, 1);
    }

    /** Snaps to the server head yaw in one step. */
    @Override
    public void lerpHeadTo(float yaw, int headRotationIncrements) {
        super.lerpHeadTo(yaw, 1);
    }

    private static final int HEAD_TURN_DEGREES = 55;

    protected BodyRotationControl createBodyControl() {
        return new BodyRotationControl(this) {
            @Override public void clientTick() {
                yBodyRot = getYRot();
                yHeadRot = yBodyRot + Math.clamp(SnowDrakeTactics.wrap(yHeadRot - yBodyRot),
                        -HEAD_TURN_DEGREES, HEAD_TURN_DEGREES);
            }
        };
    }

    public int getMaxHeadYRot() { return HEAD_TURN_DEGREES; }
    public int getHeadRotSpeed() { return 6; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean canFreeze() { return false; }

    public boolean removeWhenFarAway(double distanceToPlayer) { return false; }

    @Override public void remove(RemovalReason reason) {
        super.remove(reason);
        if (level() instanceof ServerLevel server && getRemovalReason() == reason && (reason == RemovalReason.DISCARDED
                || reason == RemovalReason.UNLOADED_TO_CHUNK)) {
            spikes.clear(server);
            if (reason == RemovalReason.DISCARDED) {
                ServerLevel origin = encounterLevel();
                if (origin != null) DrakeNestEncounters.cancelDiscarded(origin, getUUID());
            }
        }
    }

    @Override public void onRemovedFromWorld() {
        super.onRemovedFromWorld();
        if (level() instanceof ServerLevel server) {
            RemovalReason reason = getRemovalReason();
            ultimate.onRemoved();
            spikes.clear(server);
            DrakeFrostFog.clear(this);
            DrakeIceField.get(server).clear(getUUID(), reason == null || reason.shouldDestroy()
                    ? DrakeIceField.Cause.RESET : DrakeIceField.Cause.UNLOAD);
            chill.clear(server);
            if (getRemovalReason() == RemovalReason.DISCARDED) {
                ServerLevel origin = encounterLevel();
                if (origin != null) DrakeNestEncounters.cancelDiscarded(origin, getUUID());
            }
        }
    }

    @Override public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return super.causeFallDamage(Math.max(0.0F, distance - 4.0F), multiplier * 0.5F, source);
    }

    public AABB getBoundingBoxForCulling() {
        AABB box = getBoundingBox().inflate(7.0, 2.5, 7.0);
        return getAction().ultimate() ? box.inflate(2.0, 0.0, 2.0).expandTowards(0.0, 10.0, 0.0) : box;
    }

    @Override public void setId(int id) {
        super.setId(id);
        if (parts != null) for (int i = 0; i < parts.length; i++) parts[i].setId(id + i + 1);
    }

    public boolean isMultipartEntity() { return true; }
    @Override public PartEntity<?>[] getParts() { return parts; }

    @Override public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("DrakeBalanceVersion", 1);
        tag.putInt("ChargeCooldown", chargeCooldown);
        if (encounterHome != null) tag.putLong("DrakeHome", encounterHome.asLong());
        if (encounterDimension != null) tag.putString("DrakeNestDimension", encounterDimension.location().toString());
        if (!Float.isNaN(homeYaw)) tag.putFloat("DrakeHomeYaw", homeYaw);
        tag.putBoolean("DrakeCombatActive", combatActive); tag.putBoolean("DrakeReturningHome", returningHome);
        tag.putBoolean("DrakeNestBound", nestBound);
    }

    @Override public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.getInt("DrakeBalanceVersion") < 1) {
            AttributeInstance health = getAttribute(Attributes.MAX_HEALTH);
            if (health != null && health.getBaseValue() == 480.0) {
                float fraction = getHealth() / getMaxHealth();
                health.setBaseValue(520.0); setHealth(getMaxHealth() * fraction);
            }
            AttributeInstance armor = getAttribute(Attributes.ARMOR);
            if (armor != null && armor.getBaseValue() == 10.0) armor.setBaseValue(12.0);
        }
        chargeCooldown = tag.getInt("ChargeCooldown");
        encounterHome = tag.contains("DrakeHome") ? BlockPos.of(tag.getLong("DrakeHome")) : null;
        homeYaw = tag.contains("DrakeHomeYaw") ? tag.getFloat("DrakeHomeYaw") : Float.NaN;
        nestBound = tag.getBoolean("DrakeNestBound");
        String savedDimension = tag.getString("DrakeNestDimension");
        ResourceLocation nestDimension = savedDimension.isEmpty() ? null : ResourceLocation.tryParse(savedDimension);
        encounterDimension = nestBound ? (nestDimension == null ? level().dimension()
                : ResourceKey.create(Registries.DIMENSION, nestDimension)) : null;
        resetAfterLoad = (tag.getBoolean("DrakeCombatActive") || tag.getBoolean("DrakeReturningHome"))
                && getHealth() > 0.0F;
        setNoGravity(false);
    }

    /** Ground movement that ramps speed up from a stop and down to zero rather than stepping it. */
    private static final class DrakeMoveControl extends MoveControl {
        /** Walk speed: the walk clip's speed scaled by 1.4. */
        static final double WALK = SnowDrakeMotion.clip("walk").speedPerTick() * WALK_RATE;
        /** Run speed taken from the run clip. */
        private static final double RUN = SnowDrakeMotion.clip("run").speedPerTick();
        private final SnowDrakeEntity drake;
        private double speed;
        /** Pace request, consumed on the next tick. */
        private boolean paced;
        private float paceYaw;
        private double paceSpeed;
        /** Creep target: walk straight to this point, then hold (see creepDone). */
        private Vec3 creep;
        private boolean creepDone;

        DrakeMoveControl(SnowDrakeEntity drake) { super(drake); this.drake = drake; }

        /** Drops any pending move target and pace request. */
        void stopRequest() { operation = Operation.WAIT; paced = false; }

        /** Turn toward the given yaw at a known speed on the next tick (pacing). */
        void pace(float yaw, double speed) { paceYaw = yaw; paceSpeed = speed; paced = true; operation = Operation.WAIT; }

        /** Current planar speed. */
        double speed() { return speed; }

        /** Walk a straight line to this point, then stop. Cleared by {@link #stopCreep}. */
        void creep(Vec3 goal) { creep = goal; operation = Operation.WAIT; }

        /** Cancel a creep. */
        void stopCreep() { creep = null; creepDone = false; }

        /** True once a creep has reached its point. */
        boolean creepDone() { return creepDone; }

        @Override public void tick() {
            mob.setSpeed(0.0F);
            mob.setZza(0.0F);
            SnowDrakeAction action = drake.getAction();
            if (action != SnowDrakeAction.LOCOMOTION) {
                operation = Operation.WAIT;
                if (action == SnowDrakeAction.CHARGE) {
                    // Fixed speed during a charge.
                    speed = 0.25;
                    return;
                }
                if (action == SnowDrakeAction.PLOUGH) {
                    // Plough speed comes from the clip's forward travel per tick.
                    speed = SnowDrakeMotion.clip("plough").speedPerTick();
                    return;
                }
                if (action == SnowDrakeAction.POUNCE || action.ultimate() && action != SnowDrakeAction.ULT_RAMPART) {
                    // Pounce and ultimates other than the rampart move the body themselves.
                    speed = 0.0;
                    return;
                }
                speed = speed * 0.55 < 0.004 ? 0.0 : speed * 0.55;
                Vec3 v = SnowDrakeTactics.offset(mob.getYRot(), speed, 0.0);
                mob.setDeltaMovement(v.x, mob.getDeltaMovement().y, v.z);
                drake.setGait(0);
                return;
            }
            double locomotionScale = DrakeFrostFog.speedMultiplier(drake);
            double desired = 0.0;
            double limit = Double.MAX_VALUE;
            if (paced) {
                paced = false;
                // Turn at most 3 degrees per tick toward the paced yaw; body follows the same yaw.
                float yaw = SnowDrakeTactics.approachYaw(mob.getYRot(), paceYaw, 3.0F);
                mob.setYRot(yaw);
                mob.yBodyRot = yaw;
                desired = paceSpeed;
            } else if (creep != null) {
                Vec3 f = SnowDrakeTactics.offset(mob.getYRot(), 1.0, 0.0);
                double remaining = (creep.x - mob.getX()) * f.x + (creep.z - mob.getZ()) * f.z;
                creepDone = remaining <= 0.03;
                desired = creepDone ? 0.0 : Math.min(WALK, Math.max(0.015, remaining * 0.35));
                limit = Math.max(0.0, remaining);
            } else if (operation == Operation.MOVE_TO) {
                operation = Operation.WAIT;
                double dx = wantedX - mob.getX();
                double dz = wantedZ - mob.getZ();
                if (dx * dx + dz * dz > 0.3) {
                    float goal = SnowDrakeTactics.yawToward(dx, dz);
                    // Counts as running only once already faster than half the walk speed.
                    boolean run = drake.wantRun && speed > WALK * locomotionScale * 0.5;
                    // While a layered move plays, keep its yaw instead of turning toward the goal.
                    float yaw = drake.layerAge(0.0F) >= 0.0
                            ? drake.layerYaw
                            : SnowDrakeTactics.approachYaw(mob.getYRot(), goal, run ? 2.0F : 3.0F);
                    mob.setYRot(yaw);
                    mob.yBodyRot = yaw;
                    float error = Math.abs(SnowDrakeTactics.wrap(goal - yaw));
                    desired = drake.wantRun && error < 45.0F ? RUN : WALK;
                    if (error > 70.0F) desired = 0.0;
                }
            }
            desired *= locomotionScale;
            limit *= locomotionScale;
            // Accelerate by at most 0.025 and brake by at most 0.03 per tick, both scaled.
            speed += Math.clamp(desired - speed, -0.03 * locomotionScale, 0.025 * locomotionScale);
            if (speed < 0.004 && desired == 0.0) speed = 0.0;
            speed = Math.min(speed, limit);
            Vec3 v = SnowDrakeTactics.offset(mob.getYRot(), speed, 0.0);
            mob.setDeltaMovement(v.x, mob.getDeltaMovement().y, v.z);
            drake.setGait(speed > (WALK + RUN) * locomotionScale * 0.5 ? 2 : speed > 0.01 ? 1 : 0);
        }
    }

    private void setGait(int gait) {
        if (entityData.get(GAIT) == gait) return;
        if (gait == 1) {
            entityData.set(WALK_START, level().getGameTime());
            entityData.set(WALK_RATE_OFFSET, 0.0F);
        }
        entityData.set(GAIT, gait);
    }
}
