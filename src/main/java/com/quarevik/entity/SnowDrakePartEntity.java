/*
 * A hitbox part of the snow drake, placed by the drake through place, that hands damage and fire
 * to its parent instead of keeping state of its own. It syncs no data, is never saved, and neither
 * pushes nor collides.
 */
package com.quarevik.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.entity.PartEntity;

/** Sync-free hitbox part of the snow drake; damage (scaled by part) and fire go to the parent. */
public final class SnowDrakePartEntity extends PartEntity<SnowDrakeEntity> {
    public final String partName;

    public SnowDrakePartEntity(SnowDrakeEntity parent, String name) {
        super(parent);
        this.partName = name;
        this.noPhysics = true;
    }

    public void place(AABB bounds) {
        // Recording the old position first lets the part interpolate from where it was before this
        // move.
        setOldPosAndRot();
        // The entity position is the bottom centre of the bounds, while the box itself is set
        // exactly as given.
        setPos(bounds.getCenter().x, bounds.minY, bounds.getCenter().z);
        setBoundingBox(bounds);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    public boolean isPickable() {
        // A dead drake's parts can no longer be targeted.
        return getParent().isAlive();
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    public boolean canCollideWith(Entity other) {
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The parent decides, through hurtPart, how much of the hit counts for this part.
        return !isInvulnerableTo(source) && getParent().hurtPart(this, source, amount);
    }

    @Override
    public void igniteForTicks(int ticks) {
        getParent().igniteForTicks(ticks);
    }

    @Override
    public int getRemainingFireTicks() {
        return getParent().getRemainingFireTicks();
    }

    @Override
    public void setRemainingFireTicks(int ticks) {
        getParent().setRemainingFireTicks(ticks);
    }

    @Override
    public boolean is(Entity entity) {
        // Makes the part and its drake count as the same entity in identity checks.
        return this == entity || getParent() == entity;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}
}
