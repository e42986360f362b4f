// Stand-in for DataFixerUpper's MapCodec: a codec that reads and writes the entries of a map (a compound tag).
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class MapCodec<A> {
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input);
    /** Adds the value's entries to {@code prefix} and returns it. */
    public abstract <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> prefix);

    /** The map codec as a codec of whole maps. */
    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) { return self.encode(value, ops, new LinkedHashMap<>()).map(ops::createMap); }
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) { return ops.getMapValues(input).flatMap(m -> self.decode(ops, m)); }
        };
    }

    /** Treats a codec whose values are maps as a map codec; values that are no maps fail. */
    public static <A> MapCodec<A> assumeMapUnsafe(Codec<A> codec) {
        return new MapCodec<>() {
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) { return codec.parse(ops, ops.createMap(input)); }
            public <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> prefix) {
                return codec.encodeStart(ops, value).flatMap(ops::getMapValues).map(m -> { prefix.putAll(m); return prefix; });
            }
        };
    }
}
