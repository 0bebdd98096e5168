/*
 * Adds fixed buffers for extra render types to Minecraft's main buffer source during client setup.
 * It reaches the buffer source's fixed-buffer map through a mixin accessor, and install queues the
 * callback with a fresh instance.
 */
package com.quarevik.forge.client;

import com.quarevik.forge.mixin.BufferSourceAccessor;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;

import java.util.SequencedMap;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

public final class RenderBuffersRegistration {
    public static void install(IEventBus bus, Consumer<RenderBuffersRegistration> callback) {
        bus.addListener((FMLClientSetupEvent event) ->
                event.enqueueWork(() -> callback.accept(new RenderBuffersRegistration())));
    }

    public void registerRenderBuffer(RenderType type) {
        SequencedMap<RenderType, ByteBufferBuilder> buffers = ((BufferSourceAccessor)
                Minecraft.getInstance().renderBuffers().bufferSource()).bestiary$fixedBuffers();
        // computeIfAbsent makes registering the same type again a no-op, and each new buffer is
        // sized from the render type's own bufferSize.
        buffers.computeIfAbsent(type, unused -> new ByteBufferBuilder(type.bufferSize()));
    }
}
