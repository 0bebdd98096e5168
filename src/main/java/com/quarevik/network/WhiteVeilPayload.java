/*
 * Sends the full list of White Veil entries for a dimension as a count followed by fixed-layout
 * entries. Both the decoder and the compact constructor enforce the MAX limit. The constructor
 * stores an immutable copy, so later changes to the caller's list do not reach the payload.
 */
package com.quarevik.network;

import com.quarevik.QuareVik;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Snapshot of White Veil entries for one dimension, holding at most MAX entries.
 */
public record WhiteVeilPayload(ResourceLocation dimension, List<Entry> veils) implements CustomPacketPayload {
    public static final int MAX = 32;

    public static final Type<WhiteVeilPayload> TYPE = new Type<>(QuareVik.id("white_veil"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WhiteVeilPayload> STREAM_CODEC =
            StreamCodec.of((buf, payload) -> {
                buf.writeResourceLocation(payload.dimension);
                buf.writeVarInt(payload.veils.size());
                for (Entry entry : payload.veils) {
                    buf.writeUUID(entry.owner);
                    buf.writeVarInt(entry.entity);
                    buf.writeLong(entry.started);
                    buf.writeLong(entry.ends);
                    buf.writeBoolean(entry.hostile);
                }
            }, buf -> {
                ResourceLocation dimension = buf.readResourceLocation();
                int count = buf.readVarInt();
                // The count is checked before the ArrayList is sized, so a negative or large
                // varint cannot trigger an oversized allocation. For example, a count of 33 is
                // rejected here.
                if (count < 0 || count > MAX) {
                    throw new IllegalArgumentException("Invalid white veil snapshot size");
                }
                List<Entry> veils = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    veils.add(new Entry(buf.readUUID(), buf.readVarInt(), buf.readLong(),
                            buf.readLong(), buf.readBoolean()));
                }
                return new WhiteVeilPayload(dimension, veils);
            });

    public WhiteVeilPayload {
        if (dimension == null || veils == null || veils.size() > MAX) {
            throw new IllegalArgumentException("Invalid white veil snapshot");
        }
        // List.copyOf returns an unmodifiable list and throws on null elements, so every stored
        // entry is non-null.
        veils = List.copyOf(veils);
    }

    @Override
    public Type<WhiteVeilPayload> type() {
        return TYPE;
    }

    /**
     * The encoder writes these per-veil fields in this order, and none of them is validated here.
     */
    public record Entry(UUID owner, int entity, long started, long ends, boolean hostile) {}
}
