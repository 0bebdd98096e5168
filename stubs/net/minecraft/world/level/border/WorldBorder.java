// Stand-in for Minecraft's WorldBorder: the stand-in's world has no edge.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public class WorldBorder {
    public boolean isWithinBounds(BlockPos pos) {
        return true;
    }

    public boolean isWithinBounds(AABB box) {
        return true;
    }
}
