/*
 * Runs a crystal entity on the server that sits on the ground, rises, damages living entities it
 * touches and bursts in an area when it expires. Factory methods find supporting terrain with a
 * downward block clip and a column scan, and they set synced flags for the eruption and
 * weapon-trail variants. Each server tick checks the owner first, then advances the synced age,
 * applies contact damage limited by per-victim UUID cooldowns, and at end of life deals burst
 * damage and sends an entity event so clients draw particles. A static per-level, per-owner index
 * is filled in onAddedToWorld and emptied in remove and onRemovedFromWorld, which lets
 * removeOwnedBy and enforceOwnerCap reach one owner's crystals directly. Age, variant flags,
 * owner, timing and cooldowns are written to save data and read back.
 */
package com.quarevik.entity;

import com.quarevik.QuareVik;
import com.quarevik.combat.CrystalErosionService;
import com.quarevik.combat.DamageContactResolver;
import com.quarevik.combat.ScorpionSoundscape;
import com.quarevik.combat.ServerDamageEffects;
import com.quarevik.combat.ShieldCrystalService;
import com.quarevik.forge.network.Packets;
import com.quarevik.item.HalberdCombatEvents;
import com.quarevik.network.CrystalVfxPayload;
import com.quarevik.registry.ModAttachments;
import com.quarevik.registry.ModDamageTypes;
import com.quarevik.registry.ModParticles;
import com.quarevik.vfx.VfxParticleOptions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/** Server-authoritative ground crystal with an explicit save/unload/death lifecycle. */
public final class GroundCrystalEntity extends Entity {
    /**
     * Fixed hitbox width for every variant; eruption contact reaches ERUPTION_WIDTH by inflating
     * this box by (2.46 - 1.64) / 2 = 0.41 on each side.
     */
    public static final float WIDTH = 1.64F;
    public static final float ERUPTION_WIDTH = 2.46F;
    public static final float HEIGHT = 2.7F;
    /**
     * Age at which isRisen turns true and eruptionHeight starts to grow; normal crystals deal no
     * contact damage before it.
     */
    public static final int RISE_DELAY_TICKS = 10;
    /**
     * Lifetime of normal and weapon-trail crystals; setAge clamps to it, and a normal crystal
     * bursts on the tick it reaches age 99.
     */
    public static final int LIFETIME_TICKS = 100;
    public static final int ERUPTION_LIFETIME_TICKS = 36;
    /**
     * The one age at which an eruption deals its contact hit; weapon trails also use it as the
     * length of their crack animation.
     */
    public static final int ERUPTION_CONTACT_TICK = 16;
    public static final int CONTACT_COOLDOWN_TICKS = 20;
    public static final int MAX_PER_BOSS = 18;
    /**
     * Crack windows at the end of life: normal crystals crack from age 76 to 100, eruptions from
     * 24 to 36.
     */
    public static final int NORMAL_CRACK_TICKS = 24;
    public static final int ERUPTION_CRACK_TICKS = 12;
    /**
     * Burst damage is applied inside a vertical cylinder of this radius and half-height around the
     * ground point.
     */
    public static final float EXPIRY_BURST_DAMAGE = 4.68F;
    public static final double EXPIRY_BURST_RADIUS = 3.25D;
    public static final double EXPIRY_BURST_VERTICAL = 2.5D;

    /** How far below the requested anchor a residue crystal may search for support before it is skipped. */
    private static final double SUPPORT_PROBE_DEPTH = 4.0D;
    /** Ticks a crystal may go on without a valid owner before it is discarded. */
    private static final int ORPHAN_GRACE_TICKS = 40;
    /**
     * Byte id sent with broadcastEntityEvent and matched in handleEntityEvent to start the client
     * burst particles.
     */
    private static final byte EXPIRY_BURST_EVENT = 60;
    private static final int EXPIRY_BURST_PARTICLES = 56;

    private static final DustParticleOptions CYAN_SHARD_PARTICLE =
            new DustParticleOptions(new org.joml.Vector3f(0.20F, 0.64F, 0.72F), 1.0F);
    private static final DustParticleOptions LAVENDER_SHARD_PARTICLE =
            new DustParticleOptions(new org.joml.Vector3f(0.52F, 0.40F, 0.75F), 1.0F);

