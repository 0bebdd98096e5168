// Stand-in for Minecraft's ServerChunkCache: the chunks its level holds at full status; its chunk map tracks entities.
package net.minecraft.server.level;

import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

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

    /** The chunk when it is loaded; null for one not loaded, which this does not load. */
    @Nullable
    public LevelChunk getChunkNow(int x, int z) {
        return level.loadedChunk(x, z);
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
