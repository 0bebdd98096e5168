/*
 * Turns a networked animation ordinal and epoch start time into a Frame that says which clip plays
 * and how far into it the client is. sample measures elapsed ticks from the start to the client
 * game time plus the partial tick. It then wraps, holds or clamps that value by the animation's
 * loop mode and looks up the beat window. Anything that is not a valid epoch action yields a
 * fallback state frame.
 */
package com.quarevik.client.combat;

import com.quarevik.entity.ScorpionAnim;

/** Pure action/epoch sampler; has no Minecraft state. */
public final class ClientAttackEpochMath {

    private ClientAttackEpochMath() {
    }

    public record Epoch(int ordinal, long startGameTime) {
        public static Epoch idle() {
            return new Epoch(ScorpionAnim.IDLE.ordinal(), 0L);
        }
    }

    public record Frame(Epoch epoch, ScorpionAnim animation, double desiredElapsedTicks, boolean active,
                        boolean complete, boolean lateJoin, int activeWindowIndex,
                        String clipId, ScorpionAnim.ActionRole actionRole, boolean inCombat) {

        public static Frame idle() {
            return new Frame(Epoch.idle(), ScorpionAnim.IDLE, 0.0, false, false, false, -1,
                    null, ScorpionAnim.ActionRole.STATE, false);
        }
    }

    /**
     * The shorter overloads default inCombat and moving to false.
     */
    public static Frame sample(int ordinal, long startGameTime, long clientGameTime, float partialTick) {
        return sample(ordinal, startGameTime, clientGameTime, partialTick, false);
    }

    public static Frame sample(int ordinal, long startGameTime, long clientGameTime, float partialTick,
                               boolean inCombat) {
        return sample(ordinal, startGameTime, clientGameTime, partialTick, inCombat, false);
    }

    public static Frame sample(int ordinal, long startGameTime, long clientGameTime, float partialTick,
                               boolean inCombat, boolean moving) {
        ScorpionAnim animation = ScorpionAnim.byOrdinal(ordinal);
        if (animation == null || !animation.isEpochAction() || startGameTime < 0L) {
            return fallback(inCombat, moving);
        }
        double partial = finiteClamp(partialTick, 0.0, 1.0);
        double rawElapsed;
        // A start at or after the client's tick counts only the partial tick, so the elapsed value
        // never goes negative.
        if (clientGameTime <= startGameTime) {
            rawElapsed = partial;
        } else {
            long serverElapsed;
            try {
                serverElapsed = Math.subtractExact(clientGameTime, startGameTime);
            } catch (ArithmeticException overflow) {
                // A difference too large for a long is treated as zero elapsed ticks rather than
                // failing.
                serverElapsed = 0L;
            }
            rawElapsed = Math.max(0L, serverElapsed) + partial;
        }
        double length = animation.lengthTicks();
        // Only finite server actions can complete, once raw elapsed reaches the clip length.
        boolean complete = animation.finiteServerAction() && rawElapsed >= length;
        double elapsed;
        // For a 20-tick loop, raw 45.5 gives 45 mod 20 = 5 plus the fraction 0.5, so elapsed is
        // 5.5; the check below resets it to 0 if the sum reaches the length.
        if (animation.loop() == ScorpionAnim.Loop.LOOP) {
            // Looping epochs wrap without changing their start time.
            elapsed = Math.floorMod((int) Math.floor(rawElapsed), animation.lengthTicks())
                    + (rawElapsed - Math.floor(rawElapsed));
            if (elapsed >= length) {
                elapsed = 0.0;
            }
        } else if (animation.loop() == ScorpionAnim.Loop.HOLD) {
            // HOLD stops one tick before the end, e.g. a 20-tick clip with raw 30 stays at 19.
            elapsed = Math.max(0.0, Math.min(rawElapsed, Math.max(0.0, length - 1.0)));
        } else {
            elapsed = Math.max(0.0, Math.min(rawElapsed, length));
        }
        boolean active = !complete;
        int activeWindow = active ? activeWindow(animation, (int) Math.floor(elapsed)) : -1;
        // A complete frame carries no clip id and window -1; lateJoin is set for any active frame
        // whose raw elapsed is positive.
        return new Frame(new Epoch(animation.ordinal(), startGameTime), animation, elapsed,
                active, complete, active && rawElapsed > 0.0, activeWindow,
                active ? animation.id() : null,
                animation.actionRole(), inCombat);
    }

    public static Frame fallback(boolean inCombat, boolean moving) {
        // Moving takes priority over combat when choosing the state animation.
        ScorpionAnim animation = moving ? ScorpionAnim.WALK
                : inCombat ? ScorpionAnim.COMBAT_IDLE : ScorpionAnim.IDLE;
        return new Frame(Epoch.idle(), animation, 0.0, false, false, false, -1,
                animation.id(), ScorpionAnim.ActionRole.STATE, inCombat);
    }

    private static int activeWindow(ScorpionAnim animation, int elapsed) {
        // 通用采样器不给个别技能加特例。
        return animation.beatIndexAt(elapsed);
    }

    private static double finiteClamp(double value, double minimum, double maximum) {
        // Non-finite input returns the minimum, so a NaN partial tick samples as 0.
        if (!Double.isFinite(value)) return minimum;
        return Math.max(minimum, Math.min(value, maximum));
    }
}
