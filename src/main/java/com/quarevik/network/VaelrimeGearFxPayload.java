/*
 * Describes one visual cue for Vaelrime gear and delivers it to nearby clients. A server caller
 * builds it with bash, which stamps the bearer's entity id and the level's current game time. The
 * caller then hands it to sendNear, which sends it to each player in that level who is within 64
 * blocks of the given point and whose connection has this payload's channel.
 */
package com.quarevik.network;

import com.quarevik.QuareVik;
import com.quarevik.forge.network.Packets;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Client effect cue for Vaelrime gear; kind is one of RAISE, HURL, FIZZLE or CAST. */
public record VaelrimeGearFxPayload(int kind, int entity, Vec3 at, double dx, double dz, long tick)
        implements CustomPacketPayload {
    public static final int RAISE = 0, HURL = 1, FIZZLE = 2, CAST = 3;

    public static final Type<VaelrimeGearFxPayload> TYPE =
            new Type<>(QuareVik.id("vaelrime_gear_fx"));
    public static final StreamCodec<RegistryFriendlyByteBuf, VaelrimeGearFxPayload> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                // kind goes out as a single byte, and dx and dz are narrowed to float. The client
                // therefore gets those offsets at float precision while the position keeps full
                // double precision.
                buf.writeByte(p.kind);
                buf.writeVarInt(p.entity);
                buf.writeDouble(p.at.x);
                buf.writeDouble(p.at.y);
                buf.writeDouble(p.at.z);
                buf.writeFloat((float) p.dx);
                buf.writeFloat((float) p.dz);
                buf.writeLong(p.tick);
            }, buf -> new VaelrimeGearFxPayload(buf.readByte(), buf.readVarInt(),
                    new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                    buf.readFloat(), buf.readFloat(), buf.readLong()));

    public VaelrimeGearFxPayload {
        // Rejects kinds outside RAISE..CAST and any coordinate or offset that is not finite. This
        // also runs on decode, so a bad packet fails to read.
        if (kind < 0 || kind > CAST || at == null || !Double.isFinite(at.x) || !Double.isFinite(at.y)
                || !Double.isFinite(at.z) || !Double.isFinite(dx) || !Double.isFinite(dz)) {
            throw new IllegalArgumentException("Invalid Vaelrime gear effect");
        }
    }

    public static VaelrimeGearFxPayload bash(Entity bearer, int kind, Vec3 at, double dx, double dz) {
        return new VaelrimeGearFxPayload(kind, bearer.getId(), at, dx, dz, bearer.level().getGameTime());
    }

    public static void sendNear(ServerLevel level, Vec3 at, VaelrimeGearFxPayload payload) {
        for (ServerPlayer player : level.players()) {
            // The negated greater-than keeps players at exactly 64 blocks (squared distance 4096).
            // The channel check skips clients that never registered this payload type.
            if (!(player.distanceToSqr(at) > 64.0 * 64.0) && Packets.hasChannel(player, TYPE)) {
                Packets.sendToPlayer(player, payload);
            }
        }
    }

    @Override public Type<VaelrimeGearFxPayload> type() { return TYPE; }
}
