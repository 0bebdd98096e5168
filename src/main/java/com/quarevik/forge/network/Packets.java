package com.quarevik.forge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.Channel;
import net.minecraftforge.network.PacketDistributor;

/** Sends registered payloads over their Forge channel. */
public final class Packets {
    private Packets() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        channel(payload).send(payload, PacketDistributor.PLAYER.with(player));
    }

    /** Sent over the client's connection; without the client's own player there is none and nothing is sent. */
    public static void sendToServer(CustomPacketPayload payload) {
        Channel<CustomPacketPayload> channel = channel(payload);
        if (PayloadContext.clientPlayer() != null) channel.send(payload, PacketDistributor.SERVER.noArg());
    }

    public static void sendToPlayersNear(ServerLevel level, ServerPlayer except, double x, double y, double z,
            double radius, CustomPacketPayload payload) {
        channel(payload).send(payload, PacketDistributor.NEAR.with(
                new PacketDistributor.TargetPoint(except, x, y, z, radius, level.dimension())));
    }

    /** The players that see the entity on the server, and the entity itself when it is a player. */
    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload) {
        if (!(entity.level() instanceof ServerLevel)) return;
        channel(payload).send(payload, PacketDistributor.TRACKING_ENTITY_AND_SELF.with(entity));
    }

    public static boolean hasChannel(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        Channel<CustomPacketPayload> channel = PayloadRegistrar.channel(type);
        return channel != null && channel.isRemotePresent(player.connection.getConnection());
    }

    private static Channel<CustomPacketPayload> channel(CustomPacketPayload payload) {
        Channel<CustomPacketPayload> channel = PayloadRegistrar.channel(payload.type());
        if (channel == null) throw new IllegalStateException("Payload " + payload.type().id() + " is not registered");
        return channel;
    }
}
