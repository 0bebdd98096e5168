package com.quarevik.forge.attachment;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;

/** The capability provider that carries one living entity's {@link CrystalErosionData}, saved with it. */
public final class CrystalErosionProvider implements ICapabilitySerializable<CompoundTag> {
    public static final Capability<CrystalErosionData> CAPABILITY = CapabilityManager.get(new CapabilityToken<>() {});

    /**
     * The data lives as long as the provider. Handles to it can be invalidated and reissued.
     */
    private final CrystalErosionData data = new CrystalErosionData();
    private LazyOptional<CrystalErosionData> optional = LazyOptional.of(() -> data);

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
        // Any other capability gets an empty handle. The side is ignored.
        if (capability != CAPABILITY) return LazyOptional.empty();
        // A revived owner asks again after invalidate(): it gets a fresh handle on the same data.
        if (!optional.isPresent()) optional = LazyOptional.of(() -> data);
        return optional.cast();
    }

    /** Invalidates the handles given out so far; run when the owner's capabilities are invalidated. */
    public void invalidate() {
        // Only the handles end. The data stays, and serializeNBT still saves it.
        optional.invalidate();
    }

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider registries) {
        return data.serializeNBT(registries);
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider registries, CompoundTag tag) {
        data.deserializeNBT(registries, tag);
    }
}
