/*
 * Pure functions map a bird's age in ticks to a growth fraction, and that fraction to size,
 * health, life stage and detection range. ADULT_AGE is 48000 ticks, forty minutes at twenty ticks
 * per second.
 */
package com.quarevik.entity;

public final class ResonanceGrowth {
    public static final int ADULT_AGE = 20 * 60 * 40;
    public static final float CHICK_SCALE = 0.3F;

    public enum Stage { CHICK, JUVENILE, ADULT }

    private ResonanceGrowth() {
    }

    public static float fraction(int age) {
        // Negative ages clamp to 0, and ages past ADULT_AGE clamp to 1.
        return Math.clamp(age / (float) ADULT_AGE, 0F, 1F);
    }

    public static float scale(float growth) {
        return CHICK_SCALE + (1 - CHICK_SCALE) * growth;
    }

    public static float maxHealth(float growth) {
        // Runs from 20 health at hatching to 150 when grown.
        return 20 + 130 * growth;
    }

    public static Stage stage(float growth) {
        // CHICK_SCALE is reused as the threshold, so growth below 0.3 is a chick and a juvenile
        // becomes adult only at exactly 1.
        return growth < CHICK_SCALE ? Stage.CHICK : growth < 1 ? Stage.JUVENILE : Stage.ADULT;
    }

    /** A tenth of what is left, at least a minute. */
    public static int fedAge(int age) {
        // At age 0 this adds 4800; at 40000 a tenth of the remaining 8000 is 800, so the 1200
        // minimum applies, giving 41200.
        return Math.min(ADULT_AGE, age + Math.max(20 * 60, (ADULT_AGE - age) / 10));
    }

    public static double detectionRadius(Stage stage) {
        return switch (stage) {
            case CHICK -> 10;
            case JUVENILE -> 20;
            case ADULT -> 32;
        };
    }

    /** Blends from chickFactor at hatching to 1 when fully grown. */
    public static float youth(float growth, float chickFactor) {
        return chickFactor + (1 - chickFactor) * growth;
    }
}
