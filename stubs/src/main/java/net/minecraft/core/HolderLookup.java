// Stand-in for Minecraft's HolderLookup: registry access handed to codecs; all registries here are the built-in ones.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;

public interface HolderLookup {
    interface Provider {
        /** Items, components and fluids resolve from the built-in registries, so the format's ops serve as they are. */
        default <V> DynamicOps<V> createSerializationContext(DynamicOps<V> ops) { return ops; }
    }
}
