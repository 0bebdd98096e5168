/*
 * Runs a territorial bird mob whose behaviour is split between a server-side controller and
 * client-side animation fed by synced entity data. Each server aiStep ages growth and wetness and
 * counts down the attack cooldowns. It then hands control to the detection and companion helpers
 * when the bird has an owner, or to the mind when it is wild, and advances any finite action
 * through tickAction (attacks) or tickPosture. Last it moves the in-flight sonic wave, its wall
 * splash, the stomp ring and the echo field. Every action change goes through action(), which
 * stamps the start tick that clients use to time animations and charge particles. Saving keeps the
 * owner, homes, nest dimension, growth and detection filter, and loading drops all in-flight
 * combat state.
 */
package com.quarevik.entity;

import com.quarevik.block.ResonanceNestBlock;
import com.quarevik.block.ResonanceNestBlockEntity;
import com.quarevik.block.ResonanceNestMemory;
import com.quarevik.block.ResonanceNestSlots;
import com.quarevik.registry.ModParticles;
import com.quarevik.registry.ResonanceBirdSounds;
import com.quarevik.vfx.VfxParticleOptions;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.DynamicGameEventListener;
import net.minecraft.world.level.gameevent.vibrations.VibrationSystem;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Implements VibrationSystem so the platform's vibration ticker can deliver events to the ear
 * user, and OwnableEntity so the owner UUID takes part in alliance checks.
 */
