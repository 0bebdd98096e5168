/*
 * Defines a small egg block whose crack state runs from 0 to 3 and whose behaviour lives in its
 * block entity. On the server, the placing player's UUID is handed to that block entity, and each
 * server tick calls its tick(); the client gets no ticker at all. The block keeps a small
 * selection box but has no collision, lets neighbouring faces show through, and is destroyed
 * rather than pushed by pistons.
 */
package com.quarevik.block;

import com.quarevik.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A placed resonance egg. Its block entity counts the ticks it lies covered and hatches the chick;
 * {@link #CRACK} shows how far it has come, as {@link ResonanceEggBlockEntity#stage(int)} gives it.
 */
public final class ResonanceEggBlock extends BaseEntityBlock {

    /**
     * Returned by codec(); simpleCodec rebuilds the block from its Properties alone, so this block
     * must keep a constructor taking only Properties.
     */
    public static final MapCodec<ResonanceEggBlock> CODEC = simpleCodec(ResonanceEggBlock::new);

    /**
     * Four values, 0 to 3; the constructor makes 0 the default, so a freshly placed egg shows no
     * cracks.
     */
    public static final IntegerProperty CRACK = IntegerProperty.create("crack", 0, 3);

    /**
     * Block.box works in sixteenths of a block: x and z from 5 to 11 give a centred box 6/16 wide,
     * and y up to 8 makes it half a block tall.
     */
    private static final VoxelShape SHAPE = Block.box(5, 0, 5, 11, 8, 11);

    public ResonanceEggBlock(Properties properties) {
        super(properties);
        // setValue only works for properties registered in createBlockStateDefinition, so CRACK
        // must stay added there.
        registerDefaultState(stateDefinition.any().setValue(CRACK, 0));
    }

    /**
     * noOcclusion keeps the small model from hiding neighbouring faces, and PushReaction.DESTROY
     * breaks the egg when a piston pushes it.
     */
    public static Properties defaultProperties() {
        return Properties.of()
                .mapColor(MapColor.SAND)
                .strength(0.5F)
                .sound(SoundType.GLASS)
                .noOcclusion()
                .pushReaction(PushReaction.DESTROY);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(CRACK);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    /** The chick hatches where the egg lies: the shell is no obstacle. */
    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.empty();
    }

    /** The player who places the egg is the one the chick imprints on. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // Runs only on the server, only for a Player placer, and only once the block entity at pos
        // is the egg's. Any other placer, including null, leaves the owner unset.
        if (!level.isClientSide && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof ResonanceEggBlockEntity egg) {
            egg.setOwner(player.getUUID());
        }
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ResonanceEggBlockEntity(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets null and never ticks. createTickerHelper also yields null unless the
        // type asked for is the registered RESONANCE_EGG type.
        return level.isClientSide ? null
                : createTickerHelper(type, ModBlockEntities.RESONANCE_EGG.get(),
                        (world, tickPos, tickState, egg) -> egg.tick());
    }
}
