/*
 * Temporary drake ice that cannot be mined, pushed or looted. A boolean formation state switches
 * its rendering from the plain block model to the animated block-entity renderer. Each scheduled
 * tick on the block hands the expiry check to its block entity, which is also the side that
 * schedules those ticks.
 */
package com.quarevik.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

public final class DrakeIceBlock extends BaseEntityBlock {
   /**
    * simpleCodec rebuilds the block from its Properties alone. codec() returns this shared
    * instance.
    */
   public static final MapCodec<DrakeIceBlock> CODEC = simpleCodec(DrakeIceBlock::new);
   public static final BooleanProperty FORMATION = BooleanProperty.create("formation");

   public DrakeIceBlock(BlockBehaviour.Properties properties) {
      super(properties);
      // New ice starts with formation false, so it draws as the plain model until a caller sets
      // the property.
      this.registerDefaultState(this.stateDefinition.any().setValue(FORMATION, false));
   }

   public static BlockBehaviour.Properties defaultProperties() {
      return BlockBehaviour.Properties.of()
            .mapColor(MapColor.ICE)
            .strength(-1.0F, 3_600_000.0F)
            .sound(SoundType.GLASS)
            .friction(0.98F)
            .pushReaction(PushReaction.BLOCK)
            .noLootTable()
            .noOcclusion();
   }

   @Override
   protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
      builder.add(FORMATION);
   }

   @Override
   protected MapCodec<? extends BaseEntityBlock> codec() {
      return CODEC;
   }

   @Override
   protected RenderShape getRenderShape(BlockState state) {
      // ENTITYBLOCK_ANIMATED skips the static model and leaves drawing to the block entity
      // renderer. Without formation the ordinary model is used.
      return state.getValue(FORMATION) ? RenderShape.ENTITYBLOCK_ANIMATED : RenderShape.MODEL;
   }

   @Override
   public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
      return new DrakeIceBlockEntity(pos, state);
   }

   @Override
protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
      // The pattern check skips the tick if the block entity is missing or of another type.
      if (level.getBlockEntity(pos) instanceof DrakeIceBlockEntity ice) {
         ice.checkExpiry();
      }
   }
}