public final class ResonanceBirdEntity extends PathfinderMob implements GeoEntity, VibrationSystem, OwnableEntity {
    public static final float RENDER_SCALE = 0.65F;
    /**
     * withinTerritory compares squared distance from the territory home's bottom centre against
     * this radius squared (576). The sonic wave and its splash are dropped once the target leaves
     * that sphere.
     */
    public static final double TERRITORY_RADIUS = 24;
    /**
     * The stomp ring grows linearly from zero to this radius over STOMP_TICKS ticks. For example,
     * at tick 5 of 10 the ring edge sits 3.5 blocks out.
     */
    static final double STOMP_RADIUS = 7;
    static final float STOMP_DAMAGE = 7;
    static final int STOMP_TICKS = 10;
    /**
     * Stomp cooldown in ticks, set by startAttack whenever a tremor stomp begins.
     */
    static final int STOMP_COOLDOWN = 160;
    /**
     * Synced as an ordinal, and getAction indexes ResonanceBirdAction.values() with it, so server
     * and client must share the same enum order.
     */
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(ResonanceBirdEntity.class, EntityDataSerializers.INT);
    /**
     * Game time at which the current action began; actionTick subtracts it from the current game
     * time.
     */
    private static final EntityDataAccessor<Long> START = SynchedEntityData.defineId(ResonanceBirdEntity.class, EntityDataSerializers.LONG);
    /**
     * Game time of the hop landing, or -1 while no landing has been recorded. Every action() call
     * resets it to -1.
     */
    private static final EntityDataAccessor<Long> HOP_IMPACT = SynchedEntityData.defineId(ResonanceBirdEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.defineId(ResonanceBirdEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /**
     * MODE and STANCE hold companion enum ordinals. Their readers fall back to a default when a
     * value is out of range.
     */
    private static final EntityDataAccessor<Integer> MODE = SynchedEntityData.defineId(ResonanceBirdEntity.class, EntityDataSerializers.INT);
    /**
     * Detection bit mask, always stored after masking with ResonanceDetection.ALL.
     */
    private static final EntityDataAccessor<Integer> FILTER = SynchedEntityData.defineId(ResonanceBirdEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> STANCE = SynchedEntityData.defineId(ResonanceBirdEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> GUARD_HOME = SynchedEntityData.defineId(ResonanceBirdEntity.class, EntityDataSerializers.BOOLEAN);
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final ResonanceBirdMind mind = new ResonanceBirdMind(this);
    private final ResonanceCompanion companion = new ResonanceCompanion(this);
    private final ResonanceDetection detection = new ResonanceDetection(this);
    @Nullable
    private Vec3 pointing;
    /**
     * Vibration user handed to the vibration ticker each server tick. It is built in the
     * constructor because it needs this instance.
     */
    private final ResonanceBirdEar ear;
    private final VibrationSystem.Data vibrationData = new VibrationSystem.Data();
    /**
     * Both listeners are registered only on a server level, through
     * updateDynamicGameEventListener.
     */
    private final DynamicGameEventListener<VibrationSystem.Listener> vibrationListener;
    private final DynamicGameEventListener<ResonanceGroundListener> groundListener;
    /**
     * Wander and territory anchor. It is null until set, filled with the current block position on
     * the first wild aiStep, and cleared by imprint.
     */
    private BlockPos home;
    @Nullable
    private BlockPos nestHome;
    @Nullable
    private ResourceKey<Level> nestDimension;
    private boolean nestPresent;
    /**
     * cooldown gates every attack. hopCooldown and stompCooldown additionally gate hop and stomp
     * choice. All three count down once per server aiStep.
     */
    private int cooldown, hopCooldown, stompCooldown;
    /**
     * Yaw frozen once the action passes its lock tick. Melee cones, the hop direction and the
     * sonic launch use it.
     */
    private float committedYaw;
    /**
     * World point the sonic shot aims for. decoyAim marks it as a remembered spot rather than the
     * target's centre, so tickAction turns toward the point instead of the target.
     */
    private Vec3 aim = Vec3.ZERO;
    private boolean decoyAim;
    /**
     * Current position of the travelling sonic wave, or null when none is in flight. waveDirection
     * is its unit heading.
     */
    private Vec3 wave, waveDirection = Vec3.ZERO;
    private int waveAge;
    /**
     * Ricochet chain planned at the SONIC lock tick. It is set to null when the wave strays from
     * it or the action ends.
     */
    private ResonanceRicochet.Plan bankPlan;
    /**
     * Walls the current wave has bounced off. Speed grows with the count, and a sixth wall ends
     * the wave as a splash.
     */
    private int waveBounces;
    /**
     * Origin and face normal of the splash left when the wave stops at a wall. tickImpact expands
     * it for 10 ticks.
     */
    private Vec3 impactOrigin, impactNormal;
    private int impactAge;
    /**
     * UUIDs already struck by the current shot, shared by the wave and its splash so each victim
     * is damaged once per shot. fireWave clears it.
     */
    private final Set<UUID> waveHits = new HashSet<>();
    @Nullable
    private Vec3 stompOrigin;
    private int stompAge;
    private final Set<UUID> stompHits = new HashSet<>();
    private final ResonanceEchoField echoes = new ResonanceEchoField(this);
    /**
     * Starts at the adult maximum, so a bird not created through hatchFor, and without a saved
     * age, is fully grown.
     */
    private int growthAge = 48000;
    private final ResonanceBirdLife life = new ResonanceBirdLife();
    @Nullable
    private ResonanceBirdLife.Act pendingAct;
    /**
     * Day index of the last boom. Long.MIN_VALUE matches no real day, so boomedToday is false
     * until the first boom.
     */
    private long boomDay = Long.MIN_VALUE;
    /**
     * soaked is set while wet. The first dry tick on the ground turns it into shakePending, which
     * the life context reads to choose a shake.
     */
    private boolean soaked, shakePending;
    /**
     * Ticks spent steering onto the nest. settleOnNest gives up after more than 80 and resets it
     * to 0 whenever it returns true.
     */
    private int settling;
    /**
     * Colour values handed to the feather particle. feathers() picks the pale one roughly one time
     * in three.
     */
    static final int FEATHER_DARK = 3949656;
    static final int FEATHER_PALE = 14468768;

    /**
     * The ear and both listeners are built here rather than in field initialisers because each
     * wraps this instance.
     */
    public ResonanceBirdEntity(EntityType<? extends ResonanceBirdEntity> type, Level level) {
        super(type, level);
        this.xpReward = 12;
        this.ear = new ResonanceBirdEar(this);
        this.vibrationListener = new DynamicGameEventListener<>(new VibrationSystem.Listener(this));
        this.groundListener = new DynamicGameEventListener<>(new ResonanceGroundListener(this));
    }

    /**
     * MAX_HEALTH here is only the starting base value: applyGrowth rewrites it from the growth
     * stage. A step height of 1 lets the bird walk up full blocks.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 150).add(Attributes.ARMOR, 8)
                .add(Attributes.MOVEMENT_SPEED, 0.2).add(Attributes.ATTACK_DAMAGE, 6)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.85).add(Attributes.FOLLOW_RANGE, 24)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    /**
     * Synced defaults: idle action, no hop landing (-1), no owner, FOLLOW mode, the detection
     * default filter, DEFEND_OWNER stance and guard-home off.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ACTION, ResonanceBirdAction.IDLE.ordinal());
        builder.define(START, 0L);
        builder.define(HOP_IMPACT, -1L);
        builder.define(OWNER, Optional.empty());
        builder.define(MODE, ResonanceCompanion.Mode.FOLLOW.ordinal());
        builder.define(FILTER, ResonanceDetection.DEFAULT_FILTER);
        builder.define(STANCE, ResonanceCompanion.Stance.DEFEND_OWNER.ordinal());
        builder.define(GUARD_HOME, false);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // This goal has no start or tick logic. While canUse is true it only holds the MOVE and
        // LOOK flags, which keeps the lower-priority stroll (5) and look-around (8) goals from
        // running.
        goalSelector.addGoal(1, new Goal() {
            {
                setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
            }

            @Override
            public boolean canUse() {
                // Blocks idle wandering when the bird is owned, its mind is not calm, or it is in
                // a finite action. Because && binds tighter than ||, the hunting-hours test
                // applies only to the nest clause, so a nesting bird stays put outside hunting
                // hours.
                return getOwnerUUID() != null || mind.state() != ResonanceBirdMind.State.CALM || getAction().finite() || hasNestHome()
                        && !ResonanceSensePolicy.huntingHours(level().getDayTime());
            }

            @Override
            public boolean requiresUpdateEveryTick() {
                return true;
            }
        });
        // Idle stroll at 0.6 speed, which runs only when the blocker goal above is not claiming
        // movement.
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.6));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
    }

    @Override
    public VibrationSystem.Data getVibrationData() {
        return vibrationData;
    }

    @Override
    public VibrationSystem.User getVibrationUser() {
        return ear;
    }

    @Override
    public void updateDynamicGameEventListener(BiConsumer<DynamicGameEventListener<?>, ServerLevel> consumer) {
        // Listeners exist only on the server; on the client nothing is registered.
        if (level() instanceof ServerLevel server) {
            consumer.accept(vibrationListener, server);
            consumer.accept(groundListener, server);
        }
    }

    @Override
    public void tick() {
        // The vibration ticker runs after the vanilla tick so each vibration is processed on the
        // tick it arrives.
        super.tick();
        if (level() instanceof ServerLevel server) {
            VibrationSystem.Ticker.tick(server, vibrationData, ear);
            // Once a second, a bird with a nest checks the nest's own level, which may be another
            // dimension. Shared nest memory reporting the heart gone marks the nest destroyed. So
            // does a loaded nest chunk whose block is no longer a heart. The hasChunkAt guard
            // avoids reading an unloaded chunk.
            if (isAlive() && nestHome != null && tickCount % 20 == 0) {
                var origin = nestLevel();
                if (origin != null) {
                    var memory = ResonanceNestMemory.get(origin);
                    if (memory.heartIsGone(getUUID())) {
                        nestDestroyed();
                    } else if (nestPresent && origin.hasChunkAt(nestHome) && !ResonanceNestBlock.isHeart(origin.getBlockState(nestHome))) {
                        nestDestroyed();
                    }
                    // The nest alert is raised only when the nest lies in the bird's current
                    // level.
                    if (origin == server) {
                        memory.alert(this);
                    }
                }
            }
        }
    }

    // ── Imprinting (owner-bond) ─────────────────────────────────────────────

    @Override
    @Nullable
    public UUID getOwnerUUID() {
        // Read from synced data so clients see the owner too; an empty Optional means a wild bird.
        return entityData.get(OWNER).orElse(null);
    }

    /**
     * Returns the owner only when the owner is online and in the same server level. It returns
     * null otherwise and on the client.
     */
    @Nullable
    ServerPlayer ownerPlayer() {
        var id = getOwnerUUID();
        if (id == null || !(level() instanceof ServerLevel server)) {
            return null;
        }
        var player = server.getServer().getPlayerList().getPlayer(id);
        return player != null && player.level() == server ? player : null;
    }

    /** Bond to an owner: clear all wild-hunter memory, then take commands. */
    public void imprint(UUID owner) {
        if (level().isClientSide) {
            return;
        }
        // Setting the owner first makes later getOwnerUUID checks treat the bird as a companion.
        // Clearing home too means the wild home-fill in aiStep never restores it, because owned
        // birds skip that branch.
        entityData.set(OWNER, Optional.of(owner));
        nestHome = null;
        nestDimension = null;
        nestPresent = false;
        home = null;
        setTarget(null);
        endAction();
        clearEchoes();
        // Persistence keeps an imprinted bird from despawning.
        setPersistenceRequired();
        mind.resetForImprint();
        companion.setMode(ResonanceCompanion.Mode.FOLLOW);
    }

    public ResonanceCompanion companion() {
        return companion;
    }

    public ResonanceDetection detection() {
        return detection;
    }

    /**
     * Out-of-range ordinals decode to FOLLOW. For example, a value of -1 or one past the last mode
     * gives FOLLOW.
     */
    public ResonanceCompanion.Mode companionMode() {
        var id = entityData.get(MODE);
        return id >= 0 && id < ResonanceCompanion.Mode.values().length
                ? ResonanceCompanion.Mode.values()[id] : ResonanceCompanion.Mode.FOLLOW;
    }

    /**
     * Out-of-range ordinals decode to PASSIVE, while the synced default is DEFEND_OWNER.
     */
    public ResonanceCompanion.Stance companionStance() {
        var id = entityData.get(STANCE);
        return id >= 0 && id < ResonanceCompanion.Stance.values().length
                ? ResonanceCompanion.Stance.values()[id] : ResonanceCompanion.Stance.PASSIVE;
    }

    /** The synced guard-home flag. */
    public boolean companionGuardHome() {
        return entityData.get(GUARD_HOME);
    }

    public int detectionFilter() {
        return entityData.get(FILTER);
    }

    /** Stores the filter, masked to the known detection bits. */
    public void setDetectionFilter(int filter) {
        // Bits outside ResonanceDetection.ALL are dropped, so only known filter bits reach clients
        // or the save.
        entityData.set(FILTER, filter & ResonanceDetection.ALL);
    }

    /**
     * Clients see companion mode, stance and guard-home only after this copies them into synced
     * data. Loading calls it right after companion.load.
     */
    void syncCompanion() {
        entityData.set(MODE, companion.mode().ordinal());
        entityData.set(STANCE, companion.stance().ordinal());
        entityData.set(GUARD_HOME, companion.guardHome());
    }

    /** Break off any fight immediately. */
    void cancelCompanionCombat() {
        // Drops the target and every in-flight effect: wave, splash, stomp ring and echo marks. A
        // running action ends only if it is an attack, so postures finish normally.
        setTarget(null);
        wave = null;
        impactOrigin = null;
        stompOrigin = null;
        echoes.clear();
        if (getAction().attack()) {
            endAction();
        }
    }

    /**
     * Package-level entry to the private action(), which also restamps the start tick.
     */
    void act(ResonanceBirdAction next) {
        action(next);
    }

    void sitDown() {
        // Sits only when neither seated nor busy with a finite action, so an attack or posture in
        // progress is not cut.
        if (!getAction().seated() && !getAction().finite()) {
            getNavigation().stop();
            action(ResonanceBirdAction.SIT_DOWN);
        }
    }

    void standNow() {
        // Returns to IDLE from any seated action or posture, which also restarts the action clock.
        if (getAction().seated() || getAction().posture()) {
            action(ResonanceBirdAction.IDLE);
        }
    }

    void greet() {
        // Greeting overrides whatever action is running, and chicks use the chick call instead of
        // the greet sound.
        getNavigation().stop();
        action(ResonanceBirdAction.GREET);
        playSound(stage() == ResonanceGrowth.Stage.CHICK
                ? ResonanceBirdSounds.CHICK.get() : ResonanceBirdSounds.GREET.get(), 0.9F, 1.0F);
    }

    void pointAt(Vec3 at) {
        // The ALARM posture starts when no finite action runs, or when the running one is
        // interruptible and not seated. Otherwise only the point is stored.
        pointing = at;
        getNavigation().stop();
        if (!getAction().finite() || (getAction().interruptible() && !getAction().seated())) {
            action(ResonanceBirdAction.ALARM);
        }
    }

    void acknowledge() {
        // The sound always plays, but the GREET animation starts only when the bird is free.
        playSound(stage() == ResonanceGrowth.Stage.CHICK
                ? ResonanceBirdSounds.CHICK.get() : ResonanceBirdSounds.GREET.get(), 0.7F, 1.12F);
        if (!getAction().finite()) {
            action(ResonanceBirdAction.GREET);
        }
    }

    void guardWarn(Vec3 at) {
        // Always restarts GUARD_WARN, even mid-action. tickPosture turns toward the point for its
        // first 12 ticks.
        pointing = at;
        getNavigation().stop();
        action(ResonanceBirdAction.GUARD_WARN);
    }

    void holdAlert() {
        // The guard skips restarting, so repeated calls do not reset the action clock and replay
        // the animation.
        if (getAction() != ResonanceBirdAction.GUARD_ALERT) {
            action(ResonanceBirdAction.GUARD_ALERT);
        }
    }

    void turnBodyTowards(Vec3 at, float speed) {
        // Turns at most `speed` degrees toward the point. Unlike faceTowards it leaves the head
        // yaw alone.
        float yaw = Mth.approachDegrees(getYRot(), (float) (getYRot() + relativeAngle(at)), speed);
        setYRot(yaw);
        yBodyRot = yaw;
    }

    /** The detection sweep: a ping on success, a low hum when the sweep is refused. */
    public void echoSweep() {
        // When detection refuses the sweep, the bird only looks and hums. When it accepts, the
        // ECHO_PING posture starts, and the detection sweep call itself happens at that posture's
        // hit tick in tickPosture.
        if (level().isClientSide || !isAlive()) {
            return;
        }
        if (!detection.sweep()) {
            if (!getAction().finite()) {
                action(ResonanceBirdAction.LOOK);
            }
            playSound(ResonanceBirdSounds.HUM.get(), 0.4F, 0.7F);
            return;
        }
        getNavigation().stop();
        // A running posture may be replaced by the ping, but an attack or other non-posture finite
        // action may not.
        if (!getAction().finite() || getAction().posture()) {
            action(ResonanceBirdAction.ECHO_PING);
            playSound(ResonanceBirdSounds.CHARGE.get(), 0.6F, 1.2F);
        }
    }

    void trackCall(Vec3 at) {
        pointing = at;
        getNavigation().stop();
        // TRACK_CALL faces the point for 11 ticks, and its hit tick calls companion.trackEcho.
        action(ResonanceBirdAction.TRACK_CALL);
    }

    void answerCall(Vec3 owner) {
        pointing = owner;
        getNavigation().stop();
        // ANSWER faces the owner for its first 6 ticks, then plays a loud answer call at its hit
        // tick.
        action(ResonanceBirdAction.ANSWER);
    }

    /** The scout's ground listen: a feet-braced stomp sense. */
    void scoutListen() {
        getNavigation().stop();
        // Shares the GROUND_STOMP_SENSE posture with the wild stompSense. tickPosture branches on
        // ownership at the hit tick.
        action(ResonanceBirdAction.GROUND_STOMP_SENSE);
    }

    /** The scout's not-found cue: a look around and a low hum. */
    void shakeHead() {
        getNavigation().stop();
        // Unlike pointAt, a seated interruptible action may also be replaced here.
        if (!getAction().finite() || getAction().interruptible()) {
            action(ResonanceBirdAction.LOOK);
        }
        playSound(ResonanceBirdSounds.HUM.get(), 0.45F, 0.72F);
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // An owned bird gives the companion first claim on the interaction. Any result other than
        // PASS is returned, and PASS falls through to the vanilla handler.
        if (getOwnerUUID() != null) {
            var result = companion.interact(player, hand);
            if (result != InteractionResult.PASS) {
                return result;
            }
        }
        return super.mobInteract(player, hand);
    }

    // ── Growth (hatch → adult) ──────────────────────────────────────────────

    /** Hatches this bird as a newborn imprinted on {@code parent}. */
    public void hatchFor(UUID parent) {
        if (level().isClientSide) {
            return;
        }
        // Age 0 then applyGrowth sets newborn scale and health before the full heal. imprint runs
        // next and ends any action with IDLE, so SHAKE must come after it to stick.
        growthAge = 0;
        applyGrowth();
        setHealth(getMaxHealth());
        imprint(parent);
        action(ResonanceBirdAction.SHAKE);
    }

    public int growthAge() {
        return growthAge;
    }

    /** 0..1; on the client it is read back from the scale attribute the server synced. */
    public float growth() {
        // The client has no growth age, so it inverts the synced scale. For example, scale 0.65
        // gives (0.65 - 0.3) / 0.7 = 0.5. Results are clamped to 0..1.
        return level().isClientSide
                ? Math.clamp((getScale() - 0.3F) / 0.7F, 0, 1)
                : ResonanceGrowth.fraction(growthAge);
    }

    public ResonanceGrowth.Stage stage() {
        return ResonanceGrowth.stage(growth());
    }

    /** Sets the growth age, clamped to the adult age. */
    public void setGrowthAge(int age) {
        // For example, -5 becomes 0 and 60000 becomes 48000, then scale and health follow the new
        // age.
        growthAge = Math.clamp(age, 0, 48000);
        applyGrowth();
    }

    /**
     * Each attribute is written only when it differs by more than 0.0001, which avoids refreshing
     * dimensions or rescaling health every call.
     */
    private void applyGrowth() {
        float g = ResonanceGrowth.fraction(growthAge);
        var scale = getAttribute(Attributes.SCALE);
        if (scale != null && Math.abs(scale.getBaseValue() - ResonanceGrowth.scale(g)) > 0.0001) {
            scale.setBaseValue(ResonanceGrowth.scale(g));
            refreshDimensions();
        }
        var health = getAttribute(Attributes.MAX_HEALTH);
        if (health != null && Math.abs(health.getBaseValue() - ResonanceGrowth.maxHealth(g)) > 0.0001) {
            // Health keeps its fraction across a max-health change. For example, 30 of 60 health
            // becomes 75 of a new 150. The floor of 1 keeps a growing bird from dying, and a zero
            // max counts as full health.
            float ratio = getMaxHealth() > 0 ? getHealth() / getMaxHealth() : 1;
            health.setBaseValue(ResonanceGrowth.maxHealth(g));
            setHealth(Math.max(1, ratio * getMaxHealth()));
        }
    }

    private void tickGrowth() {
        // Adds 20 once every 20 ticks, so growthAge advances one per tick lived. It stops at 48000
        // and runs only on the server while alive.
        if (growthAge >= 48000 || tickCount % 20 != 0) {
            return;
        }
        growthAge = Math.min(48000, growthAge + 20);
        applyGrowth();
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        // Besides vanilla allies, an owned bird is allied to its owner, to other pets of the same
        // owner, and to anyone the owner is allied to. The last case needs the owner to be a
        // player in this level.
        var owner = getOwnerUUID();
        if (owner != null) {
            if (other.getUUID().equals(owner)
                    || other instanceof OwnableEntity pet && owner.equals(pet.getOwnerUUID())) {
                return true;
            }
            var player = level().getPlayerByUUID(owner);
            if (player != null && player.isAlliedTo(other)) {
                return true;
            }
        }
        return super.isAlliedTo(other);
    }

    public ResonanceBirdAction getAction() {
        // Indexes the enum directly with the synced ordinal.
        return ResonanceBirdAction.values()[entityData.get(ACTION)];
    }

    public long getActionStart() {
        return entityData.get(START);
    }

    public int actionTick() {
        // Ticks since the action started, truncated to int.
        return (int) (level().getGameTime() - getActionStart());
    }

    /**
     * For every action except HOP, the action's own clipTime maps elapsed ticks to clip time. HOP
     * holds just under 51 while airborne, then runs on from 51 by ticks since landing. For
     * example, landing at game time 1000, now 1004 with partial 0.5, gives 55.5.
     */
    public double animationTick(float partial) {
        double elapsed = actionTick() + partial;
        if (getAction() != ResonanceBirdAction.HOP) {
            return getAction().clipTime(elapsed);
        }
        long impact = entityData.get(HOP_IMPACT);
        return impact < 0
                ? Math.min(elapsed, 51 - 1E-3)
                : 51L + level().getGameTime() - impact + partial;
    }

    /**
     * Falls back to the current position when there is no home or the nest is in another
     * dimension, so territory checks always have a centre.
     */
    public BlockPos getTerritoryHome() {
        return home != null && homeInThisDimension() ? home : blockPosition();
    }

    /** The home a wild bird wanders back to. */
    public void setWildHome(BlockPos pos) {
        home = pos.immutable();
    }

    // ── Spawning: wild families ─────────────────────────────────────────────

    /** A natural-spawn family sharing the founder's home. */
    public static final class FamilyGroup implements SpawnGroupData {
        /**
         * Incremented for each member finalized with this group. It is public so the spawner's
         * shared group instance carries the count between members.
         */
        public int count;
        final BlockPos home;

        public FamilyGroup(BlockPos home) {
            this.home = home.immutable();
        }
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
                                        SpawnGroupData group) {
        // Only natural and chunk-generation spawns join families. The first member creates a group
        // at its own position and every member takes that home. From the third member on, each has
        // a 50% chance to start as a young bird with growth age below 4800.
        var result = super.finalizeSpawn(level, difficulty, reason, group);
        if (reason != MobSpawnType.NATURAL && reason != MobSpawnType.CHUNK_GENERATION) {
            return result;
        }
        var family = group instanceof FamilyGroup g ? g : new FamilyGroup(blockPosition());
        setWildHome(family.home);
        if (family.count >= 2 && random.nextBoolean()) {
            setGrowthAge(random.nextInt(4800)); // a young sibling
        }
        family.count++;
        return family;
    }

    @Override
    public int getMaxSpawnClusterSize() {
        return 3;
    }

    /**
     * True only when the nest still exists, is set, and sits in this dimension.
     */
    public boolean hasNestHome() {
        return nestPresent && nestHome != null && homeInThisDimension();
    }

    public void setNestHome(BlockPos pos) {
        // Also points the territory home at the nest and makes the bird persistent, so it keeps
        // its nest across unloads.
        nestHome = pos.immutable();
        nestDimension = level().dimension();
        home = nestHome;
        nestPresent = true;
        setPersistenceRequired();
    }

    private boolean homeInThisDimension() {
        // True when no nest or no nest dimension is recorded, so a plain wild home counts as being
        // in this dimension.
        return nestHome == null || nestDimension == null || nestDimension.equals(level().dimension());
    }

    @Nullable
    private ServerLevel nestLevel() {
        if (!(level() instanceof ServerLevel server)) {
            return null;
        }
        return nestDimension == null || nestDimension.equals(server.dimension())
                ? server : server.getServer().getLevel(nestDimension);
    }

    /** Marks the nest as gone. */
    public void nestDestroyed() {
        // Only the flag is cleared. nestHome stays as the home anchor, and the periodic nest
        // checks in tick keep running.
        nestPresent = false;
    }

    double homeArrivalDistance() {
        // A bird with a live nest must come within 1.5 blocks to count as home; otherwise 3.
        return hasNestHome() ? 1.5 : 3;
    }

    /** The nest at {@code nest} was robbed: re-anchor home there and let the mind react to the visitors. */
    public void nestRobbed(BlockPos nest, List<ResonanceTremorTrail.Point> visitors) {
        // Keeps an already known nest dimension and re-anchors home on the robbed nest.
        // nestPresent is left as it was, and a running finite action is ended before the mind
        // reacts.
        if (level().isClientSide || !isAlive()) {
            return;
        }
        if (nestDimension == null) {
            nestDimension = level().dimension();
        }
        nestHome = nest.immutable();
        home = nestHome;
        setPersistenceRequired();
        if (getAction().finite()) {
            endAction();
        }
        mind.nestRobbed(visitors);
    }

    /** Something quietly swapped the nest contents at {@code at}. */
    public void noticeQuietNestSwap(LivingEntity source, Vec3 at) {
        if (!level().isClientSide && isAlive()) {
            mind.quietNestSwap(source, at);
        }
    }

    /** Mouth position in world space, following the animated mouth track while charging. */
    public Vec3 mouthPosition(float partial) {
        // The mouth track is sampled at animation time only during SONIC and RECALL. Any other
        // action uses the rest pose at time 0. The fixed factor times the current scale converts
        // track units, and the track's z is negated along the facing direction.
        var local = ResonanceBirdMouthTrack.sample(
                getAction() == ResonanceBirdAction.SONIC || getAction() == ResonanceBirdAction.RECALL
                ? animationTick(partial) : 0);
        double scale = 0.04062499850988388 * getScale();
        return position().add(forward(getYRot()).scale(-local.z * scale + 0.08))
                .add(0, local.y * scale - 0.06, 0);
    }

    public int sonicBounceCount() {
        return waveBounces;
    }

    public int plannedBounceCount() {
        // Zero when no ricochet plan exists.
        return bankPlan == null ? 0 : bankPlan.surfaces().size();
    }

    public int resonancePointCount() {
        return echoes.size();
    }

    public ResonanceBirdMind.State senseState() {
        return mind.state();
    }

    @Nullable
    public LivingEntity quarry() {
        return mind.quarry();
    }

    public Vec3 sonicAim() {
        return aim;
    }

    public void fallAsleep() {
        if (!level().isClientSide) {
            mind.fallAsleep();
        }
    }

    public void echoPingNow() {
        // Ignored on the client or while any finite action runs.
        if (!level().isClientSide && !getAction().finite()) {
            echoPing();
        }
    }

    // ── Package helpers ─────────────────────────────────────────────────────

    ResonanceBirdMind mind() {
        return mind;
    }

    boolean isEchoTarget(LivingEntity target) {
        return validTarget(target);
    }

    void echoRecoil() {
        // A dead bird does not recoil. The wave and splash are cancelled, but the stomp ring and
        // echo marks are kept, and a 20-tick cooldown follows.
        if (!isAlive()) {
            return;
        }
        wave = null;
        impactOrigin = null;
        getNavigation().stop();
        action(ResonanceBirdAction.RECOIL);
        cooldown = 20;
        playSound(ResonanceBirdSounds.STAGGER.get(), 0.85F, 1.0F);
    }

    boolean validTarget(@Nullable LivingEntity target) {
        // Rejects self, the dead, spectators, other birds of this type, creative players, other
        // levels and allies, and rejects everything on peaceful difficulty.
        return target != null && target != this && target.isAlive() && !target.isSpectator()
                && !(target instanceof ResonanceBirdEntity)
                && (!(target instanceof Player player) || !player.isCreative())
                && level().getDifficulty() != Difficulty.PEACEFUL
                && target.level() == level() && !isAlliedTo(target);
    }

    boolean withinTerritory(LivingEntity target) {
        return target.position().distanceToSqr(Vec3.atBottomCenterOf(getTerritoryHome())) <= TERRITORY_RADIUS * TERRITORY_RADIUS;
    }

    boolean farFromHome() {
        // Far means a 3D distance over 26 blocks (676 squared) from a home in this dimension.
        // Having no home never counts as far.
        return home != null && homeInThisDimension()
                && position().distanceToSqr(Vec3.atBottomCenterOf(home)) > 26 * 26;
    }

    boolean nearHome(double reach) {
        // True when there is no home or it lies elsewhere, so callers treat a homeless bird as
        // already home.
        return home == null || !homeInThisDimension()
                || position().distanceToSqr(Vec3.atBottomCenterOf(home)) <= reach * reach;
    }

    void walkHome() {
        if (home == null || !homeInThisDimension()) {
            return;
        }
        var center = Vec3.atBottomCenterOf(home);
        // Near a live nest, with chunks loaded 3 blocks around and a clear line at body height,
        // the bird steers straight onto the nest centre with the move control and skips
        // pathfinding. Otherwise it repaths every 10 ticks, or when idle.
        if (hasNestHome() && nearHome(3)
                && level().hasChunksAt(home.offset(-3, 0, -3), home.offset(3, 0, 3))
                && ResonanceRicochet.clear(level(), position().add(0, 0.8, 0), center.add(0, 0.8, 0), this)) {
            getNavigation().stop();
            getMoveControl().setWantedPosition(center.x, center.y + 0.375, center.z, 0.9);
            return;
        }
        if (tickCount % 10 == 0 || getNavigation().isDone()) {
            getNavigation().moveTo(center.x, center.y, center.z, 0.9);
        }
    }

    void walkTo(Vec3 at, double speed) {
        // Repaths only every 10 ticks or when the current path is done, which keeps path searches
        // from running every tick.
        if (tickCount % 10 == 0 || getNavigation().isDone()) {
            getNavigation().moveTo(at.x, at.y, at.z, speed);
        }
    }

    void wanderNear(Vec3 center, double radius) {
        // Picks a new spot only when idle, at a random angle and a distance of 2 to radius blocks.
        // For example, radius 8 gives 2..8, and any radius at or below 2 gives exactly 2.
        if (!getNavigation().isDone()) {
            return;
        }
        double angle = random.nextDouble() * Math.PI * 2;
        double distance = 2 + random.nextDouble() * Math.max(0, radius - 2);
        getNavigation().moveTo(center.x + Math.cos(angle) * distance,
                center.y, center.z + Math.sin(angle) * distance, 0.7);
    }

    // ── Day-in-the-life ─────────────────────────────────────────────────────

    /** One grounded-life evaluation per idle tick; nest state read by the caller. */
    void live(boolean atNest) {
        // Nothing is chosen during a non-looping finite action or while airborne. A deferred act
        // runs first once the bird is no longer seated. Brooding means at the nest outside hunting
        // hours; the dusk call applies at the nest in dusk time unless it already boomed today.
        var current = getAction();
        if ((current.finite() && !current.loops()) || !onGround()) {
            return;
        }
        if (pendingAct != null && !current.seated()) {
            var act = pendingAct;
            pendingAct = null;
            perform(act, atNest);
            return;
        }
        var time = level().getDayTime();
        boolean brooding = atNest && !ResonanceSensePolicy.huntingHours(time);
        boolean dusk = atNest && ResonanceSensePolicy.duskCall(time) && !boomedToday();
        var context = new ResonanceBirdLife.Context(
                brooding || dusk, brooding && nestHasEggs(), current.seated(),
                shakePending, dusk, boomedToday(), getOwnerUUID() != null,
                stage() == ResonanceGrowth.Stage.CHICK);
        perform(life.next(context, level().getGameTime(), random), atNest);
    }

    private void perform(ResonanceBirdLife.Act act, boolean atNest) {
        // Seated state is read once before the switch, so every case sees the posture the bird had
        // on entry.
        boolean seated = getAction().seated();
        switch (act) {
            case NONE -> {
                // A NONE act turns a plain sit into brooding when the bird sits on a nest with
                // eggs.
                if (seated && getAction() == ResonanceBirdAction.SIT && atNest && nestHasEggs()) {
                    action(ResonanceBirdAction.BROOD);
                }
            }
            case LOOK -> {
                if (!seated) action(ResonanceBirdAction.LOOK);
            }
            case FOOT_LISTEN -> {
                if (!seated) {
                    getNavigation().stop();
                    action(ResonanceBirdAction.FOOT_LISTEN);
                    playSound(ResonanceBirdSounds.FOOT_SENSE.get(), 0.45F, 1.1F);
                }
            }
            case FORAGE -> {
                if (!seated) {
                    getNavigation().stop();
                    action(ResonanceBirdAction.FORAGE);
                }
            }
            case PREEN -> {
                if (!seated) {
                    getNavigation().stop();
                    action(ResonanceBirdAction.PREEN);
                    playSound(ResonanceBirdSounds.PREEN.get(), 0.5F, 1.0F);
                }
            }
            case SHAKE -> {
                // A seated bird rises first and the shake is stored in pendingAct, so live()
                // replays it once standing. shakePending clears only when the shake actually
                // starts.
                if (seated) {
                    // Stand up first; the act runs once the bird is up.
                    rise();
                    pendingAct = act;
                } else {
                    shakePending = false;
                    getNavigation().stop();
                    action(ResonanceBirdAction.SHAKE);
                    playSound(ResonanceBirdSounds.SHAKE.get(), 0.7F, 1.0F);
                }
            }
            case SIT -> {
                if (!seated && onGround()) {
                    getNavigation().stop();
                    action(ResonanceBirdAction.SIT_DOWN);
                }
            }
            case STAND -> rise();
            case TEND -> {
                if (seated) {
                    action(ResonanceBirdAction.TEND);
                }
            }
            case BOOM -> {
                // A boom is deferred the same way as a shake.
                if (seated) {
                    rise();
                    pendingAct = act;
                } else {
                    // Day index from day time, for example day time 50000 gives day 2; boomedToday
                    // compares against it.
                    boomDay = level().getDayTime() / 24000L;
                    getNavigation().stop();
                    action(ResonanceBirdAction.BOOM);
                }
            }
        }
    }

    /** A need became urgent: drop whatever life act is pending so the mind owns the bird. */
    void interruptLife() {
        // Seated birds stand, except when DOWNED, which stays down. A standing interruptible
        // action goes back to IDLE.
        pendingAct = null;
        life.interrupt(level().getGameTime(), random);
        if (getAction().seated() && getAction() != ResonanceBirdAction.DOWNED) {
            rise();
        } else if (getAction().interruptible()) {
            action(ResonanceBirdAction.IDLE);
        }
    }

    /** Starts the stand-up animation when the bird is seated (otherwise no-op). */
    void rise() {
        // Does nothing when not seated.
        if (getAction().seated()) {
            getNavigation().stop();
            action(ResonanceBirdAction.STAND_UP);
        }
    }

    /** Walk onto the nest and wait — true once settled, then the caller may sit. */
    boolean settleOnNest() {
        // Returns true at once without a nest or while seated. Otherwise it succeeds within 0.3
        // blocks horizontally of the nest centre (0.09 squared) or after more than 80 tries. Tries
        // are counted only on ticks without a finite action, when the move control steers onto the
        // nest.
        if (!hasNestHome() || getAction().seated()) {
            settling = 0;
            return true;
        }
        var center = Vec3.atBottomCenterOf(nestHome);
        if (position().subtract(center).horizontalDistanceSqr() <= 0.09 || settling > 80) {
            settling = 0;
            return true;
        }
        if (!getAction().finite()) {
            settling++;
            getMoveControl().setWantedPosition(center.x, center.y + 0.1875, center.z, 0.6);
        }
        return false;
    }

    private boolean boomedToday() {
        // Compares day indexes, so the flag resets at each multiple of 24000 day time.
        return boomDay == level().getDayTime() / 24000L;
    }

    boolean nestHasEggs() {
        // Reads the block only in a loaded chunk. It needs a nest heart whose egg slots weigh more
        // than zero.
        if (!hasNestHome() || !level().hasChunkAt(nestHome)) {
            return false;
        }
        var state = level().getBlockState(nestHome);
        return ResonanceNestBlock.isHeart(state)
                && ResonanceNestSlots.weight(ResonanceNestBlock.eggs(state)) > 0;
    }

    private void tickWetness() {
        // Wet from water, rain or bubbles sets soaked. The first dry tick on the ground afterwards
        // converts it into a pending shake.
        if (isInWaterRainOrBubble()) {
            soaked = true;
        } else if (soaked && onGround()) {
            soaked = false;
            shakePending = true;
        }
    }

    void listenTowards(@Nullable Vec3 at) {
        // Navigation always stops and the bird turns toward a given point, but the listening
        // posture and its sound start only when free.
        getNavigation().stop();
        if (at != null) {
            faceTowards(at, 6);
        }
        if (!getAction().finite()) {
            action(ResonanceBirdAction.FOOT_LISTEN);
            playSound(ResonanceBirdSounds.FOOT_SENSE.get(), 0.8F, 1.0F);
        }
    }

    void warnAt(LivingEntity intruder) {
        // Starts LISTEN and the warning sound only once. Repeated calls while warning just keep
        // facing the intruder.
        getNavigation().stop();
        face(intruder, 5);
        if (getAction() != ResonanceBirdAction.LISTEN && !getAction().finite()) {
            action(ResonanceBirdAction.LISTEN);
            playSound(ResonanceBirdSounds.WARNING.get(), 0.8F, 1.0F);
        }
    }

    void settleWarning() {
        // Only a bird still in LISTEN calms down, so any other action is left alone.
        if (getAction() == ResonanceBirdAction.LISTEN) {
            action(ResonanceBirdAction.CALM);
        }
    }

    /** The hunter stomp-sense: a feet-braced pose whose stomp lands in the posture tick. */
    void stompSense() {
        // The stomp lands at this posture's hit tick, where tickPosture calls mind.stomped for
        // wild birds.
        getNavigation().stop();
        action(ResonanceBirdAction.GROUND_STOMP_SENSE);
    }

    /** Starts the echo-ping posture. */
    void echoPing() {
        // The reveal scan happens later at the ECHO_PING hit tick, not here.
        getNavigation().stop();
        action(ResonanceBirdAction.ECHO_PING);
        playSound(ResonanceBirdSounds.CHARGE.get(), 0.5F, 1.2F);
    }

    void rumble() {
        playSound(ResonanceBirdSounds.TRACK.get(), 0.6F, 1.0F);
    }

    void beginSleep() {
        // The target is dropped even during an attack, but the attack animation is left to finish.
        // A seated bird sleeps at once; otherwise it walks onto the nest until settleOnNest
        // returns true, then sits. When SIT_DOWN ends, after() moves an asleep bird on to SLEEP.
        getNavigation().stop();
        setTarget(null);
        if (getAction().attack()) {
            return;
        }
        if (getAction().seated()) {
            action(ResonanceBirdAction.SLEEP);
        } else if (settleOnNest()) {
            action(ResonanceBirdAction.SIT_DOWN);
        }
    }

    void keepSleeping() {
        // Transitional sit, stand and sleep actions are left alone so their animations finish.
        // Other seated states become SLEEP, and a free standing bird heads back to sit.
        getNavigation().stop();
        var current = getAction();
        if (current == ResonanceBirdAction.SLEEP || current == ResonanceBirdAction.SIT_DOWN
                || current == ResonanceBirdAction.STAND_UP) {
            return;
        }
        if (current.seated()) {
            action(ResonanceBirdAction.SLEEP);
        } else if (!current.finite() && settleOnNest()) {
            action(ResonanceBirdAction.SIT_DOWN);
        }
    }

    /** Stir from sleep: a full stand when interrupted, a drowsy settle when the threat is gone. */
    void wakeUp(boolean startled) {
        // A standing bird is untouched. A startled bird stands up fully; a calm wake only moves
        // SLEEP back to SIT.
        if (!getAction().seated()) {
            return;
        }
        if (startled) {
            action(ResonanceBirdAction.STAND_UP);
        } else if (getAction() == ResonanceBirdAction.SLEEP) {
            action(ResonanceBirdAction.SIT);
        }
    }

    void eat() {
        // Healing happens at the EAT posture's hit tick, not here.
        getNavigation().stop();
        action(ResonanceBirdAction.EAT);
    }

    void clearEchoes() {
        echoes.clear();
    }

    boolean echoMarksOverhear(Vec3 at) {
        // Asks the echo field whether a sound at `at` falls within 3 blocks of a mark.
        return echoes.overheard(at, 3);
    }

    boolean reflexRecall(Vec3 soundAt) {
        // Fires only when free, with ready echoes and a sound near a mark. The current yaw is
        // committed immediately, and RECALL is started directly rather than through startAttack.
        if (getAction().finite() || !echoes.ready() || !echoes.soundsNearMark(soundAt, 3, 6)) {
            return false;
        }
        getNavigation().stop();
        committedYaw = getYRot();
        action(ResonanceBirdAction.RECALL);
        playSound(ResonanceBirdSounds.CHARGE.get(), 0.65F, 1.0F);
        return true;
    }

    /**
     * Searches a box 4 blocks beyond the bounding box and lets ResonanceSensePolicy.sees judge
     * each candidate by distance and line of sight. It returns the nearest by squared distance, or
     * null.
     */
    @Nullable
    LivingEntity nearestSeen(Predicate<LivingEntity> interesting) {
        if (mind.asleep()) {
            return null; // a sleeping bird sees nothing
        }
        return level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(4),
                        entity -> entity != this && interesting.test(entity)
                                && ResonanceSensePolicy.sees(distanceTo(entity),
                                hasLineOfSight(entity), false)).stream()
                .min(Comparator.comparingDouble(this::distanceToSqr))
                .orElse(null);
    }

    /** Living entities within 12 blocks that an echo-ping reveals. */
    List<LivingEntity> echoPingScan() {
        // Candidates lie within a 12-block sphere (144 squared). ResonanceSensePolicy.pingReveals
        // gets three clear-line tests from the eye: to the target's eye, its body centre, and just
        // above its feet.
        Vec3 head = getEyePosition();
        return level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(12),
                entity -> {
                    if (entity == this || !entity.isAlive() || entity.isSpectator()
                            || distanceToSqr(entity) > 12 * 12) {
                        return false;
                    }
                    return ResonanceSensePolicy.pingReveals(distanceTo(entity),
                            open(head, entity.getEyePosition()),
                            open(head, entity.getBoundingBox().getCenter()),
                            open(head, entity.position().add(0, 0.1, 0)));
                });
    }

    private boolean open(Vec3 from, Vec3 to) {
        // Line tests use ResonanceRicochet.clear, the same test the wave homing uses.
        return ResonanceRicochet.clear(level(), from, to, this);
    }

    /**
     * Sets the target even while busy and returns true only when an attack starts. A decoy point
     * takes precedence once off cooldown. An unaware bird only walks to the last known position.
     * Owned birds use close attacks only, with hop and stomp excluded, and need sight within 3.1
     * blocks. Wild birds may hop or stomp when those cooldowns are clear and they are on the
     * ground, and ready echoes force RECALL.
     */
    boolean fight(LivingEntity target, boolean aware, @Nullable Vec3 decoy, @Nullable Vec3 lastKnown) {
        setTarget(target);
        if (getAction().finite()) {
            return false;
        }
        if (decoy != null && cooldown == 0) {
            return startSonicAt(target, decoy); // a blind shot is a sonic shot at the remembered spot
        }
        if (!aware) {
            if (lastKnown != null) {
                walkTo(lastKnown, 1.0);
            }
            return false;
        }
        double angle = relativeAngle(target.position());
        if (getOwnerUUID() != null) {
            // Commanded companion: close-range attacks only, no hop or stomp.
            var melee = ResonanceBirdAction.choose(distanceTo(target), angle, false, false);
            if (cooldown == 0 && distanceTo(target) <= 3.1 && melee.attack() && hasLineOfSight(target)) {
                return startAttack(melee, target);
            }
            face(target, 6);
            if (distanceTo(target) > 2.6) {
                companion.approach(target);
            } else {
                getNavigation().stop();
            }
            return false;
        }
        var chosen = ResonanceBirdAction.choose(distanceTo(target), angle,
                hopCooldown == 0 && onGround(), stompCooldown == 0 && onGround());
        if (echoes.ready()) {
            chosen = ResonanceBirdAction.RECALL;
        }
        // RECALL and the tremor stomp may start without line of sight to the target.
        boolean reach = hasLineOfSight(target)
                || chosen == ResonanceBirdAction.RECALL
                || chosen == ResonanceBirdAction.TREMOR_STOMP;
        if (cooldown == 0 && chosen.attack() && reach) {
            return startAttack(chosen, target);
        }
        face(target, 6);
        // Beyond 2.6 blocks the bird closes in; nearer, it holds position while facing.
        if (distanceTo(target) > 2.6) {
            getNavigation().moveTo(target, 1.05);
        } else {
            getNavigation().stop();
        }
        return false;
    }

    /**
     * startAttack aims at the target's centre, so the decoy point and flag are written after it
     * succeeds. The wave then flies to the remembered spot.
     */
    private boolean startSonicAt(LivingEntity target, Vec3 point) {
        if (!startAttack(ResonanceBirdAction.SONIC, target)) {
            return false;
        }
        aim = point;
        decoyAim = true;
        return true;
    }

    private void action(ResonanceBirdAction next) {
        // Every change, even to the same action, restamps the start tick and clears the hop
        // landing. Callers that must not restart an animation check the current action first.
        entityData.set(ACTION, next.ordinal());
        entityData.set(START, level().getGameTime());
        entityData.set(HOP_IMPACT, -1L);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (level().isClientSide) {
            if (isAlive()
                    && (getAction() == ResonanceBirdAction.SONIC
                    || getAction() == ResonanceBirdAction.RECALL)
                    && actionTick() >= 8 && actionTick() < ResonanceBirdAction.SONIC.firstHitTick() - 1
                    && actionTick() % 4 == 0) {
                var mouth = mouthPosition(0);
                var direction = forward(getYRot());
                level().addParticle(ModParticles.RESONANCE_CHARGE.get(), mouth.x, mouth.y, mouth.z,
                        direction.x, direction.y, direction.z);
            }
            return;
        }
        if (isAlive()) {
            tickGrowth();
            tickWetness();
        }
        if (!isAlive() || isNoAi()) {
            echoes.clear();
            return;
        }
        if (cooldown > 0) cooldown--;
        if (hopCooldown > 0) hopCooldown--;
        if (stompCooldown > 0) stompCooldown--;
        // Companions follow their owner's commands; wild birds run their own mind.
        if (getOwnerUUID() != null) {
            detection.tick(ownerPlayer());
            companion.tick();
        } else {
            if (home == null) {
                home = blockPosition();
            }
            mind.tick();
        }
        // Controllers run first, so an action they start this tick also advances this tick.
        if (getAction().finite()) {
            tickAction(getTarget());
        }
        // Projectiles tick after the action, so a wave fired at a hit tick moves on the same tick.
        tickWave();
        tickImpact();
        tickStompWave();
        echoes.tick();
    }

    /** The single gate for starting any attack. */
    public boolean startAttack(ResonanceBirdAction next, LivingEntity target) {
        // An owned bird needs the companion's permission as well as all the checks below.
        if (getOwnerUUID() != null && (level().isClientSide || !companion.canFight(target))) {
            return false;
        }
        // A busy bird may attack only when its current action is interruptible and every other
        // check passes. That action is cut to IDLE first. Chicks, dead birds, non-attack actions
        // and invalid targets are always refused.
        if (level().isClientSide || !isAlive() || stage() == ResonanceGrowth.Stage.CHICK
                || getAction().finite() || !next.attack() || !validTarget(target)) {
            if (!getAction().interruptible() || !next.attack() || !validTarget(target)
                    || level().isClientSide || !isAlive() || stage() == ResonanceGrowth.Stage.CHICK) {
                return false;
            }
            action(ResonanceBirdAction.IDLE); // an interruptible action is cut short
        }
        // RECALL needs charged echoes. A refusal here may still leave the bird cut to IDLE above.
        if (next == ResonanceBirdAction.RECALL && !echoes.ready()) {
            return false;
        }
        setTarget(target);
        getNavigation().stop();
        // Yaw, aim, plan and bounce count are reset per attack so nothing leaks from the previous
        // shot.
        committedYaw = getYRot();
        aim = target.getBoundingBox().getCenter();
        decoyAim = false;
        bankPlan = null;
        waveBounces = 0;
        action(next);
        playSound(next == ResonanceBirdAction.SONIC || next == ResonanceBirdAction.RECALL
                ? ResonanceBirdSounds.CHARGE.get() : ResonanceBirdSounds.STEP.get(), 0.65F, 1.0F);
        // Hop gets a 240-tick cooldown and stomp STOMP_COOLDOWN, on top of the general cooldown
        // set when the action ends.
        if (next == ResonanceBirdAction.HOP) hopCooldown = 240;
        if (next == ResonanceBirdAction.TREMOR_STOMP) stompCooldown = STOMP_COOLDOWN;
        return true;
    }

    private void endAction() {
        // Resets action and wave state but keeps the stomp ring and echo marks.
        action(ResonanceBirdAction.IDLE);
        wave = null;
        impactOrigin = null;
        bankPlan = null;
        waveBounces = 0;
        decoyAim = false;
        getNavigation().stop();
    }

    private void tickAction(@Nullable LivingEntity target) {
        // Checks run in order: an owned bird's attack stops at once without a strikable target,
        // postures go to tickPosture, and other attacks end on an invalid target. RECALL is exempt
        // so it still plays without one.
        var current = getAction();
        int age = actionTick();
        if (current.attack() && getOwnerUUID() != null
                && (target == null || !companion.mayStrike(target))) {
            cancelCompanionCombat();
            return;
        }
        if (current.posture()) {
            tickPosture(current, age);
            return;
        }
        if (current.attack() && current != ResonanceBirdAction.RECALL && !validTarget(target)) {
            endAction();
            return;
        }
        getNavigation().stop();
        int lockTick = current.lockTick();
        // At the SONIC lock tick, a ricochet chain is planned from a launch point taken from the
        // mouth track at time 42 along the committed yaw.
        if (current == ResonanceBirdAction.SONIC && age == lockTick) {
            var local = ResonanceBirdMouthTrack.sample(42);
            double scale = 0.04062499850988388;
            var launch = position()
                    .add(forward(committedYaw).scale(-local.z * scale + 0.08))
                    .add(0, local.y * scale - 0.06, 0);
            bankPlan = ResonanceRicochet.findChain(level(), launch, aim, this).orElse(null);
        }
        // From the lock tick to tick 41, every 4 ticks, the first planned bounce point is marked
        // with a particle nudged 0.06 off the surface.
        if (current == ResonanceBirdAction.SONIC && bankPlan != null
                && age >= lockTick && age < 42 && age % 4 == 0) {
            var p = bankPlan.point().add(bankPlan.normal().scale(0.06));
            var n = bankPlan.normal();
            ((ServerLevel) level()).sendParticles(ModParticles.RESONANCE_MARK_CHARGE.get(),
                    p.x, p.y, p.z, 0, n.x, n.y, n.z, 1);
        }
        // Before the lock tick the bird turns toward its aim; after it the yaw is committed.
        if (age < lockTick && current != ResonanceBirdAction.KICK_LEFT
                && current != ResonanceBirdAction.KICK_RIGHT && (decoyAim || target != null)) {
            // Before the lock tick, kicks excepted, the bird turns at 3 degrees per tick toward
            // the decoy point or the target. For the target it refreshes aim and re-commits yaw
            // each tick.
            if (decoyAim) {
                faceTowards(aim, 3);
            } else {
                face(target, 3);
                aim = target.getBoundingBox().getCenter();
            }
            committedYaw = getYRot();
        } else {
            // After the lock, and throughout kicks, body, head and yaw are pinned to the committed
            // yaw.
            setYRot(committedYaw);
            yBodyRot = committedYaw;
            yHeadRot = committedYaw;
        }
        // Hop ticks 31..50 are the airborne phase. Tick 31 on the ground launches with 0.22
        // forward and 0.62 up, and later airborne ticks keep the horizontal speed while gravity
        // keeps its vertical.
        if (current == ResonanceBirdAction.HOP && age >= 31 && age < 51) {
            var direction = forward(committedYaw);
            if (age == 31 && onGround()) {
                // Take-off impulse.
                setDeltaMovement(direction.scale(0.22).add(0, 0.62, 0));
                hasImpulse = true;
            } else if (!onGround()) {
                // Gravity owns the arc; only horizontal motion is re-commanded.
                setDeltaMovement(direction.scale(0.22).add(0, getDeltaMovement().y, 0));
            } else {
                // Still grounded after take-off: hold position.
                setDeltaMovement(0, getDeltaMovement().y, 0);
            }
        } else {
            // Outside the hop arc, horizontal motion is zeroed so attacks play in place.
            setDeltaMovement(0, getDeltaMovement().y, 0);
        }
        if (current.hitsAt(age)) {
            switch (current) {
                // Arguments are yaw, range, cone half-angle, damage and knockback. Kicks aim 90
                // degrees to either side with a wider cone and harder knockback than the peck.
                case PECK -> melee(committedYaw, 3.25, 55, 6, 0.35);
                case KICK_LEFT -> melee(committedYaw + 90, 3.1, 60, 8, 1.1);
                case KICK_RIGHT -> melee(committedYaw - 90, 3.1, 60, 8, 1.1);
                case SONIC -> fireWave();
                case RECALL -> echoes.release();
                case TREMOR_STOMP -> startStompWave();
                default -> { }
            }
        }
        // The first grounded tick at or after 51 records the landing and slams once. A recorded
        // landing (not negative) blocks a second slam.
        if (current == ResonanceBirdAction.HOP && age >= 51 && entityData.get(HOP_IMPACT) < 0 && onGround()) {
            entityData.set(HOP_IMPACT, level().getGameTime());
            slam();
        }
        // A hop ends when its clip passes the duration, or after 200 ticks so a hop that never
        // lands still ends. Other actions end at their duration.
        boolean finished = current == ResonanceBirdAction.HOP
                ? animationTick(0) >= current.duration() || age >= 10 * 20
                : age >= current.duration();
        if (finished) {
            action(ResonanceBirdAction.IDLE);
            // Wild birds wait the action's minimum cooldown and companions 35 ticks, each plus
            // 0..4 random ticks.
            cooldown = (getOwnerUUID() == null ? current.cooldownMin() : 35) + random.nextInt(5);
            decoyAim = false;
        }
    }

    private void tickPosture(ResonanceBirdAction current, int age) {
        // Postures hold the bird in place every tick, whatever their kind.
        getNavigation().stop();
        setDeltaMovement(0, getDeltaMovement().y, 0);
        // A point needs a direction, not a fight: track it briefly.
        if (current == ResonanceBirdAction.ALARM && pointing != null && age < 30) {
            // Each pointing posture turns toward its point only for a short window: 30 ticks for
            // ALARM, 12 for GUARD_WARN, 11 for TRACK_CALL, 6 for ANSWER.
            faceTowards(pointing, 12);
        }
        if (current == ResonanceBirdAction.GUARD_WARN && pointing != null && age < 12) {
            faceTowards(pointing, 14);
        }
        if (current == ResonanceBirdAction.TRACK_CALL && pointing != null && age < 11) {
            faceTowards(pointing, 16);
        }
        if (current == ResonanceBirdAction.ANSWER && pointing != null && age < 6) {
            faceTowards(pointing, 20);
        }
        soundscape(current, age);
        if (current.hitsAt(age)) {
            switch (current) {
                // Wild birds report to the mind on every hit tick. Owned birds call scoutStomp
                // only when the hit falls on tick 24.
                case GROUND_STOMP_SENSE -> {
                    playSound(ResonanceBirdSounds.STOMP.get(), 0.9F, 1.0F);
                    stompDust(position(), 1.5);
                    if (getOwnerUUID() == null) {
                        mind.stomped();
                    } else if (age == 24) {
                        companion.scoutStomp();
                    }
                }
                case GUARD_WARN -> {
                    playSound(ResonanceBirdSounds.WARNING.get(), 1.5F,
                            0.96F + random.nextFloat() * 0.08F);
                    footPuff(0.45);
                    var throat = mouthPosition(0);
                    ((ServerLevel) level()).sendParticles(ModParticles.RESONANCE_CHARGE.get(),
                            throat.x, throat.y, throat.z, 0, 0, 1, 0, 1);
                }
                case TRACK_CALL -> companion.trackEcho();
                case ANSWER -> {
                    playSound(ResonanceBirdSounds.ANSWER.get(), 2.5F,
                            0.97F + random.nextFloat() * 0.06F);
                    var throat = mouthPosition(0);
                    ((ServerLevel) level()).sendParticles(ModParticles.RESONANCE_ECHO.get(),
                            throat.x, throat.y, throat.z, 0, 0, 1, 0, 1);
                }
                case ECHO_PING -> {
                    // Owned birds run the owner's detection sweep; wild birds mark
                    // everything the ping reveals and tell the mind.
                    playSound(ResonanceBirdSounds.ECHO_PING.get(), 1.1F, 1.0F);
                    // Owned birds run the owner's detection sweep. Wild birds mark each entity the
                    // scan reveals with a particle and hand the list to the mind.
                    if (getOwnerUUID() != null) {
                        var throat = getEyePosition();
                        ((ServerLevel) level()).sendParticles(ModParticles.RESONANCE_ECHO.get(),
                                throat.x, throat.y, throat.z, 0, 0, 1, 0, 1);
                        detection.sweepCall(ownerPlayer());
                    } else {
                        Vec3 head = getEyePosition();
                        ((ServerLevel) level()).sendParticles(ModParticles.RESONANCE_ECHO.get(),
                                head.x, head.y, head.z, 0, 0, 1, 0, 1);
                        var revealed = echoPingScan();
                        for (var entity : revealed) {
                            ((ServerLevel) level()).sendParticles(ModParticles.RESONANCE_MARK.get(),
                                    entity.getX(), entity.getY() + 0.1, entity.getZ(), 0, 0, 1, 0, 1);
                        }
                        mind.pinged(revealed);
                    }
                }
                case EAT -> {
                    playSound(ResonanceBirdSounds.EAT.get(), 0.8F, 1.0F);
                    // Heals 2 health (one heart) per hit tick.
                    heal(2);
                }
                case FOOT_LISTEN -> footPuff(0.6);
                case FORAGE -> {
                    playSound(ResonanceBirdSounds.PECK.get(), 0.3F, 1.3F + random.nextFloat() * 0.2F);
                    // Ground bits fly 1.3 scaled blocks in front of the bird, where the beak
                    // lands.
                    groundBits(position().add(forward(getYRot()).scale(1.3 * getScale())), 3);
                }
                case TEND -> playSound(ResonanceBirdSounds.NEST.get(), 0.5F,
                        0.95F + random.nextFloat() * 0.1F);
                case BOOM -> {
                    playSound(ResonanceBirdSounds.BOOM.get(), 3F, 0.95F + random.nextFloat() * 0.1F);
                    var throat = mouthPosition(0);
                    ((ServerLevel) level()).sendParticles(ModParticles.RESONANCE_ECHO.get(),
                            throat.x, throat.y, throat.z, 0, 0, 1, 0, 1);
                }
                default -> { }
            }
        }
        // Looping postures never end here; they last until something else calls action(). Others
        // chain into after() once their duration passes.
        if (!current.loops() && age >= current.duration()) {
            action(after(current));
        }
    }

    /** Timed movement and voice cues layered over the postures; younger birds sound higher. */
    private void soundscape(ResonanceBirdAction current, int age) {
        // Pitch rises as the bird is younger: about 1.0 for an adult and about 1.45 for a newborn,
        // each with up to 0.05 random variation.
        float young = 1 - growth();
        float pitch = 1.0F + young * 0.45F + (random.nextFloat() - 0.5F) * 0.1F;
        switch (current) {
            case GUARD_WARN -> {
                if (age == 1) playSound(ResonanceBirdSounds.WING.get(), 0.3F, pitch * 1.1F);
            }
            case TRACK_CALL -> {
                if (age == 3) playSound(ResonanceBirdSounds.FOOT_SENSE.get(), 0.4F, pitch);
            }
            case BOOM -> {
                if (age == 18) playSound(ResonanceBirdSounds.HUM.get(), 1.2F, 0.78F);
                if (age == 56) playSound(ResonanceBirdSounds.ECHO.get(), 1.8F,
                        0.62F + random.nextFloat() * 0.06F);
            }
            case SIT_DOWN -> {
                if (age == 1) playSound(ResonanceBirdSounds.WING.get(), 0.35F, pitch * 0.9F);
                if (age == 14 && hasNestHome() && nearHome(homeArrivalDistance())) {
                    playSound(ResonanceBirdSounds.NEST.get(), 0.45F, pitch);
                }
            }
            case STAND_UP -> {
                if (age == 3) playSound(ResonanceBirdSounds.WING.get(), 0.45F, pitch);
            }
            case SHAKE -> {
                if (age == 1) playSound(ResonanceBirdSounds.WING.get(), 0.55F, pitch * 1.05F);
                if (age == 8 && level() instanceof ServerLevel server) feathers(server, 3, 0.08);
            }
            case PREEN -> {
                if (age == 26 || age == 48) {
                    playSound(ResonanceBirdSounds.PREEN.get(), 0.35F, pitch * 1.08F);
                }
                if (age == 30 && random.nextInt(2) == 0 && level() instanceof ServerLevel server) {
                    feathers(server, 1, 0.02);
                }
            }
            case SLEEP -> {
                // Periodic calls add the entity id to the age so birds in the same state do not
                // sound in unison.
                if (((age + getId()) % 110) == 0) {
                    playSound(ResonanceBirdSounds.SLEEP.get(), 0.4F, pitch);
                }
            }
            case DOWNED -> {
                if (((age + getId()) % 70) == 0) {
                    playSound(ResonanceBirdSounds.SLEEP.get(), 0.55F, pitch * 0.82F);
                }
            }
            case BROOD -> {
                if (((age + getId()) % 170) == 85) {
                    playSound(ResonanceBirdSounds.NEST.get(), 0.28F, pitch); // nest settling creak
                }
            }
            case GUARD_ALERT -> {
                if (((age + getId()) % 70) == 20) {
                    playSound(ResonanceBirdSounds.HUM.get(), 0.28F, pitch * 0.86F);
                }
            }
            default -> { }
        }
    }

    private ResonanceBirdAction after(ResonanceBirdAction finished) {
        // GUARD_WARN stays alert when the companion is still alerted, and TEND leads into
        // brooding. SIT_DOWN leads to sleep if the mind is asleep, to brooding on a nest with eggs
        // within arrival distance, or to a plain sit. Everything else returns to IDLE.
        return switch (finished) {
            case GUARD_WARN -> companion.alerted()
                    ? ResonanceBirdAction.GUARD_ALERT : ResonanceBirdAction.IDLE;
            case TEND -> ResonanceBirdAction.BROOD;
            case SIT_DOWN -> mind.asleep()
                    ? ResonanceBirdAction.SLEEP
                    : nestHasEggs() && nearHome(homeArrivalDistance())
                    ? ResonanceBirdAction.BROOD : ResonanceBirdAction.SIT;
            default -> ResonanceBirdAction.IDLE;
        };
    }

    // ── Particles: feathers, ground bits ────────────────────────────────────

    /** Feather burst around the bird's body. */
    void feathers(ServerLevel server, int count, double speed) {
        // Each feather is sent separately with its own colour pick, between 45% and 80% of body
        // height. Particle size grows with scale.
        double w = getBbWidth() * 0.35;
        double h = getBbHeight();
        for (int i = 0; i < count; i++) {
            int colour = random.nextInt(3) == 0
                    ? ResonanceBirdEntity.FEATHER_PALE : ResonanceBirdEntity.FEATHER_DARK;
            server.sendParticles(new VfxParticleOptions(ModParticles.VFX_FEATHER.get(),
                            colour, (float) (0.8 + getScale() * 0.5)),
                    getX(), getY() + h * (0.45 + random.nextDouble() * 0.35), getZ(),
                    1, w, h * 0.15, w, speed);
        }
    }

    /** Block dust kicked up at the feet. */
    private void footPuff(double spread) {
        // The block under the feet supplies the dust; over air nothing is sent.
        var ground = level().getBlockState(blockPosition().below());
        if (ground.isAir()) {
            return;
        }
        ((ServerLevel) level()).sendParticles(
                new BlockParticleOption(ParticleTypes.BLOCK, ground),
                getX(), getY() + 0.05, getZ(), 6, spread * getScale(), 0.02, spread * getScale(), 0.02);
    }

    private void groundBits(Vec3 at, int count) {
        // Uses the block below `at` but spawns at the bird's own feet height.
        var ground = level().getBlockState(BlockPos.containing(at).below());
        if (ground.isAir()) {
            return;
        }
        ((ServerLevel) level()).sendParticles(
                new BlockParticleOption(ParticleTypes.BLOCK, ground),
                at.x, getY() + 0.1, at.z, count, 0.1, 0.02, 0.1, 0.03);
    }

    // ── Planted stomp: an expanding ring wave around the planted feet ───────

    private void startStompWave() {
        // The ring is fixed where the stomp landed, even if the bird moves later.
        stompOrigin = position();
        stompAge = 0;
        stompHits.clear();
        ((ServerLevel) level()).sendParticles(ModParticles.RESONANCE_GROUND.get(),
                getX(), getY() + 0.06, getZ(), 0, 0, 1, 0, 1);
        playSound(ResonanceBirdSounds.STOMP.get(), 1.4F, 0.9F);
    }

    /**
     * The ring edge grows to STOMP_RADIUS over STOMP_TICKS, and a victim is hit only inside a
     * 1.4-block band behind it. At tick 4 that is between 1.4 and 2.8 blocks. Victims must be on
     * the ground and within 1.5 blocks vertically, and each is hit once. Dust is drawn every other
     * tick.
     */
    private void tickStompWave() {
        if (stompOrigin == null) {
            return;
        }
        stompAge++;
        double radius = STOMP_RADIUS * Math.min(1, stompAge / (double) STOMP_TICKS);
        // The query box covers the full final radius and 2 blocks vertically; the band test below
        // narrows it.
        for (var victim : level().getEntitiesOfClass(LivingEntity.class,
                new AABB(stompOrigin, stompOrigin).inflate(STOMP_RADIUS, 2, STOMP_RADIUS),
                this::combatVictim)) {
            if (!stompHits.contains(victim.getUUID()) && victim.onGround()
                    && Math.abs(victim.getY() - stompOrigin.y) <= 1.5) {
                double distance = victim.position().subtract(stompOrigin).horizontalDistance();
                if (distance <= radius && distance >= radius - 1.4) {
                    stompHits.add(victim.getUUID());
                    // Upward push only when damage actually lands. hurtMarked makes the server
                    // send the new velocity to the client.
                    if (victim.hurt(damageSources().mobAttack(this), STOMP_DAMAGE)) {
                        victim.setDeltaMovement(victim.getDeltaMovement().add(0, 0.42, 0));
                        victim.hurtMarked = true;
                    }
                }
            }
        }
        if (stompAge % 2 == 0) {
            stompDust(stompOrigin, radius);
        }
        if (stompAge >= STOMP_TICKS) {
            stompOrigin = null;
        }
    }

    /** Dust ring at the expanding ring's radius — the visible ground wave. */
    private void stompDust(Vec3 center, double radius) {
        // Sixteen points every 22.5 degrees around the ring, with the dust block taken from under
        // the centre.
        var ground = level().getBlockState(BlockPos.containing(center).below());
        if (ground.isAir()) {
            return;
        }
        for (int i = 0; i < 16; i++) {
            double angle = i * Math.PI / 8;
            ((ServerLevel) level()).sendParticles(
                    new BlockParticleOption(ParticleTypes.BLOCK, ground),
                    center.x + Math.cos(angle) * radius, center.y + 0.1, center.z + Math.sin(angle) * radius,
                    2, 0.1, 0.05, 0.1, 0.02);
        }
    }

    private void melee(float yaw, double range, double halfAngle, float damage, double knockback) {
        // The hop's slam plays its own landing sound, so only peck and kicks sound here.
        if (getAction() != ResonanceBirdAction.HOP) {
            playSound(getAction() == ResonanceBirdAction.PECK ? ResonanceBirdSounds.PECK.get()
                    : ResonanceBirdSounds.KICK.get(), 0.9F, 1.0F);
        }
        // Victims must be within range horizontally, within 2.4 blocks vertically and in sight.
        // The cone compares the dot of the facing with the flattened direction against
        // cos(halfAngle). For 55 degrees that is about 0.574, so a victim 60 degrees off is
        // skipped. A victim almost exactly at the bird's position skips the cone test.
        Vec3 direction = forward(yaw);
        for (var victim : level().getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(range, 0.7, range), this::combatVictim)) {
            Vec3 delta = victim.position().subtract(position());
            double distance = delta.horizontalDistance();
            if (distance > range || Math.abs(delta.y) > 2.4 || !hasLineOfSight(victim)) {
                continue;
            }
            if (distance > 0.001
                    && direction.dot(delta.multiply(1, 0, 1).normalize())
                    < Math.cos(Math.toRadians(halfAngle))) {
                continue;
            }
            hit(victim, damage, knockback);
        }
    }

    private void hit(LivingEntity victim, float damage, double knockback) {
        // For example, a kick's 8 damage becomes 4 for a companion. Knockback pushes the victim
        // away from the bird, and only on a hit that landed.
        if (getOwnerUUID() != null) {
            damage *= 0.5F; // companions hit at half strength
        }
        if (victim.hurt(damageSources().mobAttack(this), damage)) {
            victim.knockback(knockback, getX() - victim.getX(), getZ() - victim.getZ());
            if (getOwnerUUID() != null) {
                companion.struck(victim);
            }
        }
    }

    private boolean combatVictim(LivingEntity target) {
        // An owned bird also needs the companion's consent for each victim.
        return validTarget(target) && (getOwnerUUID() == null || companion.mayStrike(target));
    }

    private void slam() {
        // A 180-degree half-angle gives cos of -1, so the slam hits all around within 3.4 blocks.
        melee(committedYaw, 3.4, 180, 9, 0.8);
        ((ServerLevel) level()).sendParticles(ModParticles.RESONANCE_GROUND.get(),
                getX(), getY() + 0.06, getZ(), 0, 0, 1, 0, 1);
        playSound(ResonanceBirdSounds.LAND.get(), 1.2F, 1.0F);
    }

    private void fireWave() {
        // A clip from the body to the muzzle stops a wave from starting inside a wall. When
        // blocked, it starts 0.05 in front of the struck face. It heads for the first planned
        // bounce point if a plan exists, otherwise for the aim.
        var muzzle = mouthPosition(0);
        var obstruction = level().clip(new ClipContext(position().add(0, 1.3, 0), muzzle,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        wave = obstruction.getType() == HitResult.Type.MISS ? muzzle
                : obstruction.getLocation().add(Vec3.atLowerCornerOf(obstruction.getDirection().getNormal()).scale(0.05));
        waveDirection = (bankPlan == null ? aim : bankPlan.point()).subtract(wave).normalize();
        waveAge = 0;
        waveHits.clear();
        ((ServerLevel) level()).sendParticles(ModParticles.RESONANCE_FLASH.get(),
                wave.x, wave.y, wave.z, 0, waveDirection.x, waveDirection.y, waveDirection.z, 1);
        playSound(ResonanceBirdSounds.FIRE.get(), 1, 1);
    }

    private void tickWave() {
        if (wave == null) {
            return;
        }
        // The wave dies when the target is invalid, when it leaves the territory, or after 38
        // ticks of flight.
        if (!validTarget(getTarget()) || !withinTerritory(getTarget()) || ++waveAge > 38) {
            wave = null;
            return;
        }
        // Once bounced with no plan left, the wave homes on the target's centre, turning by at
        // most 12 each tick, if the line is clear.
        if (waveBounces > 0 && (bankPlan == null || waveBounces >= bankPlan.surfaces().size())) {
            Vec3 goal = getTarget().getBoundingBox().getCenter();
            if (ResonanceRicochet.clear(level(), wave, goal, this)) {
                waveDirection = ResonanceRicochet.turnTowards(waveDirection,
                        goal.subtract(wave), 12);
            }
        }
        // Speed is 1.2 blocks per tick plus 0.08 per bounce, capped at three. For example, two
        // bounces give 1.36.
        double speed = 1.2 + Math.min(waveBounces, 3) * 0.08;
        var next = wave.add(waveDirection.scale(speed));
        // Flight into unloaded chunks ends the wave rather than reading missing blocks.
        if (!ResonanceRicochet.loaded(level(), wave, next)) {
            wave = null;
            return;
        }
        // The step is clipped at the first wall so the hit test and bounce use the wall point.
        var wall = level().clip(new ClipContext(wave, next, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        if (wall.getType() != HitResult.Type.MISS) {
            next = wall.getLocation();
        }
        var visualVelocity = next.subtract(wave);
        ResonanceFlightEffects.trail((ServerLevel) level(), wave, next);
        ((ServerLevel) level()).sendParticles(ModParticles.RESONANCE_PULSE.get(), wave.x, wave.y, wave.z,
                0, visualVelocity.x, visualVelocity.y, visualVelocity.z, 1);
        for (var victim : level().getEntitiesOfClass(LivingEntity.class,
                new AABB(wave, next).inflate(0.6), this::combatVictim)) {
            if (waveHits.contains(victim.getUUID())) {
                continue;
            }
            AABB bounds = victim.getBoundingBox().inflate(0.35);
            // A victim counts when its bounds, grown by 0.35, contain or cross the step, and no
            // wall stands between the wave and the victim's centre.
            if ((!bounds.contains(wave) && bounds.clip(wave, next).isEmpty())
                    || level().clip(new ClipContext(wave, victim.getBoundingBox().getCenter(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType()
                    != HitResult.Type.MISS) {
                continue;
            }
            waveHits.add(victim.getUUID());
            hit(victim, 8, 0.55);
        }
        if (wall.getType() == HitResult.Type.MISS) {
            wave = next;
            return;
        }
        Vec3 n = Vec3.atLowerCornerOf(wall.getDirection().getNormal());
        var expected = bankPlan != null && waveBounces < bankPlan.surfaces().size()
                ? bankPlan.surfaces().get(waveBounces) : null;
        // Up to five walls reflect the wave, each time pushed 0.07 off the face. A hit within 0.6
        // of the next planned point with the same face counts as on plan, and the wave steers
        // toward the following planned point with a limit of 45. Otherwise the plan is dropped,
        // and the wave bends up to 110 toward a target in clear view on the wall's outward side
        // (dot above 0.05). Failing that it keeps the pure reflection.
        if (waveBounces < 5) {
            wave = next.add(n.scale(0.07));
            waveBounces++;
            Vec3 reflected = ResonanceRicochet.reflect(waveDirection, n);
            boolean planned = expected != null
                    && next.distanceToSqr(expected.point()) < 0.6 * 0.6
                    && n.equals(expected.normal());
            Vec3 goal = getTarget().getBoundingBox().getCenter();
            Vec3 towards = goal.subtract(wave);
            if (planned && waveBounces < bankPlan.surfaces().size()) {
                waveDirection = ResonanceRicochet.turnTowards(reflected,
                        bankPlan.surfaces().get(waveBounces).point().subtract(wave), 45);
            } else {
                // Off the planned chain: seek the target if it is in view off this wall.
                bankPlan = null;
                waveDirection = towards.dot(n) > 0.05
                        && ResonanceRicochet.clear(level(), wave, goal, this)
                        ? ResonanceRicochet.turnTowards(reflected, towards, 110)
                        : reflected.normalize();
            }
            // Every wall struck, bounced off or final, becomes an echo mark for a later RECALL.
            echoes.remember(wall);
            ResonanceFlightEffects.bounce((ServerLevel) level(),
                    wave, n, waveDirection, waveBounces);
            return;
        }
        // The sixth wall stops the wave and leaves a splash 0.04 off the face, with sound and
        // particles there.
        echoes.remember(wall);
        impactNormal = Vec3.atLowerCornerOf(wall.getDirection().getNormal());
        impactOrigin = next.add(impactNormal.scale(0.04));
        impactAge = 0;
        level().playSound(null, impactOrigin.x, impactOrigin.y, impactOrigin.z,
                ResonanceBirdSounds.IMPACT.get(), getSoundSource(), 0.8F, 1);
        ((ServerLevel) level()).sendParticles(ModParticles.RESONANCE_DEFLECT.get(),
                impactOrigin.x, impactOrigin.y, impactOrigin.z,
                0, impactNormal.x, impactNormal.y, impactNormal.z, 1);
        ((ServerLevel) level()).sendParticles(ModParticles.RESONANCE_IMPACT.get(),
                impactOrigin.x, impactOrigin.y, impactOrigin.z,
                0, impactNormal.x, impactNormal.y, impactNormal.z, 1);
        var struck = level().getBlockState(wall.getBlockPos());
        if (!struck.isAir()) {
            ((ServerLevel) level()).sendParticles(
                    new BlockParticleOption(ParticleTypes.BLOCK, struck),
                    impactOrigin.x, impactOrigin.y, impactOrigin.z, 9, 0.12, 0.12, 0.12, 0.045);
        }
        wave = null;
    }

    /**
     * The splash grows 0.25 blocks per tick to 2.5 at tick 10. It hits victims whose centre sits
     * 0.05 behind to 1.5 in front of the wall, within the radius sideways, and in clear view.
     * Victims already hit by the wave are skipped. Knockback along the negated normal pushes
     * victims away from the wall.
     */
    private void tickImpact() {
        if (impactOrigin == null) {
            return;
        }
        if (!validTarget(getTarget()) || !withinTerritory(getTarget()) || ++impactAge > 10) {
            impactOrigin = null;
            return;
        }
        double radius = impactAge * 0.25;
        for (var victim : level().getEntitiesOfClass(LivingEntity.class,
                new AABB(impactOrigin, impactOrigin).inflate(3), this::combatVictim)) {
            if (waveHits.contains(victim.getUUID())) {
                continue;
            }
            var delta = victim.getBoundingBox().getCenter().subtract(impactOrigin);
            double outward = delta.dot(impactNormal);
            if (outward < -0.05 || outward > 1.5
                    || delta.subtract(impactNormal.scale(outward)).lengthSqr() > radius * radius) {
                continue;
            }
            if (level().clip(new ClipContext(impactOrigin, victim.getBoundingBox().getCenter(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType()
                    != HitResult.Type.MISS) {
                continue;
            }
            waveHits.add(victim.getUUID());
            if (victim.hurt(damageSources().mobAttack(this), 4)) {
                victim.knockback(0.3, -impactNormal.x, -impactNormal.z);
            }
        }
    }

    /**
     * Uses the forward convention of forward(): the yaw toward a point is atan2(-dx, dz). The
     * result is wrapped to -180..180 relative to the current yaw. For example, a point due +z seen
     * from yaw 90 gives -90.
     */
    private double relativeAngle(Vec3 point) {
        Vec3 delta = point.subtract(position());
        return Mth.wrapDegrees(Math.toDegrees(Math.atan2(-delta.x, delta.z)) - getYRot());
    }

    private void faceTowards(Vec3 point, float speed) {
        // Body and head follow the body yaw at once, so only yaw turns at the limited speed.
        setYRot(Mth.approachDegrees(getYRot(), (float) (getYRot() + relativeAngle(point)), speed));
        yBodyRot = getYRot();
        yHeadRot = getYRot();
    }

    private void face(LivingEntity target, float speed) {
        faceTowards(target.position(), speed);
    }

    /**
     * Yaw 0 faces +z (0, 0, 1), and yaw 90 faces -x (-1, 0, 0).
     */
    private static Vec3 forward(float yaw) {
        return new Vec3(-Math.sin(Math.toRadians(yaw)), 0, Math.cos(Math.toRadians(yaw)));
    }

    /** The reach at which an intruder is warned. */
    public static double warnReach(LivingEntity intruder) {
        // Only two facts about the intruder are passed on: whether it is a player and whether it
        // is a DunereaverEntity.
        return ResonanceTerritory.warnReach(
                intruder instanceof Player, intruder instanceof DunereaverEntity);
    }

    public static boolean intruder(LivingEntity entity) {
        // && binds tighter than ||: a DunereaverEntity always counts, and any other enemy counts
        // unless it is a bird of this type or tagged as a boss.
        return entity instanceof DunereaverEntity
                || entity instanceof Enemy && !(entity instanceof ResonanceBirdEntity)
                && !entity.getType().is(Tags.EntityTypes.BOSSES);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        boolean damaged = super.hurt(source, amount);
        // Half a heart or more of damage sheds feathers.
        if (damaged && level() instanceof ServerLevel server && amount >= 1.0F) {
            // Feather count is 2 plus a third of the truncated damage, at most 8. For example,
            // 10.9 damage gives 2 + 10 / 3 = 5.
            feathers(server, Math.min(8, 2 + (int) amount / 3), 0.12);
        }
        // Only a still-living companion reports its attacker, or null for a non-living source. A
        // seated companion then stands.
        if (damaged && getOwnerUUID() != null && !level().isClientSide && isAlive()) {
            // A hurt companion reports the attacker and gets up.
            companion.hurtBy(source.getEntity() instanceof LivingEntity attacker ? attacker : null);
            if (getAction().seated()) {
                rise();
            }
        }
        // Wild relatives within a 12-block box, not chicks, with homes within 12 blocks of this
        // bird's home, learn the attacker too.
        if (damaged && getOwnerUUID() == null && !level().isClientSide && isAlive()
                && source.getEntity() instanceof LivingEntity attacker && validTarget(attacker)) {
            // Wild non-chick relatives with a nearby home learn the attacker too.
            for (var bird : level().getEntitiesOfClass(ResonanceBirdEntity.class,
                    getBoundingBox().inflate(12), b -> b != this && b.getOwnerUUID() == null
                            && b.stage() != ResonanceGrowth.Stage.CHICK
                            && b.getTerritoryHome().distSqr(getTerritoryHome()) < 144
                            && b.validTarget(attacker))) {
                bird.mind.hurtBy(attacker);
            }
            // When the mind takes up the fight, the current action ends and the bird recoils.
            // Otherwise a seated bird stands and a posture is cut to IDLE.
            if (mind.hurtBy(attacker)) {
                if (getAction().finite()) {
                    endAction();
                }
                echoRecoil();
            } else if (getAction().seated()) {
                action(ResonanceBirdAction.STAND_UP);
            } else if (getAction().posture()) {
                action(ResonanceBirdAction.IDLE);
            }
        }
        return damaged;
    }

    @Override
    public void die(DamageSource source) {
        // The wasDead check makes the nest and death work run once, even if die is called again.
        boolean wasDead = dead;
        super.die(source);
        if (!wasDead && dead) {
            var origin = nestHome == null ? null : nestLevel();
            if (origin != null) {
                // Shared nest memory is told whenever the nest level exists. The block entity is
                // told only in a loaded chunk and only if it names this bird as its mother.
                ResonanceNestMemory.get(origin).motherDied(getUUID(), nestHome, origin);
                if (origin.hasChunkAt(nestHome) && origin.getBlockEntity(nestHome)
                        instanceof ResonanceNestBlockEntity nest && getUUID().equals(nest.motherId())) {
                    nest.motherDied();
                }
            }
            if (level() instanceof ServerLevel server) {
                feathers(server, 18, 0.2);
            }
            if (!level().isClientSide) {
                // In-flight effects are cleared before the DEATH action so the corpse cannot keep
                // dealing damage.
                wave = null;
                impactOrigin = null;
                stompOrigin = null;
                echoes.clear();
                action(ResonanceBirdAction.DEATH);
                getNavigation().stop();
            }
        }
    }

    @Override
    protected void tickDeath() {
        // Replaces vanilla death timing: the body is removed on the server once deathTime reaches
        // the DEATH action's duration, after event 60 is broadcast.
        deathTime++;
        if (deathTime >= ResonanceBirdAction.DEATH.duration() && !level().isClientSide && !isRemoved()) {
            level().broadcastEntityEvent(this, (byte) 60);
            remove(Entity.RemovalReason.KILLED);
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Positions are stored as packed longs and the dimension as a resource location string.
        // Absent values are simply not written.
        if (getOwnerUUID() != null) {
            tag.putUUID("Owner", getOwnerUUID());
        }
        if (home != null) {
            tag.putLong("TerritoryHome", home.asLong());
        }
        if (nestHome != null) {
            tag.putLong("NestHome", nestHome.asLong());
        }
        if (nestDimension != null) {
            tag.putString("NestDimension", nestDimension.location().toString());
        }
        tag.putBoolean("NestPresent", nestPresent);
        tag.putInt("GrowthAge", growthAge);
        tag.putInt("DetectionFilter", detectionFilter());
        // Stored alongside the filter and handed back with it to ResonanceDetectionFilters.read on
        // load. A save without the version key reads 0 through getInt.
        tag.putInt("DetectionFilterVersion", 2);
        companion.save(tag);
        mind.saveNestAlert(tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing Owner key loads as wild, overwriting any earlier owner.
        entityData.set(OWNER, tag.hasUUID("Owner") ? Optional.of(tag.getUUID("Owner")) : Optional.empty());
        home = tag.contains("TerritoryHome") ? BlockPos.of(tag.getLong("TerritoryHome")) : null;
        nestHome = tag.contains("NestHome") ? BlockPos.of(tag.getLong("NestHome")) : null;
        var savedDimension = tag.getString("NestDimension");
        var dimension = savedDimension.isEmpty() ? null : ResourceLocation.tryParse(savedDimension);
        // A nest with a missing or unparsable dimension is placed in the current level; no nest
        // means no dimension.
        nestDimension = nestHome == null ? null
                : dimension == null ? level().dimension()
                : ResourceKey.create(Registries.DIMENSION, dimension);
        // Older tags without NestPresent count a saved nest as present.
        nestPresent = nestHome != null && (!tag.contains("NestPresent") || tag.getBoolean("NestPresent"));
        // A missing growth age loads as adult, and applyGrowth then brings scale and max health in
        // line with the loaded age.
        growthAge = tag.contains("GrowthAge")
                ? Math.clamp(tag.getInt("GrowthAge"), 0, 48000)
                : 48000;
        applyGrowth();
        setDetectionFilter(tag.contains("DetectionFilter")
                ? ResonanceDetectionFilters.read(tag.getInt("DetectionFilter"),
                        tag.getInt("DetectionFilterVersion"))
                : ResonanceDetection.DEFAULT_FILTER);
        companion.load(tag);
        syncCompanion();
        // The action restarts from IDLE, or DEATH for a dying bird, with a fresh start tick in
        // this level's time.
        action(isDeadOrDying() ? ResonanceBirdAction.DEATH : ResonanceBirdAction.IDLE);
        wave = null;
        impactOrigin = null;
        stompOrigin = null;
        echoes.clear();
        setTarget(null);
        // A 20-tick grace period before the first attack after loading.
        cooldown = 20;
        mind.loadNestAlert(tag);
    }

    public static boolean canSpawn(EntityType<ResonanceBirdEntity> type, ServerLevelAccessor level,
                                   MobSpawnType reason, BlockPos pos, RandomSource random) {
        // Natural and world-gen spawns only happen from y 100 upwards.
        if ((reason == MobSpawnType.NATURAL || reason == MobSpawnType.CHUNK_GENERATION) && pos.getY() < 100) {
            // Every reason requires a solid full block below, open sky, raw light above 8 and the
            // vanilla mob spawn rules.
            return false;
        }
        var floor = level.getBlockState(pos.below());
        return floor.isSolidRender(level, pos.below()) && level.canSeeSky(pos)
                && level.getRawBrightness(pos, 0) > 8
                && checkMobSpawnRules(type, level, reason, pos, random);
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return ResonanceBirdSounds.AMBIENT.get();
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return ResonanceBirdSounds.HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return ResonanceBirdSounds.DEATH.get();
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        // An adult steps at volume 0.32 and pitch 0.92 to 1.06. A newborn steps at 0.14 and 1.47
        // to 1.61.
        float young = 1 - growth();
        // Younger birds step softer and higher.
        playSound(ResonanceBirdSounds.STEP.get(), 0.32F - young * 0.18F, 0.92F + young * 0.55F + random.nextFloat() * 0.14F);
    }

    @Override
    public int getAmbientSoundInterval() {
        // Ambient sounds are spaced on a 240-tick base interval.
        return 240;
    }

    @Override
    public float getVoicePitch() {
        // Voice pitch varies between 0.96 and 1.04.
        return 0.96F + random.nextFloat() * 0.08F;
    }

    /** Takes half the usual fall damage. */
    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return super.causeFallDamage(distance, multiplier * 0.5F, source);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A single animation controller drives every clip; it is built with this entity.
        controllers.add(new ResonanceBirdAnimationController(this));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
