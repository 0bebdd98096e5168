/*
 * Picks the boss's next attack from a fixed catalog of animation clips. A clip must first pass
 * gates for phase, combat state, range, target situation, grab reach and the caller's feasibility
 * check. It must also be clear of every cooldown this instance holds, and its weight is then
 * scaled by history, erosion, phase and stack multipliers. Due pressure beats (ultimate, grab,
 * combo) are resolved first, then flank or rear repositioning, then a seeded weighted roll, so
 * equal seed, time and state give equal picks. Callers must report clip starts and ends through
 * recordStarted and recordEnded, and can recheck one exact clip with canUseExactAction just before
 * dispatch.
 */
package com.quarevik.combat;

import com.quarevik.entity.ScorpionAnim;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SplittableRandom;
import java.util.function.Predicate;

/** Deterministic catalog/scheduler pairing; no boss registration or model state. */
public final class ScorpionActionScheduler {
    /** Immutable target information used to gate context-bound actions. */
    public record TargetSituation(boolean known, boolean flank, boolean rear, boolean underbody, boolean recentlyHit) {
        /**
         * Because known is false, matches accepts every required context for this value.
         */
        public static TargetSituation neutral() {
            return new TargetSituation(false, false, false, false, false);
        }

        /**
         * An unknown target passes every context. For a known target REAR also accepts a recent
         * hit, and DISTANT needs at least 14 blocks: 14.0 passes, 13.9 fails.
         */
        public boolean matches(ScorpionAnim.ActionContext required, double targetDistance) {
            if (required == ScorpionAnim.ActionContext.ANY || !known) {
                return true;
            }
            return switch (required) {
                case ANY -> true;
                case FLANK -> flank;
                case REAR -> rear || recentlyHit;
                case UNDERBODY -> underbody;
                case RECENT_HIT -> recentlyHit;
                case DISTANT -> targetDistance >= ScorpionActionScheduler.MELEE_RANGE_BLOCKS;
            };
        }
    }

    /**
     * Every shorter constructor below delegates here with a neutral target, zero erosion,
     * unbounded pressure, a reachable grab and zero shield stacks for the fields it omits, so all
     * forms pass the same validation.
     */
    public record Context(ScorpionPhaseState.Phase phase, boolean targetAvailable, boolean moving, boolean inCombat,
            boolean guardAllowed, boolean utilityAllowed, long gameTime, long randomSeed, TargetSituation targetSituation,
            int targetErosionStacks, ScorpionPressureCadence.Snapshot pressure, boolean grabReachable,
            int targetShieldStacks) {
        public Context(ScorpionPhaseState.Phase phase, boolean targetAvailable, boolean moving, boolean inCombat,
                boolean guardAllowed, boolean utilityAllowed, long gameTime, long randomSeed) {
            this(phase, targetAvailable, moving, inCombat, guardAllowed, utilityAllowed, gameTime, randomSeed,
                    TargetSituation.neutral(), 0, ScorpionPressureCadence.Snapshot.unbounded(), true, 0);
        }

        public Context(ScorpionPhaseState.Phase phase, boolean targetAvailable, boolean moving, boolean inCombat,
                boolean guardAllowed, boolean utilityAllowed, long gameTime, long randomSeed,
                TargetSituation targetSituation) {
            this(phase, targetAvailable, moving, inCombat, guardAllowed, utilityAllowed, gameTime, randomSeed,
                    targetSituation, 0, ScorpionPressureCadence.Snapshot.unbounded(), true, 0);
        }

        public Context(ScorpionPhaseState.Phase phase, boolean targetAvailable, boolean moving, boolean inCombat,
                boolean guardAllowed, boolean utilityAllowed, long gameTime, long randomSeed,
                TargetSituation targetSituation, int targetErosionStacks) {
            this(phase, targetAvailable, moving, inCombat, guardAllowed, utilityAllowed, gameTime, randomSeed,
                    targetSituation, targetErosionStacks, ScorpionPressureCadence.Snapshot.unbounded(), true, 0);
        }

        public Context(ScorpionPhaseState.Phase phase, boolean targetAvailable, boolean moving, boolean inCombat,
                boolean guardAllowed, boolean utilityAllowed, long gameTime, long randomSeed,
                TargetSituation targetSituation, int targetErosionStacks, ScorpionPressureCadence.Snapshot pressure) {
            this(phase, targetAvailable, moving, inCombat, guardAllowed, utilityAllowed, gameTime, randomSeed,
                    targetSituation, targetErosionStacks, pressure, true, 0);
        }

        public Context(ScorpionPhaseState.Phase phase, boolean targetAvailable, boolean moving, boolean inCombat,
                boolean guardAllowed, boolean utilityAllowed, long gameTime, long randomSeed,
                TargetSituation targetSituation, int targetErosionStacks, ScorpionPressureCadence.Snapshot pressure,
                boolean grabReachable) {
            this(phase, targetAvailable, moving, inCombat, guardAllowed, utilityAllowed, gameTime, randomSeed,
                    targetSituation, targetErosionStacks, pressure, grabReachable, 0);
        }

        /**
         * randomSeed may be any value, but phase, targetSituation and pressure must be non-null
         * and gameTime and both stack counts must not be negative.
         */
        public Context {
            if (phase == null || gameTime < 0L || targetSituation == null || targetErosionStacks < 0
                    || targetShieldStacks < 0 || pressure == null) {
                throw new IllegalArgumentException("invalid scheduler context");
            }
        }

        /**
         * Neutral here means a target is available and combat is on, with no movement, guard
         * disallowed and utility allowed.
         */
        public static Context neutral(ScorpionPhaseState.Phase phase, long gameTime, long randomSeed) {
            return new Context(phase, true, false, true, false, true, gameTime, randomSeed, TargetSituation.neutral(),
                    0, ScorpionPressureCadence.Snapshot.unbounded(), true, 0);
        }
    }
    public record Definition(ScorpionAnim animation, double weight, int cooldownTicks, ScorpionAnim.ActionContext context) {
        public Definition(ScorpionAnim animation, double weight, int cooldownTicks) {
            // A null animation gets ANY only so that the compact constructor can reject it with
            // IllegalArgumentException rather than a NullPointerException here.
            this(animation, weight, cooldownTicks, animation == null ? ScorpionAnim.ActionContext.ANY : animation.actionContext());
        }

