// Stand-in for Fabric's single-variant storage: one resource up to a capacity, e.g. a fluid tank.
package net.fabricmc.fabric.api.transfer.v1.storage.base;

import java.util.Iterator;
import java.util.List;

import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.storage.StorageView;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;

public abstract class SingleVariantStorage<T> implements Storage<T>, StorageView<T> {
    public T variant = getBlankVariant();
    public long amount;
    protected abstract T getBlankVariant();
    protected abstract long getCapacity(T variant);
    protected void onFinalCommit() {}

    /**
     * Each change adds its own callback, so a commit runs onFinalCommit once per change, not once
     * as in Fabric.
     */
    private void snapshot(TransactionContext tx) {
        T v = variant; long a = amount;
        tx.addCloseCallback((t, result) -> { if (result.wasAborted()) { variant = v; amount = a; } else onFinalCommit(); });
    }
    @Override public long insert(T resource, long max, TransactionContext tx) {
        // Blank or negative input gives 0 here, where Fabric throws.
        if (max <= 0 || resource.equals(getBlankVariant()) || !isResourceBlank() && !variant.equals(resource)) return 0;
        long moved = Math.min(max, getCapacity(resource) - amount);
        if (moved <= 0) return 0;
        snapshot(tx); variant = resource; amount += moved;
        return moved;
    }
    @Override public long extract(T resource, long max, TransactionContext tx) {
        if (max <= 0 || isResourceBlank() || !variant.equals(resource)) return 0;
        long moved = Math.min(max, amount);
        snapshot(tx); amount -= moved;
        if (amount == 0) variant = getBlankVariant();
        return moved;
    }
    @Override public boolean isResourceBlank() { return variant.equals(getBlankVariant()); }
    @Override public T getResource() { return variant; }
    @Override public long getAmount() { return amount; }
    @Override public Iterator<StorageView<T>> iterator() { return List.<StorageView<T>>of(this).iterator(); }
}
