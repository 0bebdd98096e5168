/*
 * Serverbound shield bash trigger with no fields.
 */
package com.quarevik.network;

import com.quarevik.QuareVik;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Serverbound shield bash request; carries no data. */
public record RimewallBashPayload() implements CustomPacketPayload {

    /**
     * Single shared instance; the unit codec below writes no bytes and decodes every message to
     * this object.
     */
    public static final RimewallBashPayload INSTANCE = new RimewallBashPayload();
    public static final Type<RimewallBashPayload> TYPE = new Type<>(QuareVik.id("rimewall_bash"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RimewallBashPayload> STREAM_CODEC
            = StreamCodec.unit(INSTANCE);

    @Override
    public Type<RimewallBashPayload> type() {
        return TYPE;
    }
}
