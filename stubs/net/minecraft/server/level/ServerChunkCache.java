// Stand-in for Minecraft's ServerChunkCache: the chunks its level holds at full status; its chunk map tracks entities.
package net.minecraft.server.level;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache {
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
        chunkMap.tick();
        for (BlockPos pos : changed) {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            BlockUpdate update = new BlockUpdate(level.dimension(), pos, level.getBlockState(pos),
                    blockEntity == null ? null : blockEntity.getUpdatePacket());
            level.players().forEach(player -> player.connection.send(update));
        }
        changed.clear();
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
