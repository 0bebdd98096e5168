/*
 * Tracks a capped count of crystal erosion stacks with a decay cursor, as an immutable record
 * where every transition returns a new instance. Applying a tail hit, decaying and consuming all
 * settle any decay due at the given game time first, so callers can pass the current time without
 * ticking the state every tick. The compact constructor allows an empty state only with both
 * sentinel times and a non-empty one only with real times. Both codecs build through that
 * constructor.
 */
package com.quarevik.combat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record CrystalErosionState(int stacks, long lastAppliedGameTime, long nextDecayGameTime) {
    public static final int MAX_STACKS = 5;
    public static final int DECAY_GRACE_TICKS = 240;
    public static final int DECAY_INTERVAL_TICKS = 100;
    public static final long NO_APPLICATION = -1L;
    public static final long NO_DECAY = -1L;

    /**
     * The stack field is range-checked while decoding, but the timestamp rules are left to the
     * constructor, which throws on a mismatched pair.
     */
    public static final Codec<CrystalErosionState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(0, MAX_STACKS).fieldOf("stacks").forGetter(CrystalErosionState::stacks),
            Codec.LONG.fieldOf("last_applied_game_time").forGetter(CrystalErosionState::lastAppliedGameTime),
            Codec.LONG.fieldOf("next_decay_game_time").forGetter(CrystalErosionState::nextDecayGameTime)
    ).apply(instance, CrystalErosionState::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, CrystalErosionState> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, CrystalErosionState::stacks,
            ByteBufCodecs.VAR_LONG, CrystalErosionState::lastAppliedGameTime,
            ByteBufCodecs.VAR_LONG, CrystalErosionState::nextDecayGameTime,
            CrystalErosionState::new
    );

    /**
     * Accepts only two shapes: zero stacks with both times at -1, or 1 to 5 stacks with
     * non-negative times.
     */
    public CrystalErosionState {
        if (stacks < 0 || stacks > MAX_STACKS) throw new IllegalArgumentException("crystal stacks must be in [0, 5]");
        if (lastAppliedGameTime < NO_APPLICATION)
            throw new IllegalArgumentException("last application time must be non-negative or NO_APPLICATION");
        if (stacks == 0 && lastAppliedGameTime != NO_APPLICATION)
            throw new IllegalArgumentException("an empty state has no application timestamp");
        if (stacks > 0 && lastAppliedGameTime == NO_APPLICATION)
            throw new IllegalArgumentException("non-empty state requires an application timestamp");
        if (stacks == 0 && nextDecayGameTime != NO_DECAY)
            throw new IllegalArgumentException("an empty state has no decay cursor");
        if (stacks > 0 && nextDecayGameTime < 0)
            throw new IllegalArgumentException("non-empty state requires a decay cursor");
    }

    public static CrystalErosionState empty() {
        return new CrystalErosionState(0, NO_APPLICATION, NO_DECAY);
    }

    /**
     * Zero stacks yields the empty state, though the time is still validated. Any other count
     * starts its first decay one grace period after the given time, so time 1000 gives a cursor at
     * 1240. Counts outside 0 to 5 are rejected by the constructor.
     */
    public static CrystalErosionState of(int stacks, long lastAppliedGameTime) {
        requireGameTime(lastAppliedGameTime);
        return stacks == 0 ? empty() : new CrystalErosionState(
                stacks, lastAppliedGameTime, safeAdd(lastAppliedGameTime, DECAY_GRACE_TICKS));
    }

    public CrystalErosionState applyTail(long gameTime) {
        return applyTail(gameTime, 1);
    }

    public CrystalErosionState applyTail(long gameTime, int amount) {
        requireGameTime(gameTime);
        if (amount <= 0) throw new IllegalArgumentException("tail amount must be positive");
        // Settling first means stacks that had already decayed are not counted back, and the cap
        // of 5 applies to what remains.
        CrystalErosionState settled = decayAt(gameTime);
        int nextStacks = Math.min(MAX_STACKS, settled.stacks + amount);
        // Each hit restarts the grace period, so the cursor moves to gameTime + 240.
        return new CrystalErosionState(nextStacks, gameTime, safeAdd(gameTime, DECAY_GRACE_TICKS));
    }

    public CrystalErosionState decayAt(long gameTime) {
        requireGameTime(gameTime);
        if (stacks == 0 || gameTime < nextDecayGameTime) return this;
        // One stack is removed at the cursor and one more for each full 100 ticks after it; with
        // the cursor at 1240 and time 1350, reductions are 1 + 110 / 100 = 2.
        long reductions = 1L + (gameTime - nextDecayGameTime) / DECAY_INTERVAL_TICKS;
        // The result cannot exceed the current stack count, so the narrowing cast loses nothing.
        int nextStacks = (int) Math.max(0L, stacks - reductions);
        // The cursor advances by the ticks it used, 1240 + 200 = 1440 in the example above, which
        // keeps later decays on the same 100-tick grid; the application time is left unchanged.
        return nextStacks == 0 ? empty() : new CrystalErosionState(nextStacks, lastAppliedGameTime,
                safeAdd(nextDecayGameTime, safeMultiply(reductions, DECAY_INTERVAL_TICKS)));
    }

    public CrystalErosionState consume(int amount, long gameTime) {
        requireGameTime(gameTime);
        if (amount < 0) throw new IllegalArgumentException("consumption amount must be non-negative");
        CrystalErosionState settled = decayAt(gameTime);
        // Consuming keeps the settled cursor and application time, so it does not restart the
        // grace period.
        int nextStacks = Math.max(0, settled.stacks - amount);
        return nextStacks == 0 ? empty() : new CrystalErosionState(
                nextStacks, settled.lastAppliedGameTime, settled.nextDecayGameTime);
    }

    public CrystalErosionState consumeAll(long gameTime) {
        // Passes the count from before decay, which is never less than the settled count, so the
        // result is always the empty state.
        return consume(stacks, gameTime);
    }

    public long firstDecayGameTime() {
        return stacks == 0 ? NO_DECAY : nextDecayGameTime;
    }

    private static void requireGameTime(long gameTime) {
        if (gameTime < 0) throw new IllegalArgumentException("game time must be non-negative");
    }

    /**
     * Turns overflow into the same exception type that the other validation checks throw.
     */
    private static long safeAdd(long left, long right) {
        try {
            return Math.addExact(left, right);
        } catch (ArithmeticException exception) {
            throw new IllegalArgumentException("game time overflow", exception);
        }
    }

    private static long safeMultiply(long left, long right) {
        try {
            return Math.multiplyExact(left, right);
        } catch (ArithmeticException exception) {
            throw new IllegalArgumentException("game time overflow", exception);
        }
    }
}
