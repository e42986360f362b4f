// Stand-in for Fabric's fluid storage lookup; machines register their tanks with registerFallback.
package net.fabricmc.fabric.api.transfer.v1.fluid;

import net.fabricmc.fabric.api.lookup.v1.block.BlockApiLookup;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.minecraft.core.Direction;

public final class FluidStorage {
    private FluidStorage() {}
    @SuppressWarnings("unchecked")
    public static final BlockApiLookup<Storage<FluidVariant>, Direction> SIDED = BlockApiLookup.get((Class<Storage<FluidVariant>>) (Class<?>) Storage.class, Direction.class);
}
