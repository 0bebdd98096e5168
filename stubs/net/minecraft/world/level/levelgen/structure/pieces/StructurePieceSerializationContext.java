// Stand-in for Minecraft's StructurePieceSerializationContext: what a piece may need while it is saved.
package net.minecraft.world.level.levelgen.structure.pieces;

public class StructurePieceSerializationContext {
}
