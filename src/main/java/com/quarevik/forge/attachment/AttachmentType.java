/*
 * Describes one kind of per-entity data: its id, runtime class, default-value factory, and the
 * save and network codecs. Construction rejects any null component with NullPointerException.
 */
package com.quarevik.forge.attachment;

import com.mojang.serialization.Codec;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

public record AttachmentType<T>(
        ResourceLocation id, Class<T> valueClass, Supplier<T> defaultFactory,
        Codec<T> codec, StreamCodec<RegistryFriendlyByteBuf, T> streamCodec
) {
    public AttachmentType {
        Objects.requireNonNull(id);
        Objects.requireNonNull(valueClass);
        Objects.requireNonNull(defaultFactory);
        Objects.requireNonNull(codec);
        Objects.requireNonNull(streamCodec);
    }

    /**
     * The factory runs on every call; if it returns null this throws instead of passing null on.
     */
    public T defaultValue() { return Objects.requireNonNull(defaultFactory.get()); }
}
