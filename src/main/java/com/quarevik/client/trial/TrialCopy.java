/*
 * Turns trial record payloads into translation keys and HUD cards. Stage and phase select a rite
 * count and an objective key. Comparing the previous and next payloads selects the card to
 * announce. Cards are registered once in the static block and looked up by event id. allKeys
 * gathers the keys these methods build, so they can be checked against a language file.
 */
package com.quarevik.client.trial;

import com.quarevik.network.TrialRecordPayload;
import com.quarevik.pack.PackQuestState;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class TrialCopy {
  public static final String PREFIX = "hud.bestiary_unbound.trial.";
  public static final int RITES = 4;

  public enum Tone { RITE, SUCCESS, WARNING, FAILURE, FINALE }

  public record Objective(String key, int progress, int required) {}

  public record Card(String id, Tone tone, boolean major) {
    public String overlineKey() { return PREFIX + "card." + id + ".overline"; }
    public String titleKey() { return PREFIX + "card." + id + ".title"; }
    public String subtitleKey() { return PREFIX + "card." + id + ".subtitle"; }
    /**
     * Finale cards last 140, other major cards 84 and minor cards 56, and priority ranks them 3, 2
     * and 1 in that same order.
     */
    public int duration() { return tone == Tone.FINALE ? 140 : major ? 84 : 56; }
    public int priority() { return tone == Tone.FINALE ? 3 : major ? 2 : 1; }
  }

  private static final Map<String, Card> CARDS = new LinkedHashMap<>();
  /**
   * Indexed by payload phase. Slot 0 is null because phase 0 falls through to the stage-based
   * goals in objective.
   */
  private static final String[] PHASE_GOALS = {null, "waiting", "approaching", "preparing", "place_platter", "eating", "standoff", "next_night"};

  static {
    add("first_meeting", Tone.RITE, true);
    add("hunt_start", Tone.RITE, true);
    add("hunt_complete", Tone.SUCCESS, true);
    add("meal_begin", Tone.RITE, true);
    add("food_ready", Tone.SUCCESS, false);
    add("rivals_approach", Tone.WARNING, true);
    add("contest_start", Tone.WARNING, false);
    add("contest_complete", Tone.SUCCESS, true);
    add("duel_prepare", Tone.RITE, false);
    add("duel_start", Tone.WARNING, true);
    add("duel_won", Tone.SUCCESS, true);
    add("joined", Tone.FINALE, true);
    add("retry", Tone.RITE, false);
    add("failed", Tone.FAILURE, true);
  }

  private TrialCopy() {}
  private static void add(String id, Tone tone, boolean major) { CARDS.put(id, new Card(id, tone, major)); }
  /**
   * The stage number is an enum ordinal, so a value outside the enum's range throws
   * ArrayIndexOutOfBoundsException.
   */
  public static PackQuestState stage(TrialRecordPayload payload) { return PackQuestState.values()[payload.stage()]; }

  /**
   * Each finished rite adds one, and the started or active states of the next rite keep the
   * previous count. For example, DEFENSE_STARTED still reports 2.
   */
  public static int completed(PackQuestState stage) {
    return switch (stage) {
      case HUNT_COMPLETE, OFFERING_STARTED -> 1;
      case OFFERING_COMPLETE, DEFENSE_STARTED -> 2;
      case DEFENSE_COMPLETE, DUEL_READY, DUEL_ACTIVE, DUEL_WON -> 3;
      case TAMED -> 4;
      default -> 0;
    };
  }

  /**
   * Capped at RITES, so the key stays within rite.0 to rite.4, the range allKeys collects.
   */
  public static String riteKey(PackQuestState stage) { return PREFIX + "rite." + Math.min(RITES, completed(stage)); }

  public static Objective objective(TrialRecordPayload payload) {
    // A phase from 1 to 7 overrides the stage. For example, phase 3 gives goal.preparing with no
    // progress counter.
    if (payload.phase() > 0 && payload.phase() < PHASE_GOALS.length) {
      return new Objective(PREFIX + "goal." + PHASE_GOALS[payload.phase()], 0, 0);
    }
    PackQuestState stage = stage(payload);
    if (payload.needsHuntParticipation()) return new Objective(PREFIX + "goal.hunt_participate", payload.playerKills(), payload.requiredPlayerKills());
    // Progress is clamped to the requirement, so 7 kills against 5 required shows 5/5. The
    // participation goal above passes the player's kills unclamped.
    if (stage == PackQuestState.HUNT_STARTED) return new Objective(PREFIX + "goal.hunt_started", Math.min(payload.kills(), payload.huntRequired()), payload.huntRequired());
    if (stage == PackQuestState.OFFERING_STARTED) return new Objective(PREFIX + "goal.offering_started", Math.min(payload.offeringDeposited(), payload.offeringRequired()), payload.offeringRequired());
    // Every other stage uses its lower-cased enum name, so FAILED gives goal.failed with zero
    // progress.
    return new Objective(PREFIX + "goal." + stage.name().toLowerCase(Locale.ROOT), 0, 0);
  }

  public static Card card(TrialRecordPayload previous, TrialRecordPayload next) {
    boolean newPack = previous == null || !previous.packId().equals(next.packId());
    // An event card fires only on a new pack or a higher event sequence, so a repeated payload
    // does not replay it. An unknown event id falls through to the stage rules.
    if (!next.event().isEmpty() && (newPack || next.eventSequence() > previous.eventSequence())) {
      Card card = CARDS.get(next.event());
      if (card != null) return card;
    }
    PackQuestState stage = stage(next);
    // On a new pack with no usable event, only the NONE stage yields a card.
    if (newPack) return stage == PackQuestState.NONE ? CARDS.get("first_meeting") : null;
    // With no fresh event, an unchanged stage shows nothing. A changed stage shows a card only for
    // OFFERING_STARTED or FAILED.
    if (previous.stage() == next.stage()) return null;
    return switch (stage) {
      case OFFERING_STARTED -> CARDS.get("meal_begin");
      case FAILED -> CARDS.get("failed");
      default -> null;
    };
  }

  public static String noticeKey(int notice) { return PREFIX + "notice." + notice; }

  public static Set<String> allKeys() {
    Set<String> keys = new LinkedHashSet<>();
    for (Card card : CARDS.values()) {
      // Overline keys are gathered for major cards only, although any card can build one.
      if (card.major()) keys.add(card.overlineKey());
      keys.add(card.titleKey()); keys.add(card.subtitleKey());
    }
    for (int i = 0; i <= RITES; i++) keys.add(PREFIX + "rite." + i);
    for (PackQuestState stage : PackQuestState.values()) keys.add(PREFIX + "goal." + stage.name().toLowerCase(Locale.ROOT));
    for (int i = 1; i < PHASE_GOALS.length; i++) keys.add(PREFIX + "goal." + PHASE_GOALS[i]);
    keys.add(PREFIX + "goal.hunt_participate");
    // noticeKey accepts any int, but only notices 1 to 11 are collected here.
    for (int i = 1; i <= 11; i++) keys.add(noticeKey(i));
    keys.add(PREFIX + "narration.progress");
    return keys;
  }
}
