/*
 * Immutable mark state for one owner: the marked prey, stacked hits, expiry game time and pack
 * assists used. hit and packHit each return the next state plus a burst flag.
 */
package com.quarevik.combat;

import java.util.UUID;

/** Pure mark-stacking rules for the pack-bow ultimate. */
public record PackHuntCharge(UUID target, int hits, long expiresAt, int packHits) {
    public static final int MARK_TICKS = 100;
    public static final int HITS_TO_BURST = 6;
    public static final int PACK_SHARE = 2;
    public static PackHuntCharge empty() { return new PackHuntCharge(null, 0, 0, 0); }
    public boolean active(long now) { return target != null && now < expiresAt; }

    public Hit hit(UUID prey, long now) {
        boolean same = active(now) && prey.equals(target);
        // A hit on another prey or on an expired mark restarts at 1; the sixth hit on a live mark
        // bursts and stores 0 hits.
        int count = same ? hits + 1 : 1;
        boolean burst = count >= HITS_TO_BURST;
        // Every own hit pushes expiry to now plus MARK_TICKS; used assists carry over only while
        // the same mark continues without bursting.
        return new Hit(new PackHuntCharge(prey, burst ? 0 : count, now + MARK_TICKS,
                !burst && same ? packHits : 0), burst);
    }

    /** Counts a pack assist on the active mark, at most PACK_SHARE times, without refreshing its expiry. */
    public Hit packHit(UUID prey, long now) {
        // Assists never refresh expiry, so they cannot keep a mark alive.
        if (!active(now) || !prey.equals(target) || packHits >= PACK_SHARE) return null;
        int count = hits + 1; boolean burst = count >= HITS_TO_BURST;
        return new Hit(new PackHuntCharge(target, burst ? 0 : count, expiresAt,
                burst ? 0 : packHits + 1), burst);
    }

    public record Hit(PackHuntCharge next, boolean burst) {}
}
