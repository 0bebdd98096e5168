// Stand-in for Minecraft's Level: blocks, block entities and entities kept in memory, ticked by the launcher.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;

public class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    private static final int DAY_LENGTH = 24000;
    /**
     * The build height is fixed at -64 to 320 for every dimension, while the game takes it from
     * each dimension type, so its nether spans 0 to 256.
     */
    private static final int MIN_Y = -64;
    private static final int MAX_Y = 320;
    /** Chunks, each way, that a player sees. */
    private static final int VIEW_DISTANCE = 8;

    public final boolean isClientSide;
    /**
     * Seeded with 0, so each run draws the same numbers, while the game's level random is seeded
     * differently on each run.
     */
    public final RandomSource random = RandomSource.create(0L);
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registries = new RegistryAccess() {
    };
    private final TickRateManager tickRateManager = new TickRateManager();
    private final DamageSources damageSources = new DamageSources();
    private final WorldBorder worldBorder = new WorldBorder();
    private final Holder<Biome> biome = Holder.direct(new Biome());
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private long gameTime;
    private long dayTime;

    public Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public RegistryAccess registryAccess() {
        return registries;
    }

    /**
     * Always null here, whereas the game's server level returns its server.
     */
    @Nullable
    public MinecraftServer getServer() {
        return null;
    }

    public RandomSource getRandom() {
        return random;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    public TickRateManager tickRateManager() {
        return tickRateManager;
    }

    @Override
    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    /**
     * Fixed at NORMAL, while the game reads the difficulty from the world's settings.
     */
    @Override
    public Difficulty getDifficulty() {
        return Difficulty.NORMAL;
    }

    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return new DifficultyInstance(getDifficulty());
    }

    // ---- time ------------------------------------------------------------------------

    /**
     * One game tick: time moves on, every entity still present ticks through {@code ticker}, passengers after their
     * vehicle (removed ones go), then the block entities with a ticker.
     */
    public void tick(Consumer<Entity> ticker) {
        gameTime++;
        dayTime++;
        for (Entity entity : List.copyOf(entities)) {
            if (!entity.isRemoved() && !entity.isPassenger()) {
                tickWithPassengers(ticker, entity);
            }
        }
        for (Entity entity : List.copyOf(entities)) {
            if (entity.isRemoved()) takeOut(entity);
        }
        for (BlockEntity blockEntity : List.copyOf(blockEntities.values())) {
            if (!blockEntity.isRemoved() && blockEntity.getBlockState().getBlock() instanceof BaseEntityBlock block) {
                tickBlockEntity(block, blockEntity);
            }
        }
    }

    /** A vehicle ticks, then each passenger rides: it ticks and its vehicle puts it in place, unless it got off. */
    private static void tickWithPassengers(Consumer<Entity> ticker, Entity entity) {
        ticker.accept(entity);
        for (Entity passenger : List.copyOf(entity.getPassengers())) {
            if (!passenger.isRemoved() && passenger.getVehicle() == entity) {
                tickWithPassengers(ticker, passenger);
                if (passenger.getVehicle() == entity) entity.positionRider(passenger);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(BaseEntityBlock block, T blockEntity) {
        BlockEntityTicker<T> blockTicker = block.getTicker(this, blockEntity.getBlockState(),
                (BlockEntityType<T>) blockEntity.getType());
        if (blockTicker != null) {
            blockTicker.tick(this, blockEntity.getBlockPos(), blockEntity.getBlockState(), blockEntity);
        }
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    /**
     * The game judges day by sky darkening and gives none to fixed-time dimensions; here only the
     * day time counts, so 12999 is day and 13000 (12000 + 1000) is night.
     */
    public boolean isDay() {
        return dayTime % DAY_LENGTH < DAY_LENGTH / 2 + 1000;
    }

    public boolean isNight() {
        return !isDay();
    }

    // ---- blocks ----------------------------------------------------------------------

    @Override
    public int getMinBuildHeight() {
        return MIN_Y;
    }

    @Override
    public int getMaxBuildHeight() {
        return MAX_Y;
    }

    public boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.getY() < MIN_Y || pos.getY() >= MAX_Y;
    }

    @Override
    public boolean hasChunkAt(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** Whether every chunk of the columns from {@code from} to {@code to} is loaded. */
    @Override
    public boolean hasChunksAt(BlockPos from, BlockPos to) {
        for (int x = from.getX() >> 4; x <= to.getX() >> 4; x++) {
            for (int z = from.getZ() >> 4; z <= to.getZ() >> 4; z++) {
                if (!hasChunk(x, z)) return false;
            }
        }
        return true;
    }

    /** A client holds the chunks its server sends: those in view of its players. */
    public boolean hasChunk(int x, int z) {
        return players().stream().anyMatch(player -> Math.abs(player.chunkPosition().x - x) <= VIEW_DISTANCE
                && Math.abs(player.chunkPosition().z - z) <= VIEW_DISTANCE);
    }

    @Override
    public ChunkAccess getChunk(BlockPos pos) {
        return new LevelChunk(blockEntitiesIn(new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4)));
    }

    /** The block entities whose position lies in {@code chunk}. */
    protected Map<BlockPos, BlockEntity> blockEntitiesIn(ChunkPos chunk) {
        Map<BlockPos, BlockEntity> found = new HashMap<>();
        blockEntities.forEach((pos, blockEntity) -> {
            if (pos.getX() >> 4 == chunk.x && pos.getZ() >> 4 == chunk.z) {
                found.put(pos, blockEntity);
            }
        });
        return found;
    }

    /**
     * One biome for every position and dimension, while the game looks the biome up by position.
     */
    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        return biome;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState stored = blocks.get(pos);
        return stored != null ? stored : generated(pos);
    }

    /** What the level's generator put at {@code pos} before anything was set there: air here. */
    protected BlockState generated(BlockPos pos) {
        return Blocks.AIR.defaultBlockState();
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /**
     * Unlike the game, a position outside the build height is still stored, the new state's
     * onPlace is never called, no neighbour gets neighborChanged and no flag but
     * UPDATE_KNOWN_SHAPE is read.
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockPos key = pos.immutable();
        BlockState old = getBlockState(key);
        if (old == state) {
            return false;
        }
        if (state == generated(key)) {
            blocks.remove(key);
        } else {
            blocks.put(key, state);
        }
        old.onRemove(this, key, state, false);
        if (old.getBlock() != state.getBlock()) {
            BlockEntity previous = blockEntities.remove(key);
            if (previous != null) {
                previous.setRemoved();
            }
            BlockEntity created = state.getBlock() instanceof BaseEntityBlock block
                    ? block.newBlockEntity(key, state) : null;
            if (created != null) {
                setBlockEntity(created);
            }
        } else {
            BlockEntity present = blockEntities.get(key);
            if (present != null) {
                present.setBlockState(state);
            }
        }
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0) updateNeighbourShapes(key, state, flags);
        return true;
    }

    /**
     * The game's neighbour shape updates: each neighbour's shape follows the block set beside it (updateShape); one
     * that turns to air is destroyed on the server, dropping its drops unless the flags suppress them.
     */
    private void updateNeighbourShapes(BlockPos pos, BlockState state, int flags) {
        for (Direction direction : Direction.values()) {
            BlockPos at = pos.relative(direction);
            BlockState neighbour = getBlockState(at);
            BlockState updated = neighbour.updateShape(direction.getOpposite(), state, this, at, pos);
            if (updated == neighbour || updated.isAir() && isClientSide) continue;
            if (updated.isAir()) {
                destroyBlock(at, (flags & Block.UPDATE_SUPPRESS_DROPS) == 0, flags);
            } else {
                setBlock(at, updated, flags);
            }
        }
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    /**
     * Always leaves air and ignores isMoving, while the game puts the fluid's own block back, so a
     * waterlogged block leaves water there.
     */
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return destroyBlock(pos, dropBlock, Block.UPDATE_ALL);
    }

    /** The game's destroy: the block's drops where asked, the block gone, and the block-destroy game event. */
    private boolean destroyBlock(BlockPos pos, boolean dropBlock, int flags) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (dropBlock) Block.dropResources(state, this, pos, getBlockEntity(pos));
        if (!setBlock(pos, Blocks.AIR.defaultBlockState(), flags)) return false;
        gameEvent(GameEvent.BLOCK_DESTROY, pos, GameEvent.Context.of(state));
        return true;
    }

    @Nullable
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        BlockEntity previous = blockEntities.put(blockEntity.getBlockPos(), blockEntity);
        if (previous != null && previous != blockEntity) {
            previous.setRemoved();
        }
        blockEntity.onLoad();
    }

    /** Takes the block entity at {@code pos} out, as its chunk drops it. */
    protected void dropBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        if (removed != null) {
            removed.setRemoved();
        }
    }

    /** The first block from the top of the column, plus one; the floor when the column is empty. */
    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        // The generated ground has no hollows (solid up to its surface, air above): its surface is found by halving.
        int ground = MIN_Y;
        // The heightmap type is never read, so every type gives the same height; the game keeps
        // separate maps, and leaves count for WORLD_SURFACE but not for MOTION_BLOCKING_NO_LEAVES.
        for (int above = MAX_Y; ground < above; ) {
            int middle = (ground + above) >> 1;
            if (generated(new BlockPos(x, middle, z)).isAir()) above = middle;
            else ground = middle + 1;
        }
        for (int y = MAX_Y - 1; y >= MIN_Y; y--) {
            BlockState stored = blocks.get(new BlockPos(x, y, z));
            if (stored != null ? !stored.isAir() : y < ground) {
                return y + 1;
            }
        }
        return MIN_Y;
    }

    @Override
    public boolean canSeeSky(BlockPos pos) {
        return getHeight(Heightmap.Types.WORLD_SURFACE, pos.getX(), pos.getZ()) <= pos.getY();
    }

    /** Full light under the open sky, dark under a roof. */
    @Override
    public int getRawBrightness(BlockPos pos, int skyDarkening) {
        // Block light from torches or lava is not counted, while the game takes the greater of
        // block light and sky light.
        return canSeeSky(pos) ? Math.max(0, 15 - skyDarkening) : 0;
    }

    /**
     * The nearest block hit along the context's segment, each block counted by its own shape: the stored ones,
     * and the generated ones in the cells the segment crosses.
     */
    @Override
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        if (Math.max(from.y, to.y) < MIN_Y || Math.min(from.y, to.y) >= MAX_Y) {
            // No block stands outside the build height.
            return BlockHitResult.miss(to, facing(from.subtract(to)), BlockPos.containing(to));
        }
        BlockHitResult best = null;
        double bestDistance = Double.MAX_VALUE;
        Map<BlockPos, BlockState> candidates = new HashMap<>();
        int steps = (int) Math.ceil(from.distanceTo(to) * 4) + 1;
        // A short segment looks at the stored blocks of the cells around it; a long one at every stored block.
        AABB around = new AABB(from, to).inflate(1.0);
        boolean small = (around.getXsize() + 1) * (around.getYsize() + 1) * (around.getZsize() + 1) <= blocks.size();
        if (small) {
            for (BlockPos cell : BlockPos.betweenClosed(BlockPos.containing(around.minX, around.minY, around.minZ),
                    BlockPos.containing(around.maxX, around.maxY, around.maxZ))) {
                if (blocks.containsKey(cell)) candidates.put(cell.immutable(), blocks.get(cell));
            }
        }
        for (int i = 0; i <= steps; i++) {
            BlockPos cell = BlockPos.containing(from.lerp(to, i / (double) steps));
            if (!blocks.containsKey(cell) && !generated(cell).isAir()) {
                candidates.put(cell, generated(cell));
            }
        }
        for (Map.Entry<BlockPos, BlockState> entry
                : (Iterable<Map.Entry<BlockPos, BlockState>>) () -> concat(small ? Map.of() : blocks, candidates)) {
            // Only block shapes are tested; fluids are never hit even when the context asks for
            // them, unlike the game's clip.
            VoxelShape shape = context.getBlockShape(entry.getValue(), this, entry.getKey());
            for (AABB box : shape.toAabbs()) {
                AABB placed = box.move(entry.getKey().getX(), entry.getKey().getY(), entry.getKey().getZ());
                Optional<Vec3> hit = placed.clip(from, to);
                if (hit.isPresent() && hit.get().distanceToSqr(from) < bestDistance) {
                    bestDistance = hit.get().distanceToSqr(from);
                    best = new BlockHitResult(hit.get(), face(placed, hit.get()), entry.getKey(), placed.contains(from));
                }
            }
        }
        if (best != null) {
            return best;
        }
        return BlockHitResult.miss(to, facing(from.subtract(to)), BlockPos.containing(to));
    }

    private static Direction facing(Vec3 d) {
        double ax = Math.abs(d.x);
        double ay = Math.abs(d.y);
        double az = Math.abs(d.z);
        if (ax >= ay && ax >= az) {
            return d.x > 0 ? Direction.EAST : Direction.WEST;
        }
        if (ay >= az) {
            return d.y > 0 ? Direction.UP : Direction.DOWN;
        }
        return d.z > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    private static Direction face(AABB box, Vec3 at) {
        double[] gaps = {at.x - box.minX, box.maxX - at.x, at.y - box.minY, box.maxY - at.y, at.z - box.minZ,
                box.maxZ - at.z};
        Direction[] faces = {Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP, Direction.NORTH,
                Direction.SOUTH};
        int best = 0;
        for (int i = 1; i < gaps.length; i++) {
            if (Math.abs(gaps[i]) < Math.abs(gaps[best])) {
                best = i;
            }
        }
        return faces[best];
    }

    /** Collision shapes of the blocks that touch {@code box}, stored or generated, placed in the world. */
    public List<VoxelShape> getBlockCollisions(@Nullable Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        CollisionContext context = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        Map<BlockPos, BlockState> candidates = new HashMap<>();
        long cells = (long) (Mth.floor(box.maxX) - Mth.floor(box.minX) + 1) * (Mth.floor(box.maxY) - Mth.floor(box.minY) + 1)
                * (Mth.floor(box.maxZ) - Mth.floor(box.minZ) + 1);
        // A small box looks at its own cells, stored or generated; a large one at every stored block.
        boolean small = cells <= blocks.size();
        for (BlockPos cell : BlockPos.betweenClosed(Mth.floor(box.minX), Math.max(MIN_Y, Mth.floor(box.minY)),
                Mth.floor(box.minZ), Mth.floor(box.maxX), Math.min(MAX_Y - 1, Mth.floor(box.maxY)), Mth.floor(box.maxZ))) {
            BlockState state = small ? getBlockState(cell) : blocks.containsKey(cell) ? null : generated(cell);
            if (state != null && !state.isAir()) {
                candidates.put(cell.immutable(), state);
            }
        }
        for (Map.Entry<BlockPos, BlockState> entry
                : (Iterable<Map.Entry<BlockPos, BlockState>>) () -> concat(small ? Map.of() : blocks, candidates)) {
            BlockPos pos = entry.getKey();
            VoxelShape shape = entry.getValue().getCollisionShape(this, pos, context)
                    .move(pos.getX(), pos.getY(), pos.getZ());
            if (shape.toAabbs().stream().anyMatch(box::intersects)) {
                shapes.add(shape);
            }
        }
        return shapes;
    }

    private static Iterator<Map.Entry<BlockPos, BlockState>> concat(Map<BlockPos, BlockState> stored,
            Map<BlockPos, BlockState> generated) {
        return Stream.concat(stored.entrySet().stream(), generated.entrySet().stream()).iterator();
    }

    public boolean noCollision(Entity entity) {
        return noCollision(entity, entity.getBoundingBox());
    }

    public boolean noCollision(AABB box) {
        return noCollision(null, box);
    }

    public boolean noCollision(@Nullable Entity entity, AABB box) {
        return getBlockCollisions(entity, box).isEmpty();
    }

    /** Entities are not solid in the stand-in. */
    public List<VoxelShape> getEntityCollisions(@Nullable Entity entity, AABB box) {
        // The game returns the shapes of entities that can be collided with, such as boats and
        // shulkers.
        return List.of();
    }

    public boolean isUnobstructed(Entity entity) {
        return getEntities(entity, entity.getBoundingBox()).isEmpty();
    }

    /**
     * Only stored blocks are checked, so a liquid the generated ground puts in the box is not
     * found, while the game checks every block in the box.
     */
    public boolean containsAnyLiquid(AABB box) {
        for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) {
            if (!entry.getValue().getFluidState().isEmpty() && new AABB(entry.getKey()).intersects(box)) {
                return true;
            }
        }
        return false;
    }

    // ---- entities --------------------------------------------------------------------

    public boolean addFreshEntity(Entity entity) {
        // No Forge join event is posted, so no listener can cancel the add, unlike the game's
        // server level.
        if (entities.contains(entity)) {
            return false;
        }
        entity.setLevel(this);
        entities.add(entity);
        return true;
    }

    /** A removed entity taken out of the level, as the game's does: Forge's leave event, then the entity hears it. */
    protected void takeOut(Entity entity) {
        if (!entities.remove(entity)) return;
        MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        entity.onRemovedFromWorld();
    }

    @Nullable
    public Entity getEntity(int id) {
        for (Entity entity : entities) {
            if (entity.getId() == id) {
                return entity;
            }
        }
        return null;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> true);
    }

    /** The searches find the parts of multipart entities too, as Forge's level does. */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : Stream.concat(entities.stream(), getPartEntities().stream()).toList()) {
            if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(box)) {
                T typed = type.cast(entity);
                if (filter.test(typed)) {
                    found.add(typed);
                }
            }
        }
        return found;
    }

    /** Forge's: the parts of the multipart entities in this level. */
    public Collection<PartEntity<?>> getPartEntities() {
        List<PartEntity<?>> parts = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity.isMultipartEntity() && !entity.isRemoved()) parts.addAll(List.of(entity.getParts()));
        }
        return parts;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box) {
        return getEntities(except, box, entity -> true);
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = getEntitiesOfClass(Entity.class, box, filter);
        found.remove(except);
        return found;
    }

    /** Every entity in the level, players included. */
    protected List<Entity> entities() {
        return entities;
    }

    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof Player player && !player.isRemoved()) {
                players.add(player);
            }
        }
        return players;
    }

    @Nullable
    public Player getPlayerByUUID(UUID id) {
        for (Player player : players()) {
            if (player.getUUID().equals(id)) {
                return player;
            }
        }
        return null;
    }

    @Nullable
    public Player getNearestPlayer(double x, double y, double z, double distance, Predicate<Entity> filter) {
        return players().stream()
                .filter(player -> distance < 0 || player.distanceToSqr(x, y, z) < distance * distance)
                .filter(filter)
                .min(Comparator.comparingDouble(player -> player.distanceToSqr(x, y, z)))
                .orElse(null);
    }

    /** The nearest player that {@code source} may target under {@code conditions}. */
    @Nullable
    public Player getNearestPlayer(TargetingConditions conditions, LivingEntity source, double x, double y,
            double z) {
        return getNearestPlayer(x, y, z, -1.0, player -> conditions.test(source, (Player) player));
    }

    // ---- what the host only shows or plays: nothing happens here but where a level says so ---------

    /** From the middle of the block. */
    public void playSound(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume,
            float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    /**
     * An empty body: no sound is played and none is sent, while the game's server level sends it
     * to the players nearby.
     */
    public void playSound(@Nullable Player except, double x, double y, double z, SoundEvent sound,
            SoundSource source, float volume, float pitch) {
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
            float pitch, boolean distanceDelay) {
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy,
            double dz) {
    }

    public void levelEvent(int type, BlockPos pos, int data) {
    }

    public void broadcastEntityEvent(Entity entity, byte event) {
    }

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
    }

    // ---- game events: the server level hands them to its listeners; a client level hears none -------------------

    public void gameEvent(Holder<GameEvent> event, Vec3 pos, GameEvent.Context context) {
    }

    /** From the middle of the block. */
    public void gameEvent(Holder<GameEvent> event, BlockPos pos, GameEvent.Context context) {
        gameEvent(event, Vec3.atCenterOf(pos), context);
    }
}
