// Stand-in for NeoForge's ResourceHandler: indexed resource storage with transactional insert and extract.
package net.neoforged.neoforge.transfer;

import net.neoforged.neoforge.transfer.transaction.TransactionContext;

public interface ResourceHandler<T> {
    int size();
    T getResource(int index);
    long getAmountAsLong(int index);
    /** Returns how much was inserted; the change is undone if the transaction closes without commit. */
    int insert(T resource, int amount, TransactionContext transaction);
    int extract(T resource, int amount, TransactionContext transaction);
}
