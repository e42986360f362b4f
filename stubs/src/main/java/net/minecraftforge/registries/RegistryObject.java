// Stand-in for Forge's RegistryObject: a registry name whose value is filled when the registry event fires.
package net.minecraftforge.registries;

import java.util.function.Supplier;
import net.minecraft.resources.Identifier;

public final class RegistryObject<T> implements Supplier<T> {
    private final Identifier id; T value;
    RegistryObject(Identifier id) { this.id = id; }
    public Identifier getId() { return id; }
    @Override public T get() {
        if (value == null) throw new NullPointerException("Registry Object not present: " + id);
        return value;
    }
}
