// Stand-in for Minecraft's TransientCraftingContainer: a width x height crafting grid tied to a menu.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;

public class TransientCraftingContainer implements net.minecraft.world.Container {
    private final NonNullList<ItemStack> items;
    private final AbstractContainerMenu menu;

    public TransientCraftingContainer(AbstractContainerMenu menu, int width, int height) { this.menu = menu; items = NonNullList.withSize(width * height, ItemStack.EMPTY); }

    @Override public int getContainerSize() { return items.size(); }
    @Override public boolean isEmpty() { return items.stream().allMatch(ItemStack::isEmpty); }
    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY; }
    /**
     * Unlike Minecraft's crafting grid, taking items here does not call the menu's slotsChanged,
     * so the result is not recomputed.
     */
    @Override public ItemStack removeItem(int slot, int amount) { return ContainerHelper.removeItem(items, slot, amount); }
    @Override public void setItem(int slot, ItemStack stack) { items.set(slot, stack); menu.slotsChanged(this); }
    @Override public void setChanged() {}
}
