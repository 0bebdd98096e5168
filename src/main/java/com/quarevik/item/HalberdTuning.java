/*
 * Groups the halberd's numeric tuning, with times counted in server ticks and distances in blocks.
 */
package com.quarevik.item;

/** Dash tuning values for the halberd. */
public final class HalberdTuning {
    public static final int CHARGE_TICKS = 20;
    public static final int COOLDOWN_TICKS = 200;
    /**
     * Together with DASH_SPEED this sets the dash distance budget, 8 × 1.35 = 10.8 blocks.
     */
    public static final int DASH_TICKS = 8;
    public static final double DASH_SPEED = 1.35;
    public static final float DASH_DAMAGE = 8;
    public static final double CRYSTAL_SPACING = 2;
    public static final int MAX_CRYSTALS = 6;
    public static final int CHAIN_INTERVAL = 2;
    private HalberdTuning() {}
}
