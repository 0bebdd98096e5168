/*
 * Tracks a stack count of shield crystals from 0 to MAX_STACKS, with game-tick timestamps for the
 * last hit and the next decay. The compact constructor requires an empty state to have both
 * timestamps at NO_TIME and a non-empty one to have both set. Callers build states through of or
 * add, which stamp the grace deadline, then call decayAt with the current game time to settle
 * elapsed decay before reading stacks. Both codecs rebuild through the canonical constructor, so
 * decoded data must pass the same checks.
 */
package com.quarevik.combat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record ShieldCrystalState(int stacks, long lastHit, long nextDecay) {
    public static final int MAX_STACKS = 5;
    /**
     * Ticks after the most recent hit before the first stack is lost.
     */
    public static final int DECAY_GRACE_TICKS = 240;
    /**
     * Ticks between each further lost stack once decay has started.
     */
    public static final int DECAY_INTERVAL_TICKS = 100;
    /**
     * Sentinel for both timestamp fields; the constructor accepts it only together with zero
     * stacks.
     */
    public static final long NO_TIME = -1L;
    public static final Codec<ShieldCrystalState> CODEC =
            RecordCodecBuilder.create(instance -> instance.group(
                    Codec.intRange(0, MAX_STACKS).fieldOf("stacks").forGetter(ShieldCrystalState::stacks),
                    Codec.LONG.fieldOf("last_hit").forGetter(ShieldCrystalState::lastHit),
                    Codec.LONG.fieldOf("next_decay").forGetter(ShieldCrystalState::nextDecay)
            ).apply(instance, ShieldCrystalState::new));
    /**
     * The network codec has no range check of its own, so out-of-range values from the wire fail
     * in the constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ShieldCrystalState> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, ShieldCrystalState::stacks,
                    ByteBufCodecs.VAR_LONG, ShieldCrystalState::lastHit,
                    ByteBufCodecs.VAR_LONG, ShieldCrystalState::nextDecay,
                    ShieldCrystalState::new);

    public ShieldCrystalState {
        if (stacks < 0 || stacks > MAX_STACKS) {
            throw new IllegalArgumentException("shield crystal stacks must be in [0, " + MAX_STACKS + "]");
        }
        if (lastHit < NO_TIME) {
            throw new IllegalArgumentException("shield crystal last hit must be non-negative or NO_TIME");
        }
        if (nextDecay < NO_TIME) {
            throw new IllegalArgumentException("shield crystal next decay must be non-negative or NO_TIME");
        }
        if (stacks == 0 && (lastHit != NO_TIME || nextDecay != NO_TIME)) {
            throw new IllegalArgumentException("an empty shield state has no timestamps");
        }
        if (stacks > 0 && (lastHit == NO_TIME || nextDecay == NO_TIME)) {
            throw new IllegalArgumentException("a non-empty shield state requires timestamps");
        }
    }

    public static ShieldCrystalState empty() {
        return new ShieldCrystalState(0, NO_TIME, NO_TIME);
    }

    public long lastHitGameTime() {
        return lastHit;
    }

    public long nextDecayGameTime() {
        return nextDecay;
    }

    public static ShieldCrystalState of(int stacks, long gameTime) {
        requireGameTime(gameTime);
        if (stacks < 0 || stacks > MAX_STACKS) {
            throw new IllegalArgumentException("shield crystal stacks must be in [0, " + MAX_STACKS + "]");
        }
        // Asking for zero stacks yields the canonical empty state instead of a timestamped one.
        return stacks == 0
                ? empty()
                : new ShieldCrystalState(stacks, gameTime, safeAdd(gameTime, DECAY_GRACE_TICKS));
    }

    public ShieldCrystalState add(int amount, long gameTime) {
        requireGameTime(gameTime);
        if (amount <= 0) {
            throw new IllegalArgumentException("shield crystal increment must be positive");
        }
        // Decay owed up to now is applied before adding, so a long-idle state loses stacks first.
        // Example: 3 stacks, nextDecay 1000, add(1, 1250) settles to empty, then returns 1 stack
        // with lastHit 1250 and nextDecay 1490.
        ShieldCrystalState settled = decayAt(gameTime);
        return new ShieldCrystalState(Math.min(MAX_STACKS, settled.stacks + amount),
                gameTime, safeAdd(gameTime, DECAY_GRACE_TICKS));
    }

    public ShieldCrystalState decayAt(long gameTime) {
        requireGameTime(gameTime);
        if (stacks == 0 || gameTime < nextDecay) {
            return this;
        }
        // One reduction happens at nextDecay itself, plus one per full interval after it. Example:
        // 5 stacks, nextDecay 1000, gameTime 1250 gives 1 + 250/100 = 3 reductions, so 2 remain
        // and the next deadline is 1300.
        long reductions = 1L + (gameTime - nextDecay) / DECAY_INTERVAL_TICKS;
        // Clamping at zero before the int cast keeps a large reduction count from going negative,
        // and the result fits an int because stacks is at most 5.
        int remaining = (int) Math.max(0L, stacks - reductions);
        if (remaining == 0) {
            return empty();
        }
        // lastHit is kept and nextDecay advances by whole intervals from the old deadline, so the
        // schedule does not drift with call time. Calls at 1050 and then 1250 remove the same
        // three stacks as one call at 1250.
        return new ShieldCrystalState(remaining, lastHit,
                safeAdd(nextDecay, safeMultiply(reductions, DECAY_INTERVAL_TICKS)));
    }

    private static void requireGameTime(long gameTime) {
        if (gameTime < 0L) {
            throw new IllegalArgumentException("game time must be non-negative");
        }
    }

    /**
     * Overflow is rethrown as IllegalArgumentException, so callers see the same exception type as
     * for every other bad argument here.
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
