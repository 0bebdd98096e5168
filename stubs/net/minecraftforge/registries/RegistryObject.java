// Stand-in for Forge's RegistryObject: a registry entry that exists once its registry's registration has fired.
package net.minecraftforge.registries;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceKey<T> key;
    private T value;
    private Holder<T> holder;

    RegistryObject(ResourceKey<? extends Registry<? super T>> registryKey, ResourceLocation id) {
        @SuppressWarnings("unchecked")
        ResourceKey<? extends Registry<T>> own = (ResourceKey<? extends Registry<T>>) registryKey;
        this.key = ResourceKey.create(own, id);
    }

    void bind(T value, Holder<T> holder) {
        this.value = value;
        this.holder = holder;
    }

    @Override
    public T get() {
        // An absent value throws IllegalStateException here, whereas Forge's RegistryObject throws
        // NullPointerException.
        if (value == null) throw new IllegalStateException("Registry object not present: " + key.location());
        return value;
    }

    public boolean isPresent() {
        return value != null;
    }

    public ResourceLocation getId() {
        return key.location();
    }

    public ResourceKey<T> getKey() {
        return key;
    }

    public Optional<Holder<T>> getHolder() {
        return Optional.ofNullable(holder);
    }
}
