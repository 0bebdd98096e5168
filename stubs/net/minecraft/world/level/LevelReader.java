// Stand-in for Minecraft's LevelReader: only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Extends only BlockGetter here; the game's reader also extends light, tint and collision getters.
 */
public interface LevelReader extends BlockGetter {
    boolean hasChunkAt(BlockPos pos);

    boolean hasChunksAt(BlockPos from, BlockPos to);

    ChunkAccess getChunk(BlockPos pos);

    WorldBorder getWorldBorder();

    RegistryAccess registryAccess();

    int getHeight(Heightmap.Types type, int x, int z);

    Holder<Biome> getBiome(BlockPos pos);

    boolean canSeeSky(BlockPos pos);

    int getRawBrightness(BlockPos pos, int skyDarkening);
}
