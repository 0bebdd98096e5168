/*
 * Checks the scorpion emergence timeline's pure timing functions. dueCues gives the cues due at an
 * elapsed tick, minus those already flagged in a bitmask, and cueMaskThrough builds that bitmask
 * up to a given tick. elapsedTicks and groundingWeight clamp time to the clip and map it to a
 * weight.
 */
package com.quarevik.entity;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.Test;

class ScorpionEmergenceTimelineTest {
    @Test
    void cuesComeDueInOrderAndOnlyOnce() {
        // At tick 40 with nothing emitted, RUPTURE and TAIL_IMPACT are due, in that order.
        var first = ScorpionEmergenceTimeline.dueCues(40, 0);
        assertEquals(List.of(ScorpionEmergenceTimeline.Cue.RUPTURE, ScorpionEmergenceTimeline.Cue.TAIL_IMPACT),
                List.copyOf(first));
        // The mask of cues up to tick 40 keeps the next query at 70 from repeating them, so only
        // the two claw cues are due.
        int emitted = ScorpionEmergenceTimeline.cueMaskThrough(40);
        assertEquals(List.of(ScorpionEmergenceTimeline.Cue.LEFT_CLAW, ScorpionEmergenceTimeline.Cue.RIGHT_CLAW),
                List.copyOf(ScorpionEmergenceTimeline.dueCues(70, emitted)));
        // A negative elapsed tick gives no cues.
        assertTrue(ScorpionEmergenceTimeline.dueCues(-1, 0).isEmpty());
    }

    @Test
    void elapsedTimeIsClampedToTheClip() {
        // elapsedTicks takes start then now: equal times and a start of -1 both give 0, and a
        // start far in the past caps at LENGTH_TICKS.
        assertEquals(0, ScorpionEmergenceTimeline.elapsedTicks(100L, 100L));
        assertEquals(0, ScorpionEmergenceTimeline.elapsedTicks(-1L, 500L));
        assertEquals(ScorpionEmergenceTimeline.LENGTH_TICKS, ScorpionEmergenceTimeline.elapsedTicks(0L, 10_000L));
        // groundingWeight is 0 at 104 ticks, 0.5 at 130 and 1 at 200.
        assertEquals(0f, ScorpionEmergenceTimeline.groundingWeight(104.0));
        assertEquals(0.5f, ScorpionEmergenceTimeline.groundingWeight(130.0), 1.0E-6f);
        assertEquals(1f, ScorpionEmergenceTimeline.groundingWeight(200.0));
    }
}