        public Definition {
            // Only epoch actions with a finite positive weight and a non-negative cooldown are
            // accepted; buildDefinitions and the per-candidate rescaling in selectFeasible both go
            // through this check.
            if (animation == null || !animation.isEpochAction() || !Double.isFinite(weight) || weight <= 0
                    || cooldownTicks < 0 || context == null) {
                throw new IllegalArgumentException("invalid action definition");
            }
        }
    }
    /** Final scheduler choice plus the allowed set that produced it. */
    public record Selection(ScorpionAnim animation, boolean fallback, List<ScorpionAnim> eligible, String reason) {
        public Selection {
            if (animation == null || eligible == null || reason == null) throw new NullPointerException("selection fields");
            // List.copyOf makes the eligible list immutable and also rejects null elements.
            eligible = List.copyOf(eligible);
        }
    }
    /**
     * Static fields initialise in textual order, so DEFINITIONS must stay above BY_ANIMATION,
     * whose builder reads it.
     */
    private static final List<Definition> DEFINITIONS = buildDefinitions();
    private static final Map<ScorpionAnim, Definition> BY_ANIMATION = indexDefinitions();
    /**
     * Splits ranged from melee: ranged clips normally need 14 to 40 blocks inclusive, plain melee
     * at most 14.
     */
    public static final double MELEE_RANGE_BLOCKS = 14.0D;
    public static final double BEAM_RANGE_BLOCKS = 40.0D;
    public static final double CHARGE_RANGE_BLOCKS = 24.0D;
    /** Maximum target distance accepted for the P1 reposition clips. */
    public static final double RUNTIME_DASH_RANGE_BLOCKS = 22.0D;
    public static final double RUNTIME_DASH_TRIGGER_ANGLE_DEGREES = 25.0D;

    /** Shared cooldown applied to the tactical dash lane once a P1 reposition clip completes. */
    public static final int RUNTIME_DASH_COMPLETION_COOLDOWN_TICKS = 16;

    /** The two P1 reposition clips that share the tactical dash lane. */
    public static boolean isRuntimeP1RepositionClip(ScorpionAnim animation) {
        // The same pair also forms the shared tactical dash lane through isSharedTacticalDash.
        return animation == ScorpionAnim.CRYSTAL_BROADSIDE_RAM || animation == ScorpionAnim.BACKSTEP_COUNTER_STING;
    }

    /**
     * Maps the combat phase to an animation phase and checks the clip against it. The P1
     * reposition clips are additionally allowed while armored.
     */
    public static boolean usableInCombatPhase(ScorpionAnim animation, ScorpionPhaseState.Phase phase) {
        if (animation == null || phase == null) return false;
        // Every phase other than FRENZIED, including ARMORED, maps to P1.
        ScorpionAnim.Phase animationPhase = phase == ScorpionPhaseState.Phase.FRENZIED
                ? ScorpionAnim.Phase.P2 : ScorpionAnim.Phase.P1;
        return animation.usableIn(animationPhase)
                || phase == ScorpionPhaseState.Phase.ARMORED && isRuntimeP1RepositionClip(animation);
    }

    /**
     * Per-instance state: this history and the three cooldown records below are what onCooldown
     * reads and what recordStarted, recordEnded and clearCooldowns change.
     */
    private final ScorpionAttackHistory history = new ScorpionAttackHistory();
    /**
     * A missing group counts as Long.MIN_VALUE, so it never blocks; the NONE group is never
     * stored.
     */
    private final Map<ScorpionAnim.Group, Long> groupCooldownUntil = new EnumMap<>(ScorpionAnim.Group.class);
    /** Action clips may be longer than their declared descriptor cooldown; occupancy is mandatory. */
    private final Map<ScorpionAnim, Long> actionCooldownUntil = new LinkedHashMap<>();
    /** P1 dash beats share one tactical utility lane; individual descriptors still own their distinct recovery. */
    private long tacticalDashCooldownUntil = Long.MIN_VALUE;

