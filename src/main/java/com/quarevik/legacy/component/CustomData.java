/*
 * Holds a compound tag, passed through m_6426_ both when wrapped and when read back by copyTag.
 */
package com.quarevik.legacy.component;

import net.minecraft.nbt.CompoundTag;

public final class CustomData {
    private final CompoundTag tag;

    private CustomData(final CompoundTag tag) {
        this.tag = tag.m_6426_();
    }

    public static CustomData of(final CompoundTag tag) {
        return new CustomData(tag);
    }

    public CompoundTag copyTag() {
        return tag.m_6426_();
    }
}
