package com.quarevik.entity;

public final class ResonanceDetectionFilters {
    /**
     * Current save format of the detection filter.
     */
    public static final int VERSION = 2;

    /** Reads a saved filter, migrating the version 1 bit layout. */
    public static int read(int saved, int version) {
        if (saved < 0) return 0;
        if (version >= VERSION) return saved & ResonanceDetection.ALL;
        int migrated = 0;
        if ((saved & 1) != 0) migrated |= ResonanceDetection.Category.HOSTILE.bit();
        if ((saved & 6) != 0) migrated |= ResonanceDetection.Category.ANIMAL.bit();
        if ((saved & 8) != 0) migrated |= ResonanceDetection.Category.PLAYER.bit();
        return migrated;
    }

    private ResonanceDetectionFilters() {}
}
