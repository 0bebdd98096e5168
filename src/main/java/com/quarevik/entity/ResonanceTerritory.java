package com.quarevik.entity;

public final class ResonanceTerritory {
    public static final double RADIUS = 24.0;

    private ResonanceTerritory() {}

    public static double warnReach(boolean hostilePlayer, boolean predator) {
        // Players are warned closest, predators farthest, everything else in between.
        return hostilePlayer ? 5.0 : predator ? 12.0 : 8.0;
    }
}
