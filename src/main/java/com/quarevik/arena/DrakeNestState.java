/*
 * Holds one nest's spawn gate, which moves through four stages. With no boss, a spawn is allowed;
 * a claim then records a live boss; confirmDeath marks it defeated and sets readyAt to the rematch
 * time; and observePlayers marks it departed once nobody is near. A spawn is allowed again only
 * when departed and the game time has reached readyAt, and a new claim resets the gate to tracking
 * a live boss. cancelDiscarded returns a claimed, undefeated nest to having no boss.
 */
package com.quarevik.arena;

import java.util.UUID;

import javax.annotation.Nullable;

/** Spawn gate for one nest: tracks its boss, its defeat and the rematch cooldown. */
public final class DrakeNestState {
    /**
     * 24,000 game ticks, which is 20 minutes at 20 ticks per second.
     */
    public static final long REMATCH_DELAY = 24_000L;

    private @Nullable UUID boss;
    private boolean defeated;
    private long readyAt;
    private boolean departed;

    /**
     * Plain copy of the saved fields. {@link #restore} normalises inconsistent values.
     */
    public record Snapshot(@Nullable UUID boss, boolean defeated, long readyAt, boolean departed) {}

    public Snapshot snapshot() {
        return new Snapshot(boss, defeated, readyAt, departed);
    }

    public static DrakeNestState restore(Snapshot saved) {
        DrakeNestState state = new DrakeNestState();
        state.boss = saved.boss();
        // Defeated is kept only with a boss, departed only when defeated, and a negative readyAt
        // becomes 0.
        state.defeated = state.boss != null && saved.defeated();
        state.readyAt = Math.max(0L, saved.readyAt());
        state.departed = state.defeated && saved.departed();
        return state;
    }

    public @Nullable UUID boss() {
        return boss;
    }

    public boolean defeated() {
        return defeated;
    }

    public boolean canSpawn(long gameTime) {
        // Example: a death confirmed at tick 1,000 sets readyAt to 25,000, so spawning stays
        // blocked until the nest has departed and the game time reaches 25,000.
        return boss == null || (defeated && departed && gameTime >= readyAt);
    }

    public boolean claim(UUID acceptedBoss) {
        // Refused for a null UUID, or while the current boss is alive or defeated but not yet
        // departed.
        if (acceptedBoss == null || (boss != null && (!defeated || !departed))) return false;
        boss = acceptedBoss;
        departed = false;
        defeated = false;
        readyAt = 0L;
        return true;
    }

    public boolean confirmDeath(UUID deadBoss, long gameTime) {
        if (boss == null || !boss.equals(deadBoss) || defeated) return false;
        defeated = true;
        departed = false;
        // Saturates at Long.MAX_VALUE instead of overflowing near the top of the range.
        readyAt = gameTime > Long.MAX_VALUE - REMATCH_DELAY ? Long.MAX_VALUE : gameTime + REMATCH_DELAY;
        return true;
    }

    public boolean cancelDiscarded(UUID discardedBoss) {
        // Only the tracked boss, and only before its death is confirmed, can be cancelled.
        if (boss == null || !boss.equals(discardedBoss) || defeated) return false;
        boss = null;
        defeated = false;
        departed = false;
        readyAt = 0L;
        return true;
    }

    /** Marks a defeated nest as departed once no player is within range. */
    public boolean observePlayers(boolean anyPlayerWithinRangeNow) {
        // Returns true only on the transition to departed, so the caller knows when to save.
        if (!defeated || departed || anyPlayerWithinRangeNow) return false;
        departed = true;
        return true;
    }
}
