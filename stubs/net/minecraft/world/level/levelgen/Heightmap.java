// Stand-in for Minecraft's Heightmap: only the heightmap kinds this mod names.
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    private Heightmap() {
    }

    public enum Types {
        WORLD_SURFACE_WG,
        WORLD_SURFACE,
        OCEAN_FLOOR_WG,
        MOTION_BLOCKING_NO_LEAVES
    }
}
