// Stand-in for Minecraft's Registry: id <-> object maps with holders and tags, filled by register calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, List<Holder<T>>> tags = new LinkedHashMap<>();
    public Registry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        return register(registry, ResourceKey.create(registry.key, id), value);
    }
    /**
     * This registry never freezes, so it accepts entries at any time, whereas the game's
     * registries reject registration once frozen.
     */
    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        if (registry.byId.containsKey(key.identifier())) throw new IllegalStateException("Duplicate registration " + key);
        Holder.Reference<V> ref = new Holder.Reference<>(registry, key, value);
        registry.byId.put(key.identifier(), ref);
        registry.byValue.put(value, ref);
        return value;
    }

    /** Null when the value is not registered here. */
    public Identifier getKey(T value) { Holder.Reference<T> r = byValue.get(value); return r == null ? null : r.key().identifier(); }
    /**
     * Unknown ids give null in every registry here, while the game's defaulted registries (items,
     * blocks, fluids) return their default entry.
     */
    public T getValue(Identifier id) { Holder.Reference<T> r = byId.get(id); return r == null ? null : r.value(); }
    public Optional<T> getOptional(Identifier id) { return Optional.ofNullable(getValue(id)); }
    public Set<Identifier> keySet() { return byId.keySet(); }
    public Holder<T> wrapAsHolder(T value) { Holder.Reference<T> r = byValue.get(value); return r != null ? r : Holder.direct(value); }
    public Stream<T> stream() { return byId.values().stream().map(Holder::value); }
    @Override public Iterator<T> iterator() { return stream().iterator(); }

    public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) { return List.copyOf(tagged(tag)); }
    /** The host's data-pack load: the tag now lists exactly these registered values. */
    public void bindTag(TagKey<T> tag, List<T> values) {
        List<Holder<T>> members = new ArrayList<>();
        for (T v : values) members.add(java.util.Objects.requireNonNull(byValue.get(v), () -> "Unregistered tag member " + v));
        tags.put(tag, members);
    }
    List<Holder<T>> tagged(TagKey<T> tag) { return tags.getOrDefault(tag, List.of()); }
    Stream<TagKey<T>> tagsOf(Holder<T> holder) { return tags.entrySet().stream().filter(e -> e.getValue().contains(holder)).map(Map.Entry::getKey); }
}
