// Stand-in for Minecraft's TagValueInput: a ValueInput that reads from a CompoundTag with registry-aware codecs.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

/**
 * The ProblemReporter passed to create is dropped. Minecraft reports each failed read to it,
 * though both give an empty result.
 */
public class TagValueInput implements ValueInput {
    private final HolderLookup.Provider registries;
    private final DynamicOps<Tag> ops;
    private final CompoundTag tag;

    private TagValueInput(HolderLookup.Provider registries, CompoundTag tag) { this.registries = registries; this.ops = registries.createSerializationContext(NbtOps.INSTANCE); this.tag = tag; }
    public static ValueInput create(ProblemReporter reporter, HolderLookup.Provider registries, CompoundTag tag) { return new TagValueInput(registries, tag); }

    @Override public <T> Optional<T> read(MapCodec<T> codec) { return codec.codec().parse(ops, tag).result(); }
    @Override public <T> Optional<T> read(String key, Codec<T> codec) { Tag value = tag.get(key); return value == null ? Optional.empty() : codec.parse(ops, value).result(); }
    @Override public HolderLookup.Provider lookup() { return registries; }
}
