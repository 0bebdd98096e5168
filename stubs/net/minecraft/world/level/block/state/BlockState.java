// Stand-in for Minecraft's BlockState: a block with its property values, one shared instance per combination.
package net.minecraft.world.level.block.state;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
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
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.SupportType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;


public class BlockState {
    /** How near a box edge must come to the face's edge to count as reaching it. */
    private static final double EDGE = 1.0E-7;
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        return BuiltInRegistries.BLOCK.wrapAsHolder(block).is(tag);
    }

    public boolean isAir() {
        return block == Blocks.AIR;
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        }
        return (T) value;
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> Optional<T> getOptionalValue(Property<T> property) {
        return Optional.ofNullable((T) values.get(property));
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        }
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        }
        if (values.get(property).equals(value)) {
            return this;
        }
        Map<Property<?>, Comparable<?>> changed = new HashMap<>(values);
        changed.put(property, value);
        return block.getStateDefinition().state(changed);
    }

    public FluidState getFluidState() {
        // Always empty here; the game asks the block, so water and waterlogged blocks have a
        // fluid.
        return FluidState.EMPTY;
    }

    public boolean canBeReplaced() {
        // Only air is replaceable here, while the game also lets blocks whose properties mark them
        // replaceable be placed over.
        return isAir();
    }

    public boolean canBeReplaced(BlockPlaceContext context) {
        return canBeReplaced();
    }

    public boolean canSurvive(LevelReader level, BlockPos pos) {
        return block.canSurvive(this, level, pos);
    }

    public BlockState rotate(Rotation rotation) {
        return block.rotate(this, rotation);
    }

    public boolean hasBlockEntity() {
        return block instanceof BaseEntityBlock;
    }

    public boolean isSolid() {
        // Every non-air block counts as solid here, where the game judges each block by its shape
        // and flags.
        return !isAir();
    }

    public boolean isSolidRender(BlockGetter level, BlockPos pos) {
        return block.properties.canOcclude && isCollisionShapeFullBlock(level, pos);
    }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        return getCollisionShape(level, pos).toAabbs().equals(Shapes.block().toAabbs());
    }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) {
        return block.properties.mapColor;
    }

    public SoundType getSoundType(LevelReader level, BlockPos pos, @Nullable Entity entity) {
        return block.properties.soundType;
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return block.getShape(this, level, pos, context);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return getCollisionShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return block.getCollisionShape(this, level, pos, context);
    }

    public RenderShape getRenderShape() {
        return block.getRenderShape(this);
    }

    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        return isFaceSturdy(level, pos, face, SupportType.FULL);
    }

    /** A face is sturdy where the block's collision shape covers the whole face. */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face, SupportType support) {
        // The support type is ignored: every call tests full coverage, as the game does only for
        // FULL, while its CENTER and RIGID need less of the face.
        Direction.Axis axis = face.getAxis();
        boolean positive = axis.choose(face.getStepX(), face.getStepY(), face.getStepZ()) > 0;
        List<AABB> touching = getCollisionShape(level, pos).toAabbs().stream()
                .filter(box -> positive ? high(box, axis) >= 1.0 - EDGE : low(box, axis) <= EDGE)
                .toList();
        return covers(touching, axis == Direction.Axis.X ? Direction.Axis.Y : Direction.Axis.X,
                axis == Direction.Axis.Z ? Direction.Axis.Y : Direction.Axis.Z);
    }

    /// Whether the boxes cover the unit square of the axes {@code u} and {@code v}: each strip between their edges
    /// along {@code u} is covered from 0 to 1 along {@code v}.
    private static boolean covers(List<AABB> boxes, Direction.Axis u, Direction.Axis v) {
        TreeSet<Double> edges = new TreeSet<>(List.of(0.0, 1.0));
        for (AABB box : boxes) {
            edges.add(Math.clamp(low(box, u), 0.0, 1.0));
            edges.add(Math.clamp(high(box, u), 0.0, 1.0));
        }
        double from = 0.0;
        for (double to : edges.tailSet(0.0, false)) {
            double middle = (from + to) / 2.0;
            double reached = 0.0;
            for (AABB box : boxes.stream().filter(box -> low(box, u) <= middle && high(box, u) >= middle)
                    .sorted(Comparator.comparingDouble(box -> low(box, v))).toList()) {
                if (low(box, v) > reached + EDGE) return false;
                reached = Math.max(reached, high(box, v));
            }
            if (reached < 1.0 - EDGE) return false;
            from = to;
        }
        return true;
    }

    private static double low(AABB box, Direction.Axis axis) {
        return axis.choose(box.minX, box.minY, box.minZ);
    }

    private static double high(AABB box, Direction.Axis axis) {
        return axis.choose(box.maxX, box.maxY, box.maxZ);
    }

    /** This block's shape beside a neighbour that changed: what it becomes (air where it cannot stay). */
    public BlockState updateShape(Direction direction, BlockState neighbor, LevelAccessor level, BlockPos pos,
            BlockPos neighborPos) {
        return block.updateShape(this, direction, neighbor, level, pos, neighborPos);
    }

    public List<ItemStack> getDrops(LootParams.Builder params) {
        return block.getDrops(this, params);
    }

    /** The block's destroy time: how hard it is to break; below 0, it cannot be broken. */
    public float getDestroySpeed(BlockGetter level, BlockPos pos) {
        return block.properties.destroyTime;
    }

    /**
     * How much of the block a player breaks each tick, as the game's, by hand (the mod has no digging tools): 1 / (30 x
     * its destroy time), so a block of destroy time 0 breaks at once and one below 0 never.
     */
    public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) {
        // Unlike the game, this ignores the player: no haste, fatigue, water or airborne slowdown,
        // and no divisor of 100 for blocks that need a tool, so stone by hand gives 1 / 1.5 / 30 ≈
        // 0.022 per tick instead of the game's ≈ 0.0067.
        float destroyTime = getDestroySpeed(level, pos);
        return destroyTime < 0.0F ? 0.0F : 1.0F / destroyTime / 30.0F;
    }

    public void onRemove(Level level, BlockPos pos, BlockState newState, boolean moved) {
        block.onRemove(this, level, pos, newState, moved);
    }

    public void tick(ServerLevel level, BlockPos pos, RandomSource random) {
        block.tick(this, level, pos, random);
    }

    /** A player's use of this block with {@code stack} in hand, as the host's right click makes it. */
    public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand,
            BlockHitResult hit) {
        return block.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    /** A player's use of this block when the item in hand passes it on. */
    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    @Override
    public String toString() {
        return block + (values.isEmpty() ? "" : values.toString());
    }
}
