/*
 * Holds one entity's crystal erosion state plus a flag for whether that state counts as present.
 * Reading or writing the state marks it present. An absent holder saves as an empty NBT tag, and
 * loading an empty tag makes it absent again, so the flag survives a save and load. copyFrom
 * carries the state over to another holder, dropping it when wasDeath is set.
 */
package com.quarevik.forge.attachment;

import com.quarevik.combat.CrystalErosionState;
import com.mojang.logging.LogUtils;

import java.util.Objects;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;

import org.slf4j.Logger;

public final class CrystalErosionData {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Starts as the empty state with present false, so a new holder saves as an empty tag until
     * something reads or writes it.
     */
    private CrystalErosionState state = CrystalErosionState.empty();
    private boolean present;

    public boolean hasData() { return present; }

    /**
     * Even a plain read marks the data present, so any entity whose state has been fetched is
     * saved from then on.
     */
    public CrystalErosionState getData() {
        present = true;
        return state;
    }

    /**
     * Returns the replaced state so callers can compare old and new to decide whether to resync.
     */
    public CrystalErosionState setData(CrystalErosionState next) {
        CrystalErosionState previous = state;
        state = Objects.requireNonNull(next);
        present = true;
        return previous;
    }

    public void copyFrom(CrystalErosionData original, boolean wasDeath) {
        Objects.requireNonNull(original);
        // On death both fields reset: the state becomes empty and present becomes false. Otherwise
        // the original's state object and flag are taken as they are.
        state = wasDeath ? CrystalErosionState.empty() : original.state;
        present = !wasDeath && original.present;
    }

    public CompoundTag serializeNBT(HolderLookup.Provider registries) {
        if (!present) return new CompoundTag();
        RegistryOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
        // The cast and getOrThrow make an encode error or a non-compound result throw.
        return (CompoundTag) CrystalErosionState.CODEC.encodeStart(ops, state).getOrThrow();
    }

    public void deserializeNBT(HolderLookup.Provider registries, CompoundTag tag) {
        // An empty tag is what an absent holder writes, so this restores the absent state instead
        // of parsing.
        if (tag.isEmpty()) {
            state = CrystalErosionState.empty();
            present = false;
            return;
        }
        RegistryOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
        // Partial results are kept and errors are only logged. If nothing can be recovered the
        // state falls back to empty, yet present is still set to true.
        state = CrystalErosionState.CODEC.parse(ops, tag).resultOrPartial(error ->
                LOGGER.warn("Invalid crystal erosion capability: {}", error)
        ).orElseGet(CrystalErosionState::empty);
        present = true;
    }
}
