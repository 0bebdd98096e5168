/*
 * Tells the client about a duel arena boundary: an id, a dimension name of 1 to 256 characters, a
 * centre block and an active flag, encoded in that order.
 */
package com.quarevik.network;

import com.quarevik.QuareVik;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record DuelBoundaryPayload(UUID packId, String dimension, BlockPos center,
                                  boolean active) implements CustomPacketPayload {
    public static final Type<DuelBoundaryPayload> TYPE =
            new Type<>(QuareVik.id("duel_boundary"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DuelBoundaryPayload> STREAM_CODEC =
            StreamCodec.of((b, p) -> {
                b.writeUUID(p.packId);
                b.writeUtf(p.dimension, 256);
                b.writeBlockPos(p.center);
                b.writeBoolean(p.active);
            }, b -> new DuelBoundaryPayload(b.readUUID(), b.readUtf(256),
                    b.readBlockPos(), b.readBoolean()));

    /**
     * The length check matches the 256 limit given to writeUtf and readUtf, so any payload that
     * passes can be encoded. immutable() stops a mutable BlockPos passed in from changing the
     * stored centre later.
     */
    public DuelBoundaryPayload {
        Objects.requireNonNull(packId);
        Objects.requireNonNull(dimension);
        Objects.requireNonNull(center);
        if (dimension.isEmpty() || dimension.length() > 256)
            throw new IllegalArgumentException("Invalid arena dimension");
        center = center.immutable();
    }

    @Override public Type<DuelBoundaryPayload> type() { return TYPE; }
}
