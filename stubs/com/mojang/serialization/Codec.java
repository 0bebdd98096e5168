// Stand-in for DataFixerUpper's Codec: only the members this mod calls.
package com.mojang.serialization;

import java.util.function.Function;

public interface Codec<A> {
    Codec<Integer> INT = number(Number::intValue);
    Codec<Long> LONG = number(Number::longValue);
    Codec<Float> FLOAT = number(Number::floatValue);

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    private static <N extends Number> Codec<N> number(Function<Number, N> convert) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, N input) {
                return DataResult.success(ops.createNumeric(input));
            }

            @Override
            public <T> DataResult<N> parse(DynamicOps<T> ops, T input) {
                return ops.getNumberValue(input).map(convert);
            }
        };
    }

    static Codec<Integer> intRange(int min, int max) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Integer input) {
                return check(input).flatMap(value -> INT.encodeStart(ops, value));
            }

            @Override
            public <T> DataResult<Integer> parse(DynamicOps<T> ops, T input) {
                return INT.parse(ops, input).flatMap(this::check);
            }

            private DataResult<Integer> check(Integer value) {
                return value >= min && value <= max ? DataResult.success(value)
                        : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]");
            }
        };
    }

    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, T map) {
                return ops.get(map, name).flatMap(value -> self.parse(ops, value));
            }

            @Override
            public <T> T encode(A input, DynamicOps<T> ops, T map) {
                // Encoding errors throw IllegalStateException here, unlike DataFixerUpper, where a
                // field's encoding error goes into the record's result.
                return ops.mergeToMap(map, name, self.encodeStart(ops, input).getOrThrow());
            }
        };
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, T map) {
                return ops.get(map, name).result().map(value -> self.parse(ops, value))
                        .orElseGet(() -> DataResult.success(defaultValue));
            }

            @Override
            public <T> T encode(A input, DynamicOps<T> ops, T map) {
                return input.equals(defaultValue) ? map
                        : ops.mergeToMap(map, name, self.encodeStart(ops, input).getOrThrow());
            }
        };
    }
}
