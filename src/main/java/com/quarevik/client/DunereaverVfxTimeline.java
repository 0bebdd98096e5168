/*
 * Holds tick offsets into a Dunereaver action at which client effects begin, peak or end; the
 * visuals code adds the frame's partial tick to the entity's action tick and compares the sum
 * against ENRAGE_BLAST and SPIN_SWEEP_FROM.
 */
package com.quarevik.client;

final class DunereaverVfxTimeline {
    static final double CLAW_TRAIL_FROM = 6.5;
    static final double CLAW_HIT = 9.0;
    static final double CLAW_TRAIL_TO = 11.5;
    static final double BITE_HIT = 9.0;
    static final double POUNCE_LAUNCH = 13.0;
    static final double SPIN_TRAIL_FROM = 14.0;
    static final double SPIN_SWEEP_FROM = 18.0;
    static final double SPIN_SWEEP_TO = 33.0;
    static final double SPIN_TRAIL_TO = 35.0;
    static final double ENRAGE_BLAST = 31.0;
    static final double ROAR_GUST_FROM = 24.0;
    static final double ROAR_RIPPLE = 30.0;
    static final double ROAR_GUST_TO = 56.0;
    static final double DEATH_COLLAPSE = 10.0;

    private DunereaverVfxTimeline() {}
}
