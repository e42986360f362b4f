// Stand-in for NeoForge's Transaction: a root transaction that rolls back every recorded change unless committed.
package net.neoforged.neoforge.transfer.transaction;

import java.util.ArrayList;
import java.util.List;

public final class Transaction implements TransactionContext, AutoCloseable {
    private final List<Runnable> undo = new ArrayList<>(); private boolean committed, closed;
    private Transaction() {}
    public static Transaction openRoot() { return new Transaction(); }
    @Override public void onRollback(Runnable action) { undo.add(action); }
    public void commit() { committed = true; close(); }
    @Override public void close() {
        if (closed) return; closed = true;
        if (!committed) for (int i = undo.size() - 1; i >= 0; i--) undo.get(i).run();
    }
}
