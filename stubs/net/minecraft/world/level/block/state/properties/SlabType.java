// Stand-in for Minecraft's SlabType: the values a block-state property of this kind takes.
package net.minecraft.world.level.block.state.properties;

public enum SlabType {
    TOP, BOTTOM, DOUBLE
}
