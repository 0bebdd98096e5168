// Stand-in for Minecraft's WorldGenRegion: a chunk being decorated and its neighbours, as world generation sees them.
package net.minecraft.server.level;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A three-by-three square of chunks around a center chunk: chunk lookups and block writes are
 * limited to those chunks, while reads and world queries go straight to the server level.
 */
public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final ChunkPos center;

    /** The chunk {@code center} and the eight around it, reading and setting the blocks of {@code level}. */
    WorldGenRegion(ServerLevel level, ChunkPos center) {
        this.level = level;
        this.center = center;
    }

    private boolean holds(BlockPos pos) {
        return Math.abs((pos.getX() >> 4) - center.x) <= 1 && Math.abs((pos.getZ() >> 4) - center.z) <= 1;
    }

    @Override
    public ServerLevel getLevel() {
        return level;
    }

    @Override
    public boolean hasChunkAt(BlockPos pos) {
        return holds(pos);
    }

    @Override
    public boolean hasChunksAt(BlockPos from, BlockPos to) {
        return holds(from) && holds(to);
    }

    @Override
    public boolean ensureCanWrite(BlockPos pos) {
        return holds(pos);
    }

    @Override
    public ChunkAccess getChunk(BlockPos pos) {
        if (!holds(pos)) throw new IllegalStateException("Chunk of " + pos + " is outside the region of " + center);
        return level.chunk(new ChunkPos(pos));
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return ensureCanWrite(pos) && level.setBlock(pos, state, flags);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Block, fluid and block-entity reads reach the level at any position, unlike the game's
        // WorldGenRegion, which fails for a chunk outside its region.
        return level.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return level.getFluidState(pos);
    }

    @Nullable
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return level.getBlockEntity(pos);
    }

    @Override
    public BlockHitResult clip(ClipContext context) {
        return level.clip(context);
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return level.getHeight(type, x, z);
    }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        return level.getBiome(pos);
    }

    @Override
    public boolean canSeeSky(BlockPos pos) {
        return level.canSeeSky(pos);
    }

    @Override
    public int getRawBrightness(BlockPos pos, int skyDarkening) {
        return level.getRawBrightness(pos, skyDarkening);
    }

    @Override
    public WorldBorder getWorldBorder() {
        return level.getWorldBorder();
    }

    @Override
    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    @Override
    public Difficulty getDifficulty() {
        return level.getDifficulty();
    }

    @Override
    public int getMinBuildHeight() {
        return level.getMinBuildHeight();
    }

    @Override
    public int getMaxBuildHeight() {
        return level.getMaxBuildHeight();
    }
}
