// Stand-in for Minecraft's ChunkMap: every player of the level watches every chunk.
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    private final ServerLevel level;

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    public List<ServerPlayer> getPlayers(ChunkPos chunk, boolean onlyOnWatchDistanceEdge) {
        return onlyOnWatchDistanceEdge ? List.of() : level.players();
    }
}
