// Stand-in for Forge's ChannelBuilder: names a channel and opens its payload protocol.
package net.minecraftforge.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.payload.PayloadProtocol;

public final class ChannelBuilder {
    private final ResourceLocation name;
    private int networkProtocolVersion;

    private ChannelBuilder(ResourceLocation name) {
        this.name = name;
    }

    public static ChannelBuilder named(ResourceLocation name) {
        return new ChannelBuilder(name);
    }

    /// Kept only: both ends run this same build in one process, so their versions always match.
    public ChannelBuilder networkProtocolVersion(int version) {
        this.networkProtocolVersion = version;
        return this;
    }

    public PayloadProtocol<FriendlyByteBuf, CustomPacketPayload> payloadChannel() {
        return new PayloadProtocol<>(name);
    }
}
