// Stand-in for Fabric's combined storage: several storages acting as one, filled and drained in order.
package net.fabricmc.fabric.api.transfer.v1.storage.base;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.storage.StorageView;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;

public class CombinedStorage<T, S extends Storage<T>> implements Storage<T> {
    public final List<S> parts;
    public CombinedStorage(List<S> parts) { this.parts = parts; }
    /**
     * Unlike Fabric's, insert and extract here skip the check that throws on a blank resource or
     * negative amount.
     */
    @Override public long insert(T resource, long max, TransactionContext tx) {
        long moved = 0;
        for (S part : parts) { if (moved >= max) break; moved += part.insert(resource, max - moved, tx); }
        return moved;
    }
    @Override public long extract(T resource, long max, TransactionContext tx) {
        long moved = 0;
        for (S part : parts) { if (moved >= max) break; moved += part.extract(resource, max - moved, tx); }
        return moved;
    }
    @Override public Iterator<StorageView<T>> iterator() {
        List<StorageView<T>> views = new ArrayList<>();
        for (S part : parts) part.forEach(views::add);
        return views.iterator();
    }
}
