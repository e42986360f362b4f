// Stand-in for Forge's InvWrapper: a game Container seen as an IItemHandler.
package net.minecraftforge.items.wrapper;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;

public class InvWrapper implements IItemHandler {
    private final Container container;
    public InvWrapper(Container container) { this.container = container; }
    @Override public int getSlots() { return container.getContainerSize(); }
    @Override public ItemStack getStackInSlot(int slot) { return container.getItem(slot); }
    @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack current = container.getItem(slot);
        // Forge's InvWrapper also asks canPlaceItem before adding to an occupied slot; this stub
        // asks it only when the slot is empty.
        if (current.isEmpty() ? !container.canPlaceItem(slot, stack) : !ItemStack.isSameItemSameComponents(current, stack)) return stack;
        int moved = Math.min(stack.getCount(), container.getMaxStackSize(stack) - current.getCount());
        if (moved <= 0) return stack;
        if (!simulate) { container.setItem(slot, stack.copyWithCount(current.getCount() + moved)); container.setChanged(); }
        return moved == stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - moved);
    }
    @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack current = container.getItem(slot);
        int moved = Math.min(amount, current.getCount());
        if (current.isEmpty() || moved <= 0) return ItemStack.EMPTY;
        if (!simulate) { container.setItem(slot, current.getCount() == moved ? ItemStack.EMPTY : current.copyWithCount(current.getCount() - moved)); container.setChanged(); }
        return current.copyWithCount(moved);
    }
}
