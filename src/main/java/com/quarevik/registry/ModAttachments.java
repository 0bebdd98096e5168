/*
 * Declares the crystal erosion attachment type, pairing the CrystalErosionState class with its
 * empty-state factory and both codecs, and hands the mod event bus to ForgeAttachments.
 */
package com.quarevik.registry;

import com.quarevik.combat.CrystalErosionState;
import com.quarevik.forge.attachment.AttachmentType;
import com.quarevik.forge.attachment.ForgeAttachments;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

public final class ModAttachments {
    private static final AttachmentType<CrystalErosionState> CRYSTAL_EROSION_TYPE =
            new AttachmentType<>(
                    ResourceLocation.fromNamespaceAndPath("bestiary_unbound", "crystal_erosion"),
                    CrystalErosionState.class,
                    CrystalErosionState::empty,
                    CrystalErosionState.CODEC,
                    CrystalErosionState.STREAM_CODEC);
    /**
     * The type is built eagerly at class load rather than through a deferred register, so this
     * supplier returns the same instance on every call.
     */
    public static final Supplier<AttachmentType<CrystalErosionState>> CRYSTAL_EROSION = () -> CRYSTAL_EROSION_TYPE;

    private ModAttachments() {
    }

    public static void register(IEventBus modEventBus) {
        ForgeAttachments.register(modEventBus);
    }
}
