// Stand-in for DataFixerUpper's DynamicOps: the primitives of a data format that codecs build on (here only NBT implements it).
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

public interface DynamicOps<T> {
    T empty();
    T createString(String value);
    DataResult<String> getStringValue(T input);
    T createNumeric(Number value);
    DataResult<Number> getNumberValue(T input);
    /** Keys in insertion order. */
    T createMap(Map<String, T> map);
    DataResult<Map<String, T>> getMapValues(T input);
    T createList(List<T> list);
    DataResult<List<T>> getList(T input);
    /** Copies a value of this format into another one (NBT to NBT here). */
    <U> U convertTo(DynamicOps<U> out, T input);
}
