/*
 * Supplies stream codecs for fixed-width primitives and for variable-length integers. Each
 * variable-length byte holds seven value bits, low bits first, and uses its high bit to mark that
 * more bytes follow. VAR_INT allows 5 bytes and VAR_LONG allows 10.
 */
package com.quarevik.legacy.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

public final class ByteBufCodecs {
    private ByteBufCodecs() {
    }

    public static final StreamCodec<ByteBuf, Integer> INT = StreamCodec.of((b, v) -> b.writeInt(v), ByteBuf::readInt);
    public static final StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of((b, v) -> b.writeFloat(v), ByteBuf::readFloat);
    public static final StreamCodec<ByteBuf, Long> LONG = StreamCodec.of((b, v) -> b.writeLong(v), ByteBuf::readLong);
    public static final StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of((b, v) -> b.writeBoolean(v), ByteBuf::readBoolean);
    /**
     * Masking to 32 unsigned bits makes negative ints use 5 bytes, for example -1 becomes
     * 0xFFFFFFFF; the int cast on reading restores the sign.
     */
    public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of((b, v) -> writeVar(b, v.longValue() & 0xFFFF_FFFFL), b -> (int) readVar(b, 5));
    public static final StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(ByteBufCodecs::writeVar, b -> readVar(b, 10));

    private static void writeVar(ByteBuf buffer, long value) {
        // Example: 300 is written as 0xAC, which is 44 with the continuation bit set, then 0x02.
        while ((value & -128L) != 0L) {
            buffer.writeByte((int) (value & 127L) | 128);
            // The unsigned shift lets negative longs reach zero, after 10 bytes.
            value >>>= 7;
        }
        buffer.writeByte((int) value);
    }

    private static long readVar(ByteBuf buffer, int limit) {
        long result = 0L;
        for (int i = 0; i < limit; i++) {
            int value = buffer.readUnsignedByte();
            // Byte i holds bits i*7 to i*7+6 of the result.
            result |= (long) (value & 127) << (i * 7);
            if ((value & 128) == 0) {
                return result;
            }
        }
        // Thrown when limit bytes all have the continuation bit set; those bytes have already been
        // read.
        throw new DecoderException("Variable-length integer exceeds " + limit + " bytes");
    }
}
