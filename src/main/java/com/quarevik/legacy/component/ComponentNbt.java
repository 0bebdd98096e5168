/*
 * Reads, writes and removes one typed value in a compound tag, keyed by the type's id string and
 * converted through the type's codec with NbtOps. set and remove both call get first, so each
 * returns what was stored before, or null when it was absent or could not be decoded.
 */
package com.quarevik.legacy.component;

import com.mojang.logging.LogUtils;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public final class ComponentNbt {
    private static final Logger LOGGER = LogUtils.getLogger();

    private ComponentNbt() {}

    @Nullable
    public static <T> T get(final CompoundTag values, final DataComponentType<T> type) {
        final Tag value = values.m_128423_(type.id.toString());
        // A missing key gives null without calling the codec.
        if (value == null) return null;

        try {
            // Decode errors are logged and become null, but a partial result is kept when the
            // codec offers one.
            return type.codec.parse(NbtOps.f_128958_, value)
                    .resultOrPartial(error -> LOGGER.warn("Invalid item data {}: {}", type.id, error))
                    .orElse(null);
        } catch (RuntimeException invalid) {
            LOGGER.warn("Invalid item data {}", type.id, invalid);
            return null;
        }
    }

    @Nullable
    public static <T> T set(final CompoundTag values, final DataComponentType<T> type, T value) {
        T previous = get(values, type);
        Tag encoded = type.codec.encodeStart(NbtOps.f_128958_, value)
                .getOrThrow(false, error -> { throw new IllegalArgumentException("Invalid " + type.id + ": " + error); });
        values.m_128365_(type.id.toString(), encoded);
        return previous;
    }

    @Nullable
    public static <T> T remove(final CompoundTag values, final DataComponentType<T> type) {
        T previous = get(values, type);
        values.m_128473_(type.id.toString());
        return previous;
    }

}
