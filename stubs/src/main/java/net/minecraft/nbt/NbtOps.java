// Stand-in for Minecraft's NbtOps: the NBT data format for codecs.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();
    private NbtOps() {}
    /**
     * Gives an empty compound here, where Minecraft's NbtOps gives the end tag.
     */
    public Tag empty() { return new CompoundTag(); }
    public Tag createString(String value) { return StringTag.valueOf(value); }
    public DataResult<String> getStringValue(Tag input) { return input instanceof StringTag s ? DataResult.success(s.value()) : DataResult.error(() -> "Not a string: " + input); }
    public Tag createNumeric(Number n) {
        return switch (n) { case Byte b -> ByteTag.valueOf(b); case Integer i -> IntTag.valueOf(i); case Long l -> LongTag.valueOf(l); default -> DoubleTag.valueOf(n.doubleValue()); };
    }
    public DataResult<Number> getNumberValue(Tag input) {
        return switch (input) { case ByteTag t -> DataResult.success(t.value()); case IntTag t -> DataResult.success(t.value()); case LongTag t -> DataResult.success(t.value());
            case DoubleTag t -> DataResult.success(t.value()); default -> DataResult.error(() -> "Not a number: " + input); };
    }
    public Tag createMap(Map<String, Tag> map) { return new CompoundTag(new LinkedHashMap<>(map)); }
    public DataResult<Map<String, Tag>> getMapValues(Tag input) { return input instanceof CompoundTag c ? DataResult.success(new LinkedHashMap<>(c.tags)) : DataResult.error(() -> "Not a map: " + input); }
    public Tag createList(List<Tag> list) { return new ListTag(new ArrayList<>(list)); }
    public DataResult<List<Tag>> getList(Tag input) { return input instanceof ListTag l ? DataResult.success(new ArrayList<>(l)) : DataResult.error(() -> "Not a list: " + input); }
    @SuppressWarnings("unchecked")
    public <U> U convertTo(DynamicOps<U> out, Tag input) {
        if (out == this || out.empty() instanceof Tag) return (U) input.copy();
        return switch (input) {
            case StringTag s -> out.createString(s.value());
            case CompoundTag c -> { Map<String, U> m = new LinkedHashMap<>(); c.tags.forEach((k, v) -> m.put(k, convertTo(out, v))); yield out.createMap(m); }
            case ListTag l -> out.createList(l.stream().map(t -> convertTo(out, t)).toList());
            case LongArrayTag a -> out.createList(java.util.Arrays.stream(a.value()).mapToObj(v -> out.createNumeric(v)).toList());
            default -> out.createNumeric(getNumberValue(input).getOrThrow());
        };
    }
}
