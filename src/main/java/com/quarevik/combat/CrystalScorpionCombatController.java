/*
 * Runs one timed scorpion action at a time on the server, relaying between a host that owns the
 * world and a ServerAttackRuntime that owns timing. Starting checks the side and the action kind,
 * lets the runtime accept the action, takes movement control and syncs a snapshot. Each server
 * tick may cancel; otherwise it advances motion and gathers hit targets for every beat whose
 * window holds the elapsed tick. The runtime turns those targets into cue and beat events, which
 * go back to the host to apply and publish. Stopping syncs an idle snapshot and releases movement
 * once, whether after cancellation, completion or an outside call.
 */
package com.quarevik.combat;

import com.quarevik.entity.ScorpionAnim;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** Server-side host adapter that drives a ServerAttackRuntime. */
public final class CrystalScorpionCombatController<T> {
    public record Target<T>(UUID id, T value) {
        public Target {
            if (id == null || value == null) throw new NullPointerException("target id/value");
        }
    }

    /**
     * Many methods have defaults that forward to a simpler sibling, so a host may override only
     * the coarse forms, such as the three-argument applyBeat or syncAttackState, and still receive
     * those calls.
     */
    public interface Host<T> {
        boolean isServerSide();
        default boolean shouldCancelAttack() { return false; }
        /**
         * Because the default shouldCancelAttack returns false, nothing is cancelled unless a host
         * overrides one of these; the default never cancels actions that need no target.
         */
        default boolean shouldCancelAction(ScorpionAnim action) {
            return action != null && action.requiresTarget() && shouldCancelAttack();
        }
        default void syncAttackState(ServerAttackRuntime.Snapshot snapshot) {}
        default void syncActionState(ServerAttackRuntime.Snapshot snapshot) { syncAttackState(snapshot); }
        long serverTickCount();
        long serverGameTime();
        Collection<Target<T>> queryHitTargets(ScorpionAnim animation);
        default Collection<Target<T>> queryHitTargets(ScorpionAnim animation, ScorpionAnim.Beat beat) {
            return queryHitTargets(animation);
        }
        boolean applyTailHit(T target, long gameTime);
        boolean applyClawShatter(T target, long gameTime);
        default boolean applyPhysicalHit(T target, long gameTime) { return false; }
        default boolean applyBeat(T target, ScorpionAnim.Beat beat, long gameTime) {
            // Grab acquisition succeeds without calling the host, and a throw release resolves
            // through the same claw shatter as a claw hit.
            return switch (beat.resolution()) {
                case TAIL_EROSION -> applyTailHit(target, gameTime);
                case GRAB_ACQUIRE -> true;
                case CLAW_SHATTER -> applyClawShatter(target, gameTime);
                case PHYSICAL_ONLY, BODY_IMPACT -> applyPhysicalHit(target, gameTime);
                case THROW_RELEASE -> applyClawShatter(target, gameTime);
            };
        }
        default boolean applyBeat(T target, ScorpionAnim.Beat beat, long gameTime, int elapsedTick, UUID actionEpoch) {
            return applyBeat(target, beat, gameTime);
        }
        default boolean applyBeat(ScorpionAnim animation, T target, ScorpionAnim.Beat beat, long gameTime,
                int elapsedTick, UUID actionEpoch) {
            return applyBeat(target, beat, gameTime, elapsedTick, actionEpoch);
        }
        void acquireAttackMovement();
        default void acquireActionMovement(ScorpionAnim action) { acquireAttackMovement(); }
        default void refreshAttackMovement() {}
        default void refreshActionMovement(ScorpionAnim action) { refreshAttackMovement(); }
        default void tickActionMotion(ScorpionAnim action, int elapsedTick, long gameTime) {}
        void releaseAttackMovement();
        default void releaseActionMovement() { releaseAttackMovement(); }
        void publishVfx(ScorpionAnim animation, T target, long gameTime);
        default void publishBeat(ScorpionAnim animation, ScorpionAnim.Beat beat, T target, long gameTime) {
            publishVfx(animation, target, gameTime);
        }
        default void publishCue(ScorpionAnim animation, ScorpionAnim.Cue cue, long gameTime) {}
        default void publishProjectile(ScorpionAnim animation, ScorpionAnim.Cue cue, long gameTime) {}
    }

    public record StartResult(boolean accepted, ScorpionAnim animation,
                              long startGameTime, UUID attackInstanceId) {}

    private final Host<T> host;
    private final ServerAttackRuntime runtime = new ServerAttackRuntime();
    /**
     * Set when movement is acquired and cleared on release, so stop can run while idle or more
     * than once without releasing twice.
     */
    private boolean movementAcquired;

    public CrystalScorpionCombatController(Host<T> host) { this.host = host; }

