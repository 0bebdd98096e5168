/*
 * Pure helpers that divide the world into 512-block cells and place one small dune patch in each
 * cell at an anchor derived from the seed.
 */
package com.quarevik.worldgen;

public final class HabitatPolicy {
    public static final int DUNE_CELL = 512;
    public static final int DUNE_PATCH_RADIUS = 24;
    public static final int BIRD_MIN_Y = 100;

    private HabitatPolicy() {
    }

    public static long mix(long n) {
        n = (n ^ (n >>> 30)) * -4658895280553007687L;
        n = (n ^ (n >>> 27)) * -7723592293110705685L;
        return n ^ (n >>> 31);
    }

    public static long cell(int x, int z) {
        // Puts the cell x index in the high 32 bits and the z index in the low 32, masked so a
        // negative z can't overwrite the high half; x = -1, z = 600 gives cells (-1, 1).
        return ((long) Math.floorDiv(x, DUNE_CELL) << 32) ^ (Math.floorDiv(z, DUNE_CELL) & 0xFFFFFFFFL);
    }

    public static int anchorX(long seed, int cellX, int cellZ) {
        // Anchors lie 160 to 287 blocks into the cell, so a 24-block patch around one stays inside
        // its cell.
        return cellX * DUNE_CELL + 160 + (int) (mix(seed ^ (cellX * 341873128712L) ^ (cellZ * 132897987541L)) & 127L);
    }

    public static int anchorZ(long seed, int cellX, int cellZ) {
        return cellZ * DUNE_CELL + 160 + (int) ((mix(seed ^ (cellX * 341873128712L) ^ (cellZ * 132897987541L)) >>> 16) & 127L);
    }

    public static boolean dunePatch(long seed, int x, int z) {
        int cx = Math.floorDiv(x, DUNE_CELL);
        int cz = Math.floorDiv(z, DUNE_CELL);
        long dx = (long) x - anchorX(seed, cx, cz);
        long dz = (long) z - anchorZ(seed, cx, cz);
        return dx * dx + dz * dz <= DUNE_PATCH_RADIUS * DUNE_PATCH_RADIUS;
    }
}
