// Stand-in for Minecraft's StructureStart: a generated structure and its pieces.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class StructureStart {
    @Nullable
    private final Structure structure;
    private final List<StructurePiece> pieces;

    public StructureStart(@Nullable Structure structure, List<StructurePiece> pieces) {
        this.structure = structure;
        this.pieces = List.copyOf(pieces);
    }

    public boolean isValid() {
        return structure != null && !pieces.isEmpty();
    }

    public List<StructurePiece> getPieces() {
        return pieces;
    }

    /** The box around every piece. */
    public BoundingBox getBoundingBox() {
        BoundingBox box = pieces.getFirst().getBoundingBox();
        for (StructurePiece piece : pieces) {
            BoundingBox next = piece.getBoundingBox();
            box = new BoundingBox(Math.min(box.minX(), next.minX()), Math.min(box.minY(), next.minY()),
                    Math.min(box.minZ(), next.minZ()), Math.max(box.maxX(), next.maxX()),
                    Math.max(box.maxY(), next.maxY()), Math.max(box.maxZ(), next.maxZ()));
        }
        return box;
    }

    /** Places the part of each piece that falls in {@code box}, the blocks of one chunk. */
    public void placeInChunk(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            RandomSource random, BoundingBox box, ChunkPos chunk) {
        // With no pieces, getBoundingBox throws here, while Minecraft's placeInChunk then does
        // nothing.
        BoundingBox all = getBoundingBox();
        // The pivot is taken from the box around all pieces, while Minecraft uses the first
        // piece's box and then calls the structure's afterPlace, which this stub never does.
        BlockPos pivot = new BlockPos((all.minX() + all.maxX()) / 2, all.minY(), (all.minZ() + all.maxZ()) / 2);
        for (StructurePiece piece : pieces) {
            if (piece.getBoundingBox().intersects(box)) {
                piece.postProcess(level, structureManager, generator, random, box, chunk, pivot);
            }
        }
    }
}
