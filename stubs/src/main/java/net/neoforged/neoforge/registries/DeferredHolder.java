// Stand-in for NeoForge's DeferredHolder: a registry name whose value is bound when the registry event fires.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceKey<R> key; T value;
    protected DeferredHolder(ResourceKey<R> key) { this.key = key; }
    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registry, Identifier id) { return new DeferredHolder<>(ResourceKey.create(registry, id)); }
    public Identifier getId() { return key.identifier(); }
    /**
     * NeoForge looks the id up in its registry; here only a DeferredRegister-bound value returns.
     */
    @Override public T get() {
        if (value == null) throw new IllegalStateException("Trying to access unbound value: " + key.identifier());
        return value;
    }
}
