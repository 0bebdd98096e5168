// Stand-in for Minecraft's FogType: only the values this mod names.
package net.minecraft.world.level.material;

public enum FogType {
    NONE
}
