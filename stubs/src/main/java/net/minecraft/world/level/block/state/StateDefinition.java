// Stand-in for Minecraft's StateDefinition: a block's properties and its shared (canonical) state instances.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.world.level.block.state.properties.Property;

public final class StateDefinition<O, S> {
    private final O owner;
    private final List<Property<?>> properties;
    private final BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory;
    // One instance per combination of values, so equal states are the same object.
    private final Map<Map<Property<?>, Comparable<?>>, S> states = new HashMap<>();

    private StateDefinition(O owner, List<Property<?>> properties, BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) { this.owner = owner; this.properties = List.copyOf(properties); this.factory = factory; }

    /** The state whose first possible value is chosen for every property. */
    public S any() { Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>(); for (Property<?> p : properties) values.put(p, p.getPossibleValues().getFirst()); return state(values); }
    /**
     * States are built the first time they are asked for, unlike Minecraft, which builds every
     * combination up front.
     */
    public S state(Map<Property<?>, Comparable<?>> values) { return states.computeIfAbsent(Map.copyOf(values), v -> factory.apply(owner, v)); }

    public static final class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();
        public Builder(O owner) { this.owner = owner; }
        public Builder<O, S> add(Property<?>... added) {
            // Unlike Minecraft, names are not checked against its lowercase, digit and underscore
            // pattern.
            for (Property<?> p : added) { if (properties.stream().anyMatch(q -> q.getName().equals(p.getName()))) throw new IllegalArgumentException("Duplicate property " + p.getName() + " on " + owner); properties.add(p); }
            return this;
        }
        public StateDefinition<O, S> create(BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) { return new StateDefinition<>(owner, properties, factory); }
    }
}
