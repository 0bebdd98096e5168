package com.quarevik.client.trial;

import com.quarevik.network.TrialRecordPayload;
import com.quarevik.pack.PackQuestState;

import java.util.ArrayList;
import java.util.List;

/**
 * ### THE PRESENTER
 *
 * Client-side state for the trial HUD. Every quest record arrives as a
 * <em>snapshot</em>; from the previous one and the new one it derives, in a
 * fixed order:
 *
 * <ol>
 *   <li>the <b>objective</b> and its progress;</li>
 *   <li>the <b>card</b>, one at a time, a lower-priority card waiting in a queue;</li>
 *   <li>the <b>notice</b>, shown only for a new event sequence.</li>
 * </ol>
 *
 * <p>A snapshot whose revision is not newer produces nothing.</p>
 *
 * <p>Rendering reads {@link #objective()}, {@link #card()}, {@link #notice()}
 * and the ages exposed here.</p>
 */
public final class TrialPresenter {

    /** A new objective, or a change of completion, keeps the tracker shown for this many ticks. */
    public static final int OBJECTIVE_REVEAL = 160;
    /** Rising progress keeps the tracker shown for at least this many ticks. */
    public static final int PROGRESS_REVEAL = 80;
    /** How long a notice stays up, in ticks. */
    public static final int NOTICE_LIFE = 70;
    /** The presenter counts as inactive after this many ticks without a snapshot. */
    public static final int SESSION_TIMEOUT = 100;

    static final int FADE_TICKS = 8;
    /** How long the progress pulse lasts, in ticks. */
    static final int PULSE_TICKS = 12;

    private TrialRecordPayload snapshot;
    private TrialCopy.Objective objective;

    private long revision;
    private long lastSequence;

    private TrialCopy.Card card;
    private TrialCopy.Card queued;
    private int cardAge;
    private int cardSerial;

    private int reveal;
    private int noticeTicks;
    private int notice;
    private int pulse;

    private int silent;
    private float trackerAlpha;

    /** Set once the quest reaches TAMED; becomes {@code sealed} when the last card has played. */
    private boolean sealing;
    private boolean sealed;

    /**
     * Takes one quest record and returns the lines it should narrate.
     */
    public List<Narration> accept(TrialRecordPayload next) {
        var lines = new ArrayList<Narration>();

        // --- Stale or repeated revisions are ignored.
        if (next.revision() <= revision) {
            return lines;
        }
        revision = next.revision();

        boolean newPack = snapshot == null || !snapshot.packId().equals(next.packId());
        if (newPack) {
            // --- A different pack starts with a clean slate.
            lastSequence = 0;
            card = null;
            queued = null;
            sealing = false;
            sealed = false;
            trackerAlpha = 0;
        }

        TrialCopy.Objective nextObjective = TrialCopy.objective(next);
        boolean changedGoal = newPack
            || !objective.key().equals(nextObjective.key())
            || TrialCopy.completed(TrialCopy.stage(snapshot)) != TrialCopy.completed(TrialCopy.stage(next));
        if (changedGoal) {
            reveal = OBJECTIVE_REVEAL;
            lines.add(narrate(nextObjective));
        } else if (nextObjective.progress() > objective.progress()) {
            reveal = Math.max(reveal, PROGRESS_REVEAL);
            pulse = PULSE_TICKS;
            lines.add(narrate(nextObjective));
        }

        TrialCopy.Card nextCard = TrialCopy.card(newPack ? null : snapshot, next);
        if (nextCard != null) {
            show(nextCard);
            // --- The card's title and subtitle are narrated as separate lines.
            lines.add(new Narration(nextCard.titleKey()));
            lines.add(new Narration(nextCard.subtitleKey()));
        }

        // --- The notice is edge-triggered: only a newer event sequence shows it again.
        if (next.notice() != 0 && next.eventSequence() > lastSequence) {
            notice = next.notice();
            noticeTicks = NOTICE_LIFE;
            lines.add(new Narration(TrialCopy.noticeKey(notice)));
        }
        lastSequence = Math.max(lastSequence, next.eventSequence());

        if (TrialCopy.stage(next) == PackQuestState.TAMED && !sealed) {
            sealing = true;
        }

        snapshot = next;
        objective = nextObjective;
        silent = 0;
        return lines;
    }

    /** One client tick: ages the card, timers and the tracker fade. */
    public void tick(boolean lookingAtAlpha) {
        if (snapshot == null) {
            return;
        }
        silent++;

        if (card != null && ++cardAge >= card.duration()) {
            card = queued;
            queued = null;
            cardAge = 0;
            if (card != null) {
                cardSerial++;
            }
        }
        // --- The seal commits once no card is left on screen.
        if (sealing && card == null) {
            sealing = false;
            sealed = true;
        }

        if (reveal > 0) {
            reveal--;
        }
        if (noticeTicks > 0 && --noticeTicks == 0) {
            notice = 0;
        }
        if (pulse > 0) {
            pulse--;
        }

        // --- The tracker stays hidden during fights.
        boolean show = !sealed && !sealing && active() && !fighting()
            && (reveal > 0 || lookingAtAlpha);
        trackerAlpha = Math.clamp(trackerAlpha + (show ? 1 : -1) / (float) FADE_TICKS, 0, 1);
    }

    /**
     * A card of lower priority than the one on screen waits in the queue;
     * otherwise it replaces the current card.
     */
    private void show(TrialCopy.Card next) {
        if (card != null && next.priority() < card.priority()) {
            queued = next;
            return;
        }
        card = next;
        cardAge = 0;
        cardSerial++;
    }

    /** Whether a duel or defense is underway in phase 0. */
    private boolean fighting() {
        PackQuestState stage = TrialCopy.stage(snapshot);
        return snapshot.phase() == 0
            && (stage == PackQuestState.DUEL_ACTIVE || stage == PackQuestState.DEFENSE_STARTED);
    }

    private static Narration narrate(TrialCopy.Objective objective) {
        return objective.required() > 0
            ? new Narration("hud.bestiary_unbound.trial.narration.progress",
                objective.key(), objective.progress(), objective.required())
            : new Narration(objective.key());
    }

    public void clear() {
        snapshot = null;
        objective = null;
        card = null;
        queued = null;
        revision = 0;
        lastSequence = 0;
        cardAge = 0;
        reveal = 0;
        noticeTicks = 0;
        notice = 0;
        pulse = 0;
        silent = 0;
        trackerAlpha = 0;
        sealing = false;
        sealed = false;
    }

    public boolean active() {
        return snapshot != null && silent < SESSION_TIMEOUT;
    }

    public TrialRecordPayload snapshot() {
        return snapshot;
    }

    public TrialCopy.Objective objective() {
        return objective;
    }

    public TrialCopy.Card card() {
        return card;
    }

    public int cardAge() {
        return cardAge;
    }

    /** Increments each time a new card takes the screen. */
    public int cardSerial() {
        return cardSerial;
    }

    public float trackerAlpha() {
        return trackerAlpha;
    }

    public int progressPulse() {
        return pulse;
    }

    public int notice() {
        return notice;
    }

    public int noticeTicks() {
        return noticeTicks;
    }

    /** A line to be narrated: a translation key and its arguments. */
    public record Narration(String key, Object... args) {}
}
