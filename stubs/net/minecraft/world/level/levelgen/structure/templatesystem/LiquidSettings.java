// Stand-in for Minecraft's LiquidSettings: only the values this mod names.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public enum LiquidSettings {
    IGNORE_WATERLOGGING
}
