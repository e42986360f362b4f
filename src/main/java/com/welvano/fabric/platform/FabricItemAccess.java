/*
 * Adapts the platform item interface to Fabric's sided item storage lookup, where a null storage
 * means no inventory on that side. Insert and extract each run in one outer transaction and commit
 * only when not simulating, so simulated calls leave the storage unchanged. Counting never
 * commits.
 */
package com.welvano.fabric.platform;

import com.welvano.platform.PlatformItemAccess;

import java.util.function.Predicate;

import net.fabricmc.fabric.api.transfer.v1.item.ItemStorage;
import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class FabricItemAccess implements PlatformItemAccess {

    // Returns null when there is no item storage on that side.
    private static Storage<ItemVariant> storage(Level level, BlockPos pos, Direction side) {
        return ItemStorage.SIDED.find(level, pos, side);
    }

    @Override
    public ItemStack insertItem(Level level, BlockPos pos, Direction side, ItemStack stack, boolean simulate) {
        // An empty stack counts as fully inserted.
        if (stack.isEmpty()) return ItemStack.EMPTY;
        var handler = storage(level, pos, side);
        // With no storage, the whole stack is returned as the remainder.
        if (handler == null) return stack;

        var variant = ItemVariant.of(stack);
        long toInsert = stack.getCount();
        try (var tx = Transaction.openOuter()) {
            long inserted = handler.insert(variant, toInsert, tx);
            // The commit must happen before the try block closes; otherwise the insert is rolled
            // back.
            if (!simulate) tx.commit();
            // For example, offering 64 when 40 are accepted gives a remainder of 24, returned as a
            // copy of the stack. The cast cannot lose data because the remainder never exceeds the
            // original int count.
            long remainder = toInsert - inserted;
            if (remainder <= 0) return ItemStack.EMPTY;
            return stack.copyWithCount((int) remainder);
        }
    }

    @Override
    public ItemStack extractItem(Level level, BlockPos pos, Direction side, Predicate<ItemStack> filter, int maxAmount, boolean simulate) {
        if (maxAmount <= 0) return ItemStack.EMPTY;
        var handler = storage(level, pos, side);
        if (handler == null) return ItemStack.EMPTY;

        try (var tx = Transaction.openOuter()) {
            // Slots are tried in order and the first matching variant that yields anything is
            // returned. Because `extract` goes through `handler`, not the view, it can draw that
            // variant from several slots up to `maxAmount`.
            for (var view : handler) {
                if (view.isResourceBlank()) continue;
                var variant = view.getResource();
                // A null filter accepts every resource.
                if (filter != null && !filter.test(variant.toStack())) continue;
                long extracted = handler.extract(variant, maxAmount, tx);
                if (extracted > 0) {
                    if (!simulate) tx.commit();
                    return variant.toStack((int) extracted);
                }
            }
        }
        // This is reached when nothing matched or nothing could be extracted; the transaction
        // closes uncommitted.
        return ItemStack.EMPTY;
    }

    @Override
    public long countExtractable(Level level, BlockPos pos, Direction side, Predicate<ItemStack> filter) {
        var handler = storage(level, pos, side);
        if (handler == null) return 0L;
        long total = 0;
        // The transaction is never committed, so the extractions only measure.
        try (var tx = Transaction.openOuter()) {
            for (var view : handler) {
                if (view.isResourceBlank()) continue;
                // Unlike `extractItem`, this method calls `filter` without a null check.
                if (!filter.test(view.getResource().toStack())) continue;
                // Each view is drained on its own, so equal variants in separate slots are each
                // counted. `Long.MAX_VALUE` asks for everything the slot will give.
                total += view.extract(view.getResource(), Long.MAX_VALUE, tx);
            }
        }
        return total;
    }

    @Override
    public boolean hasInventory(Level level, BlockPos pos, Direction side) {
        return storage(level, pos, side) != null;
    }
}
