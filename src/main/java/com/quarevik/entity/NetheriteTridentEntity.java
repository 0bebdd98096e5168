/*
 * A thrown netherite trident that deals one fixed hit and then strikes nothing more. The
 * dealtDamage flag is set on its first entity hit or once it lies in the ground, and it turns off
 * entity hit detection. The flag is saved with the entity, so a reloaded trident stays harmless.
 */
package com.quarevik.entity;

import com.quarevik.registry.ModEntities;
import com.quarevik.registry.ModItems;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/** Thrown netherite trident: strikes once, then drops back and lies to be picked up. */
public final class NetheriteTridentEntity extends AbstractArrow {
    public static final float DAMAGE = 10.0F;

    /**
     * Set once the trident has hit an entity or landed, and nothing here sets it back to false.
     */
    private boolean dealtDamage;

    public NetheriteTridentEntity(EntityType<? extends NetheriteTridentEntity> type, Level level) {
        super(type, level);
    }

    public NetheriteTridentEntity(Level level, LivingEntity owner, ItemStack stack) {
        super(ModEntities.NETHERITE_TRIDENT.get(), owner, level, stack, stack);
    }

    public NetheriteTridentEntity(Level level, double x, double y, double z, ItemStack stack) {
        super(ModEntities.NETHERITE_TRIDENT.get(), x, y, z, level, stack, stack);
    }

    @Override protected ItemStack getDefaultPickupItem() {
        return new ItemStack(ModItems.NETHERITE_TRIDENT.get());
    }

    @Override public void tick() {
        // Marking this before the parent tick means a trident resting in the ground can no longer
        // strike an entity that walks into it.
        if (inGround) dealtDamage = true;
        super.tick();
    }

    /** After its one strike the trident passes through everything. */
    @Override @Nullable protected EntityHitResult findHitEntity(Vec3 from, Vec3 to) {
        return dealtDamage ? null : super.findHitEntity(from, to);
    }

    @Override protected void onHitEntity(EntityHitResult hit) {
        Entity target = hit.getEntity();
        Entity owner = getOwner();
        // With no owner the trident itself stands as the cause, so the source always has a causing
        // entity.
        DamageSource source = damageSources().trident(this, owner == null ? this : owner);
        // Set before the hurt call, so the trident counts as spent even when the target refuses
        // the damage.
        dealtDamage = true;
        if (target.hurt(source, DAMAGE) && target instanceof LivingEntity living) {
            doPostHurtEffects(living);
        }
        // Reverses and damps the flight, keeping a hundredth of the horizontal speed and a tenth
        // of the vertical. The trident drops back from the target instead of flying on.
        setDeltaMovement(getDeltaMovement().multiply(-0.01, -0.1, -0.01));
        playSound(SoundEvents.TRIDENT_HIT, 1.0F, 1.0F);
    }

    @Override public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("DealtDamage", dealtDamage);
    }

    @Override public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        dealtDamage = tag.getBoolean("DealtDamage");
    }
}
