package com.quarevik.entity;

/** Single source of truth for the Crystal Scorpion's authored render and collision scale. */
public final class ScorpionDimensions {
    public static final float RENDER_SCALE = 0.5f;

    public static final float PREVIOUS_RENDER_SCALE = 0.75f;

    public static final double SCALE_RATIO = 2.0 / 3.0;

    public static final float HITBOX_WIDTH = 5.3333335f;
    public static final float HITBOX_HEIGHT = 6.3333335f;

    public static final double DEFAULT_HOME_INSET_BLOCKS = 1.3;

    public static final double MAX_HOME_INSET_BLOCKS = 1.5;

    public static final float SHADOW_RADIUS = 4.0f;

    private ScorpionDimensions() {
    }
}
