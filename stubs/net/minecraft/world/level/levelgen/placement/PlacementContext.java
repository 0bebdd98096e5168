// Stand-in for Minecraft's PlacementContext: the level and generator a feature is being placed with.
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;

public class PlacementContext {
    private final WorldGenLevel level;

    public PlacementContext(WorldGenLevel level, ChunkGenerator generator) {
        this.level = level;
    }

    public int getHeight(Heightmap.Types heightmap, int x, int z) {
        return level.getHeight(heightmap, x, z);
    }

    public WorldGenLevel getLevel() {
        return level;
    }
}