    public static List<Definition> definitions() { return DEFINITIONS; }

    /** Filters output only; the complete catalog is left unchanged. */
    public static List<Definition> definitions(ScorpionPhaseState.Phase phase) {
        // A null phase yields an empty list rather than an exception.
        if (phase == null) return List.of();
        return DEFINITIONS.stream().filter(definition -> usableInCombatPhase(definition.animation(), phase)).toList();
    }

    /** Animations of {@link #definitions(ScorpionPhaseState.Phase)} for the given phase. */
    public static List<ScorpionAnim> phaseCatalog(ScorpionPhaseState.Phase phase) {
        return definitions(phase).stream().map(Definition::animation).toList();
    }

    private static List<Definition> buildDefinitions() {
        // Walks the enum in declaration order, so the catalog and every candidate list keep that
        // order, which the weighted roll and its first-candidate case rely on. Looping clips,
        // non-attack or non-finite clips, and the listed transition, stagger, guard and grab
        // follow-up clips are left out. Any remaining clip that fails the Definition checks makes
        // class initialisation throw.
        List<Definition> values = new ArrayList<>();
        for (ScorpionAnim animation : ScorpionAnim.values()) {
            if (!animation.isAttackAction() || !animation.finiteServerAction() || animation.loop() == ScorpionAnim.Loop.LOOP
                    || animation == ScorpionAnim.PHASE_TRANSITION || animation == ScorpionAnim.DEATH
                    || animation == ScorpionAnim.HEAVY_STAGGER || animation == ScorpionAnim.GUARD_ENTER
                    || animation == ScorpionAnim.GUARD_HOLD || animation == ScorpionAnim.GUARD_EXIT
                    || animation == ScorpionAnim.GRAB_HOLD || animation == ScorpionAnim.GRAB_SLAM || animation == ScorpionAnim.GRAB_THROW) continue;
            values.add(new Definition(animation, weightFor(animation), cooldownFor(animation), animation.actionContext()));
        }
        return List.copyOf(values);
    }

    private static double weightFor(ScorpionAnim animation) {
        // Base relative weights before runtime multipliers: 1.0 by default, so a plain clip is
        // about twice as likely as the 0.50 mortar volley when both are alone with equal
        // multipliers.
        return switch (animation) {
            case BERSERK_COMBO, ULTIMATE_CRYSTAL_CATACLYSM -> 0.30D;
            case CRYSTAL_MORTAR_VOLLEY -> 0.50D;
            case CRYSTAL_BODY_SLAM, AERIAL_SCISSOR_CRASH, CRYSTAL_BROADSIDE_RAM, BACKSTEP_COUNTER_STING -> 0.55D;
            case STINGER_TRIPLE_SKEWER, TAIL_FEINT_PINCER_UPPERCUT, PINCER_DRAG_RAKE, ALTERNATING_PINCER_GUILLOTINE,
                 REMIX_CLAW_LEFT_RIGHT, REMIX_DOUBLE_SWEEP_RIP -> 0.65D;
            case CRYSTAL_BEAM, CRYSTAL_BEAM_FRENZIED -> 0.80D;
            case GRAB_ATTEMPT -> 0.45D;
            default -> 1.0D;
        };
    }

    private static int cooldownFor(ScorpionAnim animation) {
        // Base recovery ticks, scaled by recoveryMultiplier in recordStarted and added after the
        // clip ends; for example the beam's 110 at multiplier 1.5 gives 165 ticks.
        return switch (animation) {
            case CRYSTAL_BEAM, CRYSTAL_BEAM_FRENZIED -> 110;
            case BERSERK_COMBO, ULTIMATE_CRYSTAL_CATACLYSM -> 26;
            case CLAW_CHARGE, AERIAL_SCISSOR_CRASH, CRYSTAL_BROADSIDE_RAM, BACKSTEP_COUNTER_STING -> 11;
            case CRYSTAL_BODY_SLAM -> 18;
            case CRYSTAL_MORTAR_VOLLEY -> 17;
            case STINGER_TRIPLE_SKEWER, TAIL_FEINT_PINCER_UPPERCUT, PINCER_DRAG_RAKE, ALTERNATING_PINCER_GUILLOTINE,
                 REMIX_CLAW_LEFT_RIGHT, REMIX_DOUBLE_SWEEP_RIP, CRYSTAL_REAPING_TURN -> 15;
            case GRAB_ATTEMPT -> 16;
            case GRAB_SLAM, GRAB_THROW -> 14;
            case TAIL_SLAM -> 12;
            case TAIL_SWEEP, TAIL_STING -> 5;
            case DOUBLE_CLAW_SLAM, PINCER_CROSS_CRUSH, TAIL_HOOK_UPPERCUT -> 10;
            case CLAW_SWEEP, REMIX_CLAW_SWEEP_LEFT, REMIX_CLAW_SWEEP_RIGHT -> 4;
            default -> 7;
        };
    }

