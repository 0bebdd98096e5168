// Stand-in for Minecraft's StateDefinition: the properties of an owner and one shared state per combination.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    private final O owner;
    private final List<Property<?>> properties;
    private final BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory;
    private final Map<Map<Property<?>, Comparable<?>>, S> states = new HashMap<>();

    private StateDefinition(O owner, List<Property<?>> properties,
            BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
        this.owner = owner;
        this.properties = List.copyOf(properties);
        this.factory = factory;
    }

    /** The state with every property at its first value. */
    public S any() {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : properties) {
            values.put(property, property.getPossibleValues().getFirst());
        }
        return state(values);
    }

    /** The property of this name, or null. */
    public Property<?> getProperty(String name) {
        return properties.stream().filter(property -> property.toString().equals(name)).findFirst().orElse(null);
    }

    boolean has(Property<?> property) {
        return properties.contains(property);
    }

    S state(Map<Property<?>, Comparable<?>> values) {
        // States are made lazily, one per distinct value map on first request, while Minecraft's
        // StateDefinition builds every combination when it is created.
        return states.computeIfAbsent(Map.copyOf(values), key -> factory.apply(owner, key));
    }

    public static class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... added) {
            // Names and duplicates go unchecked here, unlike Minecraft's builder, which throws
            // IllegalArgumentException for either.
            properties.addAll(List.of(added));
            return this;
        }

        public StateDefinition<O, S> create(BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
            return new StateDefinition<>(owner, properties, factory);
        }
    }
}
