/*
 * Carries only a cast id, written and read as one UUID. Unlike the dash payload, this record adds
 * no checks of its own on that id.
 */
package com.quarevik.network;

import com.quarevik.QuareVik;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record HalberdDashCompletePayload(UUID castId) implements CustomPacketPayload {
    public static final Type<HalberdDashCompletePayload> TYPE =
            new Type<>(QuareVik.id("halberd_dash_complete"));
    public static final StreamCodec<RegistryFriendlyByteBuf, HalberdDashCompletePayload> STREAM_CODEC =
            StreamCodec.of((b, p) -> b.writeUUID(p.castId), b ->
                    new HalberdDashCompletePayload(b.readUUID()));

    @Override public Type<HalberdDashCompletePayload> type() { return TYPE; }

}
