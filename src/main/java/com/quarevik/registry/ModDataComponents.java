/*
 * Registers data component types: three long values, a ShieldCrystalState and a UUID. Every
 * component is persistent, written through its Codec when saved. Every component is also network
 * synchronized through its stream codec, so clients receive the same value as the server.
 */
package com.quarevik.registry;

import com.quarevik.combat.ShieldCrystalState;
import com.quarevik.forge.registry.DeferredHolder;
import com.quarevik.forge.registry.DeferredRegister;
import com.mojang.serialization.Codec;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraftforge.eventbus.api.IEventBus;

public final class ModDataComponents {
    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "bestiary_unbound");

    /**
     * Uses Codec.LONG for saving and VAR_LONG on the wire, which writes small values in fewer
     * bytes than a fixed eight.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Long>> PACK_HUNT_READY_UNTIL =
            COMPONENTS.registerComponentType("pack_hunt_ready_until", builder ->
                    builder.persistent(Codec.LONG).networkSynchronized(ByteBufCodecs.VAR_LONG));

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ShieldCrystalState>> SHIELD_CRYSTAL_STATE =
            COMPONENTS.registerComponentType("shield_crystal_state", builder ->
                    builder.persistent(ShieldCrystalState.CODEC)
                            .networkSynchronized(ShieldCrystalState.STREAM_CODEC));

    /**
     * This is registered under the id "taken_at", not "egg_taken_at"; saved stacks refer to the
     * component by that registered id.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Long>> EGG_TAKEN_AT =
            COMPONENTS.registerComponentType("taken_at", builder ->
                    builder.persistent(Codec.LONG).networkSynchronized(ByteBufCodecs.VAR_LONG));

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Long>> RIMEWALL_READY_AT =
            COMPONENTS.registerComponentType("rimewall_ready_at", builder ->
                    builder.persistent(Codec.LONG).networkSynchronized(ByteBufCodecs.VAR_LONG));

    /**
     * Stored with UUIDUtil's codecs both on disk and over the network.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<UUID>> RIMEWALL_CAST =
            COMPONENTS.registerComponentType("rimewall_cast", builder ->
                    builder.persistent(UUIDUtil.CODEC).networkSynchronized(UUIDUtil.STREAM_CODEC));

    private ModDataComponents() {
    }

    public static void register(IEventBus modEventBus) {
        COMPONENTS.register(modEventBus);
    }
}
