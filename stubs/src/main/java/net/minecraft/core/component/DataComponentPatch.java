// Stand-in for Minecraft's DataComponentPatch: components set or removed on top of an item's defaults.
package net.minecraft.core.component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());
    /** A map of component id to value; "!id" marks a removed component. */
    public static final Codec<DataComponentPatch> CODEC = new Codec<>() {
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, DataComponentPatch patch) {
            Map<String, T> out = new LinkedHashMap<>();
            for (var e : patch.entries.entrySet()) {
                Identifier id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey());
                if (id == null) return DataResult.error(() -> "Unregistered component type");
                if (e.getValue().isEmpty()) { out.put("!" + id, ops.createMap(Map.of())); continue; }
                DataResult<T> v = ((Codec) e.getKey().codec()).encodeStart(ops, e.getValue().get());
                if (v.isError()) return v;
                out.put(id.toString(), v.getOrThrow());
            }
            return DataResult.success(ops.createMap(out));
        }
        public <T> DataResult<DataComponentPatch> parse(DynamicOps<T> ops, T input) {
            return ops.getMapValues(input).flatMap(map -> {
                Map<DataComponentType<?>, Optional<?>> entries = new LinkedHashMap<>();
                for (var e : map.entrySet()) {
                    boolean removed = e.getKey().startsWith("!");
                    Identifier id = Identifier.tryParse(removed ? e.getKey().substring(1) : e.getKey());
                    DataComponentType<?> type = id == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(id);
                    if (type == null) return DataResult.error(() -> "Unknown component " + e.getKey());
                    if (removed) { entries.put(type, Optional.empty()); continue; }
                    DataResult<?> v = type.codec().parse(ops, e.getValue());
                    if (v.isError()) return DataResult.error(() -> v.error().get());
                    entries.put(type, Optional.of(v.getOrThrow()));
                }
                return DataResult.success(new DataComponentPatch(entries));
            });
        }
    };
    private final Map<DataComponentType<?>, Optional<?>> entries;
    /** Values are set components; an empty optional removes the component. */
    public DataComponentPatch(Map<DataComponentType<?>, Optional<?>> entries) { this.entries = Collections.unmodifiableMap(new LinkedHashMap<>(entries)); }
    public Map<DataComponentType<?>, Optional<?>> entries() { return entries; }
    @Override public boolean equals(Object o) { return o instanceof DataComponentPatch p && entries.equals(p.entries); }
    @Override public int hashCode() { return entries.hashCode(); }
    @Override public String toString() { return entries.toString(); }
}
