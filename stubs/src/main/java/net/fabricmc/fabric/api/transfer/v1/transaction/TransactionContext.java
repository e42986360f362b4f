// Stand-in for Fabric's transaction context: storages register close callbacks to undo their changes on abort.
package net.fabricmc.fabric.api.transfer.v1.transaction;

public interface TransactionContext {
    enum Result { ABORTED, COMMITTED; public boolean wasAborted() { return this == ABORTED; } }
    @FunctionalInterface interface CloseCallback { void onClose(TransactionContext transaction, Result result); }
    void addCloseCallback(CloseCallback callback);
}
