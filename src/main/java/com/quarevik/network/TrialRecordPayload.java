/*
 * Carries a pack trial's progress to the client as one flat record. The codec writes all sixteen
 * components in declaration order, and the decoder rebuilds the record through its constructor, so
 * the bounds check guards both outgoing and incoming data. Stage is a PackQuestState ordinal and
 * phase is one of the local phase constants.
 */
package com.quarevik.network;

import com.quarevik.QuareVik;
import com.quarevik.pack.PackQuestState;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client view of a pack trial's progress: quest stage, phase, hunt and
 * offering counters, and the latest trial event.
 */
public record TrialRecordPayload(UUID packId, int alphaEntityId, String dimension, long revision,
                                 int stage, int phase, int kills, int huntRequired, int playerKills,
                                 int requiredPlayerKills, String offeringItem, int offeringDeposited,
                                 int offeringRequired, long eventSequence, String event, int notice)
        implements CustomPacketPayload {
    /**
     * Phase codes run from 0 to 7, and the constructor uses NEXT_NIGHT as the upper bound for
     * phase.
     */
    public static final int STEADY = 0, WAITING = 1, APPROACHING = 2, PREPARING = 3,
            PLACE_PLATTER = 4, EATING = 5, STANDOFF = 6, NEXT_NIGHT = 7;
    /**
     * Only these event names pass the constructor, and the codec caps event at 32 characters.
     */
    public static final Set<String> EVENTS = Set.of("", "hunt_start", "hunt_complete", "food_ready",
            "rivals_approach", "contest_start", "contest_complete", "duel_prepare", "duel_start",
            "duel_won", "joined", "retry");

    public static final Type<TrialRecordPayload> TYPE = new Type<>(QuareVik.id("trial_record"));
    /**
     * Reads must mirror the write order exactly, because a swapped or missing read shifts every
     * later field. The 256 caps match the constructor's length checks on dimension and
     * offeringItem.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TrialRecordPayload> STREAM_CODEC =
            StreamCodec.of((buf, value) -> {
                buf.writeUUID(value.packId());
                buf.writeVarInt(value.alphaEntityId());
                buf.writeUtf(value.dimension(), 256);
                buf.writeLong(value.revision());
                buf.writeVarInt(value.stage());
                buf.writeVarInt(value.phase());
                buf.writeVarInt(value.kills());
                buf.writeVarInt(value.huntRequired());
                buf.writeVarInt(value.playerKills());
                buf.writeVarInt(value.requiredPlayerKills());
                buf.writeUtf(value.offeringItem(), 256);
                buf.writeVarInt(value.offeringDeposited());
                buf.writeVarInt(value.offeringRequired());
                buf.writeLong(value.eventSequence());
                buf.writeUtf(value.event(), 32);
                buf.writeVarInt(value.notice());
            }, buf -> new TrialRecordPayload(buf.readUUID(), buf.readVarInt(), buf.readUtf(256),
                    buf.readLong(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readUtf(256),
                    buf.readVarInt(), buf.readVarInt(), buf.readLong(), buf.readUtf(32),
                    buf.readVarInt()));

    public TrialRecordPayload {
        Objects.requireNonNull(packId);
        // All counters must be non-negative, stage must be a valid PackQuestState ordinal, phase
        // must be at most NEXT_NIGHT and notice must lie within 0..11. A decoded packet that
        // breaks any bound fails with this exception.
        if (dimension.length() > 256 || offeringItem.length() > 256 || !EVENTS.contains(event)
                || revision < 0L || eventSequence < 0L
                || stage < 0 || stage >= PackQuestState.values().length || phase < 0 || phase > NEXT_NIGHT
                || kills < 0 || huntRequired < 0 || playerKills < 0 || requiredPlayerKills < 0
                || offeringDeposited < 0 || offeringRequired < 0 || notice < 0 || notice > 11) {
            throw new IllegalArgumentException("Trial presentation exceeds protocol bounds");
        }
    }

    /**
     * True only during HUNT_STARTED once pack kills meet huntRequired while playerKills is still
     * short. For example, kills 5, huntRequired 5, playerKills 1 and requiredPlayerKills 2 give
     * true, and playerKills 2 gives false.
     */
    public boolean needsHuntParticipation() {
        return stage == PackQuestState.HUNT_STARTED.ordinal()
                && kills >= huntRequired && playerKills < requiredPlayerKills;
    }

    @Override
    public Type<TrialRecordPayload> type() {
        return TYPE;
    }
}
