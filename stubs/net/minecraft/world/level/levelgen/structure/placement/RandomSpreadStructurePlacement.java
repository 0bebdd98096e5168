// Stand-in for Minecraft's RandomSpreadStructurePlacement: one structure chunk per square region of a spacing.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.ChunkPos;

public class RandomSpreadStructurePlacement extends StructurePlacement {
    private final int spacing;

    public RandomSpreadStructurePlacement(int spacing) {
        this.spacing = spacing;
    }

    public int spacing() {
        return spacing;
    }

    /** The stand-in spreads nothing at random: the region's own corner chunk. */
    public ChunkPos getPotentialStructureChunk(long seed, int regionX, int regionZ) {
        return new ChunkPos(Math.floorDiv(regionX, spacing) * spacing, Math.floorDiv(regionZ, spacing) * spacing);
    }
}
