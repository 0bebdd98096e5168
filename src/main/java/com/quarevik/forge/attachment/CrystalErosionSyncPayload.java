/*
 * Carries one entity's crystal erosion state from server to client. It addresses the entity by
 * dimension, numeric entity id and UUID, so the receiver can reject a stale or mismatched target.
 * The stream codec writes the four fields in declaration order and reads them back into the record
 * constructor.
 */
package com.quarevik.forge.attachment;

import com.quarevik.combat.CrystalErosionState;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CrystalErosionSyncPayload(
        ResourceLocation dimension, int entityId, UUID entityUuid, CrystalErosionState state
) implements CustomPacketPayload {
    /**
     * Channel identifier under which this payload is registered and matched when it arrives.
     */
    public static final Type<CrystalErosionSyncPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("bestiary_unbound", "crystal_erosion_sync")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, CrystalErosionSyncPayload> STREAM_CODEC = StreamCodec.composite(
            ResourceLocation.STREAM_CODEC, CrystalErosionSyncPayload::dimension,
            ByteBufCodecs.VAR_INT, CrystalErosionSyncPayload::entityId,
            UUIDUtil.STREAM_CODEC, CrystalErosionSyncPayload::entityUuid,
            CrystalErosionState.STREAM_CODEC, CrystalErosionSyncPayload::state,
            CrystalErosionSyncPayload::new
    );

    @Override public Type<CrystalErosionSyncPayload> type() { return TYPE; }
}
