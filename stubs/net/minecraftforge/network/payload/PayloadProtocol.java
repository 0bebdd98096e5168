// Stand-in for Forge's PayloadProtocol: a payload channel's protocol, opened for the play phase and a direction.
package net.minecraftforge.network.payload;

import java.util.LinkedHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public final class PayloadProtocol<B extends FriendlyByteBuf, BASE extends CustomPacketPayload> {
    private final ResourceLocation name;

    public PayloadProtocol(ResourceLocation name) {
        this.name = name;
    }

    /// Play-phase payloads are read from buffers that carry the registries.
    public PayloadProtocol<RegistryFriendlyByteBuf, BASE> play() {
        return new PayloadProtocol<>(name);
    }

    public PayloadFlow<B, BASE> clientbound() {
        return new PayloadFlow<>(name, new LinkedHashMap<>(), true);
    }

    public PayloadFlow<B, BASE> serverbound() {
        return new PayloadFlow<>(name, new LinkedHashMap<>(), false);
    }
}
