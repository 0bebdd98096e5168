// Stand-in for Minecraft's WorldGenLevel: only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface WorldGenLevel extends ServerLevelAccessor {
    /** The in-memory level takes a block anywhere. */
    default boolean ensureCanWrite(BlockPos pos) {
        return true;
    }
}
