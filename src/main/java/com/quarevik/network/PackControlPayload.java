/*
 * Serverbound request carrying one pack operation code from 0 to 6, with helpers that classify a
 * code.
 */
package com.quarevik.network;

import com.quarevik.QuareVik;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Serverbound pack control request, carrying one operation code. */
public record PackControlPayload(int operation) implements CustomPacketPayload {
    public static final int BITE = 0;
    public static final int DASH = 1;
    public static final int ROAR = 2;
    public static final int JUMP = 3;
    public static final int CYCLE_COMMAND = 4;
    public static final int TARGET = 5;
    public static final int TAIL = 6;
    public static final Type<PackControlPayload> TYPE =
            new Type<>(QuareVik.id("pack_control"));

    /**
     * The code travels as one byte and is read back unsigned, so only 0 to 255 survive; 256 would
     * arrive as 0. Range is not checked here; supported() tells whether a code is one of the
     * seven.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PackControlPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, payload) -> buffer.writeByte(payload.operation()),
                    buffer -> new PackControlPayload(buffer.readUnsignedByte()));

    /**
     * True for 0 to 6 inclusive, BITE through TAIL.
     */
    public static boolean supported(int operation) {
        return operation >= BITE && operation <= TAIL;
    }

    /**
     * True for BITE, DASH, ROAR and JUMP (0 to 3) and for TAIL (6); CYCLE_COMMAND (4) and TARGET
     * (5) give false. Because && binds tighter than ||, the range test forms a single operand.
     */
    public static boolean mounted(int operation) {
        return operation >= BITE && operation <= JUMP || operation == TAIL;
    }

    @Override
    public Type<PackControlPayload> type() {
        return TYPE;
    }
}
