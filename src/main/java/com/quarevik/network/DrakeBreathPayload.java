/*
 * Carries one phase of a drake's breath to nearby clients: inhale, beam or over. It holds the
 * mouth position, aim, cone half-angle, per-ray stop distances and touched points. The constructor
 * cuts stops to 18 and touches to 16, then validates ranges, and decode also caps the counts it
 * reads. sendNear delivers a built payload to players within 64 blocks who registered the channel.
 */
package com.quarevik.network;

import com.quarevik.QuareVik;
import com.quarevik.forge.network.Packets;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public record DrakeBreathPayload(int drake, int phase, long tick, Vec3 mouth, float yaw, float pitch,
        float halfAngle, List<Float> stops, List<Vec3> touches) implements CustomPacketPayload {
    public static final int INHALE = 0;
    public static final int BEAM = 1;
    public static final int OVER = 2;
    /**
     * Nine rays per layer over two layers give MAX_STOPS of 18. The stops list holds layer 0's
     * nine rays followed by layer 1's.
     */
    public static final int RAYS = 9;
    public static final int LAYERS = 2;
    public static final float LAYER_PITCH = 4.5F;
    private static final int MAX_STOPS = RAYS * LAYERS;
    private static final int MAX_TOUCHES = 16;
    /**
     * Upper bound for each stop distance, checked in the constructor.
     */
    private static final float MAX_REACH = 32.0F;
    public static final CustomPacketPayload.Type<DrakeBreathPayload> TYPE =
            new CustomPacketPayload.Type<>(QuareVik.id("drake_breath"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DrakeBreathPayload> STREAM_CODEC = StreamCodec.of((b, p) -> {
        b.writeVarInt(p.drake);
        b.writeByte(p.phase);
        b.writeLong(p.tick);
        vec(b, p.mouth);
        b.writeFloat(p.yaw);
        b.writeFloat(p.pitch);
        b.writeFloat(p.halfAngle);
        b.writeByte(p.stops.size());
        for (float f : p.stops) b.writeFloat(f);
        b.writeByte(p.touches.size());
        for (Vec3 v : p.touches) vec(b, v);
    }, b -> {
        int drake = b.readVarInt();
        int phase = b.readByte();
        long tick = b.readLong();
        Vec3 mouth = vec(b);
        float yaw = b.readFloat();
        float pitch = b.readFloat();
        float half = b.readFloat();
        // The count is read unsigned and clamped to MAX_STOPS before the list is sized. Payloads
        // built by the constructor never write more than that.
        int n = Math.min((int) b.readUnsignedByte(), MAX_STOPS);
        List<Float> stops = new ArrayList<>(n);
        for (int i = 0; i < n; i++) stops.add(b.readFloat());
        int m = Math.min((int) b.readUnsignedByte(), MAX_TOUCHES);
        List<Vec3> touches = new ArrayList<>(m);
        for (int i = 0; i < m; i++) touches.add(vec(b));
        return new DrakeBreathPayload(drake, phase, tick, mouth, yaw, pitch, half, stops, touches);
    });

    public DrakeBreathPayload {
        if (mouth == null || stops == null || touches == null) {
            throw new IllegalArgumentException("Invalid drake breath payload");
        }
        // Truncation runs before validation, so only the kept entries are checked; 20 stops become
        // the first 18. List.copyOf also makes the lists immutable and rejects null elements.
        stops = List.copyOf(stops.subList(0, Math.min(MAX_STOPS, stops.size())));
        touches = List.copyOf(touches.subList(0, Math.min(MAX_TOUCHES, touches.size())));
        if (phase < INHALE || phase > OVER || !finite(mouth) || !Float.isFinite(yaw) || !Float.isFinite(pitch)
                || !Float.isFinite(halfAngle) || halfAngle < 0.0F || halfAngle > 90.0F) {
            throw new IllegalArgumentException("Invalid drake breath payload");
        }
        for (float s : stops) {
            if (!Float.isFinite(s) || s < 0.0F || s > MAX_REACH) throw new IllegalArgumentException("Invalid drake breath stop");
        }
        for (Vec3 v : touches) {
            if (!finite(v)) throw new IllegalArgumentException("Invalid drake breath point");
        }
    }

    private static void vec(RegistryFriendlyByteBuf b, Vec3 v) {
        // Each component is narrowed to float on the wire, so decoded positions keep only float
        // precision.
        b.writeFloat((float) v.x);
        b.writeFloat((float) v.y);
        b.writeFloat((float) v.z);
    }

    private static Vec3 vec(RegistryFriendlyByteBuf b) {
        return new Vec3(b.readFloat(), b.readFloat(), b.readFloat());
    }

    private static boolean finite(Vec3 v) {
        return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
    }

    /**
     * Builds a payload with zero aim and cone and no stops or touches. Only the drake id, phase,
     * tick and mouth are kept.
     */
    public static DrakeBreathPayload quiet(int drake, int phase, long tick, Vec3 mouth) {
        return new DrakeBreathPayload(drake, phase, tick, mouth, 0.0F, 0.0F, 0.0F, List.of(), List.of());
    }

    public float stop(int layer, int i) {
        // Flat index into the layer-major stops list: layer 1, ray 3 gives 1 * 9 + 3 = 12. Indexes
        // past the end of the list return 0 instead of throwing.
        int k = layer * RAYS + i;
        return k < stops.size() ? stops.get(k) : 0.0F;
    }

    public static void sendNear(ServerLevel level, Vec3 at, DrakeBreathPayload payload) {
        for (ServerPlayer player : level.players()) {
            // Comparing against the squared radius, 64 * 64 = 4096, avoids a square root. Players
            // without the channel registered are skipped.
            if (player.distanceToSqr(at) <= 64.0 * 64.0 && Packets.hasChannel(player, TYPE)) {
                Packets.sendToPlayer(player, payload);
            }
        }
    }

    @Override public Type<DrakeBreathPayload> type() { return TYPE; }
}
