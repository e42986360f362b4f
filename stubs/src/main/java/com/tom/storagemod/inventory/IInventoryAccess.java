// Stand-in for Tom's Simple Storage's IInventoryAccess: count, pull and push items across a network's containers.
package com.tom.storagemod.inventory;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface IInventoryAccess {
    /** Takes up to {@code count} items like {@code sample} (at most one stack); EMPTY when none. */
    ItemStack pullMatchingStack(ItemStack sample, long count);
    /** Stores what fits; returns the rest (EMPTY when all fit). */
    ItemStack pushStack(ItemStack stack);
    int getSlotCount();
    IInventoryChangeTracker tracker();

    interface IInventoryChangeTracker {
        long countItems(StoredItemStack stack);
        IInventoryChangeTracker getChangeTracker(Level level);
    }
}
