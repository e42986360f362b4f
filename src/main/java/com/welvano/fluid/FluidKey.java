/*
 * Identifies a fluid by an NBT compound holding its registry id and encoded component patch.
 * Equality and hashing use the whole compound, so two keys match only when every entry, including
 * any stashed foreign payload, is equal. The tag is copied on the way in and out, so callers
 * cannot change a key after building it. Lookups back to a Fluid or a patch return empty instead
 * of throwing.
 */
package com.welvano.fluid;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class FluidKey {
    private final CompoundTag data;
    public FluidKey(CompoundTag data) { this.data = data.copy(); }
    public static FluidKey of(Fluid fluid, DataComponentPatch patch, HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.FLUID.getKey(fluid).toString());
        // getOrThrow throws if the patch cannot be encoded.
        tag.put("components", DataComponentPatch.CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), patch).getOrThrow());
        return new FluidKey(tag);
    }
    public static FluidKey of(Fluid fluid) {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.FLUID.getKey(fluid).toString());
        // An empty components compound is written so that components() finds the entry rather than
        // returning empty because it is absent.
        tag.put("components", new CompoundTag());
        return new FluidKey(tag);
    }
    public CompoundTag save() { return data.copy(); }
    /**
     * An id that does not parse, is not registered, or names the empty fluid yields empty.
     */
    public Optional<Fluid> fluid() { Identifier id = Identifier.tryParse(data.getStringOr("id", "")); return id == null ? Optional.empty() : BuiltInRegistries.FLUID.getOptional(id).filter(f -> f != Fluids.EMPTY); }
    public Optional<DataComponentPatch> components(HolderLookup.Provider registries) {
        if (!data.contains("components")) return Optional.empty();
        // A patch that fails to decode yields empty, because result() drops the error.
        return DataComponentPatch.CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE), data.getCompoundOrEmpty("components")).result();
    }
    public boolean usable(HolderLookup.Provider registries) { return !data.contains("UnsupportedFluidPayload") && fluid().isPresent() && components(registries).isPresent(); }
    public String name() { return data.getStringOr("id", ""); }
    @Override public boolean equals(Object other) { return other instanceof FluidKey key && data.equals(key.data); }
    @Override public int hashCode() { return data.hashCode(); }
    @Override public String toString() { return name(); }
}
