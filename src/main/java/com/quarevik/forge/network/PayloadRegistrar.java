package com.quarevik.forge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.SimpleChannel;

/**
 * Registers payloads on one Forge channel, by their type id, each with its codec and handler.
 * Once {@link #finish()} is called the channel carries them for {@link Packets}.
 */
public final class PayloadRegistrar {
    private static final Map<ResourceLocation, SimpleChannel> CHANNELS = new ConcurrentHashMap<>();

    private final SimpleChannel channel;
    private final List<ResourceLocation> ids = new ArrayList<>();
    private boolean finished;

    public PayloadRegistrar(ResourceLocation channel, int protocol) {
        this.channel = new SimpleChannel(channel, protocol);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            PayloadHandler<T> handler) {
        return add(type, codec, handler, NetworkDirection.PLAY_TO_CLIENT);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            PayloadHandler<T> handler) {
        return add(type, codec, handler, NetworkDirection.PLAY_TO_SERVER);
    }

    private <T extends CustomPacketPayload> PayloadRegistrar add(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            PayloadHandler<T> handler, NetworkDirection direction) {
        if (finished) throw new IllegalStateException("Payload registrar already finished: " + type.id());
        channel.registerMessage(type.id(), direction, codec::encode, codec::decode,
                (payload, context) -> handler.handle(payload, new PayloadContext(
                        direction == NetworkDirection.PLAY_TO_SERVER ? context.sender() : PayloadContext.clientPlayer())));
        ids.add(type.id());
        return this;
    }

    /** Closes registration and opens the channel for the registered payload types. */
    public void finish() {
        if (finished) throw new IllegalStateException("Payload registrar already finished");
        finished = true;
        for (ResourceLocation id : ids) {
            if (CHANNELS.putIfAbsent(id, channel) != null)
                throw new IllegalStateException("Payload " + id + " is already carried by another channel");
        }
    }

    static SimpleChannel channel(CustomPacketPayload.Type<?> type) {
        return CHANNELS.get(type.id());
    }
}
