package com.quarevik.client;

import com.quarevik.client.ScorpionLegMath.Quaternion;

/** Foot orientation per contact phase.  Enter and release transitions carry
the difference between the animated and the previous orientation forward. */
final class ScorpionFootOrientation {
    private Quaternion anchor = Quaternion.identity();
    private Quaternion from = anchor;
    private Quaternion to = anchor;
    private Quaternion offset = anchor;

    void enter(Quaternion authored, Quaternion current, Quaternion support) {
        // Preserve the previous visual offset, then replace the support
        // orientation with the landing orientation.
        offset = authored.inverse().multiply(current);
        anchor = support;
    }

    void step(Quaternion origin, Quaternion target) { from = origin; to = target; }
    void land() { anchor = to; }

    void release(Quaternion authored, Quaternion current) {
        offset = authored.inverse().multiply(current);
    }

    Quaternion target(Quaternion authored, ScorpionContactTrack contact,
            long gameTime, double partialTick) {
        double t = contact.phaseProgress(gameTime, partialTick);
        t = t * t * (3.0 - 2.0 * t);
        return switch (contact.phase()) {
            case FREE -> authored;
            case ENTER -> authored.multiply(offset).slerp(anchor, t);
            case SUPPORT -> anchor;
            case STEP -> from.slerp(to, t);
            case RELEASE -> authored.multiply(Quaternion.identity().slerp(offset, 1.0 - t));
        };
    }
}
