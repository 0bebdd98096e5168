// Stand-in for Minecraft's SynchedEntityData: only the members this mod calls.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private final Entity entity;
    private final Map<EntityDataAccessor<?>, Object> values;
    private final Map<EntityDataAccessor<?>, Object> defaults;
    /// The values set since the last {@link #packDirty()}.
    private final Set<EntityDataAccessor<?>> dirty = new LinkedHashSet<>();

    private SynchedEntityData(Entity entity, Map<EntityDataAccessor<?>, Object> values) {
        this.entity = entity;
        this.values = values;
        this.defaults = new HashMap<>(values);
    }

    public static <T> EntityDataAccessor<T> defineId(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        // One counter for all entity classes; Minecraft counts per class from the superclass's
        // last id, up to 254.
        return new EntityDataAccessor<>(NEXT_ID.getAndIncrement(), serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        if (!values.containsKey(accessor)) {
            throw new IllegalArgumentException("Data accessor " + accessor.id() + " was not defined");
        }
        return (T) values.get(accessor);
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        set(accessor, value, false);
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        Object old = get(accessor);
        if (force || !Objects.equals(old, value)) {
            values.put(accessor, value);
            dirty.add(accessor);
            entity.onSyncedDataUpdated(accessor);
        }
    }

    /// The values changed since the last call, as the game sends them each tick to the entity's watchers.
    public List<DataValue<?>> packDirty() {
        // Empty when nothing changed, where Minecraft returns null.
        List<DataValue<?>> packed = new ArrayList<>();
        dirty.forEach(accessor -> packed.add(DataValue.of(accessor, values.get(accessor))));
        dirty.clear();
        return packed;
    }

    /// The values that differ from their defaults, as the game sends them when a player starts to see the entity.
    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> packed = new ArrayList<>();
        values.forEach((accessor, value) -> {
            if (!Objects.equals(value, defaults.get(accessor))) packed.add(DataValue.of(accessor, value));
        });
        return packed;
    }

    /// The values a watcher received: each defined one is set (a copy of a tag, the rest as they are).
    @SuppressWarnings("unchecked")
    public void assignValues(List<DataValue<?>> packed) {
        // Goes through set, so equal values are skipped and changed ones marked dirty; Minecraft
        // sets each without marking it and throws on a serializer mismatch.
        for (DataValue<?> value : packed) {
            values.keySet().stream().filter(accessor -> accessor.id() == value.id()).findFirst()
                    .ifPresent(accessor -> set((EntityDataAccessor<Object>) accessor, value.value()));
        }
    }

    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
        @SuppressWarnings("unchecked")
        static <T> DataValue<T> of(EntityDataAccessor<T> accessor, Object value) {
            // Copies only compound tags; Minecraft copies through the serializer, item stacks
            // included.
            T copied = (T) (value instanceof net.minecraft.nbt.CompoundTag tag ? tag.copy() : value);
            return new DataValue<>(accessor.id(), accessor.serializer(), copied);
        }
    }

    public static class Builder {
        private final Entity entity;
        private final Map<EntityDataAccessor<?>, Object> values = new HashMap<>();

        public Builder(Entity entity) {
            this.entity = entity;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (values.containsKey(accessor)) {
                throw new IllegalArgumentException("Duplicate data accessor " + accessor.id());
            }
            values.put(accessor, value);
            return this;
        }

        public SynchedEntityData build() {
            return new SynchedEntityData(entity, values);
        }
    }
}
