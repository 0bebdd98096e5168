/*
 * Gives item stacks a get, set and remove interface for typed data. Native types go through their
 * own functions, while codec types are kept as entries in a compound tag stored under ROOT on the
 * stack and handled by ComponentNbt. Each mutating call returns the previous value, and an empty
 * stack reads as holding no data.
 */
package com.quarevik.legacy.component;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class ItemData {
    public static final String ROOT = "bestiary_unbound:components";

    private ItemData() {}

    @Nullable
    public static <T> T get(final ItemStack stack, final DataComponentType<T> type) {
        Objects.requireNonNull(stack);
        Objects.requireNonNull(type);
        // An empty stack yields null for every type, native ones included.
        if (stack.m_41619_()) return null;
        if (type.reader != null) return type.reader.apply(stack);

        CompoundTag root = stack.m_41737_(ROOT);
        // A missing root or key gives null before any decoding is tried.
        return root == null || !root.m_128441_(type.id.toString()) ? null : ComponentNbt.get(root, type);
    }

    public static <T> T getOrDefault(final ItemStack stack, final DataComponentType<T> type, final T fallback) {
        T value = get(stack, type);
        return value == null ? fallback : value;
    }

    public static <T> boolean has(final ItemStack stack, final DataComponentType<T> type) {
        return get(stack, type) != null;
    }

    @Nullable
    public static <T> T set(final ItemStack stack, final DataComponentType<T> type, final T value) {
        // A null value means removal, so set(stack, type, null) behaves like remove.
        if (value == null) return remove(stack, type);
        T previous = get(stack, type);
        if (stack.m_41619_()) {
            throw new IllegalArgumentException("Cannot store item data on an empty stack");
        }
        if (type.writer != null) {
            type.writer.accept(stack, value);
        } else {
            ComponentNbt.set(stack.m_41698_(ROOT), type, value);
        }
        return previous;
    }

    @Nullable
    public static <T> T remove(final ItemStack stack, final DataComponentType<T> type) {
        T previous = get(stack, type);
        if (stack.m_41619_()) return previous;
        if (type.remover != null) {
            type.remover.accept(stack);
        } else {
            CompoundTag root = stack.m_41737_(ROOT);
            if (root != null) {
                root.m_128473_(type.id.toString());
                // Once the last entry is gone, the ROOT tag itself is dropped from the stack.
                if (root.m_128456_()) stack.m_41749_(ROOT);
            }
        }
        return previous;
    }

}
