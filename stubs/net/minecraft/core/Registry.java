// Stand-in for Minecraft's Registry: only the members this mod calls, kept as an in-memory map.
package net.minecraft.core;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Kept as plain maps that never freeze, so register works at any time, whereas Minecraft's
 * registries refuse new entries once frozen.
 */
public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    @Nullable
    private final Function<ResourceLocation, T> fromData;
    @Nullable
    private List<ResourceLocation> dataIds;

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
        // A data-pack entry is made here on its first look-up from a json file on the class path;
        // Minecraft loads data-pack entries from the world's data packs when the world loads.
        if (holder == null && fromData != null && Registry.class.getClassLoader().getResource("data/"
                + id.getNamespace() + "/" + folder(key) + "/" + id.getPath() + ".json") != null) {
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

    /** The keys of every entry, for the host's own loops; a data-pack registry holds every file it has. */
    public java.util.Set<ResourceKey<T>> registryKeySet() {
        if (fromData != null) dataIds().forEach(this::find);
        java.util.Set<ResourceKey<T>> keys = new java.util.LinkedHashSet<>();
        for (Holder.Reference<T> holder : byId.values()) keys.add(holder.key());
        return keys;
    }

    /** A data-pack registry's folder under {@code data/<ns>/}: its path, after its own namespace unless vanilla. */
    private static String folder(ResourceKey<? extends Registry<?>> registry) {
        ResourceLocation id = registry.location();
        return id.getNamespace().equals("minecraft") ? id.getPath() : id.getNamespace() + "/" + id.getPath();
    }

    /** The ids of this registry's data files in the class path's folders (the launcher runs from folders). */
    private synchronized List<ResourceLocation> dataIds() {
        if (dataIds != null) return dataIds;
        List<ResourceLocation> ids = new ArrayList<>();
        try {
            for (URL url : Collections.list(Registry.class.getClassLoader().getResources("data"))) {
                if (!url.getProtocol().equals("file")) continue;
                try (Stream<Path> namespaces = Files.list(Path.of(url.toURI()))) {
                    for (Path namespace : namespaces.toList()) {
                        Path folder = namespace.resolve(folder(key));
                        if (!Files.isDirectory(folder)) continue;
                        try (Stream<Path> files = Files.walk(folder)) {
                            for (Path file : files.filter(f -> f.toString().endsWith(".json")).toList()) {
                                String path = folder.relativize(file).toString().replace(File.separatorChar, '/');
                                ids.add(ResourceLocation.fromNamespaceAndPath(namespace.getFileName().toString(),
                                        path.substring(0, path.length() - ".json".length())));
                            }
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot list the data files of " + key, e);
        }
        dataIds = List.copyOf(ids);
        return dataIds;
    }

    public HolderLookup.RegistryLookup<T> asLookup() {
        return this::getHolder;
    }
}
