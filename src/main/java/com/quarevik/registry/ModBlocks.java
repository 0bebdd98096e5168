/*
 * Registers the mod's blocks under "bestiary_unbound", each built from its own class's
 * defaultProperties(). All four register calls run during class initialization, whatever their
 * position relative to register(bus) and the constructor, so every block is queued before the bus
 * is attached.
 */
package com.quarevik.registry;

import com.quarevik.block.DrakeIceBlock;
import com.quarevik.block.ResonanceEggBlock;
import com.quarevik.block.ResonanceNestBlock;
import com.quarevik.block.StrawFeedingPlatterBlock;
import com.quarevik.forge.registry.DeferredBlock;
import com.quarevik.forge.registry.DeferredRegister;

import net.minecraftforge.eventbus.api.IEventBus;

public final class ModBlocks {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("bestiary_unbound");

    public static final DeferredBlock<DrakeIceBlock> DRAKE_ICE =
            BLOCKS.register("drake_ice", () -> new DrakeIceBlock(DrakeIceBlock.defaultProperties()));

    public static final DeferredBlock<StrawFeedingPlatterBlock> STRAW_FEEDING_PLATTER =
            BLOCKS.register("straw_feeding_platter", () -> new StrawFeedingPlatterBlock(StrawFeedingPlatterBlock.defaultProperties()));

    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
    }

    public static final DeferredBlock<ResonanceNestBlock> RESONANCE_NEST =
            BLOCKS.register("resonance_nest", () -> new ResonanceNestBlock(ResonanceNestBlock.defaultProperties()));

    private ModBlocks() {
    }

    public static final DeferredBlock<ResonanceEggBlock> RESONANCE_EGG =
            BLOCKS.register("resonance_egg", () -> new ResonanceEggBlock(ResonanceEggBlock.defaultProperties()));
}
