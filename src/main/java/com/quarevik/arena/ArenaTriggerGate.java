/*
 * One-shot flag: tryClaim succeeds only on its first call, and never if the gate was created
 * already claimed.
 */
package com.quarevik.arena;

public final class ArenaTriggerGate {
    private boolean claimed;

    public ArenaTriggerGate(boolean claimed) {
        this.claimed = claimed;
    }

    public boolean tryClaim() {
        if (claimed) {
            return false;
        }

        claimed = true;
        return true;
    }

    public boolean claimed() {
        return claimed;
    }
}
