// Stand-in for Tom's Simple Storage's inventory access over a list of containers (EMPTY: no containers).
package com.tom.storagemod.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Reads and changes the listed containers' slots directly, in list then slot order. A pull gathers
 * at most one stack of the same item and components; a push first tops up matching stacks, then
 * fills empty slots, each to the item's max stack size, and returns the rest. EMPTY holds no
 * containers, so it pulls nothing and stores nothing.
 */
public class PlatformInventoryAccess implements IInventoryAccess, IInventoryAccess.IInventoryChangeTracker {
    public static final PlatformInventoryAccess EMPTY = new PlatformInventoryAccess(List.of());
    private final List<Container> containers;
    public PlatformInventoryAccess(List<Container> containers) { this.containers = containers; }

    @Override public ItemStack pullMatchingStack(ItemStack sample, long count) {
        int want = (int) Math.min(count, sample.getMaxStackSize());
        ItemStack got = ItemStack.EMPTY;
        for (Container c : containers) {
            for (int i = 0; i < c.getContainerSize() && want > 0; i++) {
                ItemStack in = c.getItem(i);
                if (in.isEmpty() || !ItemStack.isSameItemSameComponents(in, sample)) continue;
                int take = Math.min(want, in.getCount());
                got = got.isEmpty() ? in.copyWithCount(take) : got.copyWithCount(got.getCount() + take);
                c.setItem(i, in.getCount() == take ? ItemStack.EMPTY : in.copyWithCount(in.getCount() - take));
                c.setChanged();
                want -= take;
            }
        }
        return got;
    }
    @Override public ItemStack pushStack(ItemStack stack) {
        int left = stack.getCount();
        // Top up matching stacks everywhere first, then use empty slots.
        for (int pass = 0; pass < 2 && left > 0; pass++) {
            for (Container c : containers) {
                for (int i = 0; i < c.getContainerSize() && left > 0; i++) {
                    ItemStack in = c.getItem(i);
                    if (pass == 0 ? in.isEmpty() || !ItemStack.isSameItemSameComponents(in, stack) : !in.isEmpty()) continue;
                    int add = Math.min(left, stack.getMaxStackSize() - in.getCount());
                    if (add <= 0) continue;
                    c.setItem(i, stack.copyWithCount(in.getCount() + add));
                    c.setChanged();
                    left -= add;
                }
            }
        }
        return left == 0 ? ItemStack.EMPTY : stack.copyWithCount(left);
    }
    @Override public int getSlotCount() { return containers.stream().mapToInt(Container::getContainerSize).sum(); }
    @Override public IInventoryChangeTracker tracker() { return this; }
    // Counts are read live from the containers, so there is nothing to refresh.
    @Override public IInventoryChangeTracker getChangeTracker(Level level) { return this; }
    @Override public long countItems(StoredItemStack stack) {
        long n = 0;
        for (Container c : containers) for (int i = 0; i < c.getContainerSize(); i++) if (stack.equalItem(c.getItem(i))) n += c.getItem(i).getCount();
        return n;
    }
    /** Every stored kind with its total, in slot order. */
    public List<StoredItemStack> getStacks() {
        List<StoredItemStack> all = new ArrayList<>();
        for (Container c : containers) for (int i = 0; i < c.getContainerSize(); i++) {
            ItemStack in = c.getItem(i);
            if (in.isEmpty()) continue;
            StoredItemStack row = all.stream().filter(s -> s.equalItem(in)).findFirst().orElse(null);
            if (row == null) all.add(row = new StoredItemStack(in, 0));
            row.grow(in.getCount());
        }
        return all;
    }
}
