/*
 * Wraps Forge's deferred register so each registration returns one of this package's holder types
 * instead of a raw registry object. The item and block subclasses override register to return the
 * matching typed wrapper. The data-component variant builds component types from a builder
 * callback. Entries are queued with register(id, factory) and take effect only after register(bus)
 * attaches the underlying register to an event bus.
 */
package com.quarevik.forge.registry;

import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Small registration helper backed by Forge's deferred registries.
 */
public class DeferredRegister<R> {
    /**
     * Underlying Forge register; subclasses call it directly so they can wrap its result in their
     * own holder type.
     */
    protected final net.minecraftforge.registries.DeferredRegister<R> delegate;

    protected DeferredRegister(ResourceKey<? extends Registry<R>> key, String namespace) {
        this.delegate = net.minecraftforge.registries.DeferredRegister.create(key, namespace);
    }

    public static <R> DeferredRegister<R> create(ResourceKey<? extends Registry<R>> key, String namespace) {
        return new DeferredRegister<>(key, namespace);
    }

    /**
     * Takes the registry's key, so this behaves the same as the key-based overload.
     */
    public static <R> DeferredRegister<R> create(Registry<R> registry, String namespace) {
        return create(registry.key(), namespace);
    }

    /**
     * The factory is not run here; Forge stores it and calls it when the registry is populated.
     */
    public <T extends R> DeferredHolder<R, T> register(String id, Supplier<? extends T> factory) {
        return new DeferredHolder<>(delegate.register(id, factory));
    }

    public void register(IEventBus bus) {
        delegate.register(bus);
    }

    public static Items createItems(String namespace) {
        return new Items(namespace);
    }

    public static Blocks createBlocks(String namespace) {
        return new Blocks(namespace);
    }

    public static DataComponents createDataComponents(ResourceKey<? extends Registry<DataComponentType<?>>> key, String namespace) {
        return new DataComponents(key, namespace);
    }

    public static final class Items extends DeferredRegister<Item> {
        private Items(String namespace) {
            super(Registries.ITEM, namespace);
        }

        /**
         * Covariant override, so a register call on the result of createItems yields a
         * DeferredItem, which is item-like.
         */
        @Override
        public <T extends Item> DeferredItem<T> register(String id, Supplier<? extends T> factory) {
            return new DeferredItem<>(delegate.register(id, factory));
        }
    }

    public static final class Blocks extends DeferredRegister<Block> {
        private Blocks(String namespace) {
            super(Registries.BLOCK, namespace);
        }

        @Override
        public <T extends Block> DeferredBlock<T> register(String id, Supplier<? extends T> factory) {
            return new DeferredBlock<>(delegate.register(id, factory));
        }
    }

    public static final class DataComponents extends DeferredRegister<DataComponentType<?>> {
        private DataComponents(ResourceKey<? extends Registry<DataComponentType<?>>> key, String namespace) {
            super(key, namespace);
        }

        public <T> DeferredHolder<DataComponentType<?>, DataComponentType<T>> registerComponentType(
                String id,
                UnaryOperator<DataComponentType.Builder<T>> builder
        ) {
            // The callback receives a fresh builder each time the supplier runs, and the builder
            // it returns is built into the component type.
            return register(id, () -> builder.apply(DataComponentType.builder()).build());
        }
    }
}
