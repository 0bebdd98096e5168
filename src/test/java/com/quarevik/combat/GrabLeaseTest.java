/*
 * Tests the grab lease's rules. Acquisition succeeds only at tick 21 with the last flag true, and
 * only once. Only the first slam is accepted. A held lease is released by a timeout or by losing
 * its target, and it reports that release only once.
 */
package com.quarevik.combat;

import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;
import org.junit.jupiter.api.Test;

class GrabLeaseTest {
    private final UUID boss = UUID.randomUUID();
    private final UUID player = UUID.randomUUID();

    @Test
    void acquiresOnlyInItsWindowAndOnce() {
        var lease = new GrabLease();
        // Tick 20 is refused even with the flag true, and tick 21 is refused with it false, so
        // both conditions must hold together.
        assertFalse(lease.tryAcquire(boss, player, UUID.randomUUID(), 20, true));
        assertFalse(lease.tryAcquire(boss, player, UUID.randomUUID(), 21, false));
        assertTrue(lease.tryAcquire(boss, player, UUID.randomUUID(), 21, true));
        assertFalse(lease.tryAcquire(boss, player, UUID.randomUUID(), 21, true));
        assertTrue(lease.recordPhysicalSlam(26));
        assertFalse(lease.recordPhysicalSlam(27));
    }

    @Test
    void releasesOnTimeoutOrLostTargetAndOnlyOnce() {
        var lease = new GrabLease();
        // This is the timed overload, acquired at 1000. It is still held at 1100 and released at
        // 1140, so the timeout falls more than 100 and at most 140 after acquisition.
        lease.tryAcquire(boss, player, UUID.randomUUID(), 21, 1000L, true);
        assertFalse(lease.tickAt(1100L, true, true).released());
        var timeout = lease.tickAt(1140L, true, true);
        assertTrue(timeout.released());
        assertEquals(GrabLease.ReleaseReason.TIMEOUT, timeout.releaseReason());
        // After the timeout, a death reports no second release.
        assertFalse(lease.onDeath().released());

        var lost = new GrabLease();
        lost.tryAcquire(boss, player, UUID.randomUUID(), 21, true);
        // With the tick's second argument false, the lease ends as TARGET_LOST.
        assertEquals(GrabLease.ReleaseReason.TARGET_LOST, lost.tick(30, false, true).releaseReason());
    }
}
