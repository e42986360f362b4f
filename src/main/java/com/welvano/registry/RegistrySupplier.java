package com.welvano.registry;

import java.util.function.Supplier;

public class RegistrySupplier<T> implements Supplier<T> {
    private Supplier<? extends T> supplier;

    /**
     * A later set replaces the earlier one; a supplier is called again on every get().
     */
    public void set(Supplier<? extends T> supplier) {
        this.supplier = supplier;
    }

    public void set(T directValue) {
        this.supplier = () -> directValue;
    }

    // Returns null until a value or supplier has been set
    @Override
    public T get() {
        return supplier != null ? supplier.get() : null;
    }
}
