package com.welvano.legacy.storage;

import com.tom.storagemod.inventory.StoredItemStack;

/** Counts the stored items matching a stack. */
public interface IInventoryChangeTracker {
  /**
   * Returns the total stored count matching the stack. The implementations shown match on item and
   * tags.
   */
  long countItems(StoredItemStack stack);
}
