/*
 * Launches a crystal projectile from the boss toward a destination, leaves a glint trail on the
 * client, and resolves a single impact on the server. On impact, while the owner is a living
 * CrystalScorpionEntity, the shot damages living targets within IMPACT_RADIUS that have a clear
 * line from the impact point. It then spawns a residue crystal that postpones contact for the
 * victims it just hit, and sends a VFX payload to nearby players. Shard and glint particles and
 * the impact sound follow in every server-side resolution, and then the shot is discarded.
 */
package com.quarevik.entity;

import com.quarevik.combat.ScorpionSoundscape;
import com.quarevik.combat.ServerDamageEffects;
import com.quarevik.forge.network.Packets;
import com.quarevik.network.CrystalVfxPayload;
import com.quarevik.registry.ModAttachments;
import com.quarevik.registry.ModEntities;
import com.quarevik.registry.ModParticles;
import com.quarevik.vfx.VfxParticleOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Crystal mortar. It damages nearby targets on impact, then leaves a crystal residue behind. */
public final class ScorpionMortarEntity extends Snowball {
  public static final float WIDTH = 1.0F;
  public static final double IMPACT_RADIUS = 4.0D;
  /**
   * Set on the first server resolution so later onHit calls before removal do nothing.
   */
  private boolean resolved;

  public ScorpionMortarEntity(EntityType<? extends Snowball> type, Level level) {
    super(type, level);
  }

  public static void launch(CrystalScorpionEntity boss, Vec3 origin, Vec3 destination) {
    if (!(boss.level() instanceof ServerLevel level)) return;
    ScorpionMortarEntity shot = new ScorpionMortarEntity(ModEntities.SCORPION_MORTAR.get(), level);
    shot.setOwner(boss);
    shot.setPos(origin);
    Vec3 delta = destination.subtract(origin);
    // Flight time in ticks comes from horizontal distance at 0.72 blocks per tick, clamped to
    // 12..28: 14 blocks gives 19.4, 4 blocks gives 12, 30 blocks gives 28.
    double flight = Math.max(12.0D, Math.min(28.0D, delta.horizontalDistance() / 0.72D));
    // Each tick covers delta divided by flight; the added vertical 0.018 times flight lofts the
    // arc, for example +0.36 at flight 20.
    shot.setDeltaMovement(delta.x / flight, delta.y / flight + 0.018D * flight, delta.z / flight);
    level.addFreshEntity(shot);
    ScorpionSoundscape.play(level, origin, ScorpionSoundscape.crystalLaunch());
  }

  @Override
  protected Item getDefaultItem() {
    return Items.AMETHYST_SHARD;
  }

  @Override
  public EntityDimensions getDimensions(Pose pose) {
    return EntityDimensions.fixed(WIDTH, WIDTH);
  }

  @Override
  protected boolean canHitEntity(Entity entity) {
    // The boss's own body and its hitbox parts can never be struck by its mortar.
    return !(entity instanceof CrystalScorpionEntity) && !(entity instanceof ScorpionPartEntity) && super.canHitEntity(entity);
  }

  /** Emits a trail on the client; the server discards the shot after 100 ticks or once its owner is gone. */
  @Override
  public void tick() {
    super.tick();
    if (level().isClientSide) {
      level()
          .addParticle(VfxParticleOptions.of(ModParticles.VFX_GLINT, 0x7FF3FF, 0.75F), getX(), getY(), getZ(), 0.0D, 0.0D, 0.0D);
    } else if (tickCount > 100 || getOwner() == null || !getOwner().isAlive()) {
      discard();
    }
  }

  @Override
  protected void onHit(HitResult hit) {
    // Clients, removed shots and already resolved shots return without effects.
    if (!(level() instanceof ServerLevel level) || isRemoved() || resolved) return;
    resolved = true;
    Vec3 impact = hit.getLocation();
    // Moving to the hit point centres the bounding box used for the victim search on the impact.
    setPos(impact);
    if (getOwner() instanceof CrystalScorpionEntity boss && boss.isAlive()) {
      List<UUID> impactedVictims = new ArrayList<>();
      for (LivingEntity victim :
          level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(3.5D),
              e -> e.isAlive() && !(e instanceof CrystalScorpionEntity))) {
        Vec3 center = victim.getBoundingBox().getCenter();
        // Squared comparison: centres farther than 4 blocks (16 squared) are skipped.
        if (center.distanceToSqr(impact) > IMPACT_RADIUS * IMPACT_RADIUS) continue;
        Vec3 lineStart = impact.add(0.0D, 0.05D, 0.0D);
        // On a block hit the ray starts 0.06 out along the struck face's normal, so it does not
        // begin inside that block.
        if (hit instanceof BlockHitResult blockHit) {
          Vec3i normal = blockHit.getDirection().getNormal();
          lineStart =
              impact.add(normal.getX() * 0.06D, normal.getY() * 0.06D + 0.05D, normal.getZ() * 0.06D);
        }
        BlockHitResult wall =
            level.clip(new ClipContext(lineStart, center, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        // A clip that stops more than 0.2 blocks (squared 0.04) short of the victim's centre
        // counts as a wall, and that victim is spared.
        if (wall.getType() != HitResult.Type.MISS
            && wall.getLocation().distanceToSqr(center) > 0.04D) continue;
        // Only victims for which the damage call reports success are recorded for the contact
        // deferral.
        if (ServerDamageEffects.applyGroundCrystal(
            this, boss, victim, ModAttachments.CRYSTAL_EROSION.get(), level.getGameTime())) {
          impactedVictims.add(victim.getUUID());
        }
      }
      GroundCrystalEntity residue = GroundCrystalEntity.createResidue(
          level, boss.getUUID(), impact, level.getGameTime());
      // createResidue may return null; then no residue is added and no cap is enforced.
      if (residue != null) {
        // Victims just hit by the blast get no residue contact until 20 ticks later, so one impact
        // does not immediately hit them twice.
        long nextResidueContact = level.getGameTime() + 20L;
        for (UUID victim : impactedVictims) {
          residue.deferContact(victim, nextResidueContact);
        }
        level.addFreshEntity(residue);
        // enforceOwnerCap runs after the new residue is added, with this boss's UUID, the impact
        // point and a limit argument of 18.
        GroundCrystalEntity.enforceOwnerCap(level, boss.getUUID(), impact, 18);
      }
      // The payload goes to players within 48 blocks of the impact, with no player excluded.
      Packets.sendToPlayersNear(
          level, null, impact.x(), impact.y(), impact.z(), 48.0D,
          new CrystalVfxPayload(
              CrystalVfxPayload.VfxEvent.MORTAR_IMPACT, boss.getId(), impact.x(), impact.y(), impact.z()));
    }
    // These particles and the sound run even when the owner is gone, so an impact is always shown.
    level.sendParticles(
        VfxParticleOptions.of(ModParticles.VFX_SHARD, 0x7FF3FF, 1.0F),
        impact.x, impact.y, impact.z, 12, 0.4D, 0.3D, 0.4D, 0.12D);
    level.sendParticles(
        VfxParticleOptions.of(ModParticles.VFX_GLINT, 0xE8FFFF, 1.1F),
        impact.x, impact.y + 0.4D, impact.z, 5, 0.6D, 0.5D, 0.6D, 0.0D);
    ScorpionSoundscape.play(level, impact, ScorpionSoundscape.crystalImpact());
    discard();
  }
}