    /** Starts only attack actions; any other animation is rejected. */
    public StartResult start(ScorpionAnim animation) {
        // Attack actions are passed to startAction, which still applies its own side and epoch
        // checks.
        return animation != null && animation.isAttackAction() ? startAction(animation) : rejected();
    }

    public StartResult startAction(ScorpionAnim animation) {
        if (!host.isServerSide() || animation == null || !animation.isEpochAction()) {
            return rejected();
        }
        long tick = host.serverTickCount();
        long gameTime = host.serverGameTime();
        return startActionAt(animation, tick, gameTime);
    }

    public StartResult startActionAt(ScorpionAnim animation, long tick, long gameTime) {
        // The checks are repeated because this public method may be called directly with an
        // externally chosen tick and time.
        if (!host.isServerSide() || animation == null || !animation.isEpochAction()) {
            return rejected();
        }
        // Movement is taken only after the runtime accepts the action, so a refusal leaves the
        // host untouched.
        if (!runtime.startAction(animation, tick, gameTime)) return rejected();
        host.acquireActionMovement(animation);
        movementAcquired = true;
        host.syncActionState(runtime.snapshot(tick));
        return new StartResult(true, animation, gameTime, runtime.actionInstanceId());
    }

    public void serverTick() {
        if (!runtime.active()) return;
        ScorpionAnim action = runtime.animation();
        // Cancellation is checked before any motion or hit work for this tick.
        if (host.shouldCancelAction(action)) {
            stop();
            return;
        }
        long tick = host.serverTickCount();
        long gameTime = host.serverGameTime();
        host.refreshActionMovement(action);
        host.tickActionMotion(action, runtime.snapshot(tick).elapsedTicks(), gameTime);
        // Targets are kept per beat index so that a beat event applies only to a target its own
        // beat queried; the union, deduplicated by UUID, is what the runtime sees.
        Map<Integer, Map<UUID, T>> targetsByBeat = new LinkedHashMap<>();
        Map<UUID, T> allTargets = new HashMap<>();
        // Actions that need no target still tick the runtime with an empty set, so cues and timing
        // continue.
        if (action.requiresTarget()) {
            for (int beatIndex = 0; beatIndex < action.beats().size(); beatIndex++) {
                ScorpionAnim.Beat beat = action.beats().get(beatIndex);
                if (!beat.contains(runtime.snapshot(tick).elapsedTicks())) continue;
                Map<UUID, T> beatTargets = new HashMap<>();
                // If the host returns the same id twice, the later value replaces the earlier one.
                for (Target<T> target : host.queryHitTargets(action, beat)) {
                    beatTargets.put(target.id(), target.value());
                    allTargets.put(target.id(), target.value());
                }
                targetsByBeat.put(beatIndex, beatTargets);
            }
        }
        ServerAttackRuntime.TickResult result = runtime.tickAction(tick, gameTime, allTargets.keySet());
        for (ServerAttackRuntime.CueEvent cue : result.cues()) {
            host.publishCue(action, cue.cue(), gameTime);
            if (cue.cue().type() == ScorpionAnim.CueType.PROJECTILE_RELEASE) {
                host.publishProjectile(action, cue.cue(), gameTime);
            }
        }
        for (ServerAttackRuntime.BeatEvent event : result.beats()) {
            // An event whose beat or target was not gathered this tick is skipped.
            T target = targetsByBeat.getOrDefault(event.beatIndex(), Map.of()).get(event.targetId());
            if (target == null) continue;
            // The runtime commits the beat only after the host reports the hit as applied, and the
            // beat is published only when both succeed; a false from applyBeat leaves the beat
            // uncommitted.
            if (host.applyBeat(action, target, event.beat(), gameTime,
                    event.elapsedTicks(), event.attackInstanceId())
                    && runtime.commitBeat(event)) {
                host.publishBeat(action, event.beat(), target, gameTime);
            }
        }
        // Ends the action in the same tick that the runtime reports it finished, syncing idle and
        // releasing movement.
        if (!runtime.active()) stop();
    }

    public void stop() {
        runtime.stop();
        host.syncActionState(ServerAttackRuntime.Snapshot.idle());
        if (movementAcquired) {
            host.releaseActionMovement();
            movementAcquired = false;
        }
    }
    public ServerAttackRuntime.Snapshot snapshot() { return runtime.snapshot(host.serverTickCount()); }
    public boolean active() { return runtime.active(); }
    public ServerAttackRuntime runtime() { return runtime; }

    /**
     * A rejected start reports the idle animation, time zero and no instance id.
     */
    private static StartResult rejected() {
        return new StartResult(false, ScorpionAnim.IDLE, 0L, null);
    }
}
