// Stand-in for Forge's SimpleChannel: a named channel whose messages are encoded, carried as bytes and decoded
// for their handler on the other side, which is this same process here.
package net.minecraftforge.network;

import io.netty.buffer.Unpooled;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public class SimpleChannel {
    private final ResourceLocation name;
    private final int protocolVersion;
    private final Map<ResourceLocation, Message<?>> messages = new LinkedHashMap<>();

    public SimpleChannel(ResourceLocation name, int protocolVersion) {
        this.name = name;
        this.protocolVersion = protocolVersion;
    }

    public ResourceLocation getName() {
        return name;
    }

    public <M> void registerMessage(ResourceLocation id, NetworkDirection direction,
            BiConsumer<RegistryFriendlyByteBuf, M> encoder, Function<RegistryFriendlyByteBuf, M> decoder,
            BiConsumer<M, Context> handler) {
        if (messages.putIfAbsent(id, new Message<>(direction, encoder, decoder, handler)) != null)
            throw new IllegalArgumentException("Message " + id + " already registered on " + name);
    }

    public boolean isRegistered(ResourceLocation id, NetworkDirection direction) {
        Message<?> message = messages.get(id);
        return message != null && message.direction() == direction;
    }

    /// Encodes the message, then decodes the bytes and hands the copy to the handler with the sender
    /// (the player for messages to the server, null for messages to a client).
    @SuppressWarnings("unchecked")
    public <M> void send(ResourceLocation id, M message, NetworkDirection direction, Player sender,
            RegistryAccess registries) {
        Message<M> registered = (Message<M>) messages.get(id);
        if (registered == null || registered.direction() != direction)
            throw new IllegalArgumentException("Message " + id + " is not registered " + direction + " on " + name);
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries);
        try {
            registered.encoder().accept(buffer, message);
            M received = registered.decoder().apply(buffer);
            if (buffer.readableBytes() > 0)
                throw new IllegalStateException(buffer.readableBytes() + " bytes left unread by message " + id);
            registered.handler().accept(received, new Context(direction, serverSide(direction, sender)));
        } finally {
            buffer.release();
        }
    }

    /// On the server a message arrives from the sender's own server player, whatever client copy sent it.
    private static Player serverSide(NetworkDirection direction, Player sender) {
        var server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        if (direction != NetworkDirection.PLAY_TO_SERVER || sender == null || server == null) return sender;
        Player connected = server.getPlayerList().getPlayer(sender.getUUID());
        return connected == null ? sender : connected;
    }

    public record Context(NetworkDirection direction, Player sender) {
    }

    private record Message<M>(NetworkDirection direction, BiConsumer<RegistryFriendlyByteBuf, M> encoder,
            Function<RegistryFriendlyByteBuf, M> decoder, BiConsumer<M, Context> handler) {
    }
}
