/*
 * Snapshot of the frost fog areas in one dimension, sent as one whole list of up to 32 areas. Each
 * area has an owner UUID, an origin, a center and a start value. Encode and decode walk the fields
 * in the same order at full double precision. The constructor rejects null fields or more than 32
 * areas and stores an immutable copy.
 */
package com.quarevik.network;

import com.quarevik.QuareVik;
import com.quarevik.entity.DrakeFrostFog;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record DrakeFrostFogPayload(ResourceLocation dimension, List<DrakeFrostFog.Area> areas) implements CustomPacketPayload {
    public static final int MAX_AREAS = 32;
    public static final Type<DrakeFrostFogPayload> TYPE = new Type<>(QuareVik.id("drake_frost_fog"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DrakeFrostFogPayload> STREAM_CODEC =
            StreamCodec.of((b, p) -> {
                b.writeResourceLocation(p.dimension);
                b.writeVarInt(p.areas.size());
                for (DrakeFrostFog.Area a : p.areas) {
                    b.writeUUID(a.owner());
                    b.writeDouble(a.origin().x); b.writeDouble(a.origin().y); b.writeDouble(a.origin().z);
                    b.writeDouble(a.center().x); b.writeDouble(a.center().y); b.writeDouble(a.center().z);
                    b.writeLong(a.started());
                }
            }, b -> {
                ResourceLocation dimension = b.readResourceLocation();
                int size = b.readVarInt();
                // The size is checked before the list is allocated, so a corrupt or oversized
                // count throws at once instead of reading partial areas.
                if (size < 0 || size > MAX_AREAS) {
                    throw new IllegalArgumentException("Invalid frost fog snapshot size");
                }
                List<DrakeFrostFog.Area> areas = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    areas.add(new DrakeFrostFog.Area(b.readUUID(),
                        new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                        new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                        b.readLong()));
                }
                return new DrakeFrostFogPayload(dimension, areas);
            });

    public DrakeFrostFogPayload {
        if (dimension == null || areas == null || areas.size() > MAX_AREAS) {
            throw new IllegalArgumentException("Invalid frost fog snapshot");
        }
        // Copying detaches the record from the caller's list, so later edits to that list do not
        // change a payload already built.
        areas = List.copyOf(areas);
    }

    @Override
    public Type<DrakeFrostFogPayload> type() { return TYPE; }
}
