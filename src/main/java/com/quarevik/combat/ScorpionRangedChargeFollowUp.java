/*
 * Remembers the target of the last completed beam or mortar volley and, for 80 ticks, reports
 * whether a charge at that same target fits the 8 to 24 block band.
 */
package com.quarevik.combat;

import com.quarevik.entity.ScorpionAnim;

import java.util.UUID;

/** Charge follow-up offered within four seconds after a beam or mortar volley at the same target. */
public final class ScorpionRangedChargeFollowUp {
    public static final int WINDOW_TICKS = 80;

    private UUID target;
    private long expiry;

    public void completed(
            ScorpionAnim action,
            UUID targetId,
            long now) {
        // Other actions leave an earlier window untouched; a new qualifying action replaces both
        // target and expiry.
        if (targetId != null
                && (action.isBeamAction()
                || action == ScorpionAnim.CRYSTAL_MORTAR_VOLLEY)) {
            this.target = targetId;
            expiry = now + WINDOW_TICKS;
        }
    }

    public boolean ready(
            UUID targetId,
            long now,
            boolean alive,
            double distance) {
        if (target == null) {
            return false;
        }
        // Expiry is inclusive, so the window still works on tick now+80. A dead, expired or
        // different target clears it, while a distance outside the band only returns false.
        if (!alive
                || now > expiry
                || !target.equals(targetId)) {
            clear();
            return false;
        }
        return Double.isFinite(distance)
                && distance >= 8.0D
                && distance <= 24.0D;
    }

    public void clear() {
        target = null;
        expiry = 0L;
    }
}
