// Stand-in for Minecraft's StructurePlacement: how the structures of a set are spread over the world.
package net.minecraft.world.level.levelgen.structure.placement;

public abstract class StructurePlacement {
}
