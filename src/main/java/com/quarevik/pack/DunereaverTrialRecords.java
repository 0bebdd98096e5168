/*
 * Keeps one viewing session per server player and pushes a derived trial snapshot to that player's
 * client. open starts a session when a player interacts with a recognising alpha. Each alpha's
 * tick prunes stale sessions and re-sends its viewers' state on a throttle. event and notice set
 * one-shot fields on a session and push at once. All of this lives in static maps and counters
 * shared by every alpha and player.
 */
package com.quarevik.pack;

import com.quarevik.entity.DunereaverEntity;
import com.quarevik.forge.network.Packets;
import com.quarevik.network.TrialRecordPayload;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Tracks which pack trial each player has open and pushes the live trial state, derived
 * on the server, to that player's client.
 */
public final class DunereaverTrialRecords {
    /**
     * The keys are weak, so a ServerPlayer object no longer held elsewhere drops out by itself;
     * tick also removes disconnected players explicitly.
     */
    private static final Map<ServerPlayer, Session> SESSIONS = new WeakHashMap<>();
    /**
     * Incremented on every payload sent to any player, so each snapshot carries a strictly
     * increasing number.
     */
    private static long revision;
    /**
     * Shared by all sessions, so each event or notice gets a sequence number never reused by
     * another one.
     */
    private static long transitionSequence;

    private static final class Session {
        final UUID pack;
        final String dimension;
        /**
         * Long.MIN_VALUE stands for never; elapsed treats it as due, so a fresh session pushes on
         * its first chance.
         */
        long lastPush = Long.MIN_VALUE;
        /**
         * Holds the tick at which a NONE, FAILED or TAMED stage was first sent; it is reset when
         * the stage leaves those values.
         */
        long terminalSince = Long.MIN_VALUE;
        long eventSequence;
        long noticeAt = Long.MIN_VALUE;
        String event = "";
        int notice;

        Session(UUID pack, String dimension) {
            this.pack = pack;
            this.dimension = dimension;
        }
    }

