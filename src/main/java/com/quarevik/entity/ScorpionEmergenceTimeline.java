package com.quarevik.entity;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The scorpion's emergence is a fixed 8.8 second performance. The cue schedule is kept
 * independent of rendering and goals. The authored animation has exactly these 176 ticks.
 */
public final class ScorpionEmergenceTimeline {
    /** 0.80 s — rupture. */
    public static final int RUPTURE_TICK = 16;
    /** 1.85 s — tail strike. */
    public static final int TAIL_IMPACT_TICK = 37;
    /** 3.40 s — first claw impact. */
    public static final int LEFT_CLAW_TICK = 68;
    /** 3.50 s — second claw impact. */
    public static final int RIGHT_CLAW_TICK = 70;
    /** 4.00 s — roar. */
    public static final int ROAR_TICK = 80;
    /** 5.20 s — crystal catch/brace/settle. */
    public static final int PEAK_TICK = 104;
    /** Visual grounding blend window. */
    public static final int GROUNDING_BLEND_START_TICK = 104;
    public static final int GROUNDING_BLEND_END_TICK = 156;
    public static final int GROUNDING_BLEND_TICKS = GROUNDING_BLEND_END_TICK - GROUNDING_BLEND_START_TICK;
    public static final int LENGTH_TICKS = 176;
    public static final String ANIMATION_NAME = "emergence";
    public static final String ANIMATION_ID = "animation.codex_crystal_scorpion.emergence";

    private ScorpionEmergenceTimeline() {}

    public enum Cue {
        // Index order matches emission order.
        RUPTURE(RUPTURE_TICK),
        TAIL_IMPACT(TAIL_IMPACT_TICK),
        LEFT_CLAW(LEFT_CLAW_TICK),
        RIGHT_CLAW(RIGHT_CLAW_TICK),
        ROAR(ROAR_TICK),
        PEAK(PEAK_TICK);

        private final int tick;
        Cue(int tick) { this.tick = tick; }
        public int tick() { return tick; }
        public int mask() { return 1 << ordinal(); }
    }

    /**
     * Elapsed authored emergence progress, clamped to the animation length. A negative start or a
     * start at or after the current time yields zero.
     */
    public static int elapsedTicks(long emergeStartGameTime, long gameTime) {
        if (emergeStartGameTime < 0 || gameTime <= emergeStartGameTime) return 0;
        long total = gameTime - emergeStartGameTime;
        return total <= 0 ? 0 : (int) Math.min(LENGTH_TICKS, total);
    }

    /** Same elapsed semantics as integer-tick code, with the current render delta retained. */
    public static double elapsedTicks(long emergeStartGameTime, long gameTime, float partialTick) {
        int whole = elapsedTicks(emergeStartGameTime, gameTime);
        if (whole >= LENGTH_TICKS) return LENGTH_TICKS;
        double tick = Float.isFinite(partialTick) ? Math.max(0.0, Math.min(1.0, partialTick)) : 0.0;
        return Math.min(LENGTH_TICKS, whole + tick);
    }

    public static float progress(long emergeStartGameTime, long gameTime, float partialTick) {
        return (float) (elapsedTicks(emergeStartGameTime, gameTime, partialTick) / LENGTH_TICKS);
    }

    /**
     * Grounding blend weight: zero through the blend start, linear through the blend window, and
     * one afterwards.
     */
    public static float groundingWeight(double elapsedTicks) {
        if (!Double.isFinite(elapsedTicks) || elapsedTicks <= GROUNDING_BLEND_START_TICK) return 0f;
        if (elapsedTicks >= GROUNDING_BLEND_END_TICK) return 1f;
        return (float) Math.max(0.0, Math.min(1.0,
                (elapsedTicks - GROUNDING_BLEND_START_TICK) / (double) GROUNDING_BLEND_TICKS));
    }

    /** Mask of every cue due at or before the given elapsed tick. */
    public static int cueMaskThrough(int elapsedTick) {
        int mask = 0;
        for (var cue : Cue.values()) {
            if (elapsedTick >= cue.tick()) mask |= cue.mask();
        }
        return mask;
    }

    /** Returns newly due cues in canonical timeline order. Negative elapsed progress returns empty. */
    public static Set<Cue> dueCues(int elapsedTick, int emittedMask) {
        if (elapsedTick < 0) return Set.of();
        EnumSet<Cue> due = EnumSet.noneOf(Cue.class);
        for (var cue : Cue.values()) {
            if (elapsedTick >= cue.tick() && (emittedMask & cue.mask()) == 0) {
                due.add(cue);
            }
        }
        return Collections.unmodifiableSet(due);
    }

    public static boolean isAnimationId(String animationId) {
        return ANIMATION_ID.equals(animationId)
                || animationId != null && animationId.endsWith(".emergence");
    }
}
