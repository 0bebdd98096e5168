// Stand-in for Minecraft's ServerChunkCache: every chunk of the in-memory level counts as loaded.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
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

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public RandomState randomState() {
        return randomState;
    }
}
