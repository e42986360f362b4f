// Stand-in for Minecraft's Fluid: a fluid kind; source fluids fill buckets.
package net.minecraft.world.level.material;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;

public class Fluid {
    private final boolean source;
    private final Supplier<Item> bucket;
    /** The bucket is looked up late: Items and Fluids load each other. */
    public Fluid(boolean source, Supplier<Item> bucket) { this.source = source; this.bucket = bucket; }
    public FluidState defaultFluidState() { return new FluidState(this, source); }
    /** AIR when the fluid fills no bucket. */
    public Item getBucket() { return bucket.get(); }
    @Override public String toString() { var id = net.minecraft.core.registries.BuiltInRegistries.FLUID.getKey(this); return id == null ? super.toString() : id.toString(); }
}
