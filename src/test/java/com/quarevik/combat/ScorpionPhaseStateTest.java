/*
 * Drives the boss phase machine through its transition. Health at 350 triggers it, 351 does not,
 * and it triggers only once. During the transition, damage is scaled by 0.20, and the shell burst
 * fires only on the elapsed-80 call. At TRANSITION_LENGTH_TICKS the boss becomes FRENZIED with
 * P2_ARMOR.
 */
package com.quarevik.combat;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ScorpionPhaseStateTest {
    @Test
    void halfHealthStartsTheTransitionAndTheShellBurstsOnce() {
        var state = new ScorpionPhaseState();
        assertFalse(state.observeHealth(351.0D));
        assertTrue(state.observeHealth(350.0D));
        assertTrue(state.beginTransition());
        assertEquals(0.20D, state.damageMultiplier());
        assertFalse(state.atElapsed(78).emitShellBurst());
        assertTrue(state.atElapsed(80).emitShellBurst());
        assertFalse(state.atElapsed(85).emitShellBurst());
        var end = state.atElapsed(ScorpionPhaseState.TRANSITION_LENGTH_TICKS);
        assertTrue(end.completed());
        assertEquals(ScorpionPhaseState.Phase.FRENZIED, state.phase());
        assertEquals(ScorpionPhaseState.P2_ARMOR, state.armor());
        assertFalse(state.observeHealth(10.0D));
    }

    @Test
    void legacySavesKeepTheirHealthRatio() {
        // A legacy save at 300 of 600 health keeps its 0.5 ratio and lands on 350; with the flag
        // true, nothing is migrated.
        var migrated = ScorpionPhaseState.migrateHealth(600.0D, 300.0D, false);
        assertTrue(migrated.migrated());
        assertEquals(350.0D, migrated.health(), 1.0E-9);
        assertFalse(ScorpionPhaseState.migrateHealth(600.0D, 300.0D, true).migrated());
        // The Persisted record's constructor rejects this combination of fields.
        assertThrows(IllegalArgumentException.class,
                () -> new ScorpionPhaseState.Persisted(ScorpionPhaseState.Phase.ARMORED, false, 5, false, 0L));
    }
}
