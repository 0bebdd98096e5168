package com.quarevik.forge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.SimpleChannel;

/** Sends registered payloads over their Forge channel. */
public final class Packets {
    private Packets() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        channel(payload, NetworkDirection.PLAY_TO_CLIENT).send(payload.type().id(), payload,
                NetworkDirection.PLAY_TO_CLIENT, null, player.level().registryAccess());
    }

    /** Sent as the client's own player; without one there is no connection and nothing is sent. */
    public static void sendToServer(CustomPacketPayload payload) {
        Player sender = PayloadContext.clientPlayer();
        SimpleChannel channel = channel(payload, NetworkDirection.PLAY_TO_SERVER);
        if (sender != null) channel.send(payload.type().id(), payload, NetworkDirection.PLAY_TO_SERVER, sender,
                sender.level().registryAccess());
    }

    public static void sendToPlayersNear(ServerLevel level, ServerPlayer except, double x, double y, double z,
            double radius, CustomPacketPayload payload) {
        for (ServerPlayer player : level.players()) {
            if (player != except && player.distanceToSqr(x, y, z) < radius * radius) sendToPlayer(player, payload);
        }
    }

    /** Tracking is taken as sharing the entity's level; a player entity is among those players itself. */
    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        for (ServerPlayer player : level.players()) sendToPlayer(player, payload);
    }

    public static boolean hasChannel(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        SimpleChannel channel = PayloadRegistrar.channel(type);
        return channel != null && channel.isRegistered(type.id(), NetworkDirection.PLAY_TO_CLIENT);
    }

    private static SimpleChannel channel(CustomPacketPayload payload, NetworkDirection direction) {
        SimpleChannel channel = PayloadRegistrar.channel(payload.type());
        if (channel == null || !channel.isRegistered(payload.type().id(), direction))
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered " + direction);
        return channel;
    }
}
