// Stand-in for Minecraft's block state Property: a named property with a fixed list of possible values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> type;
    private final List<T> values;

    protected Property(String name, Class<T> type, List<T> values) { this.name = name; this.type = type; this.values = List.copyOf(values); }
    public String getName() { return name; }
    public Class<T> getValueClass() { return type; }
    public List<T> getPossibleValues() { return values; }
    @Override public String toString() { return name; }
}
