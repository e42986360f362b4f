// Stand-in for Forge's LazyOptional: a capability result that may be absent.
package net.minecraftforge.common.util;

public final class LazyOptional<T> {
    private static final LazyOptional<?> EMPTY = new LazyOptional<>(null);
    private final T value;
    private LazyOptional(T value) { this.value = value; }
    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> ofNullable(T value) { return value == null ? (LazyOptional<T>) EMPTY : new LazyOptional<>(value); }
    public T orElse(T other) { return value != null ? value : other; }
}
