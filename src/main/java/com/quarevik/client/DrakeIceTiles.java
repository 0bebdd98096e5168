package com.quarevik.client;

/**
 * Tile UV rectangles {@code {u0, v0, u1, v1}} on each look's texture sheet, indexed by sheet
 * ({@link DrakeIceLooks#index}) and then tile. Every sheet is cut the same way: the first five
 * cells of a four-by-four grid, read left to right, then down.
 */
final class DrakeIceTiles {
    private static final int GRID = 4;
    private static final int TILES = 5;

    static final float[][][] SHEETS = {grid(), grid(), grid(), grid()};

    private DrakeIceTiles() {}

    private static float[][] grid() {
        float[][] tiles = new float[TILES][];
        for (int t = 0; t < TILES; t++) {
            float u = (float) (t % GRID) / GRID;
            float v = (float) (t / GRID) / GRID;
            tiles[t] = new float[] {u, v, u + 1.0f / GRID, v + 1.0f / GRID};
        }
        return tiles;
    }
}
