// Stand-in for REI's EntryStack: one shown entry, an ItemStack or any other ingredient object (a fluid, say).
package me.shedaniel.rei.api.common.entry;

public final class EntryStack<T> {
    private final T value;
    private EntryStack(T value) { this.value = value; }
    public static <T> EntryStack<T> of(T value) { return new EntryStack<>(value); }
    public T getValue() { return value; }
}
