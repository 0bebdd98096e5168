/*
 * Clientbound fracture effect made of a centre block position, a rotation and a stage, validated
 * when the record is built.
 */
package com.quarevik.network;

import com.quarevik.QuareVik;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.level.block.Rotation;

/** Quarry fracture effect at a centre position; {@code stage} ranges from -1 to 9. */
public record QuarryFracturePayload(BlockPos center, Rotation rotation, int stage)
        implements CustomPacketPayload {
    public static final Type<QuarryFracturePayload> TYPE =
            new Type<>(QuareVik.id("quarry_fracture"));

    /**
     * Writes position, rotation enum and stage, then reads them back in the same order. The
     * decoder builds the record through its constructor, so a received stage outside -1 to 9
     * throws IllegalArgumentException while decoding.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, QuarryFracturePayload> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, payload) -> {
                        buffer.writeBlockPos(payload.center);
                        buffer.writeEnum(payload.rotation);
                        buffer.writeInt(payload.stage);
                    },
                    buffer -> new QuarryFracturePayload(
                            buffer.readBlockPos(),
                            buffer.readEnum(Rotation.class),
                            buffer.readInt()));

    public QuarryFracturePayload {
        // Rejects a null centre or rotation and any stage below -1 or above 9; for example, stage
        // 10 throws while -1 and 9 pass.
        if (center == null || rotation == null || stage < -1 || stage > 9) {
            throw new IllegalArgumentException("Invalid quarry fracture");
        }
    }

    @Override
    public Type<QuarryFracturePayload> type() {
        return TYPE;
    }
}
