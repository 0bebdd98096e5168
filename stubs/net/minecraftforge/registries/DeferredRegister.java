// Stand-in for Forge's DeferredRegister: entries are created and put into their registry when RegisterEvent fires.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String modid;
    private final List<Entry<? extends T>> entries = new ArrayList<>();
    private boolean registered;

    private DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String modid) {
        this.registryKey = registryKey;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(ResourceKey<? extends Registry<B>> key, String modid) {
        return new DeferredRegister<>(key, modid);
    }

    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        if (registered) throw new IllegalStateException("Cannot register new entries after RegisterEvent: " + name);
        RegistryObject<I> object = new RegistryObject<>(registryKey, ResourceLocation.fromNamespaceAndPath(modid, name));
        if (entries.stream().anyMatch(e -> e.object().getId().equals(object.getId())))
            throw new IllegalArgumentException("Duplicate entry " + object.getId());
        entries.add(new Entry<>(object, supplier));
        return object;
    }

    /**
     * Listens only for RegisterEvent; Forge's also listens for NewRegistryEvent to create
     * registries made by the mod.
     */
    public void register(IEventBus bus) {
        bus.addListener(this::addEntries);
    }

    private void addEntries(RegisterEvent event) {
        if (!event.getRegistryKey().equals(registryKey) || registered) return;
        registered = true;
        Registry<T> registry = BuiltInRegistries.registry(registryKey);
        for (Entry<? extends T> entry : entries) add(registry, entry);
    }

    @SuppressWarnings("unchecked")
    private static <T, I extends T> void add(Registry<T> registry, Entry<I> entry) {
        I value = entry.supplier().get();
        Registry.register(registry, entry.object().getId(), value);
        ResourceKey<T> key = (ResourceKey<T>) (ResourceKey<?>) entry.object().getKey();
        entry.object().bind(value, (Holder<I>) (Holder<?>) registry.getHolder(key).orElseThrow());
    }

    private record Entry<I>(RegistryObject<I> object, Supplier<? extends I> supplier) {
    }
}
