/*
 * Wraps a Forge registry entry for a block type so callers get the typed block and can pass it
 * wherever an item-like value is expected.
 */
package com.quarevik.forge.registry;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.RegistryObject;

/**
 * Typed block entry returned by {@link DeferredRegister.Blocks}.
 */
public final class DeferredBlock<T extends Block> extends DeferredHolder<Block, T> implements ItemLike {
    public DeferredBlock(RegistryObject<T> object) {
        super(object);
    }

    @Override
    public Item asItem() {
        // Resolves the block on each call and hands back that block's own item, so it works only
        // once the entry is bound.
        return get().asItem();
    }
}
