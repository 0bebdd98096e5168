/*
 * Names each pack quest stage and flags which stages are in progress.
 */
package com.quarevik.pack;

public enum PackQuestState {
    NONE,
    HUNT_STARTED,
    HUNT_COMPLETE,
    OFFERING_STARTED,
    OFFERING_COMPLETE,
    DEFENSE_STARTED,
    DEFENSE_COMPLETE,
    DUEL_READY,
    DUEL_ACTIVE,
    TAMED,
    FAILED,
    DUEL_WON;

    /**
     * OFFERING_STARTED and DUEL_READY return false here.
     */
    public boolean active() {
        return this == HUNT_STARTED || this == DEFENSE_STARTED || this == DUEL_ACTIVE;
    }
}
