/*
 * Runs at most one scorpion action at a time on the server, timed by the server tick count, and
 * turns each tick into beat events (one per target inside a hit window) and cue events. A caller
 * starts an action with start or startAction, then each tick calls tick or tickAction with the
 * candidate target ids. For each beat it actually applies, it calls commitBeat or commitHit, and
 * only a successful commit claims that beat for that target in the hit ledger. A beat that is not
 * committed is offered again on later ticks while its window still contains the elapsed tick. Each
 * start creates a fresh instance id and ledger, and stop discards both, so commits carrying an
 * older action's id are rejected. snapshot gives a read-only view of the same elapsed-time
 * mapping.
 */
package com.quarevik.combat;

import com.quarevik.entity.ScorpionAnim;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/** Tracks one server-owned scorpion action, its timing and its hit ledger. */
public final class ServerAttackRuntime {
    /**
     * Snapshot.idle uses this as the ordinal for the idle state.
     */
    public static final int IDLE_ORDINAL = ScorpionAnim.IDLE.ordinal();

    /**
     * IDLE here means no action is running; active also requires a live ledger, so the two are
     * always set and cleared together.
     */
    private ScorpionAnim animation = ScorpionAnim.IDLE;
    private long startTickCount;
    private long startGameTime;
    private UUID attackInstanceId;
    private AttackHitLedger hitLedger;

    /**
     * Accepts only attack actions. startAction accepts any epoch action, so non-attack actions
     * must go through startAction directly.
     */
    public boolean start(ScorpionAnim requested, long tickCount, long gameTime) {
        if (requested == null || !requested.isAttackAction()) {
            return false;
        }
        return startAction(requested, tickCount, gameTime);
    }

    public boolean startAction(ScorpionAnim requested, long tickCount, long gameTime) {
        // A running action is never preempted: the caller must stop it first, otherwise this
        // returns false. A null, unsupported or already-active request returns false before the
        // clocks are checked, so it never throws.
        if (requested == null || !requested.isEpochAction() || active()) {
            return false;
        }
        validateClocks(tickCount, gameTime);
        animation = requested;
        startTickCount = tickCount;
        startGameTime = gameTime;
        // Each run gets a new random id, and the ledger is bound to it, so claims never carry over
        // between runs.
        attackInstanceId = UUID.randomUUID();
        hitLedger = new AttackHitLedger(attackInstanceId);
        return true;
    }

    /**
     * Adapter over tickAction that drops cues and the Beat object, mapping beatIndex to
     * windowIndex. The returned list cannot be modified.
     */
    public List<HitEvent> tick(long tickCount, long gameTime, Collection<UUID> candidateTargets) {
        TickResult result = tickAction(tickCount, gameTime, candidateTargets);
        List<HitEvent> hits = new ArrayList<>(result.beats().size());
        for (BeatEvent beat : result.beats()) {
            hits.add(new HitEvent(beat.animation(), beat.attackInstanceId(), beat.startGameTime(),
                    beat.elapsedTicks(), beat.beatIndex(), beat.targetId()));
        }
        return List.copyOf(hits);
    }

