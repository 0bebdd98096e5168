/*
 * Adapts a Forge RegistryObject to Mojang's Holder and Supplier interfaces, so one registered
 * entry can be passed where either is expected. The value, id and key queries go straight to the
 * wrapped object. The tag, equality, unwrap and serialization queries go through the registry
 * holder, which is fetched again on each call. R is the registry's base type and T the concrete
 * entry type.
 */
package com.quarevik.forge.registry;

import com.mojang.datafixers.util.Either;

import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderOwner;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraftforge.registries.RegistryObject;

/**
 * Lightweight Forge registry handle that mirrors the common Mojang registry
 * helper methods.
 */
public class DeferredHolder<R, T extends R> implements Holder<T>, Supplier<T> {
    protected final RegistryObject<T> object;

    public DeferredHolder(RegistryObject<T> object) {
        this.object = object;
    }

    @Override
    public T get() {
        return object.get();
    }

    public ResourceLocation getId() {
        return object.getId();
    }

    /**
     * Throws if the registry has not yet produced a holder for this entry, so every tag and holder
     * query below fails before registration completes.
     */
    public Holder<T> getHolder() {
        return object.getHolder().orElseThrow();
    }

    private Holder<T> holder() {
        return getHolder();
    }

    public ResourceKey<T> getKey() {
        return object.getKey();
    }

    @Override
    public T value() {
        return get();
    }

    public boolean isBound() {
        return object.isPresent();
    }

    public boolean is(ResourceLocation location) {
        return getId().equals(location);
    }

    public boolean is(ResourceKey<T> key) {
        return getKey().equals(key);
    }

    public boolean is(Predicate<ResourceKey<T>> predicate) {
        return predicate.test(getKey());
    }

    @Override
    public boolean is(TagKey<T> tag) {
        return holder().is(tag);
    }

    @Override
    public boolean is(Holder<T> other) {
        return holder().is(other);
    }

    @Override
    public Stream<TagKey<T>> tags() {
        return holder().tags();
    }

    @Override
    public Either<ResourceKey<T>, T> unwrap() {
        return holder().unwrap();
    }

    /**
     * Always returns a present Optional built from the wrapped object's key, without consulting
     * the registry holder.
     */
    public Optional<ResourceKey<T>> unwrapKey() {
        return Optional.of(getKey());
    }

    /**
     * Reported as a reference holder whether or not the entry is bound yet.
     */
    @Override
    public Kind kind() {
        return Kind.REFERENCE;
    }

    @Override
    public boolean canSerializeIn(HolderOwner<T> owner) {
        return holder().canSerializeIn(owner);
    }
}
