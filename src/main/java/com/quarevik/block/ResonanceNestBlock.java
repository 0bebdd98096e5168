package com.quarevik.block;

import com.quarevik.block.ResonanceNestSlots.Egg;
import com.quarevik.entity.ResonanceBirdEntity;
import com.quarevik.item.ResonanceEggItem;
import com.quarevik.registry.ModBlockEntities;
import com.quarevik.registry.ModBlocks;
import com.quarevik.registry.ModItems;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A multi-block nest. Only the centre block (the heart) carries the egg data and
 * the block entity; every other part just points back to it.
 */
public final class ResonanceNestBlock extends BaseEntityBlock {

    public static final MapCodec<ResonanceNestBlock> CODEC = simpleCodec(ResonanceNestBlock::new);

    /** Which cell of the nest this block is. */
    public static final EnumProperty<NestPart> PART = EnumProperty.create("part", NestPart.class);

    /** What is in each slot of the heart. */
    public static final EnumProperty<Egg> EGG_0 = EnumProperty.create("egg_0", Egg.class);
    public static final EnumProperty<Egg> EGG_1 = EnumProperty.create("egg_1", Egg.class);
    public static final EnumProperty<Egg> EGG_2 = EnumProperty.create("egg_2", Egg.class);

    public static final List<EnumProperty<Egg>> SLOTS = List.of(EGG_0, EGG_1, EGG_2);

