// Stand-in for Minecraft's ServerChunkCache: the chunks its level holds at full status; its chunk map tracks entities;
// its tick spawns mobs naturally.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache {
    /** Chunks, each way from a player, that natural spawning looks at. */
    private static final int SPAWN_CHUNKS = 8;

    public final ChunkMap chunkMap;
    private final ChunkGenerator generator;
    private final RandomState randomState = new RandomState();

    private final ServerLevel level;
    /// The places whose block changed since the last tick.
    private final Set<BlockPos> changed = new LinkedHashSet<>();

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator) {
        this.level = level;
        this.generator = generator;
        this.chunkMap = new ChunkMap(level);
    }

    /** The chunk when it is loaded; null for one not loaded, which this does not load. */
    @Nullable
    public LevelChunk getChunkNow(int x, int z) {
        return level.loadedChunk(x, z);
    }

    /// The entity tracking, then each changed block (with its block entity's data) to the players of the level.
    public void tick(BooleanSupplier hasTimeLeft, boolean tickChunks) {
        if (tickChunks) tickChunks();
        chunkMap.tick();
        for (BlockPos pos : changed) {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            BlockUpdate update = new BlockUpdate(level.dimension(), pos, level.getBlockState(pos),
                    blockEntity == null ? null : blockEntity.getUpdatePacket());
            level.players().forEach(player -> player.connection.send(update));
        }
        changed.clear();
    }

    /**
     * The game's natural spawning, each tick. The chunks it may spawn in are those whose middle lies within 128 blocks
     * of a player (all loaded: the launcher holds every chunk within 8 of a player); each category tried (monsters each
     * tick but in peaceful, the persistent creatures every 400 ticks; a category no biome of the generator lists spawns
     * nothing) under its cap, its per-chunk cap times their count over 17 x 17 with the level's mobs that may despawn
     * counted, gets one random spot in each loaded one: a column of the chunk, at a height from the bottom to its
     * surface.
     */
    private void tickChunks() {
        boolean persistent = level.getGameTime() % 400 == 0;
        List<MobCategory> categories = new ArrayList<>();
        for (MobCategory category : MobCategory.values()) {
            if (category.isPersistent() && !persistent
                    || !category.isFriendly() && level.getDifficulty() == Difficulty.PEACEFUL) continue;
            if (generator.getBiomeSource().possibleBiomes().stream()
                    .anyMatch(biome -> !biome.value().getMobSettings().getMobs(category).isEmpty())) {
                categories.add(category);
            }
        }
        if (categories.isEmpty()) return;
        List<ServerPlayer> players = level.players();
        List<ChunkPos> spawnable = new ArrayList<>();
        for (int i = 0; i < players.size(); i++) {
            ChunkPos at = players.get(i).chunkPosition();
            for (int x = at.x - SPAWN_CHUNKS; x <= at.x + SPAWN_CHUNKS; x++) {
                for (int z = at.z - SPAWN_CHUNKS; z <= at.z + SPAWN_CHUNKS; z++) {
                    // Each chunk once, for the first player it lies near.
                    ChunkPos pos = new ChunkPos(x, z);
                    int first = 0;
                    while (!nearSpawning(pos, players.get(first)) && first < i) first++;
                    if (first == i && nearSpawning(pos, players.get(i))) spawnable.add(pos);
                }
            }
        }
        if (spawnable.isEmpty()) return;
        Map<MobCategory, Integer> counts = new EnumMap<>(MobCategory.class);
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof Mob mob && !mob.isPersistenceRequired()) {
                counts.merge(mob.getType().getCategory(), 1, Integer::sum);
            }
        }
        for (MobCategory category : categories) {
            int cap = category.getMaxInstancesPerChunk() * spawnable.size() / (17 * 17);
            for (ChunkPos pos : spawnable) {
                if (counts.getOrDefault(category, 0) >= cap) break;
                BlockPos middle = new BlockPos(pos.getMiddleBlockX(), 0, pos.getMiddleBlockZ());
                // The stand-in's biomes fill whole columns: a chunk whose biome lists none of the category spawns none.
                if (level.getBiome(middle).value().getMobSettings().getMobs(category).isEmpty()) continue;
                LevelChunk chunk = level.loadedChunk(pos.x, pos.z);
                if (chunk == null) continue;
                int x = pos.getMinBlockX() + level.random.nextInt(16);
                int z = pos.getMinBlockZ() + level.random.nextInt(16);
                int bottom = level.getMinBuildHeight();
                int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
                int y = bottom + level.random.nextInt(top + 1 - bottom);
                NaturalSpawner.spawnCategoryForPosition(category, level, chunk, new BlockPos(x, y, z),
                        (type, at, in) -> counts.getOrDefault(category, 0) < cap,
                        (mob, in) -> counts.merge(category, 1, Integer::sum));
            }
        }
    }

    /** Whether the chunk's middle lies within 128 blocks of the player, across. */
    private static boolean nearSpawning(ChunkPos pos, ServerPlayer player) {
        double dx = pos.getMiddleBlockX() + 0.5 - player.getX();
        double dz = pos.getMiddleBlockZ() + 0.5 - player.getZ();
        return dx * dx + dz * dz < 128.0 * 128.0;
    }

    public void blockChanged(BlockPos pos) {
        changed.add(pos.immutable());
    }

    public void addEntity(Entity entity) {
        chunkMap.addEntity(entity);
    }

    public void removeEntity(Entity entity) {
        chunkMap.removeEntity(entity);
    }

    /// To the players that see the entity, and to the entity itself when it is a player.
    public void broadcastAndSend(Entity entity, Packet<?> packet) {
        chunkMap.broadcastAndSend(entity, packet);
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public RandomState randomState() {
        return randomState;
    }

    /// The game's block update packet: the client's level of that dimension gets the block, then its data.
    private record BlockUpdate(ResourceKey<Level> dimension, BlockPos pos, BlockState state,
            @Nullable Packet<ClientGamePacketListener> data) implements Packet<ClientGamePacketListener> {
        @Override
        public void handle(ClientGamePacketListener listener) {
            var client = Minecraft.getInstance().level;
            if (client == null || client.dimension() != dimension) return;
            BlockState old = client.getBlockState(pos);
            client.setBlock(pos, state, 19);
            client.sendBlockUpdated(pos, old, state, 3);
            if (data != null) data.handle(listener);
        }
    }
}