    private static Map<ScorpionAnim, Definition> indexDefinitions() {
        // Each enum value appears at most once in DEFINITIONS, so no entry is overwritten.
        Map<ScorpionAnim, Definition> index = new EnumMap<>(ScorpionAnim.class);
        for (Definition definition : DEFINITIONS) index.put(definition.animation(), definition);
        return Collections.unmodifiableMap(index);
    }

    /**
     * A distance of 0 places every ranged clip outside its 14 to 40 window, so this form can only
     * return melee clips or a fallback.
     */
    public Selection select(Context context) { return select(context, 0.0D); }

    public Selection select(Context context, double targetDistance) {
        // No close-combat restriction, tactical movement allowed, every action feasible and no
        // close ranged fallback.
        return select(context, targetDistance, false, true);
    }

    /**
     * Runtime entry point. {@code feasible} is applied before cooldown and weighted choice, and
     * ranged actions may be chosen at close range.
     */
    public Selection select(Context context, double targetDistance, boolean closeCombatRequired,
            boolean tacticalMovementAllowed, Predicate<ScorpionAnim> feasible) {
        // A null predicate is refused here rather than treated as "all feasible".
        if (feasible == null) throw new IllegalArgumentException("action feasibility is required");
        return selectFeasible(context, targetDistance, closeCombatRequired, tacticalMovementAllowed, feasible, true);
    }

    /**
     * Selection without a feasibility check; ranged actions keep their range window. When
     * {@code closeCombatRequired} is set, {@link ScorpionAnim#CLAW_CHARGE} is ineligible.
     */
    public Selection select(Context context, double targetDistance, boolean closeCombatRequired,
            boolean tacticalMovementAllowed) {
        return selectFeasible(context, targetDistance, closeCombatRequired, tacticalMovementAllowed, action -> true, false);
    }

    private Selection selectFeasible(Context context, double targetDistance, boolean closeCombatRequired,
            boolean tacticalMovementAllowed, Predicate<ScorpionAnim> feasible,
            boolean closeRangedFallback) {
        // Pipeline: pressure recovery check, candidate scan, close-range ranged removal, then due
        // pressure beats, then repositioning, then the weighted roll. Only the pressure-recovery
        // result and an empty candidate list set the fallback flag.
        if (context == null) throw new IllegalArgumentException("scheduler context is required");
        // An invalid caller distance is treated as zero.
        if (!Double.isFinite(targetDistance) || targetDistance < 0) targetDistance = 0.0;
        // While pressure is active and cannot start at this tick, the scan is skipped entirely and
        // the eligible list is empty.
        if (context.pressure().active() && !context.pressure().canStart(context.gameTime())) {
            return new Selection(fallback(context), true, List.of(), "pressure-recovery");
        }
        List<Definition> candidates = new ArrayList<>();
        // Set by any melee clip that passes all gates and feasibility, even one that is still on
        // cooldown.
        boolean closeMeleeReachable = false;
        // A clip is skipped here when any gate fails. Gates include phase, being in combat with a
        // target, and CLAW_CHARGE being excluded under close combat. Reposition clips need
        // tactical movement allowed, and in ARMORED a known flank or rear target. GRAB_ATTEMPT
        // needs to be reachable. Range is checked last: charge up to 24 blocks, reposition up to
        // 22, other melee up to 14.
        for (Definition definition : DEFINITIONS) {
            ScorpionAnim animation = definition.animation();
            // Phase, combat and range gates come before cooldown and history checks.
            if (!usableInCombatPhase(animation, context.phase()) || !context.inCombat() || !context.targetAvailable()
                    || (closeCombatRequired && animation == ScorpionAnim.CLAW_CHARGE)
                    || (!tacticalMovementAllowed && isRuntimeP1RepositionClip(animation))
                    // These compact P1 beats are not armored first-use openers. They are reserved for a flank/rear context.
                    || (context.phase() == ScorpionPhaseState.Phase.ARMORED && isRuntimeP1RepositionClip(animation)
                    && (!context.targetSituation().known() || (!context.targetSituation().flank()
                    && !context.targetSituation().rear())))
                    || (animation.requiresTarget() && !context.targetAvailable())
                    // Placement checks are part of candidacy: an unreachable clip is not consumed.
                    || (animation == ScorpionAnim.GRAB_ATTEMPT && !context.grabReachable())
                    || (animation.isRangedAction()
                    // With the close ranged fallback, ranged actions skip the range window.
                    ? !closeRangedFallback && (targetDistance < MELEE_RANGE_BLOCKS || targetDistance > BEAM_RANGE_BLOCKS)
                    // Melee reach depends on the action: charge, reposition dash or plain melee.
                    : targetDistance > (animation == ScorpionAnim.CLAW_CHARGE ? CHARGE_RANGE_BLOCKS
                    : isRuntimeP1RepositionClip(animation) ? RUNTIME_DASH_RANGE_BLOCKS : MELEE_RANGE_BLOCKS))) {
                continue;
            }
            // Under the close ranged fallback, a DISTANT ranged clip skips the situation match,
            // which a known target closer than 14 blocks would otherwise fail.
            boolean closeRangedResponse = closeRangedFallback && animation.isRangedAction()
                    && definition.context() == ScorpionAnim.ActionContext.DISTANT;
            // Because && binds before ||, feasible is only called for clips that passed the
            // situation match; a clip rejected there never reaches the predicate.
            if (!closeRangedResponse
                    && !context.targetSituation().matches(definition.context(), targetDistance)
                    || !feasible.test(animation)) continue;
            if (!animation.isRangedAction()) closeMeleeReachable = true;
            // Cadence occupancy must never be mutated by a mere candidate scan.
            if (!onCooldown(animation, context.gameTime()) && history.allowed(animation, context.gameTime())) {
                // Effective weight is base × history × erosion × phase × stack role. For
                // TAIL_SWEEP in ARMORED, if it is of TAIL kind, with zero stacks and a history
                // weight of 1: 1.0 × 1.55 × 1.85 × 1.25 ≈ 3.58.
                candidates.add(new Definition(animation, definition.weight()
                        * history.weight(animation, context.gameTime())
                        * erosionWeight(animation, context.targetErosionStacks())
                        * phasePreferenceWeight(animation, context.phase())
                        * stackRoleWeight(animation, context.targetErosionStacks(), context.targetShieldStacks()), definition.cooldownTicks(), definition.context()));
            }
        }
        // Ranged actions drop out when a melee action reaches a close target.
        if (targetDistance < MELEE_RANGE_BLOCKS && closeMeleeReachable) {
            // Because closeMeleeReachable counts melee clips that are on cooldown, a close target
            // can end with no candidates and a combat-idle fallback even when a ranged clip was
            // ready.
            candidates.removeIf(candidate -> candidate.animation().isRangedAction());
        }
        // eligible reflects the list after ranged removal and is shared by every Selection built
        // below.
        List<ScorpionAnim> eligible = candidates.stream().map(Definition::animation).toList();
        if (candidates.isEmpty()) return new Selection(fallback(context), true, eligible, "fallback");
        // Pressure beats outrank repositioning, which outranks the weighted roll.
        Selection deterministic = deterministicPressureSelection(context, candidates, eligible);
        if (deterministic != null) return deterministic;
        Selection reposition = deterministicRepositionSelection(context, candidates, eligible);
        if (reposition != null) return reposition;
        // The fixed salt keeps this roll distinct from the combo roll for the same seed and tick.
        return weightedSelection(context, candidates, eligible, "weighted", 6288513025197753668L);
    }

