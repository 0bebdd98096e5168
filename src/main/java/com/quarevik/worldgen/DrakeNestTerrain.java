package com.quarevik.worldgen;

import java.util.OptionalInt;

/** Small pure-Java terrain rules kept outside Minecraft structure types. */
public final class DrakeNestTerrain {
    private DrakeNestTerrain() {
    }

    /**
     * Places the lair floor one block above the basin median, kept between 9 below and 6 above
     * the level just over the mouth.
     */
    public static int chooseLairFloor(int basinMedianTop, int mouthTop) {
        return Math.clamp(basinMedianTop + 1, mouthTop + 1 - 9, mouthTop + 1 + 6);
    }

    /**
     * Clamps the preferred origin into the band allowed by the floor range. Invalid arithmetic
     * means no origin exists, never a clamp to an unplayable level.
     */
    public static OptionalInt chooseOriginY(int preferred, int minFloor, int maxFloor) {
        if (minFloor > maxFloor) {
            return OptionalInt.empty();
        }
        int lowest = maxFloor - 5;
        int highest = minFloor + 3;
        if (lowest > highest) {
            return OptionalInt.empty();
        }
        return OptionalInt.of(Math.clamp(preferred, lowest, highest));
    }
}
