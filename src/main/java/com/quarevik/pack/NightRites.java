/*
 * Wraps the pact data's once-per-night rite bookkeeping, always timed by the overworld's day time
 * so rites in every dimension share one clock, and names the stages in which a player sits idle
 * between rites.
 */
package com.quarevik.pack;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Once-a-night guard for a player's pack rites. */
public final class NightRites {
    public static boolean available(ServerLevel level, ServerPlayer player) {
        return DunereaverPactData.get(level).canBeginRite(player.getUUID(), level.getServer().overworld().getDayTime());
    }

    public static void consume(ServerLevel level, ServerPlayer player) {
        DunereaverPactData.get(level).consumeRiteNight(player.getUUID(), level.getServer().overworld().getDayTime());
    }

    /**
     * True for the idle stages: nothing started, failed, a finished trial, or ready to duel.
     */
    public static boolean waitingStage(PackQuestState stage) {
        return stage == PackQuestState.NONE || stage == PackQuestState.FAILED
                || stage == PackQuestState.HUNT_COMPLETE || stage == PackQuestState.OFFERING_COMPLETE
                || stage == PackQuestState.DEFENSE_COMPLETE || stage == PackQuestState.DUEL_READY;
    }

    private NightRites() {}
}
