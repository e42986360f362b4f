// Stand-in for Fabric's item storage lookup; every Container block entity answers, through InventoryStorage.
package net.fabricmc.fabric.api.transfer.v1.item;

import net.fabricmc.fabric.api.lookup.v1.block.BlockApiLookup;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;

public final class ItemStorage {
    private ItemStorage() {}
    /**
     * Fabric's own fallback also covers WorldlyContainerHolder blocks and double chests.
     */
    @SuppressWarnings("unchecked")
    public static final BlockApiLookup<Storage<ItemVariant>, Direction> SIDED = BlockApiLookup.get((Class<Storage<ItemVariant>>) (Class<?>) Storage.class, Direction.class);
    static { SIDED.registerFallback((level, pos, state, be, side) -> be instanceof Container c ? InventoryStorage.of(c, side) : null); }
}
