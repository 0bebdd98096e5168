// Stand-in for Minecraft's DimensionDataStorage: saved data kept in memory by name.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.level.saveddata.SavedData;

/**
 * Keeps saved data only in memory, keyed by name; the factories never load anything from disk.
 */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        return (T) cache.computeIfAbsent(name, ignored -> factory.constructor().get());
    }

    public void set(String name, SavedData data) {
        cache.put(name, data);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        return (T) cache.get(name);
    }
}
