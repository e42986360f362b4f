// Stand-in for NeoForge's TransactionContext: what a handler needs to make its changes undoable.
package net.neoforged.neoforge.transfer.transaction;

public interface TransactionContext {
    /** Registers how to undo a change made in this transaction; run in reverse order on rollback. */
    void onRollback(Runnable undo);
}
