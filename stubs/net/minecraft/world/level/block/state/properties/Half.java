// Stand-in for Minecraft's Half: the values a block-state property of this kind takes.
package net.minecraft.world.level.block.state.properties;

public enum Half {
    TOP, BOTTOM
}
