/*
 * Builds an IInventoryAccess for the network reached from a position. It prefers a storage
 * terminal anywhere in the network, then an inventory connector, then an access that does nothing.
 * The terminal access delegates to the terminal's own pull, push and stack list. The connector
 * access goes through the platform item access at the connector's position, with no side.
 */
package com.welvano.legacy.storage;

import com.welvano.platform.PlatformItemAccess;
import com.tom.storagemod.tile.AbstractInventoryCableConnectorBlockEntity;
import com.tom.storagemod.tile.InventoryConnectorBlockEntity;
import com.tom.storagemod.tile.StorageTerminalBlockEntity;
import com.tom.storagemod.util.StoredItemStack;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** Item access over a Tom's Storage network: through a terminal, a connector, or nothing. */
public final class NetworkInventory {
    public static IInventoryAccess terminal(StorageTerminalBlockEntity terminal) {
        terminal.getStacks(); terminal.updateServer(); // refresh the terminal's stacks before use
        return new IInventoryAccess() {
            // A null pull result from the terminal is reported as an empty stack.
            @Override public net.minecraft.world.item.ItemStack pullMatchingStack(net.minecraft.world.item.ItemStack sample, long n) { var s = terminal.pullStack(new StoredItemStack(sample), n); return s == null ? net.minecraft.world.item.ItemStack.EMPTY : s.getActualStack(); }
            @Override public net.minecraft.world.item.ItemStack pushStack(net.minecraft.world.item.ItemStack stack) { return terminal.pushStack(stack); }
            @Override public int getSlotCount() { return 1; }
            // The count refreshes the terminal first, then sums the stored counts of every entry
            // with the same item and tags as the queried stack.
            @Override public IInventoryChangeTracker tracker() { return s -> { terminal.getStacks(); terminal.updateServer(); return terminal.getStacks().entrySet().stream().filter(e -> net.minecraft.world.item.ItemStack.isSameItemSameTags(e.getKey().getStack(), s.getStack())).mapToLong(Map.Entry::getValue).sum();};}
        };
    }

    public IInventoryAccess getAccess(Level level, BlockPos sourceInventory) {
        // The network is walked twice so that a terminal anywhere wins over a connector nearer the
        // start. Within each pass, the first match in walk order is used.
        for (BlockPos node : InventoryCableNetwork.getNetwork(level).getNetworkNodes(sourceInventory)) {
            var be = level.getBlockEntity(node);
            if (be instanceof StorageTerminalBlockEntity terminal) return terminal(terminal);
        }
        for (BlockPos node : InventoryCableNetwork.getNetwork(level).getNetworkNodes(sourceInventory)) {
            var be = level.getBlockEntity(node);
            if (be instanceof InventoryConnectorBlockEntity || be instanceof AbstractInventoryCableConnectorBlockEntity) return new IInventoryAccess() {
                // Pulls at most one stack: with n of 200 for an item that stacks to 64, only 64
                // are requested, which also keeps the int cast in range.
                @Override public net.minecraft.world.item.ItemStack pullMatchingStack(net.minecraft.world.item.ItemStack sample, long n) { return PlatformItemAccess.INSTANCE.extractItem(level, node, null, s -> net.minecraft.world.item.ItemStack.isSameItemSameTags(s, sample), (int)Math.min(n, sample.getMaxStackSize()), false); }
                @Override public net.minecraft.world.item.ItemStack pushStack(net.minecraft.world.item.ItemStack stack) { return PlatformItemAccess.INSTANCE.insertItem(level, node, null, stack, false); }
                @Override public int getSlotCount() { return PlatformItemAccess.INSTANCE.hasInventory(level, node, null)?1:0; }
                @Override public IInventoryChangeTracker tracker() { return s -> PlatformItemAccess.INSTANCE.countExtractable(level, node, null, x -> net.minecraft.world.item.ItemStack.isSameItemSameTags(x, s.getStack())); }
            };
        }
        // Without a terminal or connector, pulls give nothing, pushes hand the whole stack back as
        // not inserted, and counts are zero.
        return new IInventoryAccess() {
            @Override public net.minecraft.world.item.ItemStack pullMatchingStack(net.minecraft.world.item.ItemStack s,long n){return net.minecraft.world.item.ItemStack.EMPTY;}
            @Override public net.minecraft.world.item.ItemStack pushStack(net.minecraft.world.item.ItemStack s){return s;}
            @Override public int getSlotCount(){return 0;}
            @Override public IInventoryChangeTracker tracker(){return s->0L;}
        };
    }
}
