// Stand-in for Minecraft's RenderShape: only the values this mod names.
package net.minecraft.world.level.block;

public enum RenderShape {
    MODEL,
    ENTITYBLOCK_ANIMATED
}
