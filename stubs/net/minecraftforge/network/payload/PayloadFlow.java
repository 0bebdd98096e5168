// Stand-in for Forge's PayloadFlow: adds payload types, each with its codec and handler, to one direction of a
// channel, then builds the channel. Both ends are this same process: a payload is carried to the receiving end's
// packet listener, encoded and decoded there, and the decoded copy goes to the handler.
package net.minecraftforge.network.payload;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.network.Channel;
import net.minecraftforge.network.PacketDistributor;

public final class PayloadFlow<B extends FriendlyByteBuf, BASE extends CustomPacketPayload> {
    private final ResourceLocation name;
    private final Map<ResourceLocation, Route<B, ?>> routes;
    private final boolean clientbound;

    PayloadFlow(ResourceLocation name, Map<ResourceLocation, Route<B, ?>> routes, boolean clientbound) {
        this.name = name;
        this.routes = routes;
        this.clientbound = clientbound;
    }

    public <MSG extends BASE> PayloadFlow<B, BASE> addMain(CustomPacketPayload.Type<MSG> type,
            StreamCodec<? super B, MSG> codec, BiConsumer<MSG, CustomPayloadEvent.Context> handler) {
        if (routes.putIfAbsent(type.id(), new Route<>(codec, handler, clientbound)) != null)
            throw new IllegalArgumentException("Payload " + type.id() + " already registered on " + name);
        return this;
    }

    public PayloadFlow<B, BASE> clientbound() {
        return new PayloadFlow<>(name, routes, true);
    }

    public PayloadFlow<B, BASE> serverbound() {
        return new PayloadFlow<>(name, routes, false);
    }

    public Channel<BASE> build() {
        Map<ResourceLocation, Route<B, ?>> built = Map.copyOf(routes);
        return new Channel<>() {
            @Override
            public void send(BASE message, PacketDistributor.PacketTarget target) {
                Route<B, ?> route = built.get(message.type().id());
                if (route == null)
                    throw new IllegalArgumentException("Payload " + message.type().id() + " is not on " + name);
                target.send(new Delivery<>(route, message));
            }
        };
    }

    private record Route<B, MSG>(StreamCodec<? super B, MSG> codec, BiConsumer<MSG, CustomPayloadEvent.Context> handler,
            boolean clientbound) {
    }

    /// A payload on its way. On arrival it is encoded, decoded again with no byte left over, and the copy goes to the
    /// handler, with the server player of the receiving connection when it arrives at the server.
    private record Delivery<B, MSG>(Route<B, MSG> route, Object message) implements Packet<Object> {
        @Override
        @SuppressWarnings("unchecked")
        public void handle(Object listener) {
            ServerPlayer sender = listener instanceof ServerGamePacketListenerImpl server ? server.player : null;
            if (route.clientbound() == (sender != null))
                throw new IllegalStateException(message + " arrived at the wrong side");
            Level level = sender != null ? sender.level() : Minecraft.getInstance().level;
            RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), level.registryAccess());
            try {
                route.codec().encode((B) buffer, (MSG) message);
                MSG received = route.codec().decode((B) buffer);
                if (buffer.readableBytes() > 0)
                    throw new IllegalStateException(buffer.readableBytes() + " bytes left unread by " + message);
                route.handler().accept(received, new CustomPayloadEvent.Context(sender));
            } finally {
                buffer.release();
            }
        }
    }
}
