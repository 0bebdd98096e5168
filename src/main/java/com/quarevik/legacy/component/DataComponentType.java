/*
 * Describes one kind of item data in one of two shapes: an id plus a codec, stored under that id
 * by ComponentNbt, or a minecraft-namespaced native type whose reader, writer and remover act on
 * the stack directly. The public constructor leaves the three functions null and the private one
 * leaves codec null, and ItemData chooses its path by checking whether the reader, writer or
 * remover is non-null.
 */
package com.quarevik.legacy.component;

import com.mojang.serialization.Codec;

import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class DataComponentType<T> {
    final ResourceLocation id;
    final Codec<T> codec;
    final Function<ItemStack, T> reader;
    final BiConsumer<ItemStack, T> writer;
    final Consumer<ItemStack> remover;

    public DataComponentType(final ResourceLocation id, final Codec<T> codec) {
        this.id = Objects.requireNonNull(id);
        this.codec = Objects.requireNonNull(codec);
        this.reader = null;
        this.writer = null;
        this.remover = null;
    }

    /**
     * Only code in this package can build native types, and their ids always use the minecraft
     * namespace.
     */
    static <T> DataComponentType<T> nativeType(
            final String name,
            final Function<ItemStack, T> reader,
            final BiConsumer<ItemStack, T> writer,
            final Consumer<ItemStack> remover
    ) {
        return new DataComponentType<>(new ResourceLocation("minecraft", name), reader, writer, remover);
    }

    private DataComponentType(
            final ResourceLocation id,
            final Function<ItemStack, T> reader,
            final BiConsumer<ItemStack, T> writer,
            final Consumer<ItemStack> remover
    ) {
        this.id = id;
        this.codec = null;
        this.reader = Objects.requireNonNull(reader);
        this.writer = Objects.requireNonNull(writer);
        this.remover = Objects.requireNonNull(remover);
    }

    public ResourceLocation id() {
        return id;
    }
}