    public TickResult tickAction(long tickCount, long gameTime, Collection<UUID> candidateTargets) {
        if (!active()) return TickResult.empty();
        // gameTime is only checked for sign here; elapsed time comes solely from tickCount
        // relative to the start tick.
        if (tickCount < startTickCount || gameTime < 0 || candidateTargets == null) {
            throw new IllegalArgumentException("invalid action tick or candidates");
        }
        long delta = tickCount - startTickCount;
        // Elapsed ticks must fit in an int. tickAction throws past that, while snapshot clamps
        // instead.
        if (delta > Integer.MAX_VALUE) throw new IllegalArgumentException("action elapsed tick overflow");
        int elapsed = (int) delta;
        // A finite action ends on the tick where elapsed reaches its length, and that tick yields
        // no events. For example, with length 20 and a start at tick 100, tick 119 (elapsed 19)
        // still runs, while tick 120 stops the action and returns empty.
        if (animation.finiteServerAction() && elapsed >= animation.lengthTicks()) {
            stop();
            return TickResult.empty();
        }
        elapsed = elapsedFor(animation, elapsed);

        List<BeatEvent> beats = new ArrayList<>();
        // Every beat whose window contains the mapped tick yields one event per non-null target
        // not yet claimed for that beat index. Duplicate ids in candidateTargets produce duplicate
        // events, and the ledger claim made in commitBeat settles which one counts.
        for (int index = 0; index < animation.beats().size(); index++) {
            ScorpionAnim.Beat beat = animation.beats().get(index);
            if (!beat.contains(elapsed)) continue;
            for (UUID targetId : candidateTargets) {
                if (targetId != null && !hitLedger.hasClaimedBeat(index, targetId)) {
                    beats.add(new BeatEvent(animation, attackInstanceId, startGameTime,
                            elapsed, index, targetId, beat));
                }
            }
        }

        List<CueEvent> cues = new ArrayList<>();
        for (int index = 0; index < animation.cues().size(); index++) {
            ScorpionAnim.Cue cue = animation.cues().get(index);
            // A cue that is not marked once fires on every tick inside its range. A once cue fires
            // only when the ledger's claimCue succeeds. Unlike beats, cues are claimed here at
            // tick time, with no separate commit.
            if (cue.contains(elapsed) && (!cue.once() || hitLedger.claimCue(index))) {
                cues.add(new CueEvent(animation, attackInstanceId, startGameTime, elapsed, index, cue));
            }
        }
        return new TickResult(beats, cues);
    }

    /** Final authority before a server-owned attack beat can deal or credit damage. */
    public boolean commitBeat(BeatEvent event) {
        // Rejects events from another run (mismatched instance id, for example after a stop and
        // restart), from a different animation, with an out-of-range beat index, or with no
        // target. Only after these checks does the ledger claim decide.
        if (!active() || event == null || event.attackInstanceId() == null
                || !event.attackInstanceId().equals(attackInstanceId)
                || event.animation() != animation
                || event.beatIndex() < 0
                || event.beatIndex() >= animation.beats().size()
                || event.targetId() == null) return false;
        return hitLedger.tryClaimBeat(event.beatIndex(), event.targetId());
    }

    /**
     * Counterpart of commitBeat for the flattened events returned by tick; their windowIndex is
     * claimed as the beat index.
     */
    public boolean commitHit(HitEvent event) {
        if (!active() || event == null || event.attackInstanceId() == null
                || !event.attackInstanceId().equals(attackInstanceId)
                || event.animation() != animation) return false;
        return hitLedger.tryClaimBeat(event.windowIndex(), event.targetId());
    }

