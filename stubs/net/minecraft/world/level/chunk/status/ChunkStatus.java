// Stand-in for Minecraft's ChunkStatus: only the generation steps this mod names.
package net.minecraft.world.level.chunk.status;

public final class ChunkStatus {
    public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus();

    private ChunkStatus() {
    }
}
