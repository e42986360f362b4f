// Stand-in for DataFixerUpper's Codec: encodes a value into a data format and parses it back.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    default <B> Codec<B> comapFlatMap(Function<? super A, DataResult<B>> to, Function<? super B, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, B value) { return self.encodeStart(ops, from.apply(value)); }
            public <T> DataResult<B> parse(DynamicOps<T> ops, T input) { return self.parse(ops, input).flatMap(to); }
        };
    }
    default <B> Codec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        return comapFlatMap(a -> DataResult.success(to.apply(a)), from);
    }
    /**
     * Stops at the first element that fails and returns only that element's message, with no
     * partial list. DataFixerUpper's list codec goes on through the remaining elements and keeps
     * those that parsed as a partial result.
     */
    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> value) {
                List<T> out = new ArrayList<>();
                for (A a : value) { DataResult<T> r = self.encodeStart(ops, a); if (r.isError()) return DataResult.error(() -> r.error().get()); out.add(r.getOrThrow()); }
                return DataResult.success(ops.createList(out));
            }
            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getList(input).flatMap(list -> {
                    List<A> out = new ArrayList<>();
                    for (T t : list) { DataResult<A> r = self.parse(ops, t); if (r.isError()) return DataResult.error(() -> r.error().get()); out.add(r.getOrThrow()); }
                    return DataResult.success(out);
                });
            }
        };
    }

    Codec<String> STRING = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, String value) { return DataResult.success(ops.createString(value)); }
        public <T> DataResult<String> parse(DynamicOps<T> ops, T input) { return ops.getStringValue(input); }
    };
    Codec<Integer> INT = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Integer value) { return DataResult.success(ops.createNumeric(value)); }
        public <T> DataResult<Integer> parse(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::intValue); }
    };
}
