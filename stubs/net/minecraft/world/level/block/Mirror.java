// Stand-in for Minecraft's Mirror: only the values this mod names.
package net.minecraft.world.level.block;

public enum Mirror {
    NONE
}
