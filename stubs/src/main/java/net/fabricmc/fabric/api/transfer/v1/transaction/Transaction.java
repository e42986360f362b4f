// Stand-in for Fabric's transaction: changes made inside stay only when committed; closing without a commit rolls them back.
package net.fabricmc.fabric.api.transfer.v1.transaction;

import java.util.ArrayList;
import java.util.List;

public final class Transaction implements TransactionContext, AutoCloseable {
    private final List<CloseCallback> callbacks = new ArrayList<>();
    private boolean closed;
    private Transaction() {}
    public static Transaction openOuter() { return new Transaction(); }
    @Override public void addCloseCallback(CloseCallback callback) { callbacks.add(callback); }
    public void commit() { finish(Result.COMMITTED); }
    public void abort() { finish(Result.ABORTED); }
    @Override public void close() { if (!closed) abort(); }
    private void finish(Result result) {
        if (closed) throw new IllegalStateException("Transaction already closed");
        closed = true;
        // Undo in reverse order, so the earliest snapshot is restored last and wins.
        for (int i = callbacks.size() - 1; i >= 0; i--) callbacks.get(i).onClose(this, result);
    }
}
