// Stand-in for Minecraft's ValueInput: where a block entity (or a network message) reads saved values.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.HolderLookup;

public interface ValueInput {
    <T> Optional<T> read(MapCodec<T> codec);
    <T> Optional<T> read(String key, Codec<T> codec);
    HolderLookup.Provider lookup();
}
