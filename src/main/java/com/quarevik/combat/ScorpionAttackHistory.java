/*
 * Tracks a scorpion's recently finished attack animations and uses that history to decide which
 * attacks may come next and how likely they are. ended records a finished attack at the front of a
 * newest-first deque of at most four entries, stamps its end tick and extends its cooldown.
 * allowed rejects an attack that is still cooling down or that repeats one of the latest entries.
 * weight scales selection odds down for a recently used group and up for attacks that have rested
 * for a while. The deque and the two per-animation tick maps are shared by these methods, and
 * clear wipes all three together.
 */
package com.quarevik.combat;

import com.quarevik.entity.ScorpionAnim;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumMap;
import java.util.Map;

public final class ScorpionAttackHistory {
    private static final int HISTORY_LIMIT = 4;
    /**
     * Only the two newest history entries count toward the repeated-group penalty in
     * recentGroupWeight.
     */
    private static final int RECENT_GROUP_WINDOW = 2;
    private static final double RECENT_GROUP_WEIGHT = 0.35;
    /**
     * The age bonus grows linearly with ticks since the attack ended and reaches this cap at 120
     * ticks, because 120 / 160 = 0.75.
     */
    private static final double MAX_AGE_BONUS = 0.75;
    private static final long AGE_BONUS_WINDOW_TICKS = 160L;

    private final Deque<ScorpionAnim> recent = new ArrayDeque<>();
    /**
     * Holds, per animation, the tick before which it is refused. Updates merge with max, so a
     * stored end never moves earlier until clear.
     */
    private final Map<ScorpionAnim, Long> cooldownUntil = new EnumMap<>(ScorpionAnim.class);
    private final Map<ScorpionAnim, Long> lastEnded = new EnumMap<>(ScorpionAnim.class);

    /**
     * Non-attack animations and negative ticks are ignored, so they never enter the history or
     * gain a cooldown.
     */
    public void ended(ScorpionAnim animation, long currentTick, boolean frenzied) {
        if (animation == null || !animation.isAttackAction() || currentTick < 0) {
            return;
        }

        // The newest attack goes first, so the windows in allowed and recentGroupWeight always
        // start from the latest attack.
        this.recent.addFirst(animation);
        while (this.recent.size() > HISTORY_LIMIT) {
            this.recent.removeLast();
        }
        this.lastEnded.put(animation, currentTick);

        int duration = completionCooldownTicks(animation, frenzied);
        if (duration > 0) {
            long cooldownEnd = safeAdd(currentTick, duration);
            // Merging with max keeps a longer cooldown already stored, for example one from
            // another grab, from being shortened.
            this.cooldownUntil.merge(animation, cooldownEnd, Math::max);
            // Grab attacks share one cooldown across the whole group.
            if (animation.group() == ScorpionAnim.Group.GRAB) {
                for (ScorpionAnim candidate : ScorpionAnim.values()) {
                    if (candidate.group() == ScorpionAnim.Group.GRAB) {
                        this.cooldownUntil.merge(candidate, cooldownEnd, Math::max);
                    }
                }
            }
        }
    }

