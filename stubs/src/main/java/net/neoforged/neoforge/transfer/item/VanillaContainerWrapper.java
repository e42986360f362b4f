// Stand-in for NeoForge's VanillaContainerWrapper: a game Container seen as an item ResourceHandler.
package net.neoforged.neoforge.transfer.item;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

public final class VanillaContainerWrapper implements ResourceHandler<ItemResource> {
    private final Container container;
    private VanillaContainerWrapper(Container container) { this.container = container; }
    public static ResourceHandler<ItemResource> of(Container container) { return new VanillaContainerWrapper(container); }
    @Override public int size() { return container.getContainerSize(); }
    @Override public ItemResource getResource(int index) { return ItemResource.of(container.getItem(index)); }
    @Override public long getAmountAsLong(int index) { return container.getItem(index).getCount(); }

    private void set(int slot, ItemStack stack, TransactionContext transaction) {
        ItemStack before = container.getItem(slot).copy();
        transaction.onRollback(() -> { container.setItem(slot, before); container.setChanged(); });
        container.setItem(slot, stack); container.setChanged();
    }
    /** Fills slots in order: those already holding the resource, or empty ones that accept it, up to the slot's stack limit. */
    @Override public int insert(ItemResource resource, int amount, TransactionContext transaction) {
        // An empty resource or a negative amount just returns 0 here, where NeoForge's handlers
        // throw IllegalArgumentException.
        if (resource.isEmpty() || amount <= 0) return 0;
        int left = amount;
        for (int i = 0; i < size() && left > 0; i++) {
            ItemStack current = container.getItem(i);
            if (current.isEmpty() ? !container.canPlaceItem(i, resource.toStack(1)) : !resource.matches(current)) continue;
            int moved = Math.min(left, container.getMaxStackSize(resource.toStack(1)) - current.getCount());
            if (moved <= 0) continue;
            set(i, resource.toStack(current.getCount() + moved), transaction); left -= moved;
        }
        return amount - left;
    }
    @Override public int extract(ItemResource resource, int amount, TransactionContext transaction) {
        if (resource.isEmpty() || amount <= 0) return 0;
        int left = amount;
        for (int i = 0; i < size() && left > 0; i++) {
            ItemStack current = container.getItem(i);
            if (!resource.matches(current)) continue;
            int moved = Math.min(left, current.getCount());
            set(i, current.getCount() == moved ? ItemStack.EMPTY : current.copyWithCount(current.getCount() - moved), transaction); left -= moved;
        }
        return amount - left;
    }
}
