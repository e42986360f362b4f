/*
 * Gives the platform item bridge its NeoForge backend: each call looks up the block's item
 * capability on the given side and works inside a root transfer transaction. Insert and extract
 * commit only when not simulating, so a simulated call's changes are dropped when the transaction
 * closes; the count never commits. A face without a handler hands the whole stack back on insert,
 * and yields empty on extract, zero on count and false on hasInventory.
 */
package com.welvano.neoforge.platform;

import com.welvano.platform.PlatformItemAccess;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

public final class NeoForgeItemAccess implements PlatformItemAccess {
    // Null when the face exposes no item handler.
    private static ResourceHandler<ItemResource> handler(Level level, BlockPos pos, Direction side) {
        return level.getCapability(Capabilities.Item.BLOCK, pos, side);
    }

    @Override public ItemStack insertItem(Level level, BlockPos pos, Direction side, ItemStack stack, boolean simulate) {
        // An empty stack returns at once, before any capability lookup.
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ResourceHandler<ItemResource> handler = handler(level, pos, side);
        if (handler == null) return stack;
        try (Transaction transaction = Transaction.openRoot()) {
            int inserted = handler.insert(ItemResource.of(stack), stack.getCount(), transaction);
            if (!simulate) transaction.commit();
            // The leftover is returned in both modes, so a simulation reports what would not fit:
            // for a stack of 64 of which 40 go in, a copy of 24 comes back.
            return inserted >= stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - inserted);
        }
    }

    @Override public ItemStack extractItem(Level level, BlockPos pos, Direction side, Predicate<ItemStack> filter, int maxAmount, boolean simulate) {
        // A zero or negative amount returns empty before any lookup.
        if (maxAmount <= 0) return ItemStack.EMPTY;
        ResourceHandler<ItemResource> handler = handler(level, pos, side);
        if (handler == null) return ItemStack.EMPTY;
        // Takes only the first matching resource that yields anything, as the Fabric and Forge backends do.
        try (Transaction transaction = Transaction.openRoot()) {
            for (int i = 0; i < handler.size(); i++) {
                ItemResource resource = handler.getResource(i);
                if (resource.isEmpty()) continue;
                // A null filter accepts every resource; the filter sees the slot's stack.
                if (filter != null && !filter.test(resource.toStack((int) Math.min(Integer.MAX_VALUE, handler.getAmountAsLong(i))))) continue;
                // A slot whose resource yields nothing moves the loop on to the next slot.
                int extracted = handler.extract(resource, maxAmount, transaction);
                if (extracted > 0) {
                    if (!simulate) transaction.commit();
                    return resource.toStack(extracted);
                }
            }
        }
        // Reached when no slot yields anything; the transaction closed without a commit.
        return ItemStack.EMPTY;
    }

    @Override public long countExtractable(Level level, BlockPos pos, Direction side, Predicate<ItemStack> filter) {
        ResourceHandler<ItemResource> handler = handler(level, pos, side);
        if (handler == null) return 0L;
        long total = 0;
        // Never committed, so the extractions only measure. Inside the one transaction a resource already
        // drained from every slot yields nothing again, so each item is counted once.
        try (Transaction transaction = Transaction.openRoot()) {
            for (int i = 0; i < handler.size(); i++) {
                ItemResource resource = handler.getResource(i);
                if (resource.isEmpty() || !filter.test(resource.toStack((int) Math.min(Integer.MAX_VALUE, handler.getAmountAsLong(i))))) continue;
                // For two slots of 30 of one item, the first extraction takes 60 and the second
                // slot then yields 0, so the total is 60.
                total += handler.extract(resource, Integer.MAX_VALUE, transaction);
            }
        }
        return total;
    }

    @Override public boolean hasInventory(Level level, BlockPos pos, Direction side) { return handler(level, pos, side) != null; }
}