    /** Opens the trial record of a real, untamed alpha that recognises this player. */
    public static void open(DunereaverEntity alpha, ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator() || !alpha.isAlive()
            || !alpha.isAlpha() || DunereaverFoodContest.isTemporary(alpha)
            || alpha.level() != player.level() || !player.canInteractWithEntity(alpha, 0.0D)
            || !player.hasLineOfSight(alpha) || !DunereaverRecognition.recognized(alpha, player)) {
            return;
        }
        DunereaverPactData data = DunereaverPactData.get(player.serverLevel());
        DunereaverPactData.PackRecord pack = data.find(alpha.getUUID());
        // Tamed packs (ownerId set) and packs the player may not engage open nothing.
        if (pack == null || pack.ownerId != null || !data.canEngage(pack, player.getUUID())) return;
        Session session = SESSIONS.get(player);
        String dimension = player.level().dimension().location().toString();
        // An existing session is reused only for the same pack and dimension; replacing it resets
        // lastPush, so the next check always sends.
        if (session == null || !session.pack.equals(pack.packId)
            || !session.dimension.equals(dimension)) {
            session = new Session(pack.packId, dimension);
            SESSIONS.put(player, session);
        }
        // Repeated opens are throttled to five ticks: with lastPush 100, a call at tick 103 sends
        // nothing and one at 105 sends.
        if (elapsed(now(player), session.lastPush, 5)) send(player, session, pack, alpha);
    }

    /** Drops stale sessions and pushes this alpha's trial state to its viewers at most every 10 ticks. */
    public static void tick(DunereaverEntity alpha) {
        if (!alpha.isAlpha() || !alpha.isAlive() || DunereaverFoodContest.isTemporary(alpha)
            || alpha.level().isClientSide()) return;
        DunereaverPactData data = DunereaverPacts.data(alpha);
        DunereaverPactData.PackRecord activePack = data.find(alpha.getUUID());
        // The pack's active challenger gets a session without calling open, but only while that
        // player's active pack is this exact record.
        if (activePack != null && activePack.activePlayer != null) {
            ServerPlayer participant = alpha.getServer().getPlayerList()
                .getPlayer(activePack.activePlayer);
            if (participant != null && participant.isAlive() && !participant.isSpectator()
                && participant.level() == alpha.level()
                && data.activeFor(participant.getUUID()) == activePack
                && !SESSIONS.containsKey(participant)) {
                SESSIONS.put(participant, new Session(activePack.packId,
                    alpha.level().dimension().location().toString()));
            }
        }
        for (var iterator = SESSIONS.entrySet().iterator(); iterator.hasNext();) {
            var entry = iterator.next();
            ServerPlayer player = entry.getKey();
            Session session = entry.getValue();
            // This cleanup covers sessions for all packs, not only this alpha's, so any alpha's
            // tick prunes the whole map.
            if (player.hasDisconnected() || !player.isAlive() || player.isSpectator()
                || !session.dimension.equals(player.level().dimension().location().toString())) {
                iterator.remove();
                continue;
            }
            // Only sessions whose stored pack id equals this alpha's UUID are refreshed here.
            if (!session.pack.equals(alpha.getUUID())) continue;
            DunereaverPactData.PackRecord pack = selected(player, session);
            // A session ends 120 ticks after its terminal stage was first sent: with terminalSince
            // 1000, it is removed at tick 1120.
            if (pack == null || player.level() != alpha.level()
                || (session.terminalSince != Long.MIN_VALUE
                && elapsed(now(player), session.terminalSince, 120))) {
                iterator.remove();
                continue;
            }
            if (elapsed(now(player), session.lastPush, 10))
                send(player, session, pack, alpha);
        }
    }

    /** Admits only a named server transition; the phase remains re-derived from live state. */
    public static void event(ServerPlayer player, String event) {
        // Only names in the payload's EVENTS set are admitted; the empty string is rejected before
        // the lookup.
        if (player == null || event.isEmpty() || !TrialRecordPayload.EVENTS.contains(event)) return;
        Session session = SESSIONS.get(player);
        DunereaverPactData.PackRecord pack = session == null ? null : selected(player, session);
        if (pack == null) return;
        // Setting an event clears the notice, and notice clears the event, so a payload carries at
        // most one of the two.
        session.event = event;
        session.eventSequence = ++transitionSequence;
        session.notice = 0;
        // If the alpha is not loaded, loadedAlpha returns null and the payload carries -1 as its
        // entity id.
        send(player, session, pack, loadedAlpha(player, pack));
    }

    /**
     * Sends a server notice to the player's open trial record as a numeric code rather than
     * text. Progress keys are consumed without a notice. Returns false when there is no open
     * record or the key has no notice code.
     */
    public static boolean notice(ServerPlayer player, String messageKey) {
        Session session = SESSIONS.get(player);
        DunereaverPactData.PackRecord pack = session == null ? null : selected(player, session);
        if (pack == null) return false;
        // These keys report success without changing the session or sending anything.
        if (messageKey.equals("hunt.progress") || messageKey.equals("hunt.started")
            || messageKey.equals("offering_request") || messageKey.equals("duel_preparing")
            || messageKey.equals("duel_started")
            || messageKey.equals("accepted")) return true;
        // Explicit cases win over the prefix fallback: failed.alpha maps to 9, while an unlisted
        // key such as failed.timeout falls to 7, and any other unlisted key gives 0.
        int notice = switch (messageKey) {
            case "hunt.night" -> 2;
            case "hunt.members" -> 3;
            case "busy" -> 4;
            case "hunt.near", "failed.distance" -> 5;
            case "failed.recognition" -> 6;
            case "offering_space", "offering.space", "offering.no_space", "duel_space" -> 1;
            case "contest_space", "contest.space" -> 1;
            case "contest_retry" -> 7;
            case "contest_participate" -> 8;
            case "failed.alpha" -> 9;
            case "failed.death" -> 10;
            case "next_night" -> 11;
            default -> messageKey.startsWith("failed.")
                || messageKey.startsWith("duel_") ? 7 : 0;
        };
        if (notice == 0) return false;
        // The same code repeated within 40 ticks is not resent but still returns true; a different
        // code is sent immediately.
        if (session.notice != notice || elapsed(now(player), session.noticeAt, 40)) {
            session.notice = notice;
            session.noticeAt = now(player);
            session.event = "";
            session.eventSequence = ++transitionSequence;
            send(player, session, pack, loadedAlpha(player, pack));
        }
        return true;
    }

    /** Returns the session's pack while the player may still view its record, otherwise null. */
    private static DunereaverPactData.PackRecord selected(ServerPlayer player, Session session) {
        if (player.hasDisconnected() || !player.isAlive() || player.isSpectator()
            || !session.dimension.equals(player.level().dimension().location().toString())) {
            return null;
        }
        DunereaverPactData data = DunereaverPactData.get(player.serverLevel());
        DunereaverPactData.PackRecord pack = data.find(session.pack);
        DunereaverPactData.PackRecord active = data.activeFor(player.getUUID());
        // The record is withheld when the player's active pack is another record, when another
        // player is the challenger, or when another player owns the pack.
        if (pack == null || (active != null && active != pack)
            || (pack.activePlayer != null && !player.getUUID().equals(pack.activePlayer))
            || (pack.ownerId != null && !player.getUUID().equals(pack.ownerId))) return null;
        return pack;
    }

    private static DunereaverEntity loadedAlpha(ServerPlayer player, DunereaverPactData.PackRecord pack) {
        // The alpha is looked up by its id only in the player's current level; temporary
        // food-contest entities never count.
        return player.serverLevel().getEntity(pack.alphaId) instanceof DunereaverEntity alpha
            && !DunereaverFoodContest.isTemporary(alpha) ? alpha : null;
    }

    private static void send(ServerPlayer player, Session session,
                             DunereaverPactData.PackRecord pack, DunereaverEntity alpha) {
        // Without the channel nothing happens and lastPush is left alone, so every later call
        // tries again.
        if (!Packets.hasChannel(player, TrialRecordPayload.TYPE)) return;
        DunereaverPactData.Progress progress = pack.progress.get(player.getUUID());
        // The owner always sees TAMED, whatever progress they have recorded.
        PackQuestState stage = player.getUUID().equals(pack.ownerId) ? PackQuestState.TAMED
            : progress == null ? PackQuestState.NONE : progress.stage;
        // Only the first matching branch sets the phase; with no progress or no match it stays 0.
        int phase = 0;
        if (progress != null) {
            if ((stage == PackQuestState.OFFERING_STARTED || stage == PackQuestState.OFFERING_COMPLETE)
                && progress.offeringSite == null) phase = 4;
            else if (DunereaverFoodContest.waitingForRivals(progress)) phase = 5;
            else if (DunereaverFoodContest.isStandoff(progress)) phase = 6;
            else if (DunereaverFoodContest.isApproaching(progress)) phase = 2;
            else if (stage == PackQuestState.DUEL_ACTIVE && alpha != null && DuelTrial.preparing(alpha)) phase = 3;
        }
        // This check runs last, so it overrides any phase chosen above, and it applies even when
        // progress is null.
        if (NightRites.waitingStage(stage) && !NightRites.available(player.serverLevel(), player)) phase = 7;
        session.lastPush = now(player);
        if (stage == PackQuestState.NONE || stage == PackQuestState.FAILED || stage == PackQuestState.TAMED) {
            if (session.terminalSince == Long.MIN_VALUE) session.terminalSince = session.lastPush;
        } else session.terminalSince = Long.MIN_VALUE;
        // Negative counters are sent as 0; with no progress, the item is minecraft:beef and the
        // counts are 0.
        Packets.sendToPlayer(player, new TrialRecordPayload(
            pack.packId, alpha == null ? -1 : alpha.getId(), session.dimension, ++revision,
            stage.ordinal(), phase, progress == null ? 0 : Math.max(0, progress.kills),
            DunereaverTrialConfig.HUNT_KILLS.get(),
            progress == null ? 0 : Math.max(0, HuntTrial.playerKills(progress)),
            DunereaverTrialConfig.requiredPlayerKills(),
            progress == null ? "minecraft:beef" : progress.requiredItem,
            progress == null ? 0 : Math.max(0, progress.offeringDeposited),
            progress == null ? 0 : Math.max(0, progress.requiredCount),
            session.eventSequence, session.event, session.notice));
    }

    private static long now(ServerPlayer player) { return player.server.getTickCount(); }
    private static boolean elapsed(long now, long last, int interval) {
        // A clock that reads earlier than the stored tick counts as elapsed; with last 100 and
        // interval 10, tick 109 returns false and 110 returns true.
        return last == Long.MIN_VALUE || now < last || now - last >= interval;
    }
    private DunereaverTrialRecords() {}
}