    /**
     * Does not stop a finished action. Until the next tickAction, a finite action past its length
     * reports elapsed equal to its length, active false and window -1, while the runtime itself
     * still reports active.
     */
    public Snapshot snapshot(long tickCount) {
        if (!active()) return Snapshot.idle();
        if (tickCount < startTickCount) {
            throw new IllegalArgumentException("tick count precedes action start");
        }
        long delta = tickCount - startTickCount;
        // Instead of throwing on overflow like tickAction, this clamps elapsed to
        // Integer.MAX_VALUE.
        int elapsed = delta > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) delta;
        if (animation.finiteServerAction() && elapsed >= animation.lengthTicks()) {
            return new Snapshot(animation, animation.ordinal(), startGameTime,
                    animation.lengthTicks(), false, -1, attackInstanceId);
        }
        elapsed = elapsedFor(animation, elapsed);
        // The window index is looked up on the mapped elapsed tick, so looping actions report
        // windows from their current cycle.
        int activeWindow = animation.beatIndexAt(elapsed);
        return new Snapshot(animation, animation.ordinal(), startGameTime, elapsed, true,
                activeWindow, attackInstanceId);
    }

    /**
     * Same reset as stop, but also reports whether an action was actually running.
     */
    public boolean stopAction() {
        boolean wasActive = active();
        stop();
        return wasActive;
    }

    /**
     * Dropping the ledger and id makes every later commit return false until the next start.
     */
    public void stop() {
        animation = ScorpionAnim.IDLE;
        startTickCount = 0L;
        startGameTime = 0L;
        attackInstanceId = null;
        hitLedger = null;
    }

    public boolean active() { return animation != ScorpionAnim.IDLE && hitLedger != null; }
    public ScorpionAnim animation() { return animation; }
    public long startGameTime() { return startGameTime; }
    public long startTickCount() { return startTickCount; }
    public UUID attackInstanceId() { return attackInstanceId; }
    public UUID actionInstanceId() { return attackInstanceId; }

    public static boolean isSupported(ScorpionAnim animation) {
        return animation != null && animation.isAttackAction();
    }

    /**
     * Maps raw elapsed ticks into the animation's range. With length 40 and elapsed 95, LOOP gives
     * 15 (95 mod 40), HOLD gives 39 (clamped to the last tick), and any other mode gives 40.
     */
    private static int elapsedFor(ScorpionAnim animation, int elapsed) {
        if (animation.loop() == ScorpionAnim.Loop.LOOP) return Math.floorMod(elapsed, animation.lengthTicks());
        if (animation.loop() == ScorpionAnim.Loop.HOLD) {
            return Math.max(0, Math.min(elapsed, animation.lengthTicks() - 1));
        }
        return Math.max(0, Math.min(elapsed, animation.lengthTicks()));
    }

    private static void validateClocks(long tickCount, long gameTime) {
        if (tickCount < 0 || gameTime < 0) throw new IllegalArgumentException("server clocks must be non-negative");
    }

    /**
     * A flattened BeatEvent without the Beat object, returned by tick.
     */
    public record HitEvent(ScorpionAnim animation, UUID attackInstanceId, long startGameTime,
                           int elapsedTicks, int windowIndex, UUID targetId) {}
    public record BeatEvent(ScorpionAnim animation, UUID attackInstanceId, long startGameTime,
                            int elapsedTicks, int beatIndex, UUID targetId, ScorpionAnim.Beat beat) {
        public BeatEvent {
            // Rejects missing fields and a negative beat index, so every constructed event can be
            // passed directly to commitBeat.
            if (animation == null || attackInstanceId == null || beatIndex < 0
                    || targetId == null || beat == null) {
                throw new NullPointerException("beat event fields");
            }
        }

        /**
         * Alias so BeatEvent exposes the same accessor name as HitEvent.
         */
        public int windowIndex() { return beatIndex; }
    }
    public record CueEvent(ScorpionAnim animation, UUID attackInstanceId, long startGameTime,
                           int elapsedTicks, int cueIndex, ScorpionAnim.Cue cue) {
        public CueEvent {
            if (animation == null || attackInstanceId == null || cueIndex < 0 || cue == null) {
                throw new NullPointerException("cue event fields");
            }
        }
    }

    public record TickResult(List<BeatEvent> beats, List<CueEvent> cues) {
        /**
         * Null lists become empty lists. List.copyOf makes both lists unmodifiable, and it throws
         * if either list contains a null element.
         */
        public TickResult { beats = List.copyOf(beats == null ? List.of() : beats); cues = List.copyOf(cues == null ? List.of() : cues); }
        public static TickResult empty() { return new TickResult(List.of(), List.of()); }
    }

    public record Snapshot(ScorpionAnim animation, int ordinal, long startGameTime,
                           int elapsedTicks, boolean active, int activeWindowIndex,
                           UUID attackInstanceId) {
        public static Snapshot idle() {
            return new Snapshot(ScorpionAnim.IDLE, IDLE_ORDINAL, 0L, 0, false, -1, null);
        }

        public ScorpionAnim.ActionRole actionRole() { return animation.actionRole(); }
        /**
         * Returns -1 when inactive; otherwise the index comes from the animation's cue lookup at
         * the mapped elapsed tick.
         */
        public int activeCueIndex() { return active ? animation.cueIndexAt(elapsedTicks) : -1; }
        /**
         * True only while the action is active and its role is ATTACK.
         */
        public boolean inCombat() { return active && actionRole() == ScorpionAnim.ActionRole.ATTACK; }
    }
}
