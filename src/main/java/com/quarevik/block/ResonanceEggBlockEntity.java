/*
 * Counts the ticks an egg spends with a block over it. The count raises a crack stage in the block
 * state and plays feedback at each step. At 1200 covered ticks the egg hatches a resonance bird
 * imprinted on the owner or the nearest witness player. The hatching flag and the liveness checks
 * keep a hatch from running twice or on a stale entity.
 */
package com.quarevik.block;

import com.quarevik.entity.ResonanceBirdEntity;
import com.quarevik.registry.ModBlockEntities;
import com.quarevik.registry.ModEntities;

import java.util.Comparator;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class ResonanceEggBlockEntity extends BlockEntity {
   public static final int HATCH_TICKS = 1200;
   public static final double WITNESS_RANGE = 16.0;
   @Nullable private UUID owner;
   /**
    * Counts only covered ticks. It never goes down, and uncovered time only pauses it.
    */
   private int coveredTicks;
   /**
    * This flag is not saved.
    */
   private boolean hatching;

   public ResonanceEggBlockEntity(BlockPos pos, BlockState state) {
      super(ModBlockEntities.RESONANCE_EGG.get(), pos, state);
   }

   @Nullable
   public UUID ownerId() {
      return this.owner;
   }

   public int coveredTicks() {
      return this.coveredTicks;
   }

   public void setOwner(UUID id) {
      this.owner = id;
      this.setChanged();
   }

   public static int stage(int covered) {
      // Example: 399 gives stage 0, 400 gives 1, 1099 gives 2 and 1100 gives 3.
      return covered < 400 ? 0 : (covered < 800 ? 1 : (covered < 1_100 ? 2 : 3));
   }

   public static boolean covered(ServerLevel level, BlockPos pos) {
      // Counts as covered when some motion-blocking block that is not leaves sits at y+1 or higher
      // in the column. The egg alone raises the height to at most y+1, so leaves never count as
      // cover.
      return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX(), pos.getZ()) > pos.getY() + 1;
   }

   public void tick() {
      if (!(this.level instanceof ServerLevel server) || this.isRemoved() || this.hatching) return;
      if (server.getBlockEntity(this.worldPosition) != this) return;
      if (!covered(server, this.worldPosition)) return;

      if (this.coveredTicks < HATCH_TICKS) {
         this.coveredTicks++;
         this.setChanged();
         int stage = stage(this.coveredTicks);
         BlockState state = this.getBlockState();
         // The block is written only when the stage changes, avoiding a client update every tick.
         if (state.getValue(ResonanceEggBlock.CRACK) != stage) {
            server.setBlock(this.worldPosition, state.setValue(ResonanceEggBlock.CRACK, stage), Block.UPDATE_CLIENTS);
            ResonanceEggFeedback.crack(server, this.worldPosition, stage);
         }
         ResonanceEggFeedback.tick(server, this.worldPosition, this.coveredTicks);
      }
      // Once the count is full, every later call retries the hatch until a parent and room are
      // found.
      if (this.coveredTicks < HATCH_TICKS) return;
      UUID parent = this.imprintTarget(server);
      // The 5x5 area up to two blocks above must be loaded before spawning.
      if (parent == null || !server.hasChunksAt(this.worldPosition.offset(-2, 0, -2), this.worldPosition.offset(2, 2, 2))) return;
      this.hatch(server, parent);
   }

   @Nullable
   private UUID imprintTarget(ServerLevel server) {
      // An owner wins regardless of distance or presence.
      if (this.owner != null) return this.owner;
      Vec3 at = Vec3.atCenterOf(this.worldPosition);
      // Chooses the nearest living non-spectator within 16 blocks, comparing squared distances.
      return server.players().stream()
            .filter(p -> !p.isSpectator() && p.isAlive())
            .filter(p -> p.position().distanceToSqr(at) <= WITNESS_RANGE * WITNESS_RANGE)
            .min(Comparator.comparingDouble(p -> p.position().distanceToSqr(at)))
            .map(Entity::getUUID)
            .orElse(null);
   }

   private void hatch(ServerLevel server, UUID parent) {
      ResonanceBirdEntity chick = ModEntities.RESONANCE_BIRD.get().create(server);
      if (chick == null) return;
      chick.moveTo(this.worldPosition.getX() + 0.5, this.worldPosition.getY(), this.worldPosition.getZ() + 0.5,
            server.random.nextFloat() * 360.0F, 0.0F);
      chick.finalizeSpawn(server, server.getCurrentDifficultyAt(this.worldPosition), MobSpawnType.BREEDING, null);
      chick.hatchFor(parent);
      // If the spot is blocked or wet, the chick is dropped and the egg retries on the next tick.
      if (!server.noCollision(chick) || server.containsAnyLiquid(chick.getBoundingBox())) return;
      // Set before spawning and kept on success, so any further tick call returns at once. It is
      // reset if the world refuses the entity.
      this.hatching = true;
      if (server.addFreshEntity(chick)) {
         server.removeBlock(this.worldPosition, false);
         ResonanceEggFeedback.hatch(server, this.worldPosition);
      } else {
         this.hatching = false;
      }
   }

   @Override
protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
      super.saveAdditional(tag, registries);
      if (this.owner != null) tag.putUUID("Owner", this.owner);
      tag.putInt("CoveredTicks", this.coveredTicks);
   }

   @Override
protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
      super.loadAdditional(tag, registries);
      this.owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
      // A stored count is clamped to 0..1200, and hatching is cleared so a save taken mid-hatch
      // cannot freeze the egg.
      this.coveredTicks = Math.clamp(tag.getInt("CoveredTicks"), 0, HATCH_TICKS);
      this.hatching = false;
   }
}
