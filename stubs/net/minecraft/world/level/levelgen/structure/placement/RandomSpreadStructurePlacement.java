// Stand-in for Minecraft's RandomSpreadStructurePlacement: one structure chunk per square region of a spacing.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;

public class RandomSpreadStructurePlacement extends StructurePlacement {
    private final int spacing;
    private final int separation;
    private final int salt;

    public RandomSpreadStructurePlacement(int spacing, int separation, int salt) {
        this.spacing = spacing;
        this.separation = separation;
        this.salt = salt;
    }

    public int spacing() {
        return spacing;
    }

    /**
     * The chunk of the region (of {@code spacing} chunks a side) that holds chunk ({@code chunkX}, {@code chunkZ}):
     * the region's corner moved by a draw in [0, spacing - separation) on each axis, fixed by seed, region and salt.
     */
    public ChunkPos getPotentialStructureChunk(long seed, int chunkX, int chunkZ) {
        int regionX = Math.floorDiv(chunkX, spacing);
        int regionZ = Math.floorDiv(chunkZ, spacing);
        // Seeded unlike Minecraft, so one seed picks other chunks than the game.
        RandomSource random = RandomSource.create(
                seed ^ salt ^ regionX * 0x2545F4914F6CDD1DL ^ regionZ * 0x9E3779B97F4A7C15L);
        int room = spacing - separation;
        return new ChunkPos(regionX * spacing + random.nextInt(room), regionZ * spacing + random.nextInt(room));
    }
}
