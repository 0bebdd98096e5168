/*
 * Holds the crystal scorpion's ground residue and projectile dimensions, with most sizes kept as a
 * base value scaled by one shared multiplier. Ground width and height come to 1.64 and 2.7, render
 * scales to 1.48 and 1.24, growth scale to 0.16, projectile width to 1.0 and impact radius to 4.0.
 */
package com.quarevik.combat;

/** Size constants for the crystal scorpion's ground residue and projectile. */
public final class CrystalSizeProfile {
    public static final float SIZE_MULTIPLIER = 2.0F;

    public static final float BASE_GROUND_WIDTH = 0.82F;
    public static final float BASE_GROUND_HEIGHT = 1.35F;
    public static final float GROUND_WIDTH = BASE_GROUND_WIDTH * SIZE_MULTIPLIER;
    public static final float GROUND_HEIGHT = BASE_GROUND_HEIGHT * SIZE_MULTIPLIER;
    public static final float GROUND_ERUPTION_WIDTH_MULTIPLIER = 1.5F;
    /**
     * Equals the scaled ground width times the eruption multiplier, 1.64 × 1.5 = 2.46, but is
     * written as a literal, so changing SIZE_MULTIPLIER does not change it.
     */
    public static final float GROUND_ERUPTION_WIDTH = 2.46F;
    /**
     * Half of 2.46, stored as the float 1.23 widened to double.
     */
    public static final double GROUND_TELEGRAPH_RADIUS = 1.2300000190734863D;
    public static final double GROUND_RESIDUE_QUERY_INFLATE = 0.2D;
    /**
     * Half the difference between the eruption and ground widths, (2.46 − 1.64) / 2 = 0.41, also
     * as a widened float.
     */
    public static final double GROUND_ERUPTION_QUERY_INFLATE = 0.4100000262260437D;

    public static final float BASE_GROUND_RENDER_SCALE = 0.74F;
    public static final float GROUND_RENDER_SCALE = BASE_GROUND_RENDER_SCALE * SIZE_MULTIPLIER;
    public static final float BASE_GROUND_GROWTH_SCALE = 0.08F;
    public static final float GROUND_GROWTH_SCALE = BASE_GROUND_GROWTH_SCALE * SIZE_MULTIPLIER;
    public static final float GROUND_ERUPTION_RENDER_WIDTH_SCALE = GROUND_ERUPTION_WIDTH_MULTIPLIER;

    public static final float BASE_PROJECTILE_WIDTH = 0.50F;
    public static final float PROJECTILE_WIDTH = BASE_PROJECTILE_WIDTH * SIZE_MULTIPLIER;
    public static final float BASE_PROJECTILE_RENDER_SCALE = 0.62F;
    public static final float PROJECTILE_RENDER_SCALE = BASE_PROJECTILE_RENDER_SCALE * SIZE_MULTIPLIER;
    public static final double BASE_PROJECTILE_IMPACT_RADIUS = 2.0D;
    public static final double PROJECTILE_IMPACT_RADIUS =
            BASE_PROJECTILE_IMPACT_RADIUS * SIZE_MULTIPLIER;
    public static final double PROJECTILE_IMPACT_QUERY_INFLATE = 3.5D;

    private CrystalSizeProfile() {
    }
}
