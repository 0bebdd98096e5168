// Stand-in for Minecraft's SupportType: only the values this mod names.
package net.minecraft.world.level.block;

public enum SupportType {
    FULL
}
