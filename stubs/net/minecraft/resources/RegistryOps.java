// Stand-in for Minecraft's RegistryOps: only the members this mod calls; hands every operation to the wrapped ops.
package net.minecraft.resources;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.HolderLookup;

public final class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    /**
     * The registries are stored but nothing here reads them, unlike Minecraft's RegistryOps, which
     * looks up registry holders and owners through them.
     */
    private final HolderLookup.Provider registries;

    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider registries) {
        this.delegate = delegate;
        this.registries = registries;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider registries) {
        return new RegistryOps<>(delegate, registries);
    }

    @Override
    public T createNumeric(Number value) {
        return delegate.createNumeric(value);
    }

    @Override
    public DataResult<Number> getNumberValue(T input) {
        return delegate.getNumberValue(input);
    }

    @Override
    public T createString(String value) {
        return delegate.createString(value);
    }

    @Override
    public DataResult<String> getStringValue(T input) {
        return delegate.getStringValue(input);
    }

    @Override
    public T emptyMap() {
        return delegate.emptyMap();
    }

    @Override
    public T mergeToMap(T map, String key, T value) {
        return delegate.mergeToMap(map, key, value);
    }

    @Override
    public DataResult<T> get(T map, String key) {
        return delegate.get(map, key);
    }
}
