// Stand-in for Minecraft's Registry: only the members this mod calls, kept as an in-memory map.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    @Nullable
    private final Function<ResourceLocation, T> fromData;

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    /** A registry the game fills from data packs: an id is an entry once data/<ns>/<registry>/<path>.json exists. */
    public Registry(ResourceKey<? extends Registry<T>> key, @Nullable Function<ResourceLocation, T> fromData) {
        this.key = key;
        this.fromData = fromData;
    }

    /** Adds an entry, as the host's registration does; the id must be new. */
    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        if (registry.byId.containsKey(id)) throw new IllegalStateException("Duplicate id " + id + " in " + registry.key);
        Holder.Reference<V> holder = new Holder.Reference<>(ResourceKey.create(registry.key, id), value);
        registry.byId.put(id, holder);
        registry.byValue.put(value, holder);
        return value;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Nullable
    private Holder.Reference<T> find(ResourceLocation id) {
        Holder.Reference<T> holder = byId.get(id);
        if (holder == null && fromData != null && Registry.class.getClassLoader().getResource("data/"
                + id.getNamespace() + "/" + key.location().getPath() + "/" + id.getPath() + ".json") != null) {
            register(this, id, fromData.apply(id));
            holder = byId.get(id);
        }
        return holder;
    }

    public T get(ResourceLocation id) {
        Holder.Reference<T> holder = find(id);
        return holder == null ? null : holder.value();
    }

    public T get(ResourceKey<T> key) {
        return get(key.location());
    }

    public ResourceLocation getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().location();
    }

    public boolean containsKey(ResourceLocation id) {
        return find(id) != null;
    }

    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key) {
        return Optional.ofNullable(find(key.location()));
    }

    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder : Holder.direct(value);
    }

    /** The keys of every entry, for the host's own loops. */
    public java.util.Set<ResourceKey<T>> registryKeySet() {
        java.util.Set<ResourceKey<T>> keys = new java.util.LinkedHashSet<>();
        for (Holder.Reference<T> holder : byId.values()) keys.add(holder.key());
        return keys;
    }

    public HolderLookup.RegistryLookup<T> asLookup() {
        return this::getHolder;
    }
}
