/*
 * Clientbound list of entity ids paired with colours, plus a tick count; size and range limits
 * apply both on decode and on construction.
 */
package com.quarevik.network;

import com.quarevik.QuareVik;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Entity ids with matching highlight colours, revealed for a number of ticks. */
public record ResonanceRevealPayload(int[] entityIds, int[] colors, int ticks)
    implements CustomPacketPayload {
    public static final int MAX = 64;

    public static final CustomPacketPayload.Type<ResonanceRevealPayload> TYPE =
        new CustomPacketPayload.Type<>(QuareVik.id("resonance_reveal"));

    /**
     * Writes the count, then each id as a VarInt followed by its colour as a full int, then ticks.
     * The encoder indexes colors by each id's position, relying on the constructor's equal-length
     * check.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ResonanceRevealPayload> STREAM_CODEC
        = StreamCodec.of((buffer, payload) -> {
        buffer.writeVarInt(payload.entityIds.length);
        for (int i = 0; i < payload.entityIds.length; i++) {
            buffer.writeVarInt(payload.entityIds[i]);
            buffer.writeInt(payload.colors[i]);
        }
        buffer.writeVarInt(payload.ticks);
    }, buffer -> {
        int count = buffer.readVarInt();
        // The count is checked before any array is allocated, so a negative count or one above 64
        // fails without allocating.
        if (count < 0 || count > MAX) {
            throw new IllegalArgumentException("Too many revealed creatures: " + count);
        }
        int[] ids = new int[count];
        int[] colors = new int[count];
        for (int i = 0; i < count; i++) {
            ids[i] = buffer.readVarInt();
            colors[i] = buffer.readInt();
        }
        return new ResonanceRevealPayload(ids, colors, buffer.readVarInt());
    });

    /**
     * Rejects unequal lengths, more than 64 entries, and ticks outside 0 to 600; for example, 601
     * throws. A null array throws NullPointerException at .length. The arrays are stored as given,
     * and record equality compares them by reference.
     */
    public ResonanceRevealPayload {
        if (entityIds.length != colors.length || entityIds.length > MAX
            || ticks < 0 || ticks > 600) {
            throw new IllegalArgumentException("Invalid reveal");
        }
    }

    @Override
    public CustomPacketPayload.Type<ResonanceRevealPayload> type() {
        return TYPE;
    }
}
