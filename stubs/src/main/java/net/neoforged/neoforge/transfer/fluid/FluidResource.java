// Stand-in for NeoForge's FluidResource: a fluid with its component patch, no amount.
package net.neoforged.neoforge.transfer.fluid;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/** An interface so that one stand-in type (Siphon's snapshot rows) may also be a Fabric or Forge fluid. */
public interface FluidResource {
    Fluid getFluid();
    DataComponentPatch getComponentsPatch();
    default boolean isEmpty() { return getFluid() == Fluids.EMPTY; }
    static FluidResource of(Fluid fluid, DataComponentPatch patch) { return new Of(fluid, patch); }
    record Of(Fluid getFluid, DataComponentPatch getComponentsPatch) implements FluidResource {}
}
