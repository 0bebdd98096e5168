/*
 * Registers block entity types under "bestiary_unbound", each binding a block entity constructor
 * to the one matching block from ModBlocks. The four entries are interleaved with register and the
 * constructor, but all are added to BLOCK_ENTITIES during class initialization, so they are in
 * place before register(bus) can run.
 */
package com.quarevik.registry;

import com.quarevik.block.DrakeIceBlockEntity;
import com.quarevik.block.ResonanceEggBlockEntity;
import com.quarevik.block.ResonanceNestBlockEntity;
import com.quarevik.block.StrawFeedingPlatterBlockEntity;
import com.quarevik.forge.registry.DeferredHolder;
import com.quarevik.forge.registry.DeferredRegister;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.IEventBus;

public final class ModBlockEntities {
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "bestiary_unbound");

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DrakeIceBlockEntity>> DRAKE_ICE =
            BLOCK_ENTITIES.register("drake_ice", () -> BlockEntityType.Builder
                    .of(DrakeIceBlockEntity::new, ModBlocks.DRAKE_ICE.get())
                    .build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<StrawFeedingPlatterBlockEntity>> STRAW_FEEDING_PLATTER =
            BLOCK_ENTITIES.register("straw_feeding_platter", () -> BlockEntityType.Builder
                    .of(StrawFeedingPlatterBlockEntity::new, ModBlocks.STRAW_FEEDING_PLATTER.get())
                    .build(null));

    public static void register(IEventBus bus) {
        BLOCK_ENTITIES.register(bus);
    }

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ResonanceNestBlockEntity>> RESONANCE_NEST =
            BLOCK_ENTITIES.register("resonance_nest", () -> BlockEntityType.Builder
                    .of(ResonanceNestBlockEntity::new, ModBlocks.RESONANCE_NEST.get())
                    .build(null));

    private ModBlockEntities() {
    }

    /**
     * Only ModBlocks.RESONANCE_EGG is listed as a valid block for this type, as with the other
     * entries and their own blocks.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ResonanceEggBlockEntity>> RESONANCE_EGG =
            BLOCK_ENTITIES.register("resonance_egg", () -> BlockEntityType.Builder
                    .of(ResonanceEggBlockEntity::new, ModBlocks.RESONANCE_EGG.get())
                    .build(null));
}
