// Stand-in for Minecraft's DataComponentType: a kind of item component with the codec that saves it.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

public final class DataComponentType<T> {
    private final Codec<T> codec;
    public DataComponentType(Codec<T> codec) { this.codec = codec; }
    public Codec<T> codec() { return codec; }
}
