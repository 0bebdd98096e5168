package com.quarevik.client;

import com.quarevik.client.locomotion.AlternatingTetrapodGaitPlanner;

/** Alternates leg groups while turning: once every admitted leg of the current
 *  group has finished stepping, the other group takes over. */
final class ScorpionTurnSteps {
    private AlternatingTetrapodGaitPlanner.Group current =
            AlternatingTetrapodGaitPlanner.Group.A;
    private int admitted;
    private boolean inheritedSwing;

    void update(int steppingMask) {
        inheritedSwing = (steppingMask & ~admitted) != 0;
        if (steppingMask == 0 && admitted != 0) {
            current = current.other();
            admitted = 0;
        }
    }

    boolean canStart(int leg) {
        return !inheritedSwing
                && AlternatingTetrapodGaitPlanner.LegId.values()[leg].group() == current
                && (admitted & (1 << leg)) == 0;
    }

    void started(int leg) {
        admitted |= 1 << leg;
    }
}
