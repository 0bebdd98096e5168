// Stand-in for Minecraft's StructureSet: the structures placed together and how they are spread.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

public record StructureSet(StructurePlacement placement) {
}
