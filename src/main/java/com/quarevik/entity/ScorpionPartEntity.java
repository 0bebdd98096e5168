/*
 * Provides a hitbox part for a crystal scorpion that the parent repositions through place. The
 * part can be picked only while the parent is alive and not emerging. It never collides, is never
 * pushed, and is never saved. Damage goes to the parent, and arrow effects run only after the
 * parent accepts the hit. Fire state is read from and written to the parent when there is one.
 */
package com.quarevik.entity;

import com.quarevik.combat.ScorpionMultipartArrowEffects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.entity.PartEntity;

/** Sync-free hitbox part of a crystal scorpion; damage and fire are forwarded to the parent. */
public final class ScorpionPartEntity extends PartEntity<CrystalScorpionEntity> {
  public final String partName;

  public ScorpionPartEntity(CrystalScorpionEntity parent, String name) {
    super(parent);
    this.partName = name;
    this.noPhysics = true;
  }

  public void place(AABB bounds) {
    // Recording the old position first keeps interpolation running from the previous placement.
    setOldPosAndRot();
    // The position is the bottom centre of the box, the usual entity feet position.
    setPos(bounds.getCenter().x, bounds.minY, bounds.getCenter().z);
    setBoundingBox(bounds);
  }

  @Override
  protected void defineSynchedData(SynchedEntityData.Builder builder) {}

  @Override
  public boolean isPickable() {
    return getParent().isAlive() && !getParent().isEmerging();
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
    // The parent's hurt result decides acceptance; a rejected or invulnerable hit skips the arrow
    // effects.
    if (isInvulnerableTo(source) || !getParent().hurt(source, amount)) return false;
    ScorpionMultipartArrowEffects.afterAcceptedHit(getParent(), source);
    return true;
  }

  @Override
  public void igniteForTicks(int ticks) {
    // Without a parent the part keeps its own fire state.
    if (getParent() == null) super.igniteForTicks(ticks);
    else getParent().igniteForTicks(ticks);
  }

  @Override
  public int getRemainingFireTicks() {
    return getParent() == null ? super.getRemainingFireTicks() : getParent().getRemainingFireTicks();
  }

  @Override
  public void setRemainingFireTicks(int ticks) {
    if (getParent() == null) super.setRemainingFireTicks(ticks);
    else getParent().setRemainingFireTicks(ticks);
  }

  @Override
  public boolean is(Entity entity) {
    // The part is treated as the same entity as its parent in identity checks.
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
