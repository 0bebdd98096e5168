/*
 * Collects payload types with their codecs and handlers into one Forge payload channel. When
 * finish is called, it builds the channel and files it under each payload id in a map shared by
 * every registrar. Packets looks in that map by payload type to choose the channel to send on.
 * Each handler is wrapped to receive a PayloadContext with the receiving player, and the packet is
 * marked handled. Registration must come before finish, which may run only once.
 */
package com.quarevik.forge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.Channel;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.payload.PayloadFlow;
import net.minecraftforge.network.payload.PayloadProtocol;

/**
 * Registers payloads on one Forge payload channel, by their type, each with its codec and handler.
 * Once {@link #finish()} is called the channel is built and carries them for {@link Packets}.
 */
public final class PayloadRegistrar {
    /**
     * Shared by every registrar, so one payload id can map to only one channel.
     */
    private static final Map<ResourceLocation, Channel<CustomPacketPayload>> CHANNELS = new ConcurrentHashMap<>();

    private final PayloadProtocol<RegistryFriendlyByteBuf, CustomPacketPayload> protocol;
    private final List<ResourceLocation> ids = new ArrayList<>();
    private PayloadFlow<RegistryFriendlyByteBuf, CustomPacketPayload> flow;
    private boolean finished;

    public PayloadRegistrar(ResourceLocation channel, int protocol) {
        this.protocol = ChannelBuilder.named(channel).networkProtocolVersion(protocol).payloadChannel().play();
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            PayloadHandler<T> handler) {
        return add(type, codec, handler, true);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            PayloadHandler<T> handler) {
        return add(type, codec, handler, false);
    }

    /** Adds the payload to the channel's flow toward its side; the handler gets the sender on the server. */
    private <T extends CustomPacketPayload> PayloadRegistrar add(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            PayloadHandler<T> handler, boolean toClient) {
        if (finished) throw new IllegalStateException("Payload registrar already finished: " + type.id());
        // The first payload picks the starting direction of the flow; each later one switches the
        // flow to its own side before being added.
        if (flow == null) flow = toClient ? protocol.clientbound() : protocol.serverbound();
        flow = (toClient ? flow.clientbound() : flow.serverbound()).addMain(type, codec, (payload, context) -> {
            handler.handle(payload, new PayloadContext(
                    toClient ? PayloadContext.clientPlayer() : context.getSender(), context));
            context.setPacketHandled(true);
        });
        ids.add(type.id());
        return this;
    }

    /** Closes registration and builds the channel for the registered payload types. */
    public void finish() {
        if (finished) throw new IllegalStateException("Payload registrar already finished");
        finished = true;
        // A registrar with no payloads builds no channel.
        if (flow == null) return;
        Channel<CustomPacketPayload> channel = flow.build();
        for (ResourceLocation id : ids) {
            // The same id twice throws here, whether it came from two registrars or was added
            // twice to this one, because the second putIfAbsent finds the first entry.
            if (CHANNELS.putIfAbsent(id, channel) != null)
                throw new IllegalStateException("Payload " + id + " is already carried by another channel");
        }
    }

    static Channel<CustomPacketPayload> channel(CustomPacketPayload.Type<?> type) {
        // Null when no finished registrar carries this type.
        return CHANNELS.get(type.id());
    }
}
