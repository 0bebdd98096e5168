/*
 * Checks block columns for a foot position where an entity fits: inside build height and the world
 * border, loaded and entity-ticking, on a sturdy full top face, with no fluid or hazard block and
 * no colliding blocks or entities. walkingPlace and place both scan heights outward from the
 * reference level and return the first passing spot, but they apply different tests. walkingPlace
 * checks only the block under the center, while place goes through hasStableSupport, which checks
 * the floor under every footprint column. All tests use the slightly shrunken box from bounds.
 */
package com.quarevik.pack;

import com.quarevik.block.StrawFeedingPlatterBlock;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SupportType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class TrialGround {
  /**
   * Finds a safe, unobstructed foot position in the column of horizontal,
   * searching up and down from reference. Returned positions are immutable.
   */
  @Nullable public static BlockPos walkingPlace(ServerLevel level,Entity entity,
  BlockPos horizontal,BlockPos reference,int maxStep){
    // Heights are tried at distance 0, then +d before -d. With reference y 64 and maxStep 2, the
    // order is 64, 65, 63, 66, 62; maxStep is clamped to 0..8.
    for(int distance=0;distance<=Mth.clamp(maxStep,0,8);distance++)
      for(int direction:distance==0?new int[]{1}:new int[]{1,-1}){
        BlockPos feet=new BlockPos(horizontal.getX(),
        reference.getY()+distance*direction,horizontal.getZ());
        AABB box=bounds(entity,feet);
        if(feet.getY()<=level.getMinBuildHeight()||box.maxY>=level.getMaxBuildHeight()||
          !level.getWorldBorder().isWithinBounds(box)||!loadedFootprint(level,entity,feet))continue;
        // Only the block under the center column must be sturdy here.
        BlockPos floor=feet.below();BlockState support=level.getBlockState(floor);
        if(!support.isFaceSturdy(level,floor,Direction.UP,SupportType.FULL)||dangerous(support)||
          !support.getFluidState().isEmpty())continue;
        boolean unsafe=false;
        // The scan starts one block below the feet, so hazards or fluid beside the support block
        // also reject the spot.
        for(BlockPos pos:BlockPos.betweenClosed(Mth.floor(box.minX),feet.getY()-1,
        Mth.floor(box.minZ),Mth.floor(box.maxX),Mth.floor(box.maxY),Mth.floor(box.maxZ)))
          if(dangerous(level.getBlockState(pos))||!level.getBlockState(pos).getFluidState().isEmpty()){
            unsafe=true;break;
          }
        // Only living, non-spectator entities block a walking spot.
        if(!unsafe&&level.noCollision(entity,box)&&level.getEntities(entity,box,
        other->other instanceof LivingEntity&&!other.isSpectator()).isEmpty())
          return feet.immutable();
      }
    return null;
  }

  /**
   * Finds a foot position with stable support, free of block collisions and
   * of other living or pickable entities.
   */
  @Nullable public static BlockPos place(ServerLevel level,Entity entity,BlockPos horizontal,
  BlockPos reference,int maxStep){
    int steps=Mth.clamp(maxStep,0,8);
    for(int distance=0;distance<=steps;distance++)
      for(int sign:distance==0?new int[]{1}:new int[]{1,-1}){
        BlockPos feet=new BlockPos(horizontal.getX(),reference.getY()+distance*sign,
        horizontal.getZ());
        if(!hasStableSupport(level,entity,feet))continue;
        AABB bounds=bounds(entity,feet);
        // Here pickable non-living entities also block, while removed entities are ignored.
        if(level.noCollision(entity,bounds)&&level.getEntities(entity,bounds,
          other->!other.isRemoved()&&!other.isSpectator()&&
            (other instanceof LivingEntity||other.isPickable())).isEmpty())return feet.immutable();
      }
    return null;
  }

  public static boolean loadedFootprint(ServerLevel level,Entity entity,BlockPos feet){
    return loadedFootprint(level,bounds(entity,feet));
  }

  /** Whether every column under the box is loaded and entity-ticking. */
  private static boolean loadedFootprint(ServerLevel level,AABB box){
    // Subtracting 1e-6 keeps an edge lying exactly on a block boundary from adding the next
    // column; a width-1 entity at x+0.5 spans only column x.
    for(int x=Mth.floor(box.minX);x<=Mth.floor(box.maxX-1e-6);x++)
      for(int z=Mth.floor(box.minZ);z<=Mth.floor(box.maxZ-1e-6);z++){
        BlockPos column=new BlockPos(x,Mth.floor(box.minY),z);
        // The column must be entity-ticking, not merely loaded.
        if(!level.hasChunkAt(column)||!level.isPositionEntityTicking(column))return false;
      }
    return true;
  }

  /** Every cell the solid footprint overlaps has support below it and no blocker in its volume. */
  public static boolean hasStableSupport(ServerLevel level,Entity entity,BlockPos feet){
    return hasStableSupport(level,entity,Vec3.atBottomCenterOf(feet));
  }

  public static boolean hasStableSupport(ServerLevel level,Entity entity,Vec3 feet){
    // Fractional feet are floored, so feet at y 64.3 take their support from y 63.
    AABB box=bounds(entity,feet);int feetY=Mth.floor(feet.y);
    if(feetY<=level.getMinBuildHeight()||box.maxY>=level.getMaxBuildHeight()||
      !level.getWorldBorder().isWithinBounds(box)||!loadedFootprint(level,box))return false;
    for(int x=Mth.floor(box.minX);x<=Mth.floor(box.maxX-1e-6);x++)
      for(int z=Mth.floor(box.minZ);z<=Mth.floor(box.maxZ-1e-6);z++){
        BlockPos floor=new BlockPos(x,feetY-1,z);BlockState support=level.getBlockState(floor);
        if(!support.getFluidState().isEmpty()||dangerous(support)||
          !support.isFaceSturdy(level,floor,Direction.UP,SupportType.FULL))return false;
        for(int y=feetY;y<=Mth.floor(box.maxY-1e-6);y++){
          BlockState state=level.getBlockState(new BlockPos(x,y,z));
          if(!state.getFluidState().isEmpty()||dangerous(state))return false;
        }
      }
    // Any non-empty collision shape that overlaps the box rejects it, including partial blocks.
    for(VoxelShape collision:level.getBlockCollisions(entity,box))if(!collision.isEmpty())return false;
    return true;
  }

  private static AABB bounds(Entity entity,BlockPos feet){
    return bounds(entity,Vec3.atBottomCenterOf(feet));
  }

  private static AABB bounds(Entity entity,Vec3 feet){
    // Shrinking by 1e-5 on every side keeps a box that exactly fills its cells from touching the
    // floor or neighboring blocks and counting them as overlap.
    double half=entity.getBbWidth()*.5;
    return new AABB(feet.x-half+1e-5,feet.y+1e-5,feet.z-half+1e-5,
    feet.x+half-1e-5,feet.y+entity.getBbHeight()-1e-5,feet.z+half-1e-5);
  }

  /** Whether pos holds a feeding platter that can survive there. */
  public static boolean platterSupport(ServerLevel level,BlockPos pos){
    BlockState state=level.getBlockState(pos);
    return state.getBlock() instanceof StrawFeedingPlatterBlock&&state.canSurvive(level,pos);
  }

  public static boolean dangerous(BlockState state){
    // Blocks that burn, prick, wither, freeze or spike whatever stands in or on them.
    return state.is(BlockTags.FIRE)||state.is(Blocks.MAGMA_BLOCK)||state.is(Blocks.CAMPFIRE)||
    state.is(Blocks.SOUL_CAMPFIRE)||state.is(Blocks.CACTUS)||state.is(Blocks.SWEET_BERRY_BUSH)||
    state.is(Blocks.WITHER_ROSE)||state.is(Blocks.POWDER_SNOW)||state.is(Blocks.POINTED_DRIPSTONE);
  }
  private TrialGround(){}
}
