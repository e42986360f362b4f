// Stand-in for Minecraft's EnumProperty: a block state property over (a subset of) an enum's constants.
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/**
 * Unlike Minecraft, this takes enums that are not StringRepresentable and an empty value list.
 */
public final class EnumProperty<T extends Enum<T>> extends Property<T> {
    private EnumProperty(String name, Class<T> type, List<T> values) { super(name, type, values); }
    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> type) { return create(name, type, e -> true); }
    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> type, Predicate<T> filter) { return new EnumProperty<>(name, type, Arrays.stream(type.getEnumConstants()).filter(filter).toList()); }
    @SafeVarargs public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> type, T... values) { return new EnumProperty<>(name, type, List.of(values)); }
}
