package com.quarevik.entity;

import com.quarevik.block.DrakeIceBlockEntity;
import com.quarevik.gear.RimewallFlight;
import com.quarevik.network.DrakeIcePayload;
import com.quarevik.registry.ModBlocks;
import com.quarevik.registry.ModEntities;
import com.quarevik.registry.ModParticles;
import com.quarevik.registry.SnowDrakeSounds;
import com.quarevik.vfx.VfxParticleOptions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A lifted ice formation sliding along the ground. An ordinary slide settles back into a formation
 * when it runs out of speed; a blast bursts instead; a ring rests where it stops.
 */
public final class DrakeIceSlideEntity extends Entity implements GeoEntity {

    public static final double START_SPEED = 0.55;
    /** Fraction of speed kept each tick. */
    public static final double KEEP = 0.95;
    /** Below this the run is spent and the formation settles into blocks. */
    public static final double SETTLE_SPEED = 0.10;
    /** At or above this speed a blocked slide bursts instead of settling. */
    public static final double BREAK_SPEED = 0.20;
    /** Lifetime cap of an ordinary slide, in ticks. */
    private static final int MAX_TICKS = 120;
    private static final int PIN_GRACE = 2;

    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.defineId(DrakeIceSlideEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> AXIS =
            SynchedEntityData.defineId(DrakeIceSlideEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> SEED =
            SynchedEntityData.defineId(DrakeIceSlideEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> HITS =
            SynchedEntityData.defineId(DrakeIceSlideEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> BORN =
            SynchedEntityData.defineId(DrakeIceSlideEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Long> EXPIRES =
            SynchedEntityData.defineId(DrakeIceSlideEntity.class, EntityDataSerializers.LONG);
    /** Formation yaw, synced so the footprint follows its facing. */
    private static final EntityDataAccessor<Float> YAW =
            SynchedEntityData.defineId(DrakeIceSlideEntity.class, EntityDataSerializers.FLOAT);
    /** Whether this slide is a blast: it bursts instead of settling. */
    private static final EntityDataAccessor<Boolean> BLAST =
            SynchedEntityData.defineId(DrakeIceSlideEntity.class, EntityDataSerializers.BOOLEAN);

    /** Launch speed of a blast. */
    public static final double BLAST_SPEED = 1.25;
    /** Fraction of speed a blast keeps each tick. */
    public static final double BLAST_KEEP = 0.90;
    /** Damage multiplier of a blast hit. */
    private static final float BLAST_DAMAGE = 1.4F;
    /** Knockback of a blast hit. */
    private static final double BLAST_PUSH = 2.0;

    private static final RawAnimation[] IDLE = {
            RawAnimation.begin().thenLoop("animation.drake_ice_wall.idle"),
            RawAnimation.begin().thenLoop("animation.drake_ice_pillar.idle"),
            RawAnimation.begin().thenLoop("animation.drake_ice_prison.idle"),
            RawAnimation.begin().thenLoop("animation.drake_ice_rampart.idle")};

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    @Nullable private UUID owner;
    @Nullable private DrakeIceField.Lifted lifted;
    private Vec3 heading = Vec3.ZERO;
    private double speed;
    @Nullable private BlockPos settle;
    private final Map<UUID, Integer> struck = new HashMap<>();
    private int landedTicks = -1;
    /** Formation ids a ring passes through instead of stopping at. */
    private final Set<Long> passThrough = new HashSet<>();
    /** Ring mode: rests instead of bursting on obstacles, strikes nothing, and ends with its owner's ultimate. */
    private boolean ring;
    private boolean ringResting;
    /** A ring formed around the drake, which rises before it is launched. */
    private boolean growingRing;
    private boolean ringStarted;
    /** Previous tick's ring rise, for interpolation. */
    private float previousRise = 1f;
    /** Synced ring rise, 0 to 1. */
    private static final EntityDataAccessor<Float> RISE_SCALE =
            SynchedEntityData.defineId(DrakeIceSlideEntity.class, EntityDataSerializers.FLOAT);

    /** Ring travel budget in blocks; {@link Double#MAX_VALUE} means no cap. */
    private double stopAfter = Double.MAX_VALUE;
    private double travelled;
    /** Set when a player hurled this slide as part of a Rimewall flight. */
    @Nullable private RimewallFlight flight;

    public DrakeIceSlideEntity(EntityType<? extends DrakeIceSlideEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    // -------------------------------------------------------------------------
    // Launch
    // -------------------------------------------------------------------------

    /**
     * Lift {@code formation} and slide it in {@code direction}. Prisons and ramparts do not slide
     * and return {@code null}.
     */
    @Nullable
    public static DrakeIceSlideEntity shove(ServerLevel level, LivingEntity drake,
                                            DrakeIceField.Formation formation, Vec3 direction, double speed) {
        if (formation.kind == DrakeIceField.Kind.PRISON
                || formation.kind == DrakeIceField.Kind.RAMPART) return null;
        Vec3 flat = new Vec3(direction.x, 0, direction.z);
        if (flat.lengthSqr() < 1.0e-6) return null;

        Vec3 base = formation.base();
        DrakeIceField.Lifted lifted = DrakeIceField.get(level).liftNow(drake.getUUID(), formation.id);
        if (lifted == null) return null;

        DrakeIceSlideEntity slide = new DrakeIceSlideEntity(ModEntities.DRAKE_ICE_SLIDE.get(), level);
        slide.owner = drake.getUUID();
        slide.lifted = lifted;
        slide.heading = flat.normalize();
        slide.speed = speed;
        slide.setPos(base.x, base.y, base.z);
        slide.entityData.set(KIND, lifted.kind().ordinal());
        slide.entityData.set(AXIS, lifted.axis() == Direction.Axis.Z ? 2 : 0);
        slide.entityData.set(SEED, lifted.seed());
        slide.entityData.set(HITS, lifted.hits());
        slide.entityData.set(BORN, lifted.born());
        slide.entityData.set(EXPIRES, lifted.expiresAt());
        slide.entityData.set(YAW, formation.yaw);
        level.addFreshEntity(slide);
        return slide;
    }

    /** Launch a blast: a slide that does not settle, strikes what it touches and bursts where it stops. */
    @Nullable
    public static DrakeIceSlideEntity blast(ServerLevel level, LivingEntity drake,
                                            DrakeIceField.Formation formation, Vec3 direction, double speed) {
        return blast(level, drake, formation, direction, speed, false);
    }

    @Nullable
    private static DrakeIceSlideEntity blast(ServerLevel level, LivingEntity drake,
                                             DrakeIceField.Formation formation, Vec3 direction, double speed,
                                             boolean now) {
        // A prison never blasts.
        if (formation.kind == DrakeIceField.Kind.PRISON) return null;
        Vec3 flat = new Vec3(direction.x, 0, direction.z);
        if (flat.lengthSqr() < 1.0e-6) return null;
        Vec3 base = formation.base();
        float yaw = formation.yaw;
        DrakeIceField field = DrakeIceField.get(level);
        DrakeIceField.Lifted lifted = now ? field.liftNow(drake.getUUID(), formation.id)
                : field.lift(drake.getUUID(), formation.id);
        if (lifted == null) return null;
        DrakeIceSlideEntity slide = new DrakeIceSlideEntity(ModEntities.DRAKE_ICE_SLIDE.get(), level);
        slide.owner = drake.getUUID();
        slide.lifted = lifted;
        slide.heading = flat.normalize();
        slide.speed = speed;
        slide.setPos(base.x, base.y, base.z);
        slide.entityData.set(KIND, lifted.kind().ordinal());
        slide.entityData.set(AXIS, lifted.axis() == Direction.Axis.Z ? 2 : 0);
        slide.entityData.set(SEED, lifted.seed());
        slide.entityData.set(HITS, lifted.hits());
        slide.entityData.set(BORN, lifted.born());
        slide.entityData.set(EXPIRES, lifted.expiresAt());
        slide.entityData.set(YAW, yaw);
        slide.entityData.set(BLAST, true);
        level.addFreshEntity(slide);
        return slide;
    }

    /**
     * A blast in ring mode: it passes through the formations in {@code ringIds}, flings no pieces
     * when it bursts, and stops after {@code stopAfter} blocks of travel.
     */
    @Nullable
    public static DrakeIceSlideEntity blastRing(ServerLevel level, LivingEntity drake,
                                                DrakeIceField.Formation formation, Vec3 direction,
                                                double speed, Set<Long> ringIds, double stopAfter) {
        DrakeIceSlideEntity slide = blast(level, drake, formation, direction, speed, true);
        if (slide == null) return null;
        slide.ring = true;                 // ring mode: no rubble toppling, ring-aware collision
        slide.passThrough.addAll(ringIds);
        slide.stopAfter = stopAfter;
        return slide;
    }

    /** A blast hurled by a player; {@code flight} receives the run's sweeps and its burst. */
    @Nullable
    public static DrakeIceSlideEntity hurl(ServerLevel level, Player bearer,
                                           DrakeIceField.Formation formation, Vec3 direction,
                                           double speed, RimewallFlight flight) {
        DrakeIceSlideEntity slide = blast(level, bearer, formation, direction, speed, true);
        if (slide != null) slide.flight = flight;
        return slide;
    }

    /** A growing ring rising around the drake. */
    static DrakeIceSlideEntity formRing(ServerLevel level, SnowDrakeEntity owner, Vec3 at,
                                        float yaw, long rise) {
        DrakeIceSlideEntity slide = new DrakeIceSlideEntity(ModEntities.DRAKE_ICE_SLIDE.get(), level);
        slide.owner = owner.getUUID();
        slide.growingRing = true;
        slide.ring = true;
        slide.previousRise = 0f;
        slide.lifted = new DrakeIceField.Lifted(DrakeIceField.Kind.RAMPART, Direction.Axis.X, yaw,
                rise, rise + 220L,
                owner.getRandom().nextInt(), 0, 0, BlockPos.containing(at));
        slide.setPos(at);
        slide.entityData.set(KIND, DrakeIceField.Kind.RAMPART.ordinal());
        slide.entityData.set(YAW, yaw);
        slide.entityData.set(SEED, slide.lifted.seed());
        slide.entityData.set(BORN, rise);
        slide.entityData.set(EXPIRES, rise + 220L);
        slide.entityData.set(BLAST, true);
        slide.entityData.set(RISE_SCALE, 0f);
        level.addFreshEntity(slide);
        return slide;
    }

    /** Launch a grown ring toward {@code direction} for {@code distance} blocks. */
    void launchRing(Vec3 direction, double distance) {
        heading = direction.normalize();
        speed = BLAST_SPEED;
        stopAfter = distance;
        ringStarted = true;
    }

    /** Ring rise interpolated between ticks. */
    public float ringHeight(float partial) {
        return previousRise + (entityData.get(RISE_SCALE) - previousRise) * partial;
    }

    /** Raises the ring each tick; while the drake's body overlaps it, it only rises to a stub. */
    private void growRing(SnowDrakeEntity drake) {
        if (!growingRing) return;
        if (level().getGameTime() < born()) {
            entityData.set(RISE_SCALE, 0f);
            return;
        }
        AABB full = mass().inflate(0.30, 0, 0.30);
        boolean covered = full.intersects(drake.getBoundingBox());
        for (PartEntity<?> p : drake.getParts())
            covered |= full.intersects(p.getBoundingBox());
        float target = covered ? 0.12F : 1f;
        entityData.set(RISE_SCALE, Math.min(target, entityData.get(RISE_SCALE) + 0.16f));
    }

    // -------------------------------------------------------------------------
    // Synced data
    // -------------------------------------------------------------------------

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(KIND, 0);
        builder.define(AXIS, 0);
        builder.define(SEED, 0);
        builder.define(HITS, 0);
        builder.define(BORN, 0L);
        builder.define(EXPIRES, 0L);
        builder.define(YAW, 0f);
        builder.define(BLAST, false);
        builder.define(RISE_SCALE, 1f);
    }

    public DrakeIceField.Kind kind() {
        return DrakeIceField.Kind.values()[Math.clamp(entityData.get(KIND), 0, 3)];
    }

    public float yaw() { return entityData.get(YAW); }

    public boolean blasted() { return entityData.get(BLAST); }

    // -------------------------------------------------------------------------
    // Volume
    // -------------------------------------------------------------------------

    public Direction.Axis axis() {
        return entityData.get(AXIS) == 2 ? Direction.Axis.Z : Direction.Axis.X;
    }

    public int seed() {
        return entityData.get(SEED);
    }

    public int hits() {
        return entityData.get(HITS);
    }

    public long born() {
        return entityData.get(BORN);
    }

    public long expiresAt() {
        return entityData.get(EXPIRES);
    }

    /** The seated mass at the carried position, in world space (collision, targeting, culling). */
    public AABB mass() {
        return volumeAt(kind(), axis(), yaw(), position());
    }

    /** The seated volume a formation occupies at {@code base}, along {@code axis}. */
    public static AABB volumeAt(DrakeIceField.Kind kind, Direction.Axis axis, Vec3 base) {
        return DrakeIceField.volume(kind, BlockPos.ZERO, axis)
                .move(base.x - 0.5, base.y, base.z - 0.5);
    }

    /** The same volume, rotated by {@code yaw}. */
    public static AABB volumeAt(DrakeIceField.Kind kind, Direction.Axis axis, float yaw, Vec3 base) {
        return DrakeIceField.volume(kind, BlockPos.ZERO, axis, yaw)
                .move(base.x - 0.5, base.y, base.z - 0.5);
    }

    /**
     * The collision box at {@code base}: the bounds of all of the formation's layout cells,
     * shrunk slightly.
     */
    private AABB solid(Vec3 base) {
        double minX = 0, maxX = 1, minZ = 0, maxZ = 1, h = 1;
        for (BlockPos c : DrakeIceField.layout(kind(), BlockPos.ZERO, axis(), yaw())) {
            minX = Math.min(minX, c.getX());     maxX = Math.max(maxX, c.getX() + 1);
            minZ = Math.min(minZ, c.getZ());     maxZ = Math.max(maxZ, c.getZ() + 1);
            h = Math.max(h, c.getY() + 1);
        }
        return new AABB(base.x - 0.5 + minX, base.y, base.z - 0.5 + minZ,
                base.x - 0.5 + maxX, base.y + h, base.z - 0.5 + maxZ).deflate(0.04);
    }

    // -------------------------------------------------------------------------
    // Server flight
    // -------------------------------------------------------------------------

    @Override
    public void tick() {
        previousRise = entityData.get(RISE_SCALE);
        super.tick();
        if (level().isClientSide) {
            clientTick();
            return;
        }
        ServerLevel server = (ServerLevel) level();
        if (lifted != null && owner != null && tickCount <= (ring ? 220 : MAX_TICKS)) {
            if (ring) {
                // A ring ends when its drake is gone or no longer in its ultimate.
                Entity source = server.getEntity(owner);
                if (!(source instanceof SnowDrakeEntity drake) || !drake.isAlive()
                        || !drake.getAction().ultimate()) {
                    releaseRing();
                    return;
                }
            }
            // A growing ring is moved by advanceRing(), not here.
            if (ring && growingRing && server.getEntity(owner) instanceof SnowDrakeEntity drake) {
                if (!ringStarted) growRing(drake);
                return;
            }
            tickMotion(server);
            return;
        }
        crumble(server);
    }

    /** Moves a launched growing ring one step and keeps it rising. */
    void advanceRing() {
        if (!(growingRing && ringStarted) || isRemoved()) return;
        tickMotion((ServerLevel) level());
        if (level() instanceof ServerLevel level
                && level.getEntity(owner) instanceof SnowDrakeEntity drake) growRing(drake);
    }

    /** Shortens the ring's remaining travel so it stops no later than {@code at}. */
    void limitRingTo(Vec3 at) {
        double remaining = Math.max(0, at.subtract(position()).dot(heading));
        stopAfter = Math.min(stopAfter, travelled + remaining);
    }

    private void tickMotion(ServerLevel server) {
        if (ringResting) return;          // a resting ring stays still
        if (landedTicks >= 0) {
            // The ice has landed as a formation; this entity goes on the next tick.
            if (++landedTicks >= 1) discard();
            return;
        }
        Vec3 pos = position();
        Vec3 move;

        if (settle != null) {
            // Gliding into the cell where we stopped; land once its centre is reached.
            Vec3 goal = Vec3.atBottomCenterOf(settle);
            Vec3 d = new Vec3(goal.x - pos.x, 0, goal.z - pos.z);
            double left = d.length();
            if (left < 0.02) {
                land(server);
                return;
            }
            double step = Math.max(0.035, speed);
            move = d.scale(Math.min(1.0, step / left));
            speed *= KEEP;
        } else {
            if (!growingRing) speed *= blasted() ? BLAST_KEEP : KEEP;
            if (speed < SETTLE_SPEED && blasted()) {
                if (ring) {
                    restRing(pos);
                } else {
                    burst(server, null, pos);
                }
                return;
            }
            if (speed < SETTLE_SPEED) {
                settle = restingCell(pos);      // find the cell to settle into
            }
            move = heading.scale(speed);
        }

        if (ring) {
            // Clip the step to the remaining travel budget so a ring stops exactly at its endpoint.
            double left = Math.max(0, stopAfter - travelled);
            double step = Math.hypot(move.x, move.z);
            if (step > left) move = move.scale(left / Math.max(1.0e-6, step));
            travelled += Math.hypot(move.x, move.z);
        }

        Vec3 next = pos.add(move);
        if (!supported(next)) {
            // Ran over a drop: step down one block if there is support and room, otherwise stop.
            Vec3 lower = next.add(0, -1, 0);
            if (!supported(lower) || !clear(solid(lower))) {
                if (ring) {
                    restRing(pos);
                } else {
                    burst(server, null, pos);
                }
                return;
            }
            next = lower;
        }

        AABB body = solid(next);
        DrakeIceField.Formation other = formationIn(server, body);
        if (other == null && clear(body)) {
            if (flight != null) {
                // A hurled slide reports its sweep to the flight, which may end the run.
                DrakeIceBox local = DrakeIceField.box(kind(), BlockPos.ZERO, axis(), yaw());
                if (flight.sweep(new DrakeIceBox(next, local.halfLength(), local.halfThick(),
                        local.height(), local.yaw()), heading, speed)) {
                    burst(server, null, pos);
                    return;
                }
            } else if (strike(server, body)) {
                burst(server, null, pos);
                return;
            }
            setPos(next.x, next.y, next.z);
            // The ring has used up its travel budget: it rests here.
            if (ring && travelled >= stopAfter - 0.01) {
                restRing(next);
                return;
            }
            if (tickCount % 4 == 0) {
                play(server, next.add(heading.scale(0.6)), SnowDrakeSounds.SLIDE.get(),
                        1.6f, 0.9f + (float) speed * 0.4f);
            }
            return;
        }

        // Blocked. A ring rests in place; a blast or a fast slide bursts; a slow one settles.
        if (ring) { restRing(pos); return; }
        if (speed >= BREAK_SPEED || blasted()) {
            burst(server, other, pos);
        } else if (settle == null) {
            settle = restingCell(pos);          // come to rest against the obstacle
        } else {
            land(server);                       // come to rest, seat here
        }
    }

    /** Stops a ring where it is. */
    private void restRing(Vec3 at) {
        ringResting = true;
        speed = 0;
        setPos(at);
        play((ServerLevel) level(), at, SnowDrakeSounds.SLIDE_LAND.get(), 1.8f, 0.8f);
    }

    boolean ringResting() {
        return ring && ringResting;
    }

    Vec3 ringPosition() {
        return position();
    }

    /** Where a launched ring will be after its next step. */
    Vec3 ringStepPreview() {
        if (!ring || !ringStarted || ringResting || isRemoved()) return position();
        return position().add(heading.scale(Math.min(speed,
                Math.max(0, stopAfter - travelled))));
    }

    /** Where this ring will end if nothing stops it first. */
    Vec3 ringGoal() {
        return ringResting ? position()
                : position().add(heading.scale(Math.max(0, stopAfter - travelled)));
    }

    /** Ends a ring: one that has not risen yet is simply removed, any other bursts. */
    void releaseRing() {
        if (!ring || level().isClientSide) return;
        if (isRemoved()) return;
        if (entityData.get(RISE_SCALE) <= 0.0f) {
            discard();
            return;
        }
        burst((ServerLevel) level(), null, position());
    }

    /** The cell just ahead of the slide, at its own level, to glide into and land on. */
    private BlockPos restingCell(Vec3 pos) {
        Vec3 ahead = pos.add(heading.scale(0.45));
        return BlockPos.containing(ahead.x, pos.y + 0.01, ahead.z);
    }

    /**
     * Whether any cell below the footprint has a sturdy top face. An unloaded cell counts as
     * unsupported.
     */
    private boolean supported(Vec3 base) {
        AABB foot = solid(base);
        int y = (int) Math.floor(base.y + 0.01) - 1;
        boolean any = false;
        for (int x = (int) Math.floor(foot.minX); x <= (int) Math.floor(foot.maxX); x++) {
            for (int z = (int) Math.floor(foot.minZ); z <= (int) Math.floor(foot.maxZ); z++) {
                BlockPos below = new BlockPos(x, y, z);
                if (!level().hasChunkAt(below)) return false;
                if (level().getBlockState(below).isFaceSturdy(level(), below, Direction.UP)) any = true;
            }
        }
        return any;
    }

    /**
     * True where {@code box} is free of collision. Air, snow layers and drake ice that is leaving
     * are passable; a ring also passes its own pass-through formations.
     */
    private boolean clear(AABB box) {
        DrakeIceField field = DrakeIceField.get((ServerLevel) level());
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (!level().hasChunkAt(pos)) return false;
            BlockState state = level().getBlockState(pos);
            if (state.isAir() || state.is(Blocks.SNOW)) continue;
            if (state.is(ModBlocks.DRAKE_ICE.get()) && field.leaving(pos)) continue;
            if (ring && state.is(ModBlocks.DRAKE_ICE.get())) {
                DrakeIceField.Formation own = field.formationAt(pos);
                if (own != null && passThrough.contains(own.id)) continue;
            }
            for (AABB shape : state.getCollisionShape(level(), pos).toAabbs()) {
                if (shape.move(pos).intersects(box)) return false;
            }
        }
        return true;
    }

    /**
     * A formation in the way: for a hurled slide any formation, otherwise one occupying the
     * owner's field that is not passed through.
     */
    @Nullable
    private DrakeIceField.Formation formationIn(ServerLevel level, AABB box) {
        if (flight != null) {
            DrakeIceField field = DrakeIceField.get(level);
            for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                    BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
                DrakeIceField.Formation other = field.formationAt(pos);
                if (other != null && other.volume().deflate(0.05).intersects(box)) return other;
            }
            return null;
        }
        for (DrakeIceField.Formation formation : DrakeIceField.get(level).occupying(owner)) {
            if (passThrough.contains(formation.id)) continue;
            if (formation.volume().deflate(0.05).intersects(box)) return formation;
        }
        return null;
    }

    /**
     * Hit and knock back everything the slide overtakes, once each. Returns true when a victim hit
     * earlier still blocks the slide, which must then burst.
     */
    private boolean strike(ServerLevel level, AABB body) {
        // A ring strikes nothing.
        if (ring) return false;
        Entity drake = level.getEntity(owner);
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, body.inflate(0.15),
                e -> e.isAlive() && !e.isSpectator() && !(e instanceof SnowDrakeEntity)
                        && !(e instanceof Player p && p.isCreative()))) {
            Integer at = struck.get(victim.getUUID());
            if (at == null) {
                struck.put(victim.getUUID(), tickCount);
                float amount = (drake instanceof LivingEntity living
                        ? (float) living.getAttributeValue(Attributes.ATTACK_DAMAGE) : 12f)
                        * (blasted() ? BLAST_DAMAGE : 1.3f);
                DamageSource source = drake instanceof LivingEntity living
                        ? damageSources().mobAttack(living)
                        : damageSources().generic();
                // Knockback scaled down by the victim's knockback resistance.
                if (victim.hurt(source, amount)) {
                    double keep = Math.max(0, 1.0 - victim.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
                    Vec3 push = heading.scale((blasted() ? BLAST_PUSH : 1.6) * keep);
                    victim.setDeltaMovement(victim.getDeltaMovement().add(push.x, 0.35 * keep, push.z));
                    victim.hasImpulse = true;
                    victim.hurtMarked = true;
                }
                play(level, victim.position(), SnowDrakeSounds.IMPACT.get(), 1.8f, 1.0f);
                continue;
            }
            // A victim hit a while ago that is still in the way stops the slide.
            if (tickCount - at > 2 && victim.getBoundingBox().intersects(body)) return true;
        }
        return false;
    }

    /**
     * Finish a glide: hand the formation back to the field at the settle cell; if it cannot be
     * placed, crumble.
     */
    private void land(ServerLevel level) {
        BlockPos anchor = settle != null ? settle : BlockPos.containing(getX(), getY() + 0.01, getZ());
        DrakeIceField field = DrakeIceField.get(level);
        Entity drake = level.getEntity(owner);
        BlockPos origin = drake != null ? drake.blockPosition() : anchor;
        DrakeIceField.Formation formation = field.land(owner, lifted, anchor, origin);
        if (formation == null) {
            crumble(level);
            return;
        }
        Vec3 at = formation.base();
        play(level, at, SnowDrakeSounds.SLIDE_LAND.get(), 2.0f, 1.0f);
        level.sendParticles(VfxParticleOptions.of(ModParticles.VFX_DUST, 0x9DB8CC, 1f),
                at.x, at.y + 0.12, at.z, 8, 1.0, 0.05, 1.0, 0.02);
        // Stay at the landed base; removed on the next tick.
        setPos(at.x, at.y, at.z);
        landedTicks = 0;
    }

    /**
     * Shatter where the slide is. A formation it ran into is shattered too. A hurled slide hands
     * its burst to the flight; otherwise the drake flings the pieces, unless this is a ring.
     */
    private void burst(ServerLevel level, @Nullable DrakeIceField.Formation other, Vec3 pos) {
        DrakeIceField.Kind kind = kind();
        BlockPos anchor = BlockPos.containing(pos.x, pos.y + 0.01, pos.z);
        // The impact point sits just past the leading face.
        Vec3 impact = pos.add(heading.scale(kind == DrakeIceField.Kind.PILLAR ? 0.55 : 0.6))
                .add(0, 1.0, 0);
        DrakeIcePayload.sendNear(level, impact, 64.0, DrakeIcePayload
                .shatter(-getId(), kind, anchor, axis(), impact, heading, 50f, 6f,
                        DrakeIceField.Cause.SLIDE.ordinal(), seed(), level.getGameTime())
                .withYaw(yaw()));
        shatterSounds(level, impact);
        if (other != null && DrakeIceField.get(level).shatterFormation(other.owner, other.id,
                DrakeIceField.Cause.SLIDE) != null) {
            Vec3 at = other.centre();
            DrakeIcePayload.sendNear(level, at, 64.0, DrakeIcePayload
                    .shatter(other.id, other.kind, other.anchor, other.axis, at, heading, 60f, 7f,
                            DrakeIceField.Cause.SLIDE.ordinal(), other.seed, level.getGameTime())
                    .withYaw(other.yaw));
            shatterSounds(level, at);
        }
        if (flight != null) {
            DrakeIceBox local = DrakeIceField.box(kind, BlockPos.ZERO, axis(), yaw());
            flight.burst(new DrakeIceBox(local.base().add(pos.x - 0.5, pos.y, pos.z - 0.5),
                    local.halfLength(), local.halfThick(), local.height(), local.yaw()), heading);
            discard();
            return;
        }
        Entity drake = level.getEntity(owner);
        if (!ring && drake instanceof SnowDrakeEntity snow) {
            DrakeIceBox local = DrakeIceField.box(kind, BlockPos.ZERO, axis(), yaw());
            DrakeIceBox mass = new DrakeIceBox(local.base().add(pos.x - 0.5, pos.y, pos.z - 0.5),
                    local.halfLength(), local.halfThick(), local.height(), local.yaw());
            snow.flingPieces(mass, heading, 6.0, 25.0, 0.8f, other == null ? 0L : other.id);
        }
        discard();
    }

    /** Removes a slide that can no longer run, collapsing its ice. */
    private void crumble(ServerLevel level) {
        if (flight != null) flight.lost();
        if (lifted == null) {
            discard();
            return;
        }
        BlockPos anchor = BlockPos.containing(getX(), getY() + 0.01, getZ());
        DrakeIcePayload.sendNear(level, position(), 64.0,
                DrakeIcePayload.collapse(-getId(), kind(), anchor, axis(), DrakeIceField.Cause.FAILED.ordinal(), seed())
                        .withYaw(yaw()));
        play(level, position().add(0, 1.0, 0), SnowDrakeSounds.COLLAPSE.get(), 1.6f, 1.0f);
        discard();
    }

    private static void shatterSounds(ServerLevel level, Vec3 at) {
        play(level, at, SnowDrakeSounds.IMPACT.get(), 2.4f, 1.0f);
        play(level, at, SnowDrakeSounds.CRACK.get(), 1.8f, 1.0f);
        play(level, at, SnowDrakeSounds.SHATTER.get(), 2.6f, 1.0f);
        play(level, at, SnowDrakeSounds.SHATTER_CERAMIC.get(), 1.8f, 1.0f);
        play(level, at, SnowDrakeSounds.SHATTER_CRYSTAL.get(), 1.8f, 1.0f);
        play(level, at, SnowDrakeSounds.SHATTER_TAIL.get(), 2.0f, 1.0f);
    }

    private static void play(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.HOSTILE, volume,
                pitch * (0.94f + level.random.nextFloat() * 0.12f));
    }

    // -------------------------------------------------------------------------
    // Client scatter
    // -------------------------------------------------------------------------

    /** Snow spray at the leading face while the slide moves. */
    private void clientTick() {
        double moved = Math.hypot(getX() - xo, getZ() - zo);
        if (moved < 0.02) return;
        Vec3 dir = new Vec3(getX() - xo, 0, getZ() - zo).normalize();
        AABB box = mass();
        // The leading face is the footprint's near edge along the heading.
        double reach = Math.abs(dir.x) * box.getXsize() * 0.5 + Math.abs(dir.z) * box.getZsize() * 0.5;
        Vec3 front = position().add(dir.scale(reach + 0.05));
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        double half = Math.abs(side.x) * box.getXsize() * 0.5 + Math.abs(side.z) * box.getZsize() * 0.5;
        for (int i = 0; i < 3; i++) {
            double s = (random.nextDouble() * 2 - 1) * half;
            Vec3 at = front.add(side.scale(s));
            level().addParticle(VfxParticleOptions.of(ModParticles.VFX_DUST,
                            i == 0 ? 0xEEF7FA : 0x9DB8CC, 0.9f + random.nextFloat() * 0.5f),
                    at.x, at.y + 0.1, at.z,
                    dir.x * moved * 0.8 + side.x * s * 0.05, 0.04 + random.nextDouble() * 0.06,
                    dir.z * moved * 0.8 + side.z * s * 0.05);
        }
        if (random.nextInt(3) == 0) {
            level().addParticle(VfxParticleOptions.of(ModParticles.VFX_GRAIN, 0xEEF7FA, 1f),
                    front.x, front.y + 0.2, front.z, dir.x * 0.2, 0.12, dir.z * 0.2);
        }
    }

    // -------------------------------------------------------------------------
    // Misc
    // -------------------------------------------------------------------------

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        return distance < 96.0 * 96.0;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        return mass().inflate(0.5);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Never persisted.
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "life", 0, state -> state.setAndContinue(
                IDLE[Math.clamp(DrakeIceBlockEntity.asset.applyAsInt(entityData.get(KIND)),
                        0, 3)])));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