    /**
     * Flank and rear targets get a fixed reposition clip rather than a higher weight: the side
     * ram at flank and the backstep counter from rear, when that clip is a candidate.
     */
    private static Selection deterministicRepositionSelection(Context context, List<Definition> candidates,
            List<ScorpionAnim> eligible) {
        // Rear wins over flank. Only the raw rear and flank flags are read here, not recentlyHit,
        // and not known, which the gates above already checked for ARMORED.
        ScorpionAnim preferred = context.targetSituation().rear()
                ? ScorpionAnim.BACKSTEP_COUNTER_STING
                : context.targetSituation().flank() ? ScorpionAnim.CRYSTAL_BROADSIDE_RAM : null;
        if (preferred == null) return null;
        for (Definition candidate : candidates) {
            if (candidate.animation() == preferred) {
                return new Selection(preferred, false, eligible,
                        context.targetSituation().rear() ? "reposition-rear" : "reposition-flank");
            }
        }
        // A preferred clip that is not a candidate, for example one still on cooldown, hands
        // control to the weighted roll.
        return null;
    }

    /**
     * Resolve the due ultimate and combo before weighted selection is allowed to substitute
     * another phase action.
     */
    private static Selection deterministicPressureSelection(Context context, List<Definition> candidates,
            List<ScorpionAnim> eligible) {
        ScorpionPressureCadence.Snapshot pressure = context.pressure();
        // If the ultimate is due but not a candidate, the combo and grab handling below still
        // runs.
        if (pressure.ultimateDue()) {
            for (Definition candidate : candidates) {
                if (candidate.animation() == ScorpionAnim.ULTIMATE_CRYSTAL_CATACLYSM) {
                    return new Selection(candidate.animation(), false, eligible, "pressure-ultimate");
                }
            }
        }
        if (!pressure.comboDue()) return null;
        boolean grabSlot = isGrabPressureSlot(pressure);
        // In a grab slot only GRAB_ATTEMPT is taken; without it no combo substitutes and the
        // normal order resumes.
        if (grabSlot) {
            for (Definition candidate : candidates) {
                if (candidate.animation() == ScorpionAnim.GRAB_ATTEMPT) {
                    return new Selection(candidate.animation(), false, eligible, "pressure-grab");
                }
            }
            return null;
        }
        // When combos exist, the grab is never reached on a non-grab slot.
        List<Definition> combos = comboCandidates(candidates);
        if (!combos.isEmpty()) return weightedSelection(context, combos, eligible, "pressure-combo",
                4850180270896137285L);
        for (Definition candidate : candidates) {
            if (candidate.animation() == ScorpionAnim.GRAB_ATTEMPT) {
                return new Selection(candidate.animation(), false, eligible, "pressure-grab");
            }
        }
        // No combo or grab available; normal selection continues so the due marker cannot block later actions.
        return null;
    }

