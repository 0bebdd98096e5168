// Stand-in for DataFixerUpper's DynamicOps: the few operations the codecs below need.
package com.mojang.serialization;

public interface DynamicOps<T> {
    T createNumeric(Number value);

    DataResult<Number> getNumberValue(T input);

    T createString(String value);

    DataResult<String> getStringValue(T input);

    T emptyMap();

    /** Puts the entry into the map value and gives the map back. */
    T mergeToMap(T map, String key, T value);

    DataResult<T> get(T map, String key);
}
