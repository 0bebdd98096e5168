// Stand-in for Forge's ForgeConfigSpec: the builder calls this mod makes; each value keeps its comment, range and validator.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    public List<ConfigValue<?>> getValues() {
        return values;
    }

    /// The spec held at {@code path}: a {@link ValueSpec}.
    @SuppressWarnings("unchecked")
    public <T> T get(List<String> path) {
        return (T) values.stream().filter(value -> value.getPath().equals(path)).findFirst().map(value -> value.spec)
                .orElse(null);
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder push(String name) {
            path.add(name);
            return this;
        }

        public Builder pop() {
            // An empty path makes removeLast throw NoSuchElementException here, where Forge checks
            // the count first and throws IllegalArgumentException.
            path.removeLast();
            return this;
        }

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public <T> ConfigValue<T> define(String name, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(path(name), spec(defaultValue, null, validator)));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(path(name), spec(defaultValue, new Range<>(min, max), value -> true)));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(values);
        }

        private List<String> path(String name) {
            List<String> full = new ArrayList<>(path);
            full.add(name);
            return List.copyOf(full);
        }

        /// The comment set before a value belongs to that value only.
        private ValueSpec spec(Object defaultValue, Range<?> range, Predicate<Object> validator) {
            ValueSpec spec = new ValueSpec(defaultValue, comment, range, validator);
            comment = null;
            return spec;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }

    public static class Range<V extends Comparable<? super V>> {
        private final V min;
        private final V max;

        /**
         * Nothing here checks that min is at most max, while Forge's Range constructor throws
         * IllegalArgumentException when min is greater.
         */
        private Range(V min, V max) {
            this.min = min;
            this.max = max;
        }

        @SuppressWarnings("unchecked")
        public boolean test(Object value) {
            return min.getClass().isInstance(value) && min.compareTo((V) value) <= 0 && max.compareTo((V) value) >= 0;
        }

        @Override
        public String toString() {
            return min + " ~ " + max;
        }
    }

    public static class ValueSpec {
        private final Object defaultValue;
        private final String comment;
        private final Range<?> range;
        private final Predicate<Object> validator;

        private ValueSpec(Object defaultValue, String comment, Range<?> range, Predicate<Object> validator) {
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.range = range;
            this.validator = validator;
        }

        public Object getDefault() {
            return defaultValue;
        }

        public String getComment() {
            return comment;
        }

        public Range<?> getRange() {
            return range;
        }

        /// A value of the default's type, within the range and passed by the validator.
        public boolean test(Object value) {
            return defaultValue.getClass().isInstance(value) && (range == null || range.test(value))
                    && validator.test(value);
        }
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final ValueSpec spec;
        private T value;

        ConfigValue(List<String> path, ValueSpec spec) {
            this.path = path;
            this.spec = spec;
        }

        public List<String> getPath() {
            return path;
        }

        @SuppressWarnings("unchecked")
        public T getDefault() {
            return (T) spec.getDefault();
        }

        public T get() {
            return value == null ? getDefault() : value;
        }

        /**
         * Keeps the value only in this object; Forge's set writes it into the loaded config at the
         * value's path.
         */
        public void set(T value) {
            this.value = value;
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, ValueSpec spec) {
            super(path, spec);
        }
    }
}
