package com.quarevik.combat;

/** Classifies a blow by its attack charge. */
public final class CrystalGrammar {
    /** Charge at or above which a primary blow shatters. */
    public static final float FULL_STRENGTH = 0.9f;
    /** Below this charge a primary blow resolves to nothing. */
    public static final float LIGHT_MINIMUM = 0.5f;

    public enum Blow { NONE, SEED, SHATTER }

    private CrystalGrammar() {}

    public static Blow classify(float attackCharge, boolean primary) {
        if (!primary) return Blow.SEED;
        if (attackCharge >= FULL_STRENGTH) return Blow.SHATTER;
        return attackCharge >= LIGHT_MINIMUM ? Blow.SEED : Blow.NONE;
    }
}