    /** Combo-group candidates, excluding the ultimate. */
    private static List<Definition> comboCandidates(List<Definition> candidates) {
        // Keeps candidate order and the already scaled weights.
        return candidates.stream()
                .filter(candidate -> candidate.animation().group() == ScorpionAnim.Group.COMBO
                && candidate.animation() != ScorpionAnim.ULTIMATE_CRYSTAL_CATACLYSM).toList();
    }

    /**
     * Deterministic weighted roll seeded from the context seed, game time, salt and phase action
     * count; candidates keep the enum order of {@link #DEFINITIONS}.
     */
    private static Selection weightedSelection(Context context, List<Definition> candidates,
            List<ScorpionAnim> eligible, String reason, long salt) {
        // Both callers pass non-empty lists, so the null result only guards direct misuse.
        if (candidates.isEmpty()) return null;
        // Non-finite or non-positive weights add nothing to the total and are skipped in the walk
        // below.
        double total = candidates.stream().mapToDouble(Definition::weight)
                .filter(Double::isFinite).filter(value -> value > 0).sum();
        if (total <= 0.0 || !Double.isFinite(total)) {
            // With no usable weight the first candidate in catalog order wins.
            return new Selection(candidates.get(0).animation(), false, eligible, reason);
        }
        // The seed mixes the context seed, the rotated game time, the salt and the phase action
        // count, so two picks in one tick differ once phaseActions changes.
        SplittableRandom random = new SplittableRandom(context.randomSeed()
                ^ Long.rotateLeft(context.gameTime(), 17) ^ salt
                ^ Integer.toUnsignedLong(context.pressure().phaseActions()));
        // pick lies in [0, total).
        double pick = random.nextDouble(total);
        // Cumulative subtraction: weights 1.0, 0.5 and 0.5 with pick 1.2 leave 0.2, then -0.3, so
        // the second candidate is chosen.
        for (Definition candidate : candidates) {
            double weight = candidate.weight();
            if (!Double.isFinite(weight) || weight <= 0.0) {
                continue;
            }
            pick -= weight;
            if (pick < 0.0) return new Selection(candidate.animation(), false, eligible, reason);
        }
        // Reached only when floating rounding leaves pick at or above zero after the last weight.
        return new Selection(candidates.get(candidates.size() - 1).animation(), false, eligible, reason);
    }
    
    private static boolean isGrabPressureSlot(ScorpionPressureCadence.Snapshot pressure) {
        return pressure.grabPressureNext();
    }

    /**
     * Applies the unscaled recovery.
     */
    public void recordStarted(ScorpionAnim animation, long gameTime) { recordStarted(animation, gameTime, 1.0D); }

    /**
     * Combat cadence and finite animation occupancy are deliberately separate: the action is
     * occupied until its clip ends, and its group cooldown adds the scaled recovery on top.
     */
    public void recordStarted(ScorpionAnim animation, long gameTime, double recoveryMultiplier) {
        // Clips outside the catalog, including null, and an invalid time or multiplier are ignored
        // without error.
        Definition definition = BY_ANIMATION.get(animation);
        if (definition == null || gameTime < 0 || !Double.isFinite(recoveryMultiplier) || recoveryMultiplier <= 0.0) {
            return;
        }
        // Rounds up: a cooldown of 15 at multiplier 1.5 gives ceil(22.5) = 23 ticks.
        int recoveryTicks = (int) Math.ceil(definition.cooldownTicks() * recoveryMultiplier);
        long actionEnd = safeAdd(gameTime, animation.lengthTicks());
        // Start 100, clip length 40 and 15 recovery ticks give occupancy to 140 and group cooldown
        // to 155.
        long until = safeAdd(actionEnd, recoveryTicks);
        // Merge with a live later occupancy instead of overwriting it in either direction.
        actionCooldownUntil.merge(animation, actionEnd, Math::max);
        ScorpionAnim.Group group = animation.group();
        // Reposition clips write only the shared lane, never their group's cooldown.
        if (isSharedTacticalDash(animation)) {
            // One shared 16-tick guard after the clip ends.
            tacticalDashCooldownUntil = Math.max(tacticalDashCooldownUntil, safeAdd(actionEnd, 16L));
        } else if (group != ScorpionAnim.Group.NONE) {
            // Only ever moves the group's end later.
            groupCooldownUntil.merge(group, until, Math::max);
        }
    }

    /**
     * Clears the ended clip's stale occupancy and its group cooldown; a tactical dash instead
     * extends the shared dash cooldown.
     */
    public void recordEnded(ScorpionAnim animation, long tick, boolean p2) {
        if (animation == null || tick < 0) return;
        // History is informed of every ended clip, including ones outside the catalog.
        history.ended(animation, tick, p2);
        // clear only a stale occupancy; a newer same-action request may already have advanced it.
        long actionUntil = actionCooldownUntil.getOrDefault(animation, Long.MIN_VALUE);
        // A clip ending at or after its recorded occupancy frees it; an occupancy still in the
        // future stays.
        if (actionUntil <= tick) actionCooldownUntil.remove(animation);
        ScorpionAnim.Group group = animation.group();
        if (isSharedTacticalDash(animation)) {
            // Only ever extends the lane, to at least 16 ticks past the end tick.
            tacticalDashCooldownUntil = Math.max(tacticalDashCooldownUntil, safeAdd(tick, 16L));
        } else if (group != ScorpionAnim.Group.NONE) groupCooldownUntil.remove(group);
    }

