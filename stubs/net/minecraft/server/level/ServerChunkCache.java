// Stand-in for Minecraft's ServerChunkCache: every chunk of the in-memory level counts as loaded; entity tracking
// is its chunk map's.
package net.minecraft.server.level;

import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache {
    public final ChunkMap chunkMap;
    private final ChunkGenerator generator;
    private final RandomState randomState = new RandomState();

    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator) {
        this.level = level;
        this.generator = generator;
        this.chunkMap = new ChunkMap(level);
    }

    public LevelChunk getChunkNow(int x, int z) {
        return (LevelChunk) level.getChunk(new BlockPos(x << 4, 0, z << 4));
    }

    public void tick(BooleanSupplier hasTimeLeft, boolean tickChunks) {
        chunkMap.tick();
    }

    public void addEntity(Entity entity) {
        chunkMap.addEntity(entity);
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
}
