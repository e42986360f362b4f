package com.welvano.engine;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.TagValueInput;

/**
 * Adapters between item stacks, block entities and NBT that use the registry-aware codecs.
 */
public final class VersionNbt {
	private VersionNbt() {
	}

	/** The map form of CompoundTag. */
	public static final MapCodec<CompoundTag> FLAT = MapCodec.assumeMapUnsafe(CompoundTag.CODEC);

	/**
	 * An empty tag and a tag that fails to parse both yield ItemStack.EMPTY, with no error
	 * reported.
	 */
	public static ItemStack stack(HolderLookup.Provider registries, CompoundTag tag) {
		if (tag.isEmpty()) {
			return ItemStack.EMPTY;
		}
		return ItemStack.CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE), tag).result().orElse(ItemStack.EMPTY);
	}

	public static Tag save(ItemStack stack, HolderLookup.Provider registries) {
		if (stack.isEmpty()) {
			// Empty stacks become an empty compound, which stack maps back to EMPTY.
			return new CompoundTag();
		}
		// Encoding failure throws instead of producing a partial tag.
		return ItemStack.CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), stack).getOrThrow();
	}

	/** Reloads a whole block entity from a tag through the registry-aware loadWithComponents path. */
	public static void reload(BlockEntity entity, CompoundTag tag, HolderLookup.Provider registries) {
		// Problems raised while loading are discarded, not reported.
		entity.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, registries, tag));
	}
}
