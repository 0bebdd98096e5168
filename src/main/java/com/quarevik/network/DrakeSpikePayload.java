/*
 * Carries a batch of at most 64 spikes for one drake from the server to nearby clients. The kind
 * field decides how much of each spike is sent: ADD sends full spike data, CHILL sends only chill
 * and windup, and other kinds send bare ids. The compact constructor checks every spike and
 * freezes the list, the codec writes only what the kind needs, and sendNear delivers to players
 * within 64 blocks.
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

/** Server → nearby clients: a batch of drake spikes. */
public record DrakeSpikePayload(
        int drake, int kind, long tick, List<Spike> spikes,
        Vec3 push, float speed) implements CustomPacketPayload {

    /** Full spike data. */
    public static final int ADD = 0;
    /** Chill update only: {@link Spike#chill} and {@link Spike#windup}. */
    public static final int CHILL = 3;
    /** Spike ids only. */
    public static final int BREAK = 1;
    /** Spike ids only. */
    public static final int LAUNCH = 2;
    public static final int CHILL_WINDUP = 6;

    public static final CustomPacketPayload.Type<DrakeSpikePayload> TYPE =
            new CustomPacketPayload.Type<>(QuareVik.id("drake_spike"));

    /**
     * Push is sent as x and z only, so any vertical part is dropped and decodes as 0. The spike
     * count is a single byte, and the 64-spike limit keeps it within that range.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DrakeSpikePayload> STREAM_CODEC =
            StreamCodec.of((b, p) -> {
                b.writeVarInt(p.drake);
                b.writeByte(p.kind);
                b.writeLong(p.tick);
                b.writeFloat((float) p.push.x);
                b.writeFloat((float) p.push.z);
                b.writeFloat(p.speed);
                b.writeByte(p.spikes.size());
                // Every spike starts with its id, and only CHILL and ADD append more fields. The
                // reader branches on kind the same way, so both sides must agree on which fields
                // each kind carries.
                for (Spike s : p.spikes) {
                    b.writeVarInt(s.id);
                    if (p.kind == CHILL) {
                        b.writeFloat(s.chill);
                        b.writeFloat(s.windup);
                        continue;
                    }
                    if (p.kind != ADD) continue;
                    b.writeFloat(s.x);
                    b.writeFloat(s.y);
                    b.writeFloat(s.z);
                    b.writeFloat(s.height);
                    b.writeFloat(s.leanYaw);
                    b.writeFloat(s.lean);
                    b.writeLong(s.rise);
                    b.writeVarInt(s.life);
                    b.writeInt(s.seed);
                    b.writeByte(s.flags);
                }
            }, b -> {
                int drake = b.readVarInt();
                int kind = b.readByte();
                long tick = b.readLong();
                Vec3 push = new Vec3(b.readFloat(), 0, b.readFloat());
                float speed = b.readFloat();
                // Caps the count at MAX_SPIKES before the list is sized, so the loop never reads
                // more than 64 spikes.
                int n = Math.min(b.readByte(), DrakeSpikePayload.MAX_SPIKES);
                List<Spike> spikes = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    int id = b.readVarInt();
                    if (kind == CHILL)
                        spikes.add(Spike.ofChill(id, b.readFloat(), b.readFloat()));
                    else if (kind != ADD) spikes.add(Spike.ofId(id));
                    else spikes.add(new Spike(id, b.readFloat(),
                            b.readFloat(), b.readFloat(), b.readFloat(),
                            b.readFloat(), b.readFloat(), b.readLong(),
                            b.readVarInt(), b.readInt(), b.readByte()));
                }
                return new DrakeSpikePayload(drake, kind, tick, spikes, push, speed);
            });

    /** One spike. */
    public record Spike(
            int id, float x, float y, float z, float height,
            float leanYaw, float lean, long rise, int life, int seed, int flags,
            float chill, float windup) {
        /** Spike without chill data (chill 0, windup 0). */
        public Spike(int id, float x, float y, float z, float height,
                      float leanYaw, float lean, long rise, int life, int seed,
                      int flags) {
            // Spikes sent with ADD carry no chill data, so chill and windup default to 0.
            this(id, x, y, z, height, leanYaw, lean, rise, life, seed, flags, 0f, 0f);
        }

        /** The bare id-only form. */
        public static Spike ofId(int id) {
            return new Spike(id, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        }

        /** The chill-only form ({@link #CHILL}): chill + windup. */
        public static Spike ofChill(int id, float chill, float windup) {
            return new Spike(id, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, chill, windup);
        }

        /** The spike's base point. */
        public Vec3 base() { return new Vec3(x, y, z); }
    }

    /**
     * This limit bounds both the constructor check and the decoded count. The flag constants below
     * are distinct bits of one flags byte and can be combined: ROOT | SMALL is 2 + 8 = 10.
     */
    private static final int MAX_SPIKES = 64;
    /** {@link Spike#flags} bit. */
    public static final int ROOT = 2;
    /** {@link Spike#flags} bit. */
    public static final int HEDGE = 1 << 2;
    /** {@link Spike#flags} bit. */
    public static final int SMALL = 1 << 3;

    public DrakeSpikePayload {
        // Accepts kinds 0 through CHILL only, height 0 to 8 and life 0 to 2000. The chill and
        // windup tests are written as negated ranges, so NaN, which fails every comparison, is
        // rejected as well.
        if (spikes == null || spikes.size() > MAX_SPIKES || kind < 0 || kind > CHILL
                || push == null || !Double.isFinite(push.x) || !Double.isFinite(push.z)
                || !Float.isFinite(speed)) throw new IllegalArgumentException("Invalid drake spike payload");
        for (Spike s : spikes)
            if (!Float.isFinite(s.x) || !Float.isFinite(s.y) || !Float.isFinite(s.z)
                    || !Float.isFinite(s.height) || s.height < 0 || s.height > 8
                    || s.life < 0 || s.life > 2_000
                    || !(s.chill >= 0 && s.chill <= 1) || !(s.windup >= 0 && s.windup <= 1))
                throw new IllegalArgumentException("Invalid drake spike");
        // Validation runs on the caller's list before the copy. List.copyOf then stores an
        // unmodifiable list, so later changes to the caller's list do not reach the payload.
        spikes = List.copyOf(spikes);
    }

    public static void sendNear(ServerLevel level, Vec3 at, DrakeSpikePayload payload) {
        // Uses a fixed 64-block radius, compared as 4096 squared. Players exactly on that edge are
        // included, and players without the channel are skipped.
        for (ServerPlayer player : level.players())
            if (!(player.distanceToSqr(at) > 64.0 * 64.0)
                    && Packets.hasChannel(player, TYPE))
                Packets.sendToPlayer(player, payload);
    }

    @Override public Type<DrakeSpikePayload> type() { return TYPE; }
}
