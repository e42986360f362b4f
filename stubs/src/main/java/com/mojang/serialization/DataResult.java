// Stand-in for DataFixerUpper's DataResult: a decoded or encoded value, or an error message.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

public final class DataResult<R> {
    private final R value;
    private final Supplier<String> message;
    private DataResult(R value, Supplier<String> message) { this.value = value; this.message = message; }
    public static <R> DataResult<R> success(R value) { return new DataResult<>(value, null); }
    /**
     * An error here carries only a message, with no partial result or lifecycle, both of which
     * DataFixerUpper errors can carry.
     */
    public static <R> DataResult<R> error(Supplier<String> message) { return new DataResult<>(null, message); }
    public boolean isSuccess() { return message == null; }
    public boolean isError() { return message != null; }
    public Optional<R> result() { return isSuccess() ? Optional.ofNullable(value) : Optional.empty(); }
    public Optional<String> error() { return isError() ? Optional.of(message.get()) : Optional.empty(); }
    public R getOrThrow() { if (isError()) throw new IllegalStateException(message.get()); return value; }
    public <T> DataResult<T> map(Function<? super R, ? extends T> f) { return isSuccess() ? success(f.apply(value)) : error(message); }
    public <T> DataResult<T> flatMap(Function<? super R, DataResult<T>> f) { return isSuccess() ? f.apply(value) : error(message); }
    @Override public String toString() { return isSuccess() ? "DataResult[" + value + "]" : "DataResult.Error[" + message.get() + "]"; }
}