    /**
     * Synced so clients can animate rise and cracks; setAge keeps it within 0 to the variant's
     * lifetime.
     */
    private static final EntityDataAccessor<Integer> AGE =
            SynchedEntityData.defineId(GroundCrystalEntity.class, EntityDataSerializers.INT);
    /**
     * Support height captured at creation; it is the origin for burst damage, burst particles and
     * the pre-rise position pin.
     */
    private static final EntityDataAccessor<Float> GROUND_Y =
            SynchedEntityData.defineId(GroundCrystalEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> ERUPTION =
            SynchedEntityData.defineId(GroundCrystalEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> WEAPON_TRAIL =
            SynchedEntityData.defineId(GroundCrystalEntity.class, EntityDataSerializers.BOOLEAN);

    /** Absolute game time at which an armed weapon trail bursts; -1 while unarmed. */
    private long weaponDetonation = -1L;

    /**
     * Per-level index of live crystals by owner, used for owner-scoped removal and caps.
     */
    private static final Map<ServerLevel, Map<UUID, Map<UUID, GroundCrystalEntity>>> OWNED_INDEX = new WeakHashMap<>();

    /**
     * Resolved through serverLevel.getEntity every tick and used as the index key; unindex looks
     * entries up by the current value, so it must not change while the crystal is indexed.
     */
    private UUID ownerUuid;
    /**
     * Dimension id string compared against the current level each tick; a mismatch makes the owner
     * invalid even if the entity is found.
     */
    private String ownerDimension;
    /**
     * Sort key for enforceOwnerCap, which discards the lowest values first.
     */
    private long creationGameTime;
    /**
     * Consecutive ticks with no valid owner; reset to 0 on any tick where the owner is valid.
     */
    private int orphanTicks;
    /**
     * Once set, the crystal can never burst again, and a crystal loaded with it set is discarded
     * on its next valid tick.
     */
    private boolean expiryBurstEmitted;
    /** UUID cooldown table; it intentionally never stores entity references. */
    private final Map<UUID, Long> nextContactTick = new HashMap<>();

    /**
     * Physics is disabled here and again every tick, so the crystal never moves or collides by
     * itself.
     */
    public GroundCrystalEntity(EntityType<? extends GroundCrystalEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }


    /**
     * Builds the entity without adding it to the level; the caller must spawn it. Ground Y and
     * position share the given y, so the crystal starts exactly at the anchor.
     */
    public static GroundCrystalEntity create(
            ServerLevel level, EntityType<GroundCrystalEntity> type, UUID ownerUuid, Vec3 position, long gameTime) {
        GroundCrystalEntity crystal = new GroundCrystalEntity(type, level);
        crystal.ownerUuid = ownerUuid;
        crystal.ownerDimension = level.dimension().location().toString();
        crystal.creationGameTime = gameTime;
        crystal.entityData.set(GROUND_Y, (float) position.y());
        crystal.setPos(position.x(), position.y(), position.z());
        crystal.setAge(0);
        return crystal;
    }

    /** Projects residue onto the supporting surface below the impact; null when there is none. */
    public static GroundCrystalEntity createResidue(
            ServerLevel level, EntityType<GroundCrystalEntity> type, UUID ownerUuid, Vec3 impact, long gameTime) {
        // Null support means no collision top lies within reach below the impact, and then no
        // crystal is created.
        Vec3 support = probeSupport(level, impact);
        if (support == null) {
            return null;
        }
        return create(level, type, ownerUuid, support, gameTime);
    }

    /**
     * Resolves the registered entity type by id and fails loudly if the lookup yields null.
     */
    public static GroundCrystalEntity createResidue(ServerLevel level, UUID ownerUuid, Vec3 impact, long gameTime) {
        EntityType<?> registered = BuiltInRegistries.ENTITY_TYPE.get(QuareVik.id("ground_crystal"));
        @SuppressWarnings("unchecked")
        EntityType<GroundCrystalEntity> type = (EntityType<GroundCrystalEntity>) registered;
        if (type == null) {
            throw new IllegalStateException("ground_crystal entity type is not registered");
        }
        return createResidue(level, type, ownerUuid, impact, gameTime);
    }

    /**
     * Returns a point with the impact's x/z and the y of the surface below it, or null for null or
     * non-finite input. Example: an impact at y 64.3 over a full block at y 63 is clipped from
     * 64.65 down to 60.3, hits the up face at 64.0, and gives y 64.0.
     */
    public static Vec3 probeSupport(ServerLevel level, Vec3 impact) {
        if (level == null || impact == null
                || !Double.isFinite(impact.x()) || !Double.isFinite(impact.y()) || !Double.isFinite(impact.z())) {
            return null;
        }
        // Probe from slightly above the impact; the anchor keeps the impact's x/z.
        Vec3 start = impact.add(0.0D, 0.35D, 0.0D);
        Vec3 end = impact.subtract(0.0D, SUPPORT_PROBE_DEPTH, 0.0D);
        BlockHitResult hit = level.clip(new ClipContext(
                start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        if (hit.getType() == HitResult.Type.BLOCK) {
            Vec3 location = hit.getLocation();
            // An up-face hit already gives the exact surface height, so no shape inspection is
            // needed.
            if (hit.getDirection() == Direction.UP) {
                return new Vec3(impact.x(), location.y(), impact.z());
            }
            // A hit on a side face is not a platform; use the top of the block that was hit instead.
            Vec3 wallSupport = topOfCollision(level, hit.getBlockPos(), impact);
            if (wallSupport != null) {
                return new Vec3(impact.x(), wallSupport.y(), impact.z());
            }
        }
        // Otherwise scan the column below the impact for the first usable collision top.
        BlockPos column = BlockPos.containing(impact.x(), impact.y() - 0.01D, impact.z());
        for (int depth = 0; depth <= (int) SUPPORT_PROBE_DEPTH; depth++) {
            BlockPos candidate = column.below(depth);
            Vec3 support = topOfCollision(level, candidate, impact);
            if (support != null) {
                return new Vec3(impact.x(), support.y(), impact.z());
            }
        }
        return null;
    }

    /**
     * Takes the highest collision-box top whose x/z footprint, widened by 1.0E-4, contains the
     * impact point. It rejects tops more than 0.5 above or more than 4.5 below the impact.
     * Example: a bottom slab at y 63 gives top 63.5; for an impact at 64.3 that is 0.8 below and
     * is accepted.
     */
    private static Vec3 topOfCollision(ServerLevel level, BlockPos blockPos, Vec3 impact) {
        net.minecraft.world.phys.shapes.VoxelShape shape = level.getBlockState(blockPos)
                .getCollisionShape(level, blockPos, CollisionContext.empty());
        if (shape.isEmpty()) {
            return null;
        }
        double localX = impact.x() - blockPos.getX();
        double localZ = impact.z() - blockPos.getZ();
        double top = Double.NEGATIVE_INFINITY;
        for (net.minecraft.world.phys.AABB box : shape.toAabbs()) {
            if (localX >= box.minX - 1.0E-4D && localX <= box.maxX + 1.0E-4D
                    && localZ >= box.minZ - 1.0E-4D && localZ <= box.maxZ + 1.0E-4D) {
                top = Math.max(top, blockPos.getY() + box.maxY);
            }
        }
        if (!Double.isFinite(top) || top > impact.y() + 0.5D || impact.y() - top > SUPPORT_PROBE_DEPTH
                + 0.5D) {
            return null;
        }
        return new Vec3(impact.x(), top, impact.z());
    }

    /** Registry-bound convenience for callers that do not need to retain the entity type. */
    public static GroundCrystalEntity create(ServerLevel level, UUID ownerUuid, Vec3 position, long gameTime) {
        EntityType<?> registered = BuiltInRegistries.ENTITY_TYPE.get(QuareVik.id("ground_crystal"));
        @SuppressWarnings("unchecked")
        EntityType<GroundCrystalEntity> type = (EntityType<GroundCrystalEntity>) registered;
        if (type == null) {
            throw new IllegalStateException("ground_crystal entity type is not registered");
        }
        return create(level, type, ownerUuid, position, gameTime);
    }

    /**
     * Defaults here are overwritten by the factories and by readAdditionalSaveData; a fresh entity
     * is a normal, non-trail crystal at age 0.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(AGE, 0);
        builder.define(GROUND_Y, 0.0F);
        builder.define(ERUPTION, false);
        builder.define(WEAPON_TRAIL, false);
    }

    /** Eruption variant: shorter lifetime and a single contact hit once it has risen. */
    public static GroundCrystalEntity createEruption(ServerLevel level, UUID owner, Vec3 at, long time) {
        GroundCrystalEntity crystal = create(level, owner, at, time);
        crystal.entityData.set(ERUPTION, true);
        return crystal;
    }

    public boolean isEruption() {
        return entityData.get(ERUPTION);
    }

    public boolean isWeaponTrail() {
        return entityData.get(WEAPON_TRAIL);
    }

    /** Residue at an exact supported trail point of a weapon attack. */
    public static GroundCrystalEntity createWeaponTrail(ServerLevel level, UUID owner, Vec3 at, long time) {
        // Refuses points in unloaded chunks before any block lookup. The support must lie at most
        // 0.6 below and 0.1 above the point: for a point at y 64.5, support at 64.0 is accepted
        // and support at 63.8 is rejected. createResidue then probes again to build the crystal.
        if (!level.hasChunkAt(BlockPos.containing(at))) {
            return null;
        }
        Vec3 support = probeSupport(level, at);
        // Stricter than the general residue projector: the support must lie close to the given point,
        // so the trail never bridges a step or leaves the impact plane.
        if (support == null || at.y - support.y > 0.6D || support.y > at.y + 0.1D) {
            return null;
        }
        GroundCrystalEntity crystal = createResidue(level, owner, at, time);
        if (crystal != null) {
            crystal.entityData.set(WEAPON_TRAIL, true);
        }
        return crystal;
    }

    /**
     * Only a server-side weapon trail that is not yet armed accepts a deadline, so later calls
     * cannot move it. A deadline in the past is raised to the current game time, so the trail
     * bursts on its next valid tick.
     */
    public void armWeaponTrail(long detonationTime) {
        if (isWeaponTrail() && !level().isClientSide && weaponDetonation < 0L) {
            weaponDetonation = Math.max(level().getGameTime(), detonationTime);
        }
    }

    /** Hidden until the rise delay, then grows to full height by the contact tick. */
    public float eruptionHeight(float partial) {
        float age = getAge() + (Float.isFinite(partial) ? partial : 0.0F);
        if (age < RISE_DELAY_TICKS) {
            return 0.0F;
        }
        if (age < ERUPTION_CONTACT_TICK) {
            return (age - RISE_DELAY_TICKS) / 6.0F;
        }
        return 1.0F;
    }

    /**
     * Weapon trails crack over their first 16 ticks; the others crack over the final window of
     * their lifetime. Example: a normal crystal at age 88 starts at 100 - 24 = 76 and returns (88
     * - 76) / 24 = 0.5.
     */
    public float getCrackProgress(float partial) {
        if (isWeaponTrail()) {
            return clamp((getAge() + partial) / ERUPTION_CONTACT_TICK, 0.0F, 1.0F);
        }
        float age = getAge() + (Float.isFinite(partial) ? partial : 0.0F);
        int crackTicks = isEruption() ? ERUPTION_CRACK_TICKS : NORMAL_CRACK_TICKS;
        float start = lifetimeTicks() - crackTicks;
        return clamp((age - start) / crackTicks, 0.0F, 1.0F);
    }

    /**
     * Size is fixed regardless of pose or variant; eruption reach comes from the inflated contact
     * box instead.
     */
    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return EntityDimensions.fixed(WIDTH, HEIGHT);
    }

    /**
     * The crystal cannot be targeted, collided with, pushed or moved by pistons, and hurt always
     * returns false, so it cannot be damaged.
     */
    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public PushReaction getPistonPushReaction() {
        return PushReaction.IGNORE;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    /**
     * The client side only draws eruption ring particles. On the server, owner validity is checked
     * before anything else, then the burst flag, then the variant-specific age and damage steps.
     */
    @Override
    public void tick() {
        super.tick();
        noPhysics = true;
        // Clients never change age or state; they read synced data only.
        if (level().isClientSide) {
            if (isEruption()) {
                tickEruptionClient();
            }
            return;
        }
        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }

        Entity owner = ownerUuid == null ? null : serverLevel.getEntity(ownerUuid);
        boolean ownerValid = owner != null && owner.isAlive()
                && ownerDimension != null && ownerDimension.equals(serverLevel.dimension().location().toString());
        // A Crystal Scorpion owner that is dying or already removed counts as invalid even while
        // getEntity still returns it.
        if (owner instanceof CrystalScorpionEntity boss && (boss.isDeadOrDying() || boss.isRemoved())) {
            ownerValid = false;
        }
        if (!ownerValid) {
            // A dead owner discards the crystal at once. Otherwise the crystal lasts until the
            // 41st consecutive orphan tick or the end of its lifetime. It still ages, but it never
            // deals damage or bursts while orphaned.
            boolean ownerDied = owner != null && (!owner.isAlive()
                    || owner instanceof LivingEntity living && living.isDeadOrDying());
            if (ownerDied || ++orphanTicks > ORPHAN_GRACE_TICKS || getAge() >= lifetimeTicks() - 1) {
                discard();
                return;
            }
            setAge(getAge() + 1);
            return;
        }
        orphanTicks = 0;

        // Covers a crystal saved after its burst was emitted: it is discarded without a second
        // burst.
        if (expiryBurstEmitted) {
            discard();
            return;
        }

        int currentAge = getAge();
        // Weapon trails deal no contact damage here. Armed trails burst at their deadline; unarmed
        // trails are discarded once the pre-increment age reaches 80.
        if (isWeaponTrail()) {
            setAge(currentAge + 1);
            // An armed trail bursts at its deadline; an unarmed one simply fades out.
            if (weaponDetonation >= 0L && serverLevel.getGameTime() >= weaponDetonation) {
                expireWithBurst(serverLevel, owner);
            } else if (currentAge >= 80) {
                discard();
            }
            return;
        }
        int lifetime = lifetimeTicks();
        // Checked before the increment so the burst happens on the tick that takes the age to its
        // lifetime, which is 99 for normal crystals and 35 for eruptions.
        if (currentAge >= lifetime - 1) {
            setAge(lifetime);
            expireWithBurst(serverLevel, owner);
            return;
        }
        setAge(currentAge + 1);

        // Before rising, a normal crystal stays pinned to its ground Y and touches no one.
        if (!isEruption() && !isRisen()) {
            noPhysics = true;
            setPos(getX(), getGroundY(), getZ());
            return;
        }
        if (isEruption()) {
            // The age was just incremented, and it passes each value once, so an eruption deals
            // contact damage on exactly one tick along with its break sound and dust.
            if (getAge() == ERUPTION_CONTACT_TICK) {
                applyContactDamage(serverLevel, owner);
                serverLevel.playSound(null, getX(), getY(), getZ(), net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_BREAK,
                        net.minecraft.sounds.SoundSource.HOSTILE, 0.48F, 0.82F);
                serverLevel.sendParticles(VfxParticleOptions.of(ModParticles.VFX_DUST,
                        com.quarevik.vfx.GroundTint.below(serverLevel, position().add(0.0D, 0.30D, 0.0D)), 1.2F),
                        getX(), getY() + 0.15D, getZ(), 8, 0.50D, 0.10D, 0.50D, 0.04D);
            }
        } else {
            // Risen normal crystals try contact every tick; the per-victim cooldown limits actual
            // hits.
            applyContactDamage(serverLevel, owner);
        }
        // Drops cooldowns whose deadline passed more than 40 ticks ago, so the table only grows
        // with recent victims.
        nextContactTick.entrySet().removeIf(entry -> entry.getValue() + 40L < level().getGameTime());
    }

    /**
     * For the first 20 ticks of age, on even tickCount only, places 10 glints spaced π/5 apart in
     * a full ring of radius 1.23, which is half the eruption width.
     */
    private void tickEruptionClient() {
        if (getAge() >= 20 || tickCount % 2 != 0) {
            return;
        }
        for (int i = 0; i < 10; i++) {
            double angle = Math.PI * i / 5.0D;
            level().addParticle(VfxParticleOptions.of(ModParticles.VFX_GLINT, 0x7FF3FF, 0.9F),
                    getX() + Math.cos(angle) * (ERUPTION_WIDTH * 0.5F), getY() + 0.035D,
                    getZ() + Math.sin(angle) * (ERUPTION_WIDTH * 0.5F), 0.0D, 0.0D, 0.0D);
        }
    }

    private int lifetimeTicks() {
        return isEruption() ? ERUPTION_LIFETIME_TICKS : LIFETIME_TICKS;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Damage is applied and the entity event is broadcast before discard, so clients receive the
     * event while the entity still exists there. The guard keeps a second call from hitting again.
     */
    private void expireWithBurst(ServerLevel serverLevel, Entity owner) {
        if (expiryBurstEmitted) {
            discard();
            return;
        }
        expiryBurstEmitted = true;
        applyExpiryBurstDamage(serverLevel, owner);
        double x = getX();
        double y = getGroundY() + 0.20D;
        double z = getZ();
        ScorpionSoundscape.playCrystalBreak(serverLevel, new Vec3(x, y, z));
        serverLevel.broadcastEntityEvent(this, EXPIRY_BURST_EVENT);
        discard();
    }

    /**
     * Candidates come from a 6.5 × 5 × 6.5 box around the ground point and are then narrowed to
     * the cylinder and a clear line of sight. Non-trail crystals never hit Crystal Scorpions.
     * Trail crystals may hit them, but only targets that HalberdCombatEvents.canHarm allows for
     * the owner.
     */
    private void applyExpiryBurstDamage(ServerLevel serverLevel, Entity owner) {
        Vec3 origin = new Vec3(getX(), getGroundY(), getZ());
        AABB volume = new AABB(origin.x - EXPIRY_BURST_RADIUS, origin.y - EXPIRY_BURST_VERTICAL,
                origin.z - EXPIRY_BURST_RADIUS, origin.x + EXPIRY_BURST_RADIUS,
                origin.y + EXPIRY_BURST_VERTICAL, origin.z + EXPIRY_BURST_RADIUS);
        List<LivingEntity> victims = serverLevel.getEntitiesOfClass(LivingEntity.class, volume,
                victim -> victim.isAlive()
                        && victim != owner
                        // Only weapon trails may hit Crystal Scorpions, and only targets the owner may harm.
                        && (isWeaponTrail() || !(victim instanceof CrystalScorpionEntity))
                        && (!isWeaponTrail() || HalberdCombatEvents.canHarm(owner, victim))
                        && !(victim instanceof Player player && player.isSpectator())
                        && !(victim instanceof Player player && player.getAbilities().invulnerable)
                        && withinExpiryBurstBounds(origin, victim)
                        && hasBurstLineOfSight(serverLevel, origin, victim));
        for (LivingEntity victim : victims) {
            applyExpiryBurstHit(serverLevel, owner, victim);
        }
    }

    /**
     * Measures from the victim's bounding-box center. Example: dx 2, dz 2 gives 8, which is within
     * 3.25² = 10.5625; dx 3, dz 2 gives 13, which is outside even though it lies inside the query
     * box.
     */
    private boolean withinExpiryBurstBounds(Vec3 origin, LivingEntity victim) {
        Vec3 center = victim.getBoundingBox().getCenter();
        double dx = center.x - origin.x;
        double dz = center.z - origin.z;
        return dx * dx + dz * dz <= EXPIRY_BURST_RADIUS * EXPIRY_BURST_RADIUS
                && Math.abs(center.y - origin.y) <= EXPIRY_BURST_VERTICAL;
    }

    /** A wall interposed between the bounded point and the victim blocks this non-piercing burst. */
    private boolean hasBurstLineOfSight(ServerLevel level, Vec3 origin, LivingEntity victim) {
        Vec3 rayStart = origin.add(0.0D, 0.2D, 0.0D);
        Vec3 target = victim.getBoundingBox().getCenter();
        BlockHitResult hit = level.clip(new ClipContext(
                rayStart, target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        return hit.getType() == HitResult.Type.MISS || hit.getLocation().distanceToSqr(target) < 0.04D;
    }

    /**
     * Returns true only when the damage was accepted. A shield block adds one crystal to the
     * active shield and may trigger an overload effect; an unblocked hit adds one erosion tail
     * instead.
     */
    private boolean applyExpiryBurstHit(ServerLevel serverLevel, Entity owner, LivingEntity target) {
        if (!target.isAlive() || target.isDeadOrDying()) {
            return false;
        }
        // With no owner, the crystal itself is named as the causing entity, both in the damage
        // source and in the shatter effect.
        Entity causing = owner == null ? this : owner;
        DamageSource source = ModDamageTypes.groundBurstSource(serverLevel, this, causing);
        if (target.isInvulnerableTo(source)) {
            return false;
        }

        DamageContactResolver.Contact resolved = DamageContactResolver.hurt(target, source, EXPIRY_BURST_DAMAGE);
        if (!resolved.accepted()) {
            return false;
        }

        if (resolved.shieldBlocked()) {
            // A blocked burst loads the active shield with crystal instead of eroding the target.
            ItemStack shield = ShieldCrystalService.activeShield(target);
            if (!shield.isEmpty()) {
                ShieldCrystalService.BlockedCrystalContact contact =
                        ShieldCrystalService.recordBlockedCrystalContact(shield, 1, serverLevel.getGameTime());
                ShieldCrystalService.applySaturationOverload(target, contact);
                if (contact.overloaded()) {
                    publishShieldOverload(serverLevel, causing, target);
                }
            }
        } else {
            CrystalErosionService.applyTail(target, ModAttachments.CRYSTAL_EROSION.get(), serverLevel.getGameTime(), 1);
        }
        return true;
    }

    /**
     * Only the client reacts to the burst id; any other id goes to the default entity handling.
     */
    @Override
    public void handleEntityEvent(byte id) {
        if (id == EXPIRY_BURST_EVENT && level().isClientSide) {
            emitExpiryBurstParticles();
            return;
        }
        super.handleEntityEvent(id);
    }

    /**
     * Draws one large glint at the center, then 56 burst particles fanned around the circle with a
     * fixed per-index angle step plus up to 0.22 radians of jitter. Every fourth particle rises
     * fast (0.30 to 0.65); the rest drift low (0.04 to 0.18). Horizontal speed is 0.48 to 0.78.
     */
    private void emitExpiryBurstParticles() {
        RandomSource random = level().getRandom();
        level().addParticle(VfxParticleOptions.of(ModParticles.VFX_GLINT, 0xE8FFFF, 4.0F),
                getX(), getGroundY() + 0.50D, getZ(), 0.0D, 0.0D, 0.0D);
        for (int index = 0; index < EXPIRY_BURST_PARTICLES; index++) {
            double angle = index * 0.1121997376282069D + random.nextDouble() * 0.22D;
            double horizontal = 0.48D + random.nextDouble() * 0.30D;
            double yVelocity = index % 4 == 0
                    ? 0.30D + random.nextDouble() * 0.35D
                    : 0.04D + random.nextDouble() * 0.14D;
            double x = getX() + Math.cos(angle) * (0.25D + random.nextDouble() * 0.32D);
            double z = getZ() + Math.sin(angle) * (0.25D + random.nextDouble() * 0.32D);
            level().addParticle(ModParticles.CRYSTAL_BURST.get(),
                    x, getGroundY() + 0.28D + random.nextDouble() * 0.34D, z,
                    Math.cos(angle) * horizontal, yVelocity, Math.sin(angle) * horizontal);
        }
    }

    /**
     * Normal crystals reach 0.20 past their box and eruptions 0.41, with 0.15 vertical margin in
     * both cases; Crystal Scorpions are never contact targets. A victim with no entry defaults to
     * Long.MIN_VALUE, so its first contact always passes the cooldown check.
     */
    private void applyContactDamage(ServerLevel serverLevel, Entity owner) {
        long gameTime = serverLevel.getGameTime();
        double horizontalInflate = isEruption() ? (ERUPTION_WIDTH - WIDTH) * 0.5D : 0.20D;
        AABB volume = getBoundingBox().inflate(horizontalInflate, 0.15D, horizontalInflate);
        List<LivingEntity> victims = serverLevel.getEntitiesOfClass(LivingEntity.class, volume,
                victim -> victim.isAlive() && victim != owner
                        && !(victim instanceof CrystalScorpionEntity)
                        && !(victim instanceof Player player && player.isSpectator())
                        && !(victim instanceof Player player && player.getAbilities().invulnerable)
                        && hasContactLineOfSight(serverLevel, victim));
        for (LivingEntity victim : victims) {
            long next = nextContactTick.getOrDefault(victim.getUUID(), Long.MIN_VALUE);
            if (gameTime < next) {
                continue;
            }
            // Only processed contacts start the per-victim cooldown.
            ServerDamageEffects.CrystalContactApplication contact = ServerDamageEffects.applyGroundCrystalDetailed(
                    this, owner, victim, ModAttachments.CRYSTAL_EROSION.get(), gameTime);
            // Contacts that the damage effects did not process leave no cooldown, so the same
            // victim is tried again next tick.
            if (contact.processed()) {
                nextContactTick.put(victim.getUUID(), gameTime + CONTACT_COOLDOWN_TICKS);
                if (contact.shieldOverloaded()) {
                    publishShieldOverload(serverLevel, owner, victim);
                }
            }
        }
    }

    /**
     * Sends a shield-shatter effect at the target to players within 48 blocks, tagged with the
     * owner's entity id or, with no owner, the crystal's own id.
     */
    private void publishShieldOverload(ServerLevel level, Entity owner, LivingEntity target) {
        Packets.sendToPlayersNear(level, null, target.getX(), target.getY(), target.getZ(), 48.0D,
                new CrystalVfxPayload(CrystalVfxPayload.VfxEvent.SHIELD_SHATTER,
                        owner == null ? getId() : owner.getId(), target.getX(), target.getY(), target.getZ(), 3));
    }

    /**
     * Same clearance rule as the burst check, but the ray starts from the entity's current Y
     * rather than the stored ground Y.
     */
    private boolean hasContactLineOfSight(ServerLevel level, LivingEntity victim) {
        Vec3 origin = new Vec3(getX(), getY() + 0.2D, getZ());
        Vec3 target = victim.getBoundingBox().getCenter();
        BlockHitResult hit = level.clip(new ClipContext(origin, target, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        return hit.getType() == HitResult.Type.MISS || hit.getLocation().distanceToSqr(target) < 0.04D;
    }

    public UUID ownerUuid() {
        return ownerUuid;
    }

    public String ownerDimension() {
        return ownerDimension;
    }

    public long creationGameTime() {
        return creationGameTime;
    }

    public int getAge() {
        return entityData.get(AGE);
    }

    /**
     * The upper bound depends on the ERUPTION flag, so that flag must be set before an age is
     * assigned.
     */
    public void setAge(int age) {
        entityData.set(AGE, Math.max(0, Math.min(lifetimeTicks(), age)));
    }

    public double getGroundY() {
        return entityData.get(GROUND_Y);
    }

    public boolean isRisen() {
        return getAge() >= RISE_DELAY_TICKS;
    }

    /** Pushes a victim's next allowed contact back to at least the given game time. */
    public void deferContact(UUID victimUuid, long nextGameTime) {
        if (victimUuid != null && nextGameTime >= 0L) {
            nextContactTick.merge(victimUuid, nextGameTime, Math::max);
        }
    }

    /**
     * Unindexing before the superclass removal keeps owner-scoped lookups from returning a crystal
     * that is being removed.
     */
    @Override
    public void remove(RemovalReason reason) {
        unindex(this);
        super.remove(reason);
    }

    /**
     * Stores age, variant flags, detonation deadline, burst flag, ground Y, creation time, orphan
     * count and owner data. Cooldowns are kept only for non-negative entries and at most 64 of
     * them, taken in HashMap order, so which 64 survive is not defined. An empty cooldown list is
     * not written.
     */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("CodexGroundCrystalAge", getAge());
        tag.putBoolean("CodexRoarEruption", isEruption());
        tag.putBoolean("CodexWeaponTrail", isWeaponTrail());
        tag.putLong("CodexWeaponDetonation", weaponDetonation);
        tag.putBoolean("CodexGroundCrystalExpiryBurst", expiryBurstEmitted);
        tag.putDouble("CodexGroundCrystalY", getGroundY());
        tag.putLong("CodexGroundCrystalCreated", creationGameTime);
        tag.putInt("CodexGroundCrystalOrphanTicks", orphanTicks);
        if (ownerUuid != null) {
            tag.putUUID("CodexGroundCrystalOwner", ownerUuid);
        }
        if (ownerDimension != null) {
            tag.putString("CodexGroundCrystalOwnerDimension", ownerDimension);
        }
        ListTag cooldowns = new ListTag();
        nextContactTick.entrySet().stream()
                .filter(entry -> entry.getKey() != null && entry.getValue() >= 0L)
                // Save at most 64 cooldown entries.
                .limit(64L)
                .forEach(entry -> {
                    CompoundTag cooldown = new CompoundTag();
                    cooldown.putUUID("CodexVictim", entry.getKey());
                    cooldown.putLong("CodexNextContact", entry.getValue());
                    cooldowns.add(cooldown);
                });
        if (!cooldowns.isEmpty()) {
            tag.put("CodexGroundCrystalCooldowns", cooldowns);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // The flags are read before setAge so the age is clamped against the correct variant
        // lifetime.
        entityData.set(ERUPTION, tag.getBoolean("CodexRoarEruption"));
        entityData.set(WEAPON_TRAIL, tag.getBoolean("CodexWeaponTrail"));
        // A missing key restores the unarmed state, -1.
        weaponDetonation = tag.contains("CodexWeaponDetonation")
                ? tag.getLong("CodexWeaponDetonation") : -1L;
        setAge(tag.getInt("CodexGroundCrystalAge"));
        expiryBurstEmitted = tag.getBoolean("CodexGroundCrystalExpiryBurst");
        entityData.set(GROUND_Y, (float) tag.getDouble("CodexGroundCrystalY"));
        creationGameTime = tag.getLong("CodexGroundCrystalCreated");
        orphanTicks = Math.max(0, tag.getInt("CodexGroundCrystalOrphanTicks"));
        ownerUuid = tag.hasUUID("CodexGroundCrystalOwner") ? tag.getUUID("CodexGroundCrystalOwner") : null;
        ownerDimension = tag.contains("CodexGroundCrystalOwnerDimension")
                ? tag.getString("CodexGroundCrystalOwnerDimension") : null;
        nextContactTick.clear();
        // Tag type 9 is a list and 10 a compound in NBT; at most 64 entries are read back, and
        // negative deadlines are skipped.
        if (tag.contains("CodexGroundCrystalCooldowns", 9)) {
            ListTag cooldowns = tag.getList("CodexGroundCrystalCooldowns", 10);
            for (int index = 0; index < Math.min(64, cooldowns.size()); index++) {
                CompoundTag cooldown = cooldowns.getCompound(index);
                if (cooldown.hasUUID("CodexVictim")) {
                    long next = cooldown.getLong("CodexNextContact");
                    if (next >= 0L) {
                        nextContactTick.put(cooldown.getUUID("CodexVictim"), next);
                    }
                }
            }
        }
    }

    /**
     * Indexing happens only here, after the entity joins the level, so crystals created but never
     * spawned are never indexed.
     */
    @Override
    public void onAddedToWorld() {
        super.onAddedToWorld();
        index(this);
    }

    @Override
    public void onRemovedFromWorld() {
        unindex(this);
        super.onRemovedFromWorld();
    }

    /** Discards every indexed crystal of an owner. */
    public static int removeOwnedBy(ServerLevel level, UUID ownerUuid, Vec3 anchor) {
        if (level == null || ownerUuid == null) {
            return 0;
        }
        List<GroundCrystalEntity> crystals = snapshotOwned(level, ownerUuid);
        int removed = 0;
        for (GroundCrystalEntity crystal : crystals) {
            crystal.discard();
            removed++;
        }
        return removed;
    }

    /** Owner-scoped cap removing the oldest owned residue; unrelated entity lists are never scanned. */
    public static int enforceOwnerCap(ServerLevel level, UUID ownerUuid, Vec3 anchor, int maxLive) {
        if (level == null || ownerUuid == null || maxLive < 0) {
            return 0;
        }
        List<GroundCrystalEntity> crystals = snapshotOwned(level, ownerUuid);
        if (crystals.size() <= maxLive) {
            return 0;
        }
        crystals.sort(Comparator.comparingLong(GroundCrystalEntity::creationGameTime));
        int removed = 0;
        while (crystals.size() > maxLive) {
            crystals.remove(0).discard();
            removed++;
        }
        return removed;
    }

    // Only a server entity in its authoritative level may partake in owner cleanup.
    private static void index(GroundCrystalEntity crystal) {
        if (crystal == null || crystal.level().isClientSide || crystal.ownerUuid == null
                || crystal.isRemoved() || !(crystal.level() instanceof ServerLevel level)) {
            return;
        }
        synchronized (OWNED_INDEX) {
            OWNED_INDEX.computeIfAbsent(level, ignored -> new java.util.HashMap<>())
                    .computeIfAbsent(crystal.ownerUuid, ignored -> new LinkedHashMap<>())
                    .put(crystal.getUUID(), crystal);
        }
    }

    /**
     * Prunes emptied owner maps and level maps so the index holds only owners with live entries.
     */
    private static void unindex(GroundCrystalEntity crystal) {
        if (crystal == null || crystal.ownerUuid == null || !(crystal.level() instanceof ServerLevel level)) {
            return;
        }
        synchronized (OWNED_INDEX) {
            Map<UUID, Map<UUID, GroundCrystalEntity>> byOwner = OWNED_INDEX.get(level);
            if (byOwner == null) {
                return;
            }
            Map<UUID, GroundCrystalEntity> entries = byOwner.get(crystal.ownerUuid);
            if (entries != null) {
                entries.remove(crystal.getUUID());
                if (entries.isEmpty()) {
                    byOwner.remove(crystal.ownerUuid);
                }
            }
            if (byOwner.isEmpty()) {
                OWNED_INDEX.remove(level);
            }
        }
    }

    /**
     * Before copying, it prunes entries that are removed, sit in another level, are no longer
     * added to the world, or whose UUID now resolves to a different entity. It returns a new
     * mutable list that callers may sort and modify.
     */
    private static List<GroundCrystalEntity> snapshotOwned(ServerLevel level, UUID ownerUuid) {
        synchronized (OWNED_INDEX) {
            Map<UUID, Map<UUID, GroundCrystalEntity>> byOwner = OWNED_INDEX.get(level);
            if (byOwner == null) {
                return new ArrayList<>();
            }
            Map<UUID, GroundCrystalEntity> entries = byOwner.get(ownerUuid);
            if (entries == null) {
                return new ArrayList<>();
            }
            entries.entrySet().removeIf(entry -> entry.getValue() == null
                    || entry.getValue().isRemoved()
                    || entry.getValue().level() != level
                    || !entry.getValue().isAddedToWorld()
                    || level.getEntity(entry.getKey()) != entry.getValue());
            if (entries.isEmpty()) {
                byOwner.remove(ownerUuid);
                return new ArrayList<>();
            }
            return new ArrayList<>(entries.values());
        }
    }
}
