/*
 * Item store abstraction for pulling and pushing stacks. By default it reports no free slots and
 * is its own wrapped object and root, ignoring the visited set.
 */
package com.welvano.legacy.storage;

import java.util.Set;

/** Item storage access used by the legacy storage adapters. */
public interface IInventoryAccess {
  net.minecraft.world.item.ItemStack pullMatchingStack(net.minecraft.world.item.ItemStack sample, long count);
  net.minecraft.world.item.ItemStack pushStack(net.minecraft.world.item.ItemStack stack);
  int getSlotCount();
  default int getFreeSlotCount(){return 0;}
  default Object get(){return this;}
  default IInventoryAccess getRootHandler(Set<IProxy> visited){return this;}
  IInventoryChangeTracker tracker();
}