    public boolean allowed(ScorpionAnim animation, long currentTick) {
        // A missing cooldown defaults to 0, so an animation that never ended is limited only by
        // the recent-history check.
        if (animation == null || currentTick < 0 || currentTick < this.cooldownUntil.getOrDefault(animation, 0L)) {
            return false;
        }

        // The two finishers look back three attacks, other major attacks two, and the rest one. A
        // claw sweep right after a claw sweep is refused, but it is allowed again once one other
        // attack sits in between.
        int protectedWindow = animation == ScorpionAnim.BERSERK_COMBO || animation == ScorpionAnim.ULTIMATE_CRYSTAL_CATACLYSM
                ? 3 : major(animation) ? 2 : 1;
        int checked = 0;
        for (ScorpionAnim previous : this.recent) {
            if (checked++ >= protectedWindow) {
                break;
            }
            // `&&` binds tighter than `||`. For grabs, any grab inside the window refuses the
            // request, not just the same animation.
            if (previous == animation
                    || animation.group() == ScorpionAnim.Group.GRAB && previous.group() == animation.group()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Without a tick, only the group factor applies: 0.35 if either of the two latest attacks
     * shares the group, else 1.0.
     */
    public double weight(ScorpionAnim animation) {
        return recentGroupWeight(animation);
    }

    public double weight(ScorpionAnim animation, long currentTick) {
        if (animation == null) {
            return 0.0;
        }
        double weight = recentGroupWeight(animation);
        if (weight == 0.0) {
            return 0.0;
        }
        // A negative tick skips both the age factor and the final clamp.
        if (currentTick < 0) {
            return weight;
        }

        // An attack that has never ended gets a flat 1.75. Otherwise the multiplier is 1 plus the
        // age bonus, and a recorded end in the future leaves it at 1. Example: group weight 0.35
        // with 80 ticks elapsed gives 0.35 * (1 + 0.5) = 0.525.
        double ageMultiplier = 1.0;
        Long lastEnded = this.lastEnded.get(animation);
        if (lastEnded == null) {
            ageMultiplier *= 1.75;
        } else if (currentTick >= lastEnded) {
            long elapsed = currentTick - lastEnded;
            double ageBonus = Math.min(MAX_AGE_BONUS, (double) elapsed / AGE_BONUS_WINDOW_TICKS);
            ageMultiplier *= 1.0 + ageBonus;
        }
        return Math.max(0.05, Math.min(2.25, weight * ageMultiplier));
    }

    /**
     * The beam, ranged and grab checks run before the switch, so those animations never reach its
     * cases. Null gets Integer.MAX_VALUE. Most entries are shorter when frenzied, some are fixed,
     * and the ultimate gets longer.
     */
    public static int completionCooldownTicks(ScorpionAnim animation, boolean frenzied) {
        if (animation == null) {
            return Integer.MAX_VALUE;
        }

        if (animation.isBeamAction()) {
            return frenzied ? 88 : 140;
        }

        if (animation.isRangedAction()) {
            return frenzied ? 64 : 105;
        }

        if (animation.group() == ScorpionAnim.Group.GRAB) {
            return frenzied ? 140 : 180;
        }

        return switch (animation) {
            case CRYSTAL_BODY_SLAM -> frenzied ? 88 : 124;
            case BERSERK_COMBO -> 160;
            case ULTIMATE_CRYSTAL_CATACLYSM -> frenzied ? 260 : 220;
            case CLAW_SWEEP, REMIX_CLAW_SWEEP_LEFT, REMIX_CLAW_SWEEP_RIGHT -> frenzied ? 38 : 48;
            case DOUBLE_CLAW_SLAM, PINCER_CROSS_CRUSH -> frenzied ? 84 : 92;
            case TAIL_STING, TAIL_SWEEP -> frenzied ? 35 : 42;
            case TAIL_SLAM -> 84;
            case TAIL_HOOK_UPPERCUT, TAIL_FEINT_PINCER_UPPERCUT -> 96;
            case CLAW_CHARGE -> frenzied ? 18 : 22;
            case CRYSTAL_BROADSIDE_RAM, BACKSTEP_COUNTER_STING -> 24;
            case AERIAL_SCISSOR_CRASH -> 110;
            case STINGER_TRIPLE_SKEWER -> 112;
            case CRYSTAL_REAPING_TURN -> 100;
            case PINCER_DRAG_RAKE -> 120;
            case ALTERNATING_PINCER_GUILLOTINE -> 140;
            case REMIX_CLAW_LEFT_RIGHT -> 100;
            case REMIX_DOUBLE_SWEEP_RIP -> 120;
            default -> frenzied ? 12 : 14;
        };
    }

    /**
     * Long.MIN_VALUE is returned for an animation that has not ended since construction or the
     * last clear.
     */
    public long lastEndedAt(ScorpionAnim animation) {
        return this.lastEnded.getOrDefault(animation, Long.MIN_VALUE);
    }

    /**
     * Long.MIN_VALUE is returned when no cooldown is stored. allowed treats a missing entry as 0,
     * and neither blocks a non-negative tick.
     */
    public long cooldownUntil(ScorpionAnim animation) {
        return this.cooldownUntil.getOrDefault(animation, Long.MIN_VALUE);
    }

    /**
     * Major attacks get a protected window of two in allowed, except the two finishers, which get
     * three.
     */
    public static boolean major(ScorpionAnim animation) {
        return animation != null
                && (animation.isRangedAction()
                || animation.group() == ScorpionAnim.Group.GRAB
                || animation == ScorpionAnim.CRYSTAL_BODY_SLAM
                || animation == ScorpionAnim.BERSERK_COMBO
                || animation == ScorpionAnim.ULTIMATE_CRYSTAL_CATACLYSM);
    }

    public int size() {
        return this.recent.size();
    }

    public void clear() {
        this.recent.clear();
        this.cooldownUntil.clear();
        this.lastEnded.clear();
    }

    /**
     * Returns 0.35 as soon as either of the two newest entries shares the group. It returns 1.0
     * otherwise, including for an empty history.
     */
    private double recentGroupWeight(ScorpionAnim animation) {
        if (animation == null) {
            return 0.0;
        }

        int checked = 0;
        for (ScorpionAnim previous : this.recent) {
            if (checked++ >= RECENT_GROUP_WINDOW) {
                break;
            }
            if (previous.group() == animation.group()) {
                return RECENT_GROUP_WEIGHT;
            }
        }
        return 1.0;
    }

    /**
     * This is saturating addition: a result past either end of the long range is pinned to that
     * end instead of wrapping. For example, Long.MAX_VALUE - 5 plus 10 gives Long.MAX_VALUE, so
     * the cooldown end stays in the future.
     */
    private static long safeAdd(long value, long delta) {
        if (delta > 0 && value > Long.MAX_VALUE - delta) {
            return Long.MAX_VALUE;
        }
        if (delta < 0 && value < Long.MIN_VALUE - delta) {
            return Long.MIN_VALUE;
        }
        return value + delta;
    }
}
