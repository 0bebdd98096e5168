package com.quarevik.vfx;

/** Shared short-lived VFX colours. */
public final class VfxPalette {
    /** Neutral fallback for movement effects with no block/map-colour source. */
    public static final int DUST_FALLBACK = 0xC9B48C;

    /** Ivory used for claw and slash effects. */
    public static final int CLAW_BONE = 0xF4E9D2;

    /** Ember palette. */
    public static final int EMBER_HOT = 0xFFE08A;
    public static final int EMBER = 0xFF8A2A;
    public static final int EMBER_DEEP = 0xC2321A;
    public static final int AMBER = 0xFFB347;

    /** Dark rim tone for amber effects. */
    public static final int AMBER_RIM = 0x5A3413;

    /** Crystal palette. */
    public static final int CRYSTAL_CYAN = 0x7FF3FF;
    public static final int CRYSTAL_BLUE = 0x3FC8FF;
    public static final int CRYSTAL_VIOLET = 0xB07CFF;
    public static final int GOLD = 0xFFD978;

    private VfxPalette() {
    }
}
