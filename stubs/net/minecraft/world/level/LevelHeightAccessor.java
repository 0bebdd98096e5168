// Stand-in for Minecraft's LevelHeightAccessor: only the members this mod calls.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int getMinBuildHeight();

    int getMaxBuildHeight();
}
