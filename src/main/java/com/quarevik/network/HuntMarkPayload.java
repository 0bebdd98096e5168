/*
 * Carries an entity id, a target UUID and a hit count. The count is limited to 0 to 5 on
 * construction and decoding, while the entity id accepts any int.
 */
package com.quarevik.network;

import com.quarevik.QuareVik;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record HuntMarkPayload(int entityId, UUID target, int hits)
        implements CustomPacketPayload {
    public static final Type<HuntMarkPayload> TYPE =
            new Type<>(QuareVik.id("hunt_mark"));
    public static final StreamCodec<RegistryFriendlyByteBuf, HuntMarkPayload> STREAM_CODEC =
            StreamCodec.of((b, p) -> {
                // Both ints use VarInt, so small non-negative values such as the hit count take
                // one byte.
                b.writeVarInt(p.entityId); b.writeUUID(p.target); b.writeVarInt(p.hits);
            }, b -> new HuntMarkPayload(b.readVarInt(), b.readUUID(), b.readVarInt()));

    public HuntMarkPayload {
        if (target == null || hits < 0 || hits > 5) throw new IllegalArgumentException("Invalid hunt mark");
    }

    @Override public Type<HuntMarkPayload> type() { return TYPE; }
}
