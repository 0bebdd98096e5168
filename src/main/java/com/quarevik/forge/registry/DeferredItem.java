/*
 * Wraps a Forge registry entry for an item type, exposing the typed item and letting it serve as
 * an item-like that resolves to itself.
 */
package com.quarevik.forge.registry;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.RegistryObject;

/**
 * Typed item entry returned by {@link DeferredRegister.Items}.
 */
public final class DeferredItem<T extends Item> extends DeferredHolder<Item, T> implements ItemLike {
    public DeferredItem(RegistryObject<T> object) {
        super(object);
    }

    @Override
    public Item asItem() {
        return get();
    }
}
