/*
 * Computes shatter damage from crystal erosion stacks in a fixed order. It first decays the
 * erosion state to the given game time, then snapshots the stacks left. The bonus damage is
 * computed from that snapshot, and then the stacks are either cleared or kept in their decayed
 * form. The resulting state comes back in Result.stateAfter, and the caller stores it.
 */
package com.quarevik.combat;

/** Fixed ordering for Shield Erosion shatter damage. */
public final class ShatterPipeline {
    /**
     * The bonus is 2.75 times stacks to the power 1.35, times the mode multiplier. Zero stacks
     * give a bonus of 0, and one stack under PRESERVE gives 2.75 × 1 × 0.55 = 1.5125.
     */
    public static final double BASE_BONUS_DAMAGE = 2.75D;
    public static final double STACK_EXPONENT = 1.35D;

    private ShatterPipeline() {}

    public enum Mode {
        /**
         * These are the default multipliers used by the four-argument resolve. CONSUME pays the
         * full bonus, and PRESERVE pays 55% while keeping the stacks.
         */
        CONSUME(1.0D), PRESERVE(0.55D);
        private final double multiplier;
        Mode(double multiplier) { this.multiplier = multiplier; }
        public double multiplier() { return multiplier; }
    }

    public record Result(
            int snapshotStacks,
            double physicalDamage,
            double bonusDamage,
            double totalDamage,
            Mode mode,
            CrystalErosionState stateAfter
    ) {
        public Result {
            // Snapshots must lie in [0, 5], and every damage value must be finite and
            // non-negative.
            if (snapshotStacks < 0 || snapshotStacks > 5
                    || !Double.isFinite(physicalDamage) || !Double.isFinite(bonusDamage)
                    || !Double.isFinite(totalDamage) || physicalDamage < 0.0D
                    || bonusDamage < 0.0D || totalDamage < 0.0D) {
                throw new IllegalArgumentException("invalid shatter result");
            }
            if (mode == null || stateAfter == null) throw new NullPointerException("shatter result fields");
        }
    }

    /**
     * Steps:
     * 1. canonical decay to the same server tick
     * 2. immediate snapshot of current stacks
     * 3. the damage formula uses the snapshot
     * 4. CONSUME clears; PRESERVE retains the fully decayed field
     */
    public static Result resolve(CrystalErosionState state, long gameTime,
                                 double physicalDamage, Mode mode) {
        // A null mode maps to multiplier 0, but the overload still throws NullPointerException for
        // it.
        return resolve(state, gameTime, physicalDamage, mode, mode == null ? 0.0D : mode.multiplier());
    }

    /** Overload with an explicit bonus damage multiplier. */
    public static Result resolve(CrystalErosionState state, long gameTime,
                                 double physicalDamage, Mode mode, double multiplier) {
        if (state == null || mode == null) throw new NullPointerException("state and mode are required");
        if (!Double.isFinite(physicalDamage) || physicalDamage < 0.0D) {
            throw new IllegalArgumentException("physical damage must be finite and non-negative");
        }
        if (!Double.isFinite(multiplier) || multiplier < 0.0D) {
            throw new IllegalArgumentException("shatter multiplier must be finite and non-negative");
        }

        // Decaying before the snapshot means stacks that have already expired at gameTime add no
        // bonus.
        CrystalErosionState settled = state.decayAt(gameTime);
        int snapshot = settled.stacks();
        double bonus = BASE_BONUS_DAMAGE * Math.pow(snapshot, STACK_EXPONENT) * multiplier;
        // PRESERVE returns the decayed state rather than the input, so expired stacks are dropped
        // either way.
        CrystalErosionState after = mode == Mode.CONSUME ? settled.consumeAll(gameTime) : settled;
        return new Result(snapshot, physicalDamage, bonus, physicalDamage + bonus, mode, after);
    }
}