    public boolean onCooldown(ScorpionAnim animation, long gameTime) {
        // Null, uncatalogued clips and negative times count as blocked, so select and
        // canUseExactAction never offer them.
        if (animation == null || BY_ANIMATION.get(animation) == null || gameTime < 0) return true;
        // Occupancy and mandatory history precede both descriptor and group cadence.
        if (gameTime < actionCooldownUntil.getOrDefault(animation, Long.MIN_VALUE)
                || gameTime < history.cooldownUntil(animation)) return true;
        // Dash clips also face the shared lane, then still fall through to their group's cooldown.
        if (isSharedTacticalDash(animation) && gameTime < tacticalDashCooldownUntil) return true;
        ScorpionAnim.Group group = animation.group();
        // The NONE group and groups without an entry never block.
        return group != ScorpionAnim.Group.NONE && gameTime < groupCooldownUntil.getOrDefault(group, Long.MIN_VALUE);
    }

    /**
     * Revalidate the exact selected action immediately before dispatch.
     * No substitute may inherit its range, occupancy, history, or group cadence.
     */
    public boolean canUseExactAction(ScorpionAnim animation, ScorpionPhaseState.Phase phase, long gameTime,
            double targetDistance) {
        // Rechecks phase, cooldowns, history and range but not the target situation, feasibility,
        // grab reach or pressure. Unlike the runtime select, a ranged clip here always needs 14 to
        // 40 blocks.
        Definition definition = BY_ANIMATION.get(animation);
        if (definition == null || phase == null || gameTime < 0 || !usableInCombatPhase(animation, phase)
                || !Double.isFinite(targetDistance) || targetDistance < 0 || onCooldown(animation, gameTime)
                || !history.allowed(animation, gameTime)) return false;
        if (animation.isRangedAction()) return targetDistance >= MELEE_RANGE_BLOCKS && targetDistance <= BEAM_RANGE_BLOCKS;
        return targetDistance <= (animation == ScorpionAnim.CLAW_CHARGE ? CHARGE_RANGE_BLOCKS
                : isRuntimeP1RepositionClip(animation) ? RUNTIME_DASH_RANGE_BLOCKS : MELEE_RANGE_BLOCKS);
    }

    public void clearCooldowns() {
        // Resets every cooldown source, including the attack history, so the next scan sees a
        // fresh fight.
        history.clear();
        groupCooldownUntil.clear();
        actionCooldownUntil.clear();
        tacticalDashCooldownUntil = Long.MIN_VALUE;
    }

    private static boolean isSharedTacticalDash(ScorpionAnim animation) {
        // Routes the dash-lane checks through the same two-clip test that repositioning uses.
        return isRuntimeP1RepositionClip(animation);
    }

    private static long safeAdd(long value, long amount) {
        // Saturates instead of wrapping: Long.MAX_VALUE - 5 plus 10 yields Long.MAX_VALUE.
        if (amount > 0 && value > Long.MAX_VALUE - amount) return Long.MAX_VALUE;
        if (amount < 0 && value < Long.MIN_VALUE - amount) return Long.MIN_VALUE;
        return value + amount;
    }

    private static ScorpionAnim fallback(Context context) {
        // Without combat or a target the plain idle is used; otherwise the combat idle, with
        // walking taking priority in both cases.
        if (!context.inCombat() || !context.targetAvailable()) {
            return context.moving() ? ScorpionAnim.WALK : ScorpionAnim.IDLE;
        }
        return context.moving() ? ScorpionAnim.WALK : ScorpionAnim.COMBAT_IDLE;
    }

    /**
     * Clamp the stacks to 0..5 and read an explicit table: claw finishers gain weight with
     * more stacks, tail builders lose it.
     */
    private static double erosionWeight(ScorpionAnim animation, int stacks) {
        // For example 7 stacks clamp to 5 and a claw finisher gets 2.20, while -2 clamps to 0.
        int bounded = Math.min(5, Math.max(0, stacks));
        // Checked before the tail test, so a clip that is both a claw finisher and a tail builder
        // uses the claw table.
        boolean clawFinisher = animation.kind() == ScorpionAnim.Kind.CLAW
                || animation.beats().stream().anyMatch(beat -> beat.resolution()
                == ScorpionAnim.BeatResolution.CLAW_SHATTER && beat.shatter()
                == ScorpionAnim.Shatter.CONSUME);
        // A MIXED clip with a tail-contact beat is not a tail builder here, but any TAIL-kind clip
        // is.
        boolean tailBuilder = animation.kind() == ScorpionAnim.Kind.TAIL
                || (animation.kind() != ScorpionAnim.Kind.MIXED && animation.beats().stream()
                .anyMatch(beat -> beat.contact() == ScorpionAnim.ContactKind.TAIL));
        if (clawFinisher) return switch (bounded) {
            case 0 -> 0.35D; case 1 -> 0.50D; case 2 -> 0.85D;
            case 3 -> 1.40D; case 4 -> 1.80D; default -> 2.20D;
        };
        if (tailBuilder) return switch (bounded) {
            case 0 -> 1.55D; case 1 -> 1.45D; case 2 -> 1.20D;
            case 3 -> 0.95D; case 4 -> 0.75D; default -> 0.60D;
        };
        return 1.0D;
    }

