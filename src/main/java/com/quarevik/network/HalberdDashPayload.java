/*
 * Carries a cast id, a tick count and a horizontal movement in x and z, encoded in that order.
 * Values outside fixed limits are rejected both when built and when decoded.
 */
package com.quarevik.network;

import com.quarevik.QuareVik;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record HalberdDashPayload(UUID castId, int ticks, double x, double z)
        implements CustomPacketPayload {
    public static final Type<HalberdDashPayload> TYPE =
            new Type<>(QuareVik.id("halberd_dash"));
    public static final StreamCodec<RegistryFriendlyByteBuf, HalberdDashPayload> STREAM_CODEC =
            StreamCodec.of((b, p) -> {
                b.writeUUID(p.castId); b.writeVarInt(p.ticks);
                b.writeDouble(p.x); b.writeDouble(p.z);
            }, b -> new HalberdDashPayload(b.readUUID(), b.readVarInt(),
                    b.readDouble(), b.readDouble()));

    /**
     * Ticks must be 0 to 8, and the squared movement length at most 2, so the length is at most
     * about 1.41. For example, x = 1, z = 1 gives 2 and passes, while x = 1.2, z = 0.9 gives 2.25
     * and is rejected.
     */
    public HalberdDashPayload {
        if (castId == null || ticks < 0 || ticks > 8
                || !Double.isFinite(x) || !Double.isFinite(z)
                || x * x + z * z > 2.0)
            throw new IllegalArgumentException("Invalid halberd movement");
    }

    @Override public Type<HalberdDashPayload> type() { return TYPE; }
}
