package com.quarevik.entity;
import com.quarevik.combat.AuthoredBossControl;
import com.quarevik.network.DrakeIcePayload;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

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
    private Vec3 pounceFrom;
    private Vec3 pounceTo;
    private double pounceTop;
    private boolean pounceBlocked;
    private boolean pounceLanded;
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
}