    /** 初相尾针/尾扫权重提升。 */
    private static double phasePreferenceWeight(ScorpionAnim animation, ScorpionPhaseState.Phase phase) {
        // The rules are tested in order and the first match wins, so the frenzied grab gets 2.50
        // only and never also a claw or tail factor.
        if (phase == ScorpionPhaseState.Phase.ARMORED
                && (animation == ScorpionAnim.TAIL_STING || animation == ScorpionAnim.TAIL_SWEEP)) {
            return 1.85D;
        }
        // The frenzied phase strongly favours grab attempts.
        if (phase == ScorpionPhaseState.Phase.FRENZIED && animation == ScorpionAnim.GRAB_ATTEMPT) {
            return 2.50D;
        }

        // Only these four plain claws are damped to 0.60 in FRENZIED.
        if (phase == ScorpionPhaseState.Phase.FRENZIED && isP2PlainClaw(animation)) return 0.60D;
        // In FRENZIED every TAIL-kind clip gets 1.35, including TAIL_STING and TAIL_SWEEP.
        if (phase == ScorpionPhaseState.Phase.FRENZIED && animation.kind() == ScorpionAnim.Kind.TAIL) {
            return 1.35D;
        }
        return 1.0D;
    }

    /**
     * Shield and erosion are different resources. Body recovery and shield punish are a soft preference.
     */
    private static double stackRoleWeight(ScorpionAnim animation, int erosionStacks, int shieldStacks) {
        // Each rule multiplies independently: a tail builder that is also a positioning clip, with
        // 0 erosion and 3 shield stacks, gets 1.25 × 1.25 = 1.5625.
        int body = Math.min(5, Math.max(0, erosionStacks));
        int shield = Math.min(5, Math.max(0, shieldStacks));
        double weight = 1.0D;
        if (body <= 1 && isTailBuilder(animation)) weight *= 1.25D;
        if (body >= 3 && isHighStackFinisher(animation)) weight *= 1.20D;
        if (shield >= 2 && isShieldPositioningAction(animation)) weight *= 1.25D;
        return weight;
    }

    private static boolean isTailBuilder(ScorpionAnim animation) {
        // Stricter than the tail test in erosionWeight: a beat must combine tail contact with a
        // TAIL_EROSION resolution, and MIXED clips are not excluded.
        return animation.kind() == ScorpionAnim.Kind.TAIL || animation.beats().stream()
                .anyMatch(beat -> beat.contact() == ScorpionAnim.ContactKind.TAIL
                && beat.resolution() == ScorpionAnim.BeatResolution.TAIL_EROSION);
    }

    private static boolean isHighStackFinisher(ScorpionAnim animation) {
        // && binds before ||, so a beat qualifies by a consuming claw shatter or by any
        // BODY_IMPACT resolution.
        return animation.kind() == ScorpionAnim.Kind.CLAW || animation.kind() == ScorpionAnim.Kind.BODY
                || animation.beats().stream().anyMatch(beat -> beat.resolution()
                == ScorpionAnim.BeatResolution.CLAW_SHATTER && beat.shatter()
                == ScorpionAnim.Shatter.CONSUME || beat.resolution() == ScorpionAnim.BeatResolution.BODY_IMPACT);
    }

    private static boolean isShieldPositioningAction(ScorpionAnim animation) {
        // These six clips get the shield bonus at two or more shield stacks.
        return animation == ScorpionAnim.TAIL_SWEEP || animation == ScorpionAnim.TAIL_STING
                || animation == ScorpionAnim.TAIL_SLAM
                || animation == ScorpionAnim.CRYSTAL_BROADSIDE_RAM
                || animation == ScorpionAnim.BACKSTEP_COUNTER_STING
                || animation == ScorpionAnim.TAIL_HOOK_UPPERCUT;
    }

    private static boolean isP2PlainClaw(ScorpionAnim animation) {
        // Only these four clips receive the frenzied 0.60 damping.
        return animation == ScorpionAnim.CLAW_SWEEP || animation == ScorpionAnim.DOUBLE_CLAW_SLAM
                || animation == ScorpionAnim.REMIX_CLAW_SWEEP_LEFT || animation == ScorpionAnim.REMIX_CLAW_SWEEP_RIGHT;
    }

    /** Maps the runtime phase to the animation phase. */
    private static ScorpionAnim.Phase toAnimationPhase(ScorpionPhaseState.Phase phase) {
        // ARMORED and any other non-frenzied phase map to P1, the same mapping usableInCombatPhase
        // applies inline.
        return phase == ScorpionPhaseState.Phase.FRENZIED
                ? ScorpionAnim.Phase.P2
                : ScorpionAnim.Phase.P1;
    }
}
