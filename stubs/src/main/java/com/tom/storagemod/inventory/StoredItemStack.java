// Stand-in for Tom's Simple Storage's StoredItemStack: one kind of item (count 1) and how many are stored.
package com.tom.storagemod.inventory;

import net.minecraft.world.item.ItemStack;

public class StoredItemStack {
    private final ItemStack stack;
    private long count;
    public StoredItemStack(ItemStack stack, long count) { this.stack = stack.copyWithCount(1); this.count = count; }
    public ItemStack getStack() { return stack; }
    public long getQuantity() { return count; }
    public void grow(long by) { count += by; }
    public boolean equalItem(ItemStack other) { return ItemStack.isSameItemSameComponents(stack, other); }
}
