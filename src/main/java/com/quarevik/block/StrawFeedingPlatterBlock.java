/*
 * Defines a floor platter that turns its front toward the placer and keeps an owner, a pantry and
 * a trial binding in its block entity. A server player who places it becomes the owner, and the
 * platter is then passed to OfferingTrial.placed. When the owner uses accepted food on it, the
 * food goes to OfferingTrial.deposit if the platter is bound; otherwise one item is stored in the
 * pantry. Real removal drops the pantry contents and reports the site to OfferingTrial, and server
 * ticks go to OfferingTrial.tickPlatter.
 */
package com.quarevik.block;

import com.quarevik.item.DunereaverFoodItems;
import com.quarevik.pack.OfferingTrial;
import com.quarevik.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The straw feeding platter. Placed by a player, it becomes theirs and may become the site of their
 * offering trial; bound to a trial it takes the offered food, otherwise it is a pantry their tamed pack
 * eats from. Breaking it drops the pantry and releases the trial site.
 */
public final class StrawFeedingPlatterBlock extends BaseEntityBlock {

    /**
     * Returned by codec(); simpleCodec needs the Properties-only constructor.
     */
    public static final MapCodec<StrawFeedingPlatterBlock> CODEC = simpleCodec(StrawFeedingPlatterBlock::new);

    /**
     * Reuses the vanilla horizontal facing property, so only the four horizontal directions are
     * valid values.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    /**
     * In sixteenths: a 14-by-14 slab inset one pixel on each side and 2/16 (one eighth of a block)
     * tall.
     */
    private static final VoxelShape SHAPE = Block.box(1, 0, 1, 15, 2, 15);

    public StrawFeedingPlatterBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    /**
     * ignitedByLava lets nearby lava set the platter on fire; DESTROY breaks it when a piston
     * pushes it.
     */
    public static Properties defaultProperties() {
        return Properties.of()
                .mapColor(MapColor.WOOD)
                .strength(0.5F)
                .sound(SoundType.GRASS)
                .noOcclusion()
                .pushReaction(PushReaction.DESTROY)
                .ignitedByLava();
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Opposite of the direction the placer faces, so the front turns toward them: a player
        // looking north gets FACING south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    /** It needs a sturdy floor. */
    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Only the block directly below is checked, and it must have a sturdy upward face.
        return level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // The ServerPlayer test also limits this to the server. The owner is set first, so
        // OfferingTrial.placed already receives an owned platter.
        if (placer instanceof ServerPlayer player
                && level.getBlockEntity(pos) instanceof StrawFeedingPlatterBlockEntity platter) {
            platter.setOwner(player.getUUID());
            OfferingTrial.placed(player, platter);
        }
    }

    /** Food in the owner's hand goes to the trial's offering when bound, else into the pantry. */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // Three gates: the item is accepted food, the block entity is a platter, and the user is
        // its owner. If no owner has been stored, equals with null is false, so nobody passes. A
        // failed gate falls through to default handling and nothing is taken.
        if (!DunereaverFoodItems.accepts(stack)
                || !(level.getBlockEntity(pos) instanceof StrawFeedingPlatterBlockEntity platter)
                || !player.getUUID().equals(platter.ownerId())) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // The client reports success so the hand swings; the stack is not touched here, and the
        // server makes the actual change.
        if (!(player instanceof ServerPlayer server)) {
            return ItemInteractionResult.SUCCESS;
        }
        // A bound platter never takes pantry food. Only a PASS from deposit falls through; every
        // other result counts as consumed.
        if (platter.bound()) {
            return OfferingTrial.deposit(platter, server, hand) == InteractionResult.PASS
                    ? ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION : ItemInteractionResult.CONSUME;
        }
        // If store refuses, the held stack is left as it was and the use passes on.
        if (!platter.store(stack)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // Creative players keep their food; anyone else loses exactly one item per use, however
        // large the stack.
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }
        return ItemInteractionResult.CONSUME;
    }

    @Override
    protected void onRemove(BlockState old, Level level, BlockPos pos, BlockState nextState, boolean moved) {
        // The nextState.is(this) check skips changes that keep this block, such as a new FACING
        // value, so the pantry drops only when the platter is really replaced. This runs on the
        // server only.
        if (level instanceof ServerLevel server && !nextState.is(this)
                && level.getBlockEntity(pos) instanceof StrawFeedingPlatterBlockEntity platter) {
            // Each drained stack is spawned as an item entity at the platter's position.
            for (ItemStack food : platter.drainPantry()) {
                popResource(level, pos, food);
            }
            // Called after the pantry has been emptied, while the block entity is still readable.
            OfferingTrial.siteRemoved(server, platter);
        }
        // The base onRemove removes the block entity, so the reads above must come before this
        // call.
        super.onRemove(old, level, pos, nextState, moved);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new StrawFeedingPlatterBlockEntity(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server ticks; the client gets null.
        return level.isClientSide ? null
                : createTickerHelper(type, ModBlockEntities.STRAW_FEEDING_PLATTER.get(),
                        (world, tickPos, tickState, platter) -> OfferingTrial.tickPlatter(platter));
    }
}
