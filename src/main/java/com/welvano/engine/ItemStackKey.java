/*
 * Wraps an item stack for use as a map key. Equality compares item and components, while the hash
 * uses only the item, so keys that differ only in components share a bucket but stay unequal.
 */
package com.welvano.engine;

import java.util.Objects;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ItemStackKey
{
    private final ItemStack stack;

    public ItemStackKey(ItemStack stack)
    {
        // The count is normalized to 1, so stacks of different sizes produce equal keys.
        this.stack = stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1);
    }

    public ItemStack getStack()
    {
        return stack;
    }

    public Item getItem()
    {
        return stack.getItem();
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ItemStackKey that = (ItemStackKey) o;
        return ItemStack.isSameItemSameComponents(this.stack, that.stack);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(stack.getItem());
    }

    public String toString()
    {
        return stack.getHoverName().getString();
    }
}
