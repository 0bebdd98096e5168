/*
 * Keeps the combat phase state, at most one active action and the action scheduler together, and
 * gives them clocks and persistence. Actions begin through start or startNext, where a pending
 * phase transition wins over the scheduler's pick. tick measures elapsed time from the action's
 * start, ends finite actions at their length and reads transition frames from the phase state,
 * which can emit the shell burst. save records the phase plus the active action, and load or
 * attachPersistedTransition rebuild a running transition by backdating its start.
 */
package com.quarevik.combat;

import com.quarevik.entity.ScorpionAnim;

import java.util.List;
import java.util.Objects;

/** Saveable combat phase and action timing state. */
public final class ScorpionCombatPhaseRuntime {
    /**
     * startTick is the clock later compared in elapsedAt and tick; startGameTime is the second
     * clock, stored when saving. Both must be non-negative.
     */
    public record ActiveAction(ScorpionAnim animation, long startTick, long startGameTime) {
        public ActiveAction { Objects.requireNonNull(animation, "animation");
            if (startTick < 0L || startGameTime < 0L) throw new IllegalArgumentException("invalid action clock"); }
        /**
         * Elapsed time saturates at Integer.MAX_VALUE instead of wrapping; a tick before the start
         * throws.
         */
        public int elapsedAt(long tick) { if (tick < startTick) throw new IllegalArgumentException("tick precedes action start");
            long elapsed = tick - startTick; return elapsed > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) elapsed; }
    }
    public record TickResult(ActiveAction action, int elapsed, boolean actionCompleted,
                             boolean transitionStarted, boolean transitionCompleted, boolean emitShellBurst) {}
    /**
     * actionElapsed is only non-zero for a phase transition; action is null when nothing was
     * running.
     */
    public record Persisted(ScorpionPhaseState.Persisted phase, ScorpionAnim action,
                            int actionElapsed, long actionStartGameTime) {
        public Persisted { Objects.requireNonNull(phase, "phase");
            if (actionElapsed < 0 || actionStartGameTime < 0L) throw new IllegalArgumentException("invalid runtime persistence"); }
    }
    private final ScorpionActionScheduler scheduler = new ScorpionActionScheduler();
    private ScorpionPhaseState phase = new ScorpionPhaseState();
    private ActiveAction active;
    public ScorpionPhaseState phase() { return phase; }
    public ScorpionPhaseState.Phase getCombatPhase() { return phase.phase(); }
    public boolean isPhaseTwo() { return phase.phase() == ScorpionPhaseState.Phase.FRENZIED; }
    /** The crystal shell is hidden once frenzied or after the shell burst has been emitted. */
    public boolean isCrystalShellVisible() { return phase.phase() != ScorpionPhaseState.Phase.FRENZIED && !phase.shellBurstEmitted(); }
    public ActiveAction activeAction() { return active; }
    public boolean hasActiveAction() { return active != null; }

    public boolean observeHealth(double criticalHealth) { return phase.observeHealth(criticalHealth); }
    public boolean observeHealth(double criticalHealth, double maxHealth) { return phase.observeHealth(criticalHealth, maxHealth); }
    public boolean start(ScorpionAnim animation, long now, long simulationTick) {
        // Rejects null or non-epoch animations, a busy runtime, the phase transition, which starts
        // only through the transition paths, and phase-one animations once frenzied.
        if (animation == null || !animation.isEpochAction() || active != null
                || animation == ScorpionAnim.PHASE_TRANSITION
                || (phase.phase() == ScorpionPhaseState.Phase.FRENZIED && animation.phase() == ScorpionAnim.Phase.P1)) return false;
        active = new ActiveAction(animation, now, simulationTick);
        // The scheduler records the start together with the current phase's recovery multiplier.
        scheduler.recordStarted(animation, simulationTick, phase.recoveryMultiplier()); return true;
    }
    public boolean stopExternalAction() {
        // Only actions that are not finite server actions can be stopped here; finite ones end in
        // tick when their length is reached.
        if (active == null || active.animation().finiteServerAction()) return false;
        active = null; return true;
    }
    public boolean cancelAction() { boolean had = active != null; active = null; return had; }
    public ScorpionActionScheduler.Selection startNext(ScorpionActionScheduler.Context context) {
        Objects.requireNonNull(context, "context");
        // While busy, the current animation is reported back with reason "busy" and nothing new
        // starts.
        if (active != null) return new ScorpionActionScheduler.Selection(active.animation(), false, List.of(active.animation()), "busy");
        // beginTransition is only called when a transition is pending, and its result decides
        // whether the transition action starts; both clocks use the context game time.
        if (phase.transitionPending() && phase.beginTransition()) {
            active = new ActiveAction(ScorpionAnim.PHASE_TRANSITION, context.gameTime(), context.gameTime());
            return new ScorpionActionScheduler.Selection(ScorpionAnim.PHASE_TRANSITION, false,
                    List.of(ScorpionAnim.PHASE_TRANSITION), "phase-transition");
        }
        var picked = scheduler.select(context);
        // A fallback selection is returned without being started.
        if (!picked.fallback()) start(picked.animation(), context.gameTime(), context.gameTime());
        return picked;
    }
    public TickResult tick(long now) {
        if (active == null) return new TickResult(null, 0, false, false, false, false);
        int elapsed = active.elapsedAt(now); ScorpionAnim animation = active.animation();
        boolean done = false, shell = false, completed = false;
        if (animation == ScorpionAnim.PHASE_TRANSITION) {
            // The phase state turns elapsed ticks into a frame telling whether to emit the shell
            // burst now and whether the transition is over.
            ScorpionPhaseState.TransitionFrame frame = phase.atElapsed(elapsed); shell = frame.emitShellBurst(); done = frame.completed();
            completed = done; if (done) active = null;
        } else if (animation.finiteServerAction() && elapsed >= animation.lengthTicks()) {
            completed = true; active = null;
        }
        // The returned action is the one still active after this tick, so it is null on the tick
        // an action completes.
        return new TickResult(active, elapsed, completed, false, done, shell);
    }
    public boolean beginPendingTransition(long now, long simulationTick) {
        if (active != null || !phase.beginTransition()) return false;
        active = new ActiveAction(ScorpionAnim.PHASE_TRANSITION, now, simulationTick); return true;
    }
    public boolean attachPersistedTransition(long now, long simulationTick) {
        if (active != null || phase.phase() != ScorpionPhaseState.Phase.TRANSITIONING) return false;
        // The start is backdated by the saved elapsed count so tick resumes at the same frame:
        // elapsed 40 at now 1000 starts at 960, and tick(1000) yields 40. Clocks smaller than
        // elapsed are rejected because the start would go negative.
        int elapsed = phase.transitionElapsed(); if (now < elapsed || simulationTick < elapsed) throw new IllegalArgumentException("reload clock precedes transition elapsed");
        active = new ActiveAction(ScorpionAnim.PHASE_TRANSITION, now - elapsed, simulationTick - elapsed); return true;
    }
    public Persisted save() {
        if (active == null) return new Persisted(phase.save(), null, 0, 0L);
        // Only a transition stores elapsed time, taken from the phase state; other actions save 0
        // and their start game time.
        int elapsed = active.animation() == ScorpionAnim.PHASE_TRANSITION ? phase.transitionElapsed() : 0;
        return new Persisted(phase.save(), active.animation(), elapsed, active.startGameTime());
    }
    public static ScorpionCombatPhaseRuntime load(Persisted saved, long now, long simulationTick) {
        Objects.requireNonNull(saved, "saved"); if (now < 0L || simulationTick < 0L) throw new IllegalArgumentException("invalid reload clock");
        // Only the phase is restored from saved; a saved non-transition action is not reattached,
        // so the runtime comes back idle unless transitioning.
        ScorpionCombatPhaseRuntime runtime = new ScorpionCombatPhaseRuntime(); runtime.phase = ScorpionPhaseState.load(saved.phase());
        if (runtime.phase.phase() == ScorpionPhaseState.Phase.TRANSITIONING) {
            int elapsed = runtime.phase.transitionElapsed();
            // Same backdating as attachPersistedTransition; without that method's check, a clock
            // smaller than elapsed makes the ActiveAction constructor throw.
            runtime.active = new ActiveAction(ScorpionAnim.PHASE_TRANSITION, now - elapsed, simulationTick - elapsed);
        }
        return runtime;
    }
}
