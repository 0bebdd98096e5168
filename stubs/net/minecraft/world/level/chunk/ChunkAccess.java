// Stand-in for Minecraft's ChunkAccess: a chunk of the in-memory level, with its structure starts and references.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public abstract class ChunkAccess {
    private final Map<Structure, StructureStart> structureStarts = new HashMap<>();
    private final Map<Structure, LongSet> structuresReferences = new HashMap<>();

    @Nullable
    public StructureStart getStartForStructure(Structure structure) {
        return structureStarts.get(structure);
    }

    public void setStartForStructure(Structure structure, StructureStart start) {
        structureStarts.put(structure, start);
    }

    public LongSet getReferencesForStructure(Structure structure) {
        return structuresReferences.getOrDefault(structure, LongSets.EMPTY_SET);
    }

    public void addReferenceForStructure(Structure structure, long reference) {
        structuresReferences.computeIfAbsent(structure, ignored -> new LongOpenHashSet()).add(reference);
    }

    public Map<Structure, LongSet> getAllReferences() {
        return Map.copyOf(structuresReferences);
    }

    /**
     * Empty in this stub, so no block entity is removed, while Minecraft's chunks drop the block
     * entity at pos.
     */
    public void removeBlockEntity(BlockPos pos) {
    }
}
