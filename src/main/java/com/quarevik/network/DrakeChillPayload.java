/*
 * Syncs drake chill state to clients. Formation records are keyed by a long id and carry chill,
 * stage, windup and push yaw; body records carry an entity id and byte-sized stacks, frozen ticks
 * and breakout. Each payload holds at most 64 of each list, and batches splits longer lists across
 * several payloads. sendNear broadcasts one payload within 64 blocks, then sends each body's entry
 * alone to players tracking that body from farther away.
 */
package com.quarevik.network;

import com.quarevik.QuareVik;
import com.quarevik.forge.network.Packets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public record DrakeChillPayload(List<Formation> formations, List<Body> bodies)
        implements CustomPacketPayload {
    /**
     * Cap on both lists in each payload; 64 also fits in the single signed byte used for each
     * count.
     */
    private static final int MAX = 64;
    public record Formation(long id, float chill, byte stage, float windup, float pushYaw) {}
    public record Body(int entity, byte stacks, byte frozenTicks, byte breakout) {}
    public static final CustomPacketPayload.Type<DrakeChillPayload> TYPE =
            new CustomPacketPayload.Type<>(QuareVik.id("drake_chill"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DrakeChillPayload> STREAM_CODEC = StreamCodec.of((b, p) -> {
        b.writeByte(p.formations.size());
        for (Formation f : p.formations) {
            b.writeLong(f.id);
            b.writeFloat(f.chill);
            b.writeByte(f.stage);
            b.writeFloat(f.windup);
            b.writeFloat(f.pushYaw);
        }
        b.writeByte(p.bodies.size());
        for (Body x : p.bodies) {
            b.writeVarInt(x.entity);
            b.writeByte(x.stacks);
            b.writeByte(x.frozenTicks);
            b.writeByte(x.breakout);
        }
    }, b -> {
        // The count is read as a signed byte and clamped to MAX. Encode writes list sizes that the
        // constructor has already limited to 64.
        int n = Math.min((int) b.readByte(), MAX);
        List<Formation> formations = new ArrayList<>(n);
        for (int i = 0; i < n; i++) formations.add(new Formation(b.readLong(), b.readFloat(), b.readByte(),
            b.readFloat(), b.readFloat()));
        int m = Math.min((int) b.readByte(), MAX);
        List<Body> bodies = new ArrayList<>(m);
        for (int i = 0; i < m; i++) bodies.add(new Body(b.readVarInt(), b.readByte(), b.readByte(), b.readByte()));
        return new DrakeChillPayload(formations, bodies);
    });

    public DrakeChillPayload {
        if (formations == null || bodies == null) throw new IllegalArgumentException("Invalid drake chill payload");
        // Lists longer than 64 keep only their first 64 entries. After that, formation floats must
        // be finite; body fields are not range-checked.
        formations = List.copyOf(formations.subList(0, Math.min(MAX, formations.size())));
        bodies = List.copyOf(bodies.subList(0, Math.min(MAX, bodies.size())));
        for (Formation f : formations) {
            if (!Float.isFinite(f.chill) || !Float.isFinite(f.windup) || !Float.isFinite(f.pushYaw)) {
                throw new IllegalArgumentException("Invalid drake chill");
            }
        }
    }

    public static List<DrakeChillPayload> batches(List<Formation> formations, List<Body> bodies) {
        if (formations == null || bodies == null) throw new IllegalArgumentException("Invalid drake chill update");
        List<DrakeChillPayload> packets = new ArrayList<>();
        // The packet count follows the longer list. With 100 formations and 10 bodies, offsets are
        // 0 and 64, and the second packet carries formations 64 to 99. Its body list is empty
        // because both subList bounds clamp to 10. Two empty inputs yield no packets.
        int count = Math.max(formations.size(), bodies.size());
        for (int offset = 0; offset < count; offset += MAX) {
            packets.add(new DrakeChillPayload(
                formations.subList(Math.min(offset, formations.size()), Math.min(offset + MAX, formations.size())),
                bodies.subList(Math.min(offset, bodies.size()), Math.min(offset + MAX, bodies.size()))));
        }
        return List.copyOf(packets);
    }

    public static void sendNear(ServerLevel level, Vec3 at, DrakeChillPayload payload) {
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(at) <= 64.0 * 64.0 && Packets.hasChannel(player, TYPE)) {
                Packets.sendToPlayer(player, payload);
            }
        }
        // Watchers outside the broadcast radius still get each body's own state.
        for (Body body : payload.bodies) {
            Entity entity = level.getEntity(body.entity);
            if (entity == null) continue;
            // Watchers are the players tracking the body's chunk, plus the body itself when it is
            // a player.
            HashSet<ServerPlayer> watchers = new HashSet<>(level.getChunkSource().chunkMap
                .getPlayers(entity.chunkPosition(), false));
            if (entity instanceof ServerPlayer tracked) watchers.add(tracked);
            DrakeChillPayload update = new DrakeChillPayload(List.of(), List.of(body));
            for (ServerPlayer player : watchers) {
                // Only watchers beyond the radius get the single-body copy. Those within it
                // already received the full payload above, so no player gets the body twice.
                if (player.distanceToSqr(at) > 64.0 * 64.0 && Packets.hasChannel(player, TYPE)) {
                    Packets.sendToPlayer(player, update);
                }
            }
        }
    }

    @Override public CustomPacketPayload.Type<DrakeChillPayload> type() { return TYPE; }
}
