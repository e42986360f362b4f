// Stand-in for Fabric's wrapper of a vanilla Container as item storage, one view per slot.
package net.fabricmc.fabric.api.transfer.v1.item;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.storage.StorageView;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public final class InventoryStorage implements Storage<ItemVariant> {
    private final Container container;
    private final List<TransactionContext> saved = new ArrayList<>();
    private InventoryStorage(Container container) { this.container = container; }
    /**
     * The side is ignored and every slot is reachable, whereas Fabric limits a WorldlyContainer to
     * the slots and moves that side allows.
     */
    public static InventoryStorage of(Container container, Direction side) { return new InventoryStorage(container); }

    // The first change inside a transaction copies every slot; an abort puts the copies back.
    private void snapshot(TransactionContext tx) {
        if (saved.contains(tx)) return;
        saved.add(tx);
        List<ItemStack> copy = new ArrayList<>();
        for (int i = 0; i < container.getContainerSize(); i++) copy.add(container.getItem(i).copy());
        tx.addCloseCallback((t, result) -> {
            saved.remove(t);
            if (result.wasAborted()) for (int i = 0; i < copy.size(); i++) container.setItem(i, copy.get(i));
            else container.setChanged();
        });
    }
    @Override public long insert(ItemVariant resource, long max, TransactionContext tx) {
        // A blank resource or a negative max gives 0 here, where Fabric throws
        // IllegalArgumentException.
        if (resource.isBlank() || max <= 0) return 0;
        long left = max;
        // Stack onto matching slots first, then fill empty ones.
        for (int pass = 0; pass < 2 && left > 0; pass++) {
            for (int i = 0; i < container.getContainerSize() && left > 0; i++) {
                ItemStack in = container.getItem(i);
                if (pass == 0 ? in.isEmpty() || !resource.matches(in) : !in.isEmpty()) continue;
                // Only the item's own max stack size caps a slot; Fabric also applies the
                // container's max stack size and canPlaceItem.
                int limit = resource.toStack().getMaxStackSize();
                int add = (int) Math.min(left, limit - in.getCount());
                if (add <= 0) continue;
                snapshot(tx);
                container.setItem(i, resource.toStack(in.getCount() + add));
                left -= add;
            }
        }
        return max - left;
    }
    @Override public long extract(ItemVariant resource, long max, TransactionContext tx) {
        long moved = 0;
        for (int i = 0; i < container.getContainerSize() && moved < max; i++) moved += extractSlot(i, resource, max - moved, tx);
        return moved;
    }
    private long extractSlot(int slot, ItemVariant resource, long max, TransactionContext tx) {
        ItemStack in = container.getItem(slot);
        if (in.isEmpty() || max <= 0 || !resource.matches(in)) return 0;
        int take = (int) Math.min(max, in.getCount());
        snapshot(tx);
        container.setItem(slot, in.getCount() == take ? ItemStack.EMPTY : in.copyWithCount(in.getCount() - take));
        return take;
    }
    @Override public Iterator<StorageView<ItemVariant>> iterator() {
        List<StorageView<ItemVariant>> views = new ArrayList<>();
        for (int i = 0; i < container.getContainerSize(); i++) {
            int slot = i;
            views.add(new StorageView<>() {
                @Override public long extract(ItemVariant resource, long max, TransactionContext tx) { return extractSlot(slot, resource, max, tx); }
                @Override public boolean isResourceBlank() { return container.getItem(slot).isEmpty(); }
                @Override public ItemVariant getResource() { return ItemVariant.of(container.getItem(slot)); }
                @Override public long getAmount() { return container.getItem(slot).getCount(); }
            });
        }
        return views.iterator();
    }
}
