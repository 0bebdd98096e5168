// Stand-in for Minecraft's StructureManager: the mod only passes it on.
package net.minecraft.world.level;

public class StructureManager {
}
