/*
 * Exact, case-sensitive lookup in an immutable two-name set; has(null) throws, because Set.of sets
 * reject null queries.
 */
package com.quarevik.client;

import java.util.Set;

/**
 * Bones whose animated motion is discarded.
 */
public final class SnowDrakeDiscarded {

    public static final Set<String> BONES = Set.of("fore_fan_L", "fore_fan_R");

    private SnowDrakeDiscarded() {}

    public static boolean has(String name) {
        return BONES.contains(name);
    }
}
