/*
 * Pairs a bar id with the boss's UUID and a flag telling the client whether to track it. The codec
 * writes the two UUIDs and the boolean in component order and reads them back in the same order.
 */
package com.quarevik.network;

import com.quarevik.QuareVik;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Starts or stops tracking a Vaelrime boss bar on the client. */
public record VaelrimeBossBarPayload(UUID barId, UUID bossId, boolean tracking) implements CustomPacketPayload {
    public static final Type<VaelrimeBossBarPayload> TYPE =
            new Type<>(QuareVik.id("vaelrime_boss_bar"));
    public static final StreamCodec<RegistryFriendlyByteBuf, VaelrimeBossBarPayload> STREAM_CODEC =
            StreamCodec.of((buffer, payload) -> {
                buffer.writeUUID(payload.barId);
                buffer.writeUUID(payload.bossId);
                buffer.writeBoolean(payload.tracking);
            }, buffer -> new VaelrimeBossBarPayload(buffer.readUUID(), buffer.readUUID(),
                    buffer.readBoolean()));

    /**
     * Both ids are required. The decoder also passes through this check, though readUUID always
     * yields a value.
     */
    public VaelrimeBossBarPayload {
        Objects.requireNonNull(barId, "barId");
        Objects.requireNonNull(bossId, "bossId");
    }

    @Override
    public Type<VaelrimeBossBarPayload> type() {
        return TYPE;
    }
}