    public ResonanceNestBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(PART, NestPart.CENTER)
                .setValue(EGG_0, Egg.NONE)
                .setValue(EGG_1, Egg.NONE)
                .setValue(EGG_2, Egg.NONE));
    }

    public static Properties defaultProperties() {
        return Properties.of()
                .mapColor(MapColor.WOOD)
                .strength(0.6F)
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
        builder.add(PART, EGG_0, EGG_1, EGG_2);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return ResonanceNestShape.outline(state.getValue(PART));
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Any entity other than a bird gets the shape without the rim; birds and
        // non-entity contexts get it with the rim.
        boolean rim = context instanceof EntityCollisionContext entity
                && entity.getEntity() != null
                && !(entity.getEntity() instanceof ResonanceBirdEntity);
        return ResonanceNestShape.collision(state.getValue(PART), !rim);
    }

    // ---- structure ---------------------------------------------------------------

    public static boolean isHeart(BlockState state) {
        return state.getBlock() instanceof ResonanceNestBlock && state.getValue(PART) == NestPart.CENTER;
    }

    /** The block that carries the eggs for any part of the nest. */
    public static BlockPos heart(BlockState state, BlockPos pos) {
        return state.getValue(PART).heartFrom(pos);
    }

    /** The heart's three slots, in order. */
    public static Egg[] eggs(BlockState heart) {
        return new Egg[] {
                heart.getValue(EGG_0),
                heart.getValue(EGG_1),
                heart.getValue(EGG_2) };
    }

    /** A heart carrying exactly {@code eggs}, in slot order; missing slots are empty. */
    public static BlockState withEggs(BlockState heart, Egg... eggs) {
        BlockState state = heart;
        for (int i = 0; i < SLOTS.size(); i++) {
            state = state.setValue(SLOTS.get(i), i < eggs.length ? eggs[i] : Egg.NONE);
        }
        return state;
    }

    /**
     * Whether a whole nest fits with its heart at {@code heartPos} — every cell
     * loaded, inside the world border, replaceable, dry, and resting on a sturdy
     * face.
     */
    public static boolean fits(LevelReader level, BlockPos heartPos, @Nullable BlockPlaceContext context) {
        for (NestPart part : NestPart.values()) {
            BlockPos pos = part.from(heartPos);
            if (!level.hasChunkAt(pos) || !level.getWorldBorder().isWithinBounds(pos)) {
                return false;
            }
            BlockState existing = level.getBlockState(pos);
            boolean free = context != null ? existing.canBeReplaced(context) : existing.canBeReplaced();
            if (!free || !level.getFluidState(pos).isEmpty()) {
                return false;
            }
            // Every cell needs solid ground under it.
            if (!level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Places a whole nest with its heart at {@code heartPos}. The heart carries
     * the eggs; every other cell is bare.
     */
    public static void place(LevelAccessor level, BlockPos heartPos, int flags, Egg... eggs) {
        BlockState base = withEggs(ModBlocks.RESONANCE_NEST.get().defaultBlockState(), eggs);
        level.setBlock(heartPos, base, flags);

        // Parts carry no eggs; only the heart holds the contents.
        BlockState tile = base.setValue(EGG_0, Egg.NONE).setValue(EGG_1, Egg.NONE).setValue(EGG_2, Egg.NONE);
        for (NestPart part : NestPart.values()) {
            if (part != NestPart.CENTER) {
                level.setBlock(part.from(heartPos), tile.setValue(PART, part), flags);
            }
        }
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return fits(context.getLevel(), context.getClickedPos(), context) ? defaultBlockState() : null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // The block item only places the centre; fill in the other parts here.
        if (level.isClientSide) {
            return;
        }
        for (NestPart part : NestPart.values()) {
            if (part != NestPart.CENTER) {
                level.setBlock(part.from(pos), state.setValue(PART, part), Block.UPDATE_ALL);
            }
        }
        if (placer instanceof Player player && level.getBlockEntity(pos) instanceof ResonanceNestBlockEntity nest) {
            nest.setOwner(player.getUUID());
        }
    }

    /**
     * A cell whose expected horizontal neighbour is no longer the matching part of
     * this nest turns to air, so breaking any cell takes the whole nest down.
     */
    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level,
            BlockPos pos, BlockPos neighborPos) {
        if (direction.getAxis().isHorizontal()) {
            NestPart part = state.getValue(PART);
            NestPart expected = NestPart.at(part.dx + direction.getStepX(), part.dz + direction.getStepZ());
            if (expected != null && (!neighbor.is(this) || neighbor.getValue(PART) != expected)) {
                return Blocks.AIR.defaultBlockState();
            }
        }
        return state;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // In creative, remove the heart without drops when another part is broken.
        if (!level.isClientSide && player.isCreative()) {
            BlockPos heart = heart(state, pos);
            if (!heart.equals(pos) && isHeart(level.getBlockState(heart))) {
                level.setBlock(heart, Blocks.AIR.defaultBlockState(), Block.UPDATE_SUPPRESS_DROPS | Block.UPDATE_ALL);
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    // ---- drops -------------------------------------------------------------------

    /**
     * The loot table drops the straw; the heart also drops each egg that counts
     * toward the nest's weight.
     */
    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        List<ItemStack> drops = new ArrayList<>(super.getDrops(state, params));
        if (state.getValue(PART) == NestPart.CENTER) {
            for (Egg egg : eggs(state)) {
                if (egg.weighted()) {
                    drops.add(eggStack(egg, params.getLevel().getGameTime()));
                }
            }
        }
        return drops;
    }

    // ---- destruction -------------------------------------------------------------

    @Override
    protected void onRemove(BlockState old, Level level, BlockPos pos, BlockState nextState, boolean moved) {
        if (level instanceof ServerLevel && old.getValue(PART) == NestPart.CENTER && !isHeart(nextState)) {
            // Egg changes replace the heart with another heart; only report the
            // weight when the heart itself is gone.
            if (level.getBlockEntity(pos) instanceof ResonanceNestBlockEntity nest) {
                nest.removed(ResonanceNestSlots.weight(eggs(old)));
            }
        }
        super.onRemove(old, level, pos, nextState, moved);
    }

    // ---- interaction -------------------------------------------------------------

    /**
     * Using a decoy egg on the nest swaps it into a slot and gives the player an
     * egg in return. Nearby birds are told about the swap.
     */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        if (!stack.is(ModItems.DECOY_EGG.get())) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        BlockPos heartPos = heart(state, pos);
        BlockState heart = level.getBlockState(heartPos);
        if (!isHeart(heart)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }

        Egg[] eggs = eggs(heart);
        int slot = ResonanceNestSlots.swapSlot(eggs);
        if (slot < 0) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (level.isClientSide) {
            return ItemInteractionResult.SUCCESS;
        }

        eggs[slot] = Egg.DECOY;
        level.setBlock(heartPos, withEggs(heart, eggs), Block.UPDATE_ALL);
        weighed(level, heartPos);

        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }
        give(player, ResonanceEggItem.taken(level.getGameTime()));

        // Birds close to the nest notice the swap.
        Vec3 at = Vec3.atCenterOf(heartPos);
        for (ResonanceBirdEntity bird
                : level.getEntitiesOfClass(ResonanceBirdEntity.class, new AABB(heartPos).inflate(3.0))) {
            bird.noticeQuietNestSwap(player, at);
        }
        rustle(level, heartPos);
        return ItemInteractionResult.CONSUME;
    }

    /**
     * Using the nest with an empty main hand takes an egg out of it.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // Only an empty main hand takes an egg.
        if (!player.getMainHandItem().isEmpty()) {
            return InteractionResult.PASS;
        }
        BlockPos heartPos = heart(state, pos);
        BlockState heart = level.getBlockState(heartPos);
        if (!isHeart(heart)) {
            return InteractionResult.PASS;
        }

        Egg[] eggs = eggs(heart);
        int slot = ResonanceNestSlots.takeSlot(eggs);
        if (slot < 0) {
            return InteractionResult.PASS;
        }
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }

        ItemStack taken = eggStack(eggs[slot], level.getGameTime());
        eggs[slot] = Egg.NONE;
        level.setBlock(heartPos, withEggs(heart, eggs), Block.UPDATE_ALL);
        weighed(level, heartPos);
        give(player, taken);
        rustle(level, heartPos);
        return InteractionResult.CONSUME;
    }

    private static void weighed(Level level, BlockPos heartPos) {
        if (level.getBlockEntity(heartPos) instanceof ResonanceNestBlockEntity nest) {
            nest.refreshWeight();
        }
    }

    private static void give(Player player, ItemStack stack) {
        if (!player.addItem(stack)) {
            player.drop(stack, false);
        }
    }

    private static void rustle(Level level, BlockPos pos) {
        level.playSound(null, pos, SoundEvents.GRASS_STEP, SoundSource.BLOCKS, 0.35F, 0.8F);
    }

    private static ItemStack eggStack(Egg egg, long gameTime) {
        return switch (egg) {
            case NONE -> ItemStack.EMPTY;
            case ALIVE -> ResonanceEggItem.taken(gameTime);
            case DECOY -> new ItemStack(ModItems.DECOY_EGG.get());
        };
    }

    // ---- block entity ------------------------------------------------------------

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the heart has a block entity; the other parts have none.
        return state.getValue(PART) == NestPart.CENTER ? new ResonanceNestBlockEntity(pos, state) : null;
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return !level.isClientSide && state.getValue(PART) == NestPart.CENTER
                ? createTickerHelper(type, ModBlockEntities.RESONANCE_NEST.get(),
                        (world, tickPos, tickState, nest) -> nest.tick())
                : null;
    }
}
