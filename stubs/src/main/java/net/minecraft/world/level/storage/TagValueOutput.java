// Stand-in for Minecraft's TagValueOutput: a ValueOutput that writes into a CompoundTag with registry-aware codecs.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.LinkedHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

/**
 * A failed encode throws here and the reporter is ignored, unlike Minecraft, which reports the
 * error and skips the value.
 */
public class TagValueOutput implements ValueOutput {
    private final DynamicOps<Tag> ops;
    private final CompoundTag tag = new CompoundTag();

    private TagValueOutput(DynamicOps<Tag> ops) { this.ops = ops; }
    public static TagValueOutput createWithContext(ProblemReporter reporter, HolderLookup.Provider registries) { return new TagValueOutput(registries.createSerializationContext(NbtOps.INSTANCE)); }

    @Override public <T> void store(MapCodec<T> codec, T value) { codec.encode(value, ops, new LinkedHashMap<>()).getOrThrow().forEach(tag::put); }
    @Override public <T> void store(String key, Codec<T> codec, T value) { tag.put(key, codec.encodeStart(ops, value).getOrThrow()); }
    public CompoundTag buildResult() { return tag; }
}
