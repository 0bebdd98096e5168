/*
 * Throttles one player's control inputs by server tick, remembering the last accepted tick of any
 * operation and of operation 3; rejected calls leave that state untouched.
 */
package com.quarevik.pack;

import com.quarevik.network.PackControlPayload;

final class PackControlRateLimit {
    private long lastAny = Long.MIN_VALUE;
    private long lastJump = Long.MIN_VALUE;

    boolean accept(int operation, long tick) {
        if (!PackControlPayload.supported(operation)) return false;
        // Time went backwards: forget earlier input.
        if (lastAny != Long.MIN_VALUE && tick < lastAny) {
            lastAny = Long.MIN_VALUE;
            lastJump = Long.MIN_VALUE;
        }
        // Accepted at tick 10 means tick 11 is refused and tick 12 passes.
        if (lastAny != Long.MIN_VALUE && tick - lastAny < 2L) return false;
        // Operation 3 has its own, longer cooldown.
        if (operation == 3
            && lastJump != Long.MIN_VALUE && tick - lastJump < 4L) return false;
        lastAny = tick;
        if (operation == 3) lastJump = tick;
        return true;
    }
}
