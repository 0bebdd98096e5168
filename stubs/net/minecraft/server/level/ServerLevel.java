// Stand-in for Minecraft's ServerLevel: the in-memory Level of the server, with saved data and scheduled block ticks.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level implements WorldGenLevel {
    private static final int GROUND = 64;

    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    private final StructureTemplateManager structureTemplates = new StructureTemplateManager();
    private final PoiManager poiManager = new PoiManager();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public StructureTemplateManager getStructureManager() {
        return structureTemplates;
    }

    public ChunkAccess getChunk(int x, int z, ChunkStatus status) {
        return getChunk(new BlockPos(x << 4, 0, z << 4));
    }

    public PoiManager getPoiManager() {
        return poiManager;
    }

    public long getSeed() {
        return 0L;
    }

    /** The level's own tick, then the entity tracking, then the block ticks that fall due. */
    @Override
    public void tick(Consumer<Entity> ticker) {
        super.tick(ticker);
        chunkSource.tick(() -> true, true);
        List<ScheduledTick> due = new ArrayList<>();
        for (Iterator<ScheduledTick> it = scheduledTicks.iterator(); it.hasNext(); ) {
            ScheduledTick scheduled = it.next();
            if (scheduled.dueAt() <= getGameTime()) {
                due.add(scheduled);
                it.remove();
            }
        }
        for (ScheduledTick scheduled : due) {
            BlockState state = getBlockState(scheduled.pos());
            if (state.getBlock() == scheduled.block()) {
                state.tick(this, scheduled.pos(), random);
            }
        }
    }

    /** The flat world's ground under y = 64, as the host's flat generator lays it: grass over dirt over stone. */
    @Override
    protected BlockState generated(BlockPos pos) {
        int y = pos.getY();
        Block block = y >= GROUND || y < getMinBuildHeight() ? Blocks.AIR
                : y == GROUND - 1 ? Blocks.GRASS_BLOCK : y >= GROUND - 4 ? Blocks.DIRT : Blocks.STONE;
        return block.defaultBlockState();
    }

    public void scheduleTick(BlockPos pos, Block block, int delay) {
        scheduledTicks.add(new ScheduledTick(pos.immutable(), block, getGameTime() + delay));
    }

    private record ScheduledTick(BlockPos pos, Block block, long dueAt) {
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entities()) {
            if (entity instanceof ServerPlayer player && !player.isRemoved()) {
                players.add(player);
            }
        }
        return players;
    }

    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> filter) {
        List<ServerPlayer> found = new ArrayList<>();
        for (ServerPlayer player : players()) {
            if (filter.test(player)) {
                found.add(player);
            }
        }
        return found;
    }

    /** Forge's join event first (a cancel keeps the entity out), then the entity is told it was added. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.EntityJoinLevelEvent(entity, this, false))) return false;
        if (!super.addFreshEntity(entity)) return false;
        entity.onAddedToWorld();
        chunkSource.addEntity(entity);
        return true;
    }

    @Nullable
    public Entity getEntity(UUID id) {
        for (Entity entity : entities()) {
            if (entity.getUUID().equals(id)) {
                return entity;
            }
        }
        return null;
    }

    public boolean areEntitiesLoaded(long chunk) {
        return true;
    }

    public boolean isPositionEntityTicking(BlockPos pos) {
        return true;
    }

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        return 0;
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean force,
            double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return false;
    }
}
