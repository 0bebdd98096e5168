/*
 * Arrow that bounces off blocks instead of sticking, up to a synced cap, keeping 0.78 of its
 * damage per bounce, and that can curve toward a remembered quarry. onHitBlock does not move the
 * arrow itself: it stores a bounce point and velocity and zeroes motion, and tick applies them
 * after the base tick finishes. Steering needs the Pack Hunt flag set by enablePackHunt before
 * armRicochet runs, because armRicochet reads it. The bounce state, flags and timers are saved and
 * clamped again on load.
 */
package com.quarevik.entity;

import com.quarevik.registry.ModEntities;
import com.quarevik.registry.ModItems;
import com.quarevik.registry.ModParticles;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/** Arrow projectile that ricochets off blocks and can steer toward its Pack Hunt quarry. */
public final class ResonanceArrowEntity extends AbstractArrow implements GeoEntity { @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {} private final AnimatableInstanceCache animationCache=GeckoLibUtil.createInstanceCache(this); @Override public AnimatableInstanceCache getAnimatableInstanceCache(){return animationCache;}
    /**
     * Synced so that clients can clear their stuck-in-block state in onSyncedDataUpdated when a
     * bounce happens.
     */
    private static final EntityDataAccessor<Integer> BOUNCES = SynchedEntityData.defineId(ResonanceArrowEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> PACK_HUNT_SHOT = SynchedEntityData.defineId(ResonanceArrowEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * A non-null value marks a bounce that onHitBlock has recorded and tick has not yet applied.
     */
    private @Nullable net.minecraft.world.phys.Vec3 pendingPoint;
    /**
     * The reflected velocity, already rescaled to the new speed, applied together with
     * pendingPoint.
     */
    private @Nullable net.minecraft.world.phys.Vec3 pendingVelocity;
    /**
     * Saved, so consumePackHuntHit reports a hit at most once per arrow, even across reloads.
     */
    private boolean packHuntHitCounted;
    /**
     * Guards recover so each arrow drops at most one item, whichever path reaches it first.
     */
    private boolean recovered;
    /**
     * UUID of the owner's target at arming time; quarry() only returns a live target whose UUID
     * matches it.
     */
    private @Nullable java.util.UUID quarry;
    /**
     * Counts server ticks spent flying; tick removes the arrow when it reaches 400.
     */
    private int flightTicks;
    /** Whether the arrow may steer toward its quarry after bouncing. */
    private static final EntityDataAccessor<Boolean> ARMED =
            SynchedEntityData.defineId(ResonanceArrowEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Total bounces allowed; the default is 1, the constructors set 1 plus the weapon's extra
     * bounces, and loading clamps it to 1..4.
     */
    private static final EntityDataAccessor<Integer> BOUNCE_CAP = SynchedEntityData
            .defineId(ResonanceArrowEntity.class, EntityDataSerializers.INT);

    /**
     * Finds a quarry only for a Pack Hunt shot fired from the Pack Hunt bow; in any other case the
     * quarry is cleared and ARMED becomes false.
     */
    public void armRicochet(net.minecraft.world.entity.LivingEntity shooter) {
        net.minecraft.world.entity.LivingEntity found = isPackHuntShot()
                && getWeaponItem() != null && getWeaponItem().is(com.quarevik.registry
                .ModItems.PACK_HUNT_BOW.get())
                ? com.quarevik.combat.PackHuntService.target(shooter) : null;
        quarry = found == null ? null : found.getUUID();
        entityData.set(ARMED, quarry != null && isPackHuntShot());
    }
    public boolean ricochetArmed() { return entityData.get(ARMED); }
    /**
     * Returns null when there is no living owner, when the owner's current target differs from the
     * stored UUID, or when no UUID is stored, since equals(null) is false.
     */
    private net.minecraft.world.entity.LivingEntity quarry() {
        net.minecraft.world.entity.LivingEntity found = getOwner()
                instanceof net.minecraft.world.entity.LivingEntity owner
                ? com.quarevik.combat.PackHuntService.target(owner) : null;
        return found != null && found.getUUID().equals(quarry) ? found : null;
    }

    /**
     * Cap used on load when the save data has no stored cap.
     */
    public static final int BOUNCE_LIMIT = 1;
    /**
     * Compounds per bounce: a base damage of 2.0 becomes 1.56 after one bounce and about 1.22
     * after two.
     */
    public static final double BOUNCE_DAMAGE_RETAINED = 0.78;

    public void enablePackHunt(boolean fullyDrawn) { entityData.set(PACK_HUNT_SHOT, fullyDrawn); }
    public boolean isPackHuntShot() { return entityData.get(PACK_HUNT_SHOT); }
    public int maxBounces() { return entityData.get(BOUNCE_CAP); }
    public boolean consumePackHuntHit() {
        if (!isPackHuntShot() || packHuntHitCounted) return false;
        // After a bounce, the hit only counts while the quarry is still the owner's target.
        if (bounceCount() > 0 && quarry() == null) return false;
        packHuntHitCounted = true;
        return true;
    }

    public ResonanceArrowEntity(EntityType<? extends ResonanceArrowEntity> type, Level level) { super(type, level); }
    /**
     * With extraBounces returning 2, the cap is 3.
     */
    public ResonanceArrowEntity(Level level, LivingEntity owner, ItemStack ammo, @Nullable ItemStack weapon) { super(ModEntities.RESONANCE_ARROW.get(), owner, level, ammo, weapon); entityData.set(BOUNCE_CAP, 1 + com.quarevik.combat.RicochetEnchantment.extraBounces(level, weapon)); }
    public ResonanceArrowEntity(Level level, double x, double y, double z, ItemStack ammo, @Nullable ItemStack weapon) { super(ModEntities.RESONANCE_ARROW.get(), x, y, z, level, ammo, weapon); entityData.set(BOUNCE_CAP, 1 + com.quarevik.combat.RicochetEnchantment.extraBounces(level, weapon)); }
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { super.defineSynchedData(builder); builder.define(BOUNCES, 0); builder.define(PACK_HUNT_SHOT, false); builder.define(ARMED, false); builder.define(BOUNCE_CAP, 1); }
    public int bounceCount() { return entityData.get(BOUNCES); }
    @Override protected ItemStack getDefaultPickupItem() { return new ItemStack(ModItems.RESONANCE_ARROW.get()); }

    @Override protected void onHitBlock(BlockHitResult hit) {
        // 0.09 is a squared speed, so arrows slower than 0.3 blocks per tick stick.
        if (bounceCount() >= maxBounces() || getDeltaMovement().lengthSqr() < 0.09) {
            // Out of bounces or too slow: disarm and stick like a normal arrow.
            if (!level().isClientSide) { entityData.set(ARMED, false); enablePackHunt(false); }
            super.onHitBlock(hit); return;
        }
        Vec3 normal = Vec3.atLowerCornerOf(hit.getDirection().getNormal());
        // Pushes the restart point 0.07 out of the face so the arrow resumes outside the block.
        Vec3 point = hit.getLocation().add(normal.scale(0.07));
        Vec3 incoming = getDeltaMovement();
        // Only the direction is kept here; the speed is reapplied when pendingVelocity is set.
        Vec3 outgoing = ResonanceRicochet.reflect(incoming, normal).normalize();
        if (!level().isClientSide) {
            net.minecraft.world.entity.LivingEntity target = ricochetArmed() ? quarry() : null;
            if (target != null) {
                Vec3 aim = target.getBoundingBox().getCenter();
                Vec3 direct = aim.subtract(point);
                // Steers only if the quarry is within 48 blocks (2304 squared), lies on the open
                // side of the face (dot above 0.05), and the path is clear; the 55.0 limit is much
                // wider than the 8.0 used per tick in flight.
                if (direct.lengthSqr() <= 48 * 48 && direct.dot(normal) > 0.05
                        && ResonanceRicochet.clear(level(), point, aim, this))
                    outgoing = ResonanceRicochet.turnTowards(outgoing, direct, 55.0);
            }
            setBaseDamage(getBaseDamage() * BOUNCE_DAMAGE_RETAINED); setCritArrow(false);
            // bounceCount() + 1 is the number of this bounce, because the counter is only
            // incremented afterward.
            ResonanceFlightEffects.bounce((ServerLevel) level(), point, normal, outgoing, bounceCount() + 1);
        }
        entityData.set(BOUNCES, bounceCount() + 1);
        // New speed is 0.94 of the old, capped at 2.4: an incoming speed of 3.0 gives 2.4, and 1.0
        // gives 0.94.
        pendingPoint = point; pendingVelocity = outgoing.scale(Math.min(2.4, incoming.length() * 0.94));
        // Draws the trail up to the hit point here, because tick skips its own trail on a bounce
        // tick.
        if (level() instanceof ServerLevel server)
            ResonanceFlightEffects.trail(server, position(), hit.getLocation());
        // Motion is zeroed so the rest of the base tick does not carry the old velocity; tick
        // restores pendingVelocity afterward.
        setDeltaMovement(Vec3.ZERO);
    }

    @Override protected boolean canHitEntity(Entity candidate) {
        // Living targets that PackHuntService.canHarm rejects are never hit by their owner's
        // arrow.
        if (getOwner() instanceof LivingEntity owner && candidate instanceof LivingEntity target
                && !com.quarevik.combat.PackHuntService.canHarm(owner, target)) return false;
        return super.canHitEntity(candidate);
    }

    @Override protected void doPostHurtEffects(LivingEntity target) {
        super.doPostHurtEffects(target);
        // A non-piercing arrow drops its item at the target it hit.
        if (getPierceLevel() == 0) recover(target.position().add(0, 0.25, 0));
    }

    @Override protected void onHitEntity(EntityHitResult hit) {
        // Read before the base handling runs, then used to decide on a drop once that handling has
        // finished.
        boolean couldBurstThroughCrowd = getPierceLevel() > 0;
        super.onHitEntity(hit);
        // A piercing arrow removed while still moving drops its item at the entity it hit.
        if (couldBurstThroughCrowd && isRemoved() && getDeltaMovement().lengthSqr() >= 1.0e-7)
            recover(hit.getEntity().position().add(0, 0.25, 0));
    }

    private void recover(Vec3 position) {
        // Drops nothing on the client, on a second call, or when pickup is not ALLOWED.
        if (recovered || level().isClientSide || pickup != Pickup.ALLOWED) return;
        recovered = true;
        ItemEntity item = new ItemEntity(level(), position.x, position.y, position.z, getPickupItem().copy());
        item.setDefaultPickUpDelay(); level().addFreshEntity(item);
    }

    @Override public void tick() {
        // After a bounce, an armed arrow steers toward its quarry.
        if (!level().isClientSide && !inGround && pendingPoint == null && bounceCount() > 0
                && ricochetArmed()) {
            net.minecraft.world.entity.LivingEntity target = quarry();
            // Disarm once the quarry is no longer the owner's target.
            if (target == null) entityData.set(ARMED, false); else {
                Vec3 aim = target.getBoundingBox().getCenter();
                Vec3 direction = getDeltaMovement();
                // Turns by at most the 8.0 limit toward the quarry, then rescales to the old
                // speed, so only the direction changes.
                if (direction.lengthSqr() > 0.09 &&
                        ResonanceRicochet.clear(level(), position(), aim, this)) {
                    setDeltaMovement(
                            ResonanceRicochet.turnTowards(
                                    direction, aim.subtract(position()), 8.0)
                                    .scale(direction.length()));
                    hasImpulse = true;
                    // Resync the corrected velocity every other tick.
                    if (tickCount % 2 == 0) hurtMarked = true;
                }
            }
        }
        // The position before the base tick is the start of this tick's trail segment.
        Vec3 before = position(); super.tick();
        // True on a bounce tick, when the trail was already drawn in onHitBlock and the position
        // jumps to the bounce point.
        boolean splitVectors = pendingPoint != null;
        if (pendingPoint != null && !isRemoved()) {
            setPos(pendingPoint); setDeltaMovement(pendingVelocity);
            // Clears any stuck state and forces a velocity sync so clients see the bounce.
            inGround = false; shakeTime = 0; hasImpulse = true; hurtMarked = true;
            pendingPoint = null; pendingVelocity = null;
        }
        if (level() instanceof ServerLevel server && !isRemoved() && !inGround && !splitVectors)
            ResonanceFlightEffects.trail(server, before, position());
        if (level() instanceof ServerLevel server && !isRemoved() && !inGround && tickCount % 4 == 0) {
            net.minecraft.world.phys.Vec3 direction = getDeltaMovement().normalize();
            // With a count of 0, the offsets act as a direction, so the pulse drifts along the
            // flight path at 0.15 times the given speed of 1.0.
            server.sendParticles(ModParticles.RESONANCE_PULSE.get(), getX(), getY(), getZ(), 0,
                    direction.x * 0.15, direction.y * 0.15, direction.z * 0.15, 1.0);
        }
        // Because of short-circuiting, flightTicks only advances on the server while the arrow is
        // in flight; 400 ticks is 20 seconds at 20 ticks per second.
        if (!level().isClientSide && !isRemoved() && !inGround && ++flightTicks >= 400) {
            // Drop the item and remove arrows that have been flying for 400 ticks.
            recover(position()); discard();
        }
    }

    @Override public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // A bounce moves the arrow out of the block; clear the client's stuck state.
        if (level().isClientSide && BOUNCES.equals(key) && bounceCount() > 0) {
            inGround = false; shakeTime = 0;
        }
    }

    @Override public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag); tag.putInt("ResonanceBounces", bounceCount());
        tag.putInt("ResonanceBounceCap", maxBounces());
        tag.putInt("ResonanceFlightTicks", flightTicks);
        tag.putBoolean("ResonanceRecovered", recovered);
        if (quarry != null) tag.putUUID("RicochetQuarry", quarry);
        tag.putBoolean("PackHuntShot", isPackHuntShot());
        tag.putBoolean("PackHuntHitCounted", packHuntHitCounted);
    }
    @Override public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Loaded first because ARMED is rebuilt from it at the end.
        enablePackHunt(tag.getBoolean("PackHuntShot"));
        // Without a stored cap, the arrow gets a single bounce.
        entityData.set(BOUNCE_CAP, tag.contains("ResonanceBounceCap")
                ? Math.clamp(tag.getInt("ResonanceBounceCap"), 1, 4) : BOUNCE_LIMIT);
        // A stored count of 5 against a cap of 4 loads as 4.
        entityData.set(BOUNCES, Math.clamp(tag.getInt("ResonanceBounces"), 0, maxBounces()));
        packHuntHitCounted = tag.getBoolean("PackHuntHitCounted");
        flightTicks = Math.clamp(tag.getInt("ResonanceFlightTicks"), 0, 400);
        recovered = tag.getBoolean("ResonanceRecovered");
        quarry = tag.hasUUID("RicochetQuarry") ? tag.getUUID("RicochetQuarry") : null;
        // ARMED is not saved and is rebuilt from the quarry UUID and the Pack Hunt flag.
        entityData.set(ARMED, quarry != null && isPackHuntShot());
    }
}
