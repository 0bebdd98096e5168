/*
 * Describes one drake ice effect as a fixed set of fields sent from the server to nearby clients.
 * The factory methods fill the fields each effect kind uses and zero the rest. The compact
 * constructor checks values both when a payload is built and when one is decoded. sendNear then
 * delivers a built payload to each player in range. Some slots are reused: hit stores its hit
 * count in cause, and trail stores the offset to its end point in direction.
 */
package com.quarevik.network;

import com.quarevik.QuareVik;
import com.quarevik.entity.DrakeIceBox;
import com.quarevik.entity.DrakeIceField;
import com.quarevik.forge.network.Packets;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Server → nearby clients: one drake ice effect instance. */
public record DrakeIcePayload(
        Kind kind, DrakeIceField.Kind shape, long formation, BlockPos anchor,
        Direction.Axis axis, Vec3 origin, Vec3 direction, float cone,
        float reach, long tick, int cause, int seed, float yaw) implements CustomPacketPayload {

    public static final Type<DrakeIcePayload> TYPE =
            new Type<>(QuareVik.id("drake_ice"));

    /**
     * Fields are written and read in the same order, so a field added or moved must change both
     * lambdas together. Enums go out by ordinal, so reordering Kind or the other enums changes
     * what the same bytes decode to. Origin keeps double precision, but direction is narrowed to
     * floats, so a decoded direction can differ slightly from the one sent.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DrakeIcePayload> STREAM_CODEC =
            StreamCodec.of((b, p) -> {
                b.writeEnum(p.kind);
                b.writeEnum(p.shape);
                b.writeLong(p.formation);
                b.writeBlockPos(p.anchor);
                b.writeEnum(p.axis);
                b.writeDouble(p.origin.x); b.writeDouble(p.origin.y); b.writeDouble(p.origin.z);
                b.writeFloat((float) p.direction.x); b.writeFloat((float) p.direction.y);
                b.writeFloat((float) p.direction.z);
                b.writeFloat(p.cone);
                b.writeFloat(p.reach);
                b.writeLong(p.tick);
                b.writeVarInt(p.cause);
                b.writeInt(p.seed);
                b.writeFloat(p.yaw);
            }, b -> new DrakeIcePayload(
                    b.readEnum(Kind.class),
                    b.readEnum(DrakeIceField.Kind.class),
                    b.readLong(),
                    b.readBlockPos(),
                    b.readEnum(Direction.Axis.class),
                    new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                    new Vec3(b.readFloat(), b.readFloat(), b.readFloat()),
                    b.readFloat(), b.readFloat(), b.readLong(),
                    b.readVarInt(), b.readInt(), b.readFloat()));

    public enum Kind { COLD_LINE, WARN, SHATTER, COLLAPSE, HIT, TRAIL }

    /**
     * Runs for factory calls and for decoded packets alike, so a malformed packet fails with
     * IllegalArgumentException while it is being read. Cone must lie in 0 to 360 and reach in 0 to
     * 32, while formation, tick, cause and seed accept any value.
     */
    public DrakeIcePayload {
        if (kind == null || shape == null || anchor == null || axis == null
                || origin == null || direction == null
                || !Double.isFinite(origin.x) || !Double.isFinite(origin.y) || !Double.isFinite(origin.z)
                || !Double.isFinite(direction.x) || !Double.isFinite(direction.y)
                || !Double.isFinite(direction.z)
                || !Float.isFinite(cone) || !Float.isFinite(reach)
                || cone < 0.0F || cone > 360.0F || reach < 0.0F || reach > 32.0F
                || !Float.isFinite(yaw)) throw new IllegalArgumentException("Invalid drake ice payload");
    }

    /** A cold line starting at the claw. */
    public static DrakeIcePayload coldLine(
            DrakeIceField.Kind shape, BlockPos anchor, Direction.Axis axis, Vec3 claw,
            long riseTick, int seed) {
        // Cold lines have no formation, direction, cone or reach, so those are zero, and yaw is
        // derived from the axis.
        return new DrakeIcePayload(Kind.COLD_LINE, shape, 0L, anchor, axis, claw,
                Vec3.ZERO, 0F, 0F, riseTick, 0, seed, DrakeIceField.axisYaw(axis));
    }

    /** A copy with the given yaw. */
    public DrakeIcePayload withYaw(float yaw) {
        return new DrakeIcePayload(kind, shape, formation, anchor, axis, origin,
                direction, cone, reach, tick, cause, seed, yaw);
    }

    /**
     * Builds the box fresh from shape, anchor, axis and yaw on each call, so a copy made with
     * withYaw gives a box turned by the new yaw.
     */
    public DrakeIceBox box() {
        return DrakeIceField.box(shape, anchor, axis, yaw);
    }

    public static DrakeIcePayload warn(
            long formation, BlockPos anchor, Direction.Axis axis,
            Vec3 drake, long contactTick) {
        return new DrakeIcePayload(Kind.WARN, DrakeIceField.Kind.WALL, formation, anchor,
                axis, drake, Vec3.ZERO, 0F, 0F, contactTick, 0, 0,
                DrakeIceField.axisYaw(axis));
    }

    /**
     * Unlike the other factories, this overload takes yaw from the formation instead of deriving
     * it from the axis, so a formation keeps its own yaw.
     */
    public static DrakeIcePayload warn(
            DrakeIceField.Formation formation, Vec3 drake, long contactTick) {
        return new DrakeIcePayload(Kind.WARN, formation.kind, formation.id, formation.anchor,
                formation.axis, drake, Vec3.ZERO, 0F, 0F, contactTick, 0, 0, formation.yaw);
    }

    public static DrakeIcePayload shatter(
            long formation, DrakeIceField.Kind shape, BlockPos anchor, Direction.Axis axis,
            Vec3 impact, Vec3 direction, float cone, float reach, int cause, int seed,
            long tick) {
        return new DrakeIcePayload(Kind.SHATTER, shape, formation, anchor, axis, impact, direction, cone, reach,
                tick, cause, seed, DrakeIceField.axisYaw(axis));
    }

    public static DrakeIcePayload collapse(
            long formation, DrakeIceField.Kind shape, BlockPos anchor, Direction.Axis axis,
            int cause, int seed) {
        // Collapse has no impact point, so origin is the bottom centre of the anchor block and
        // tick is left at 0.
        return new DrakeIcePayload(Kind.COLLAPSE, shape, formation, anchor, axis, Vec3.atBottomCenterOf(anchor),
                Vec3.ZERO, 0F, 0F, 0L, cause, seed, DrakeIceField.axisYaw(axis));
    }

    public static DrakeIcePayload hit(
            long formation, DrakeIceField.Kind shape, BlockPos anchor, Direction.Axis axis,
            Vec3 at, Vec3 direction, int hits, int seed, long tick) {
        // The hit count travels in the cause slot, so for HIT payloads cause holds the count.
        return new DrakeIcePayload(Kind.HIT, shape, formation, anchor, axis, at, direction, 0F, 0F,
                tick, hits, seed, DrakeIceField.axisYaw(axis));
    }

    /** A trail from one point to another. */
    public static DrakeIcePayload trail(Vec3 from, Vec3 to, long tick) {
        // Direction holds the vector from start to end: from (1, 64, 1) to (4, 64, 5) gives (3, 0,
        // 4), and the end is origin plus direction. The anchor is the block containing the start,
        // and axis and yaw are fixed at X and 0.
        return new DrakeIcePayload(Kind.TRAIL, DrakeIceField.Kind.WALL, 0L,
                BlockPos.containing(from), Direction.Axis.X, from, to.subtract(from),
                0F, 0F, tick, 0, 0, 0F);
    }

    public static void sendNear(ServerLevel level, Vec3 at, double radius, DrakeIcePayload payload) {
        for (ServerPlayer player : level.players()) {
            // Compares squared distances, so no square root is needed; with radius 16 the limit is
            // 256, and a player exactly at the radius still receives the payload. Players without
            // the channel are skipped.
            if (!(player.distanceToSqr(at) > radius * radius)
                    && Packets.hasChannel(player, TYPE))
                Packets.sendToPlayer(player, payload);
        }
    }

    @Override public Type<DrakeIcePayload> type() { return TYPE; }
}
