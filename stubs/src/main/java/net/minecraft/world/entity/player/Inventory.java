// Stand-in for Minecraft's player Inventory: 36 slots (0-8 the hotbar).
package net.minecraft.world.entity.player;

import java.util.function.Predicate;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    public final Player player;

    public Inventory(Player player) { this.player = player; }

    private int firstSlot(Predicate<ItemStack> test) { for (int i = 0; i < items.size(); i++) if (test.test(items.get(i))) return i; return -1; }

    /** Fills stacks of the same item first, then free slots; the stack shrinks by what went in. True when all of it fit. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        while (!stack.isEmpty()) {
            // The search starts at slot 0, whereas Minecraft's Inventory first tries the selected
            // hotbar slot and then the offhand.
            int slot = firstSlot(in -> !in.isEmpty() && ItemStack.isSameItemSameComponents(in, stack) && in.getCount() < getMaxStackSize(in));
            if (slot < 0) slot = firstSlot(ItemStack::isEmpty);
            if (slot < 0) return false;
            ItemStack in = items.get(slot);
            int n = Math.min(stack.getCount(), in.isEmpty() ? getMaxStackSize(stack) : getMaxStackSize(in) - in.getCount());
            if (in.isEmpty()) items.set(slot, stack.copyWithCount(n)); else in.grow(n);
            stack.shrink(n);
        }
        return true;
    }
    /** What does not fit is dropped at the player's feet. */
    public void placeItemBackInInventory(ItemStack stack) { if (!add(stack)) player.drop(stack, false); }

    @Override public int getContainerSize() { return items.size(); }
    @Override public boolean isEmpty() { return items.stream().allMatch(ItemStack::isEmpty); }
    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY; }
    @Override public ItemStack removeItem(int slot, int amount) { return ContainerHelper.removeItem(items, slot, amount); }
    @Override public void setItem(int slot, ItemStack stack) { items.set(slot, stack); }
    /**
     * This is empty here, while Minecraft's Inventory counts every change.
     */
    @Override public void setChanged() {}
}
