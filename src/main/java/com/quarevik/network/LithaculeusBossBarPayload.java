/*
 * Encodes the bar id, the boss id and the tracking flag in that order. The decoder builds through
 * the same constructor, so both ids are required whether a payload is built or read.
 */
package com.quarevik.network;

import com.quarevik.QuareVik;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Tells the client which boss a server boss bar id belongs to, and whether
 * it is being tracked.
 */
public record LithaculeusBossBarPayload(UUID barId, UUID bossId, boolean tracking)
        implements CustomPacketPayload {
    public static final Type<LithaculeusBossBarPayload> TYPE =
            new Type<>(QuareVik.id("lithaculeus_boss_bar"));
    public static final StreamCodec<RegistryFriendlyByteBuf, LithaculeusBossBarPayload> STREAM_CODEC =
            StreamCodec.of((buffer, payload) -> {
                buffer.writeUUID(payload.barId);
                buffer.writeUUID(payload.bossId);
                buffer.writeBoolean(payload.tracking);
            }, buffer -> new LithaculeusBossBarPayload(
                    buffer.readUUID(), buffer.readUUID(), buffer.readBoolean()));

    /**
     * The name passed to requireNonNull becomes the NullPointerException message, so the failure
     * says which of the two ids was missing. The tracking flag is a primitive and needs no check.
     */
    public LithaculeusBossBarPayload {
        Objects.requireNonNull(barId, "barId");
        Objects.requireNonNull(bossId, "bossId");
    }

    @Override
    public Type<LithaculeusBossBarPayload> type() { return TYPE; }
}
