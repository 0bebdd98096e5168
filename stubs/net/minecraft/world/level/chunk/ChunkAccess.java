// Stand-in for Minecraft's ChunkAccess: a chunk of the in-memory level; the stand-in generates no structures.
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;

import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public abstract class ChunkAccess {
    @Nullable
    public StructureStart getStartForStructure(Structure structure) {
        return null;
    }

    public LongSet getReferencesForStructure(Structure structure) {
        return LongSets.EMPTY_SET;
    }

    public void removeBlockEntity(BlockPos pos) {
    }
}
