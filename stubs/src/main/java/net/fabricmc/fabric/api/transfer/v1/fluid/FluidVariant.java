// Stand-in for Fabric's fluid variant: a fluid with its component patch, without an amount.
package net.fabricmc.fabric.api.transfer.v1.fluid;

import java.util.Objects;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class FluidVariant {
    private final Fluid fluid;
    private final DataComponentPatch components;
    private FluidVariant(Fluid fluid, DataComponentPatch components) { this.fluid = fluid; this.components = components; }
    public static FluidVariant blank() { return of(Fluids.EMPTY); }
    public static FluidVariant of(Fluid fluid) { return of(fluid, DataComponentPatch.EMPTY); }
    /**
     * Any fluid is accepted here, unlike Fabric, which rejects a flowing fluid with
     * IllegalArgumentException.
     */
    public static FluidVariant of(Fluid fluid, DataComponentPatch components) { return new FluidVariant(fluid, components); }
    public boolean isBlank() { return fluid == Fluids.EMPTY; }
    public Fluid getFluid() { return fluid; }
    public DataComponentPatch getComponentsPatch() { return components; }
    @Override public boolean equals(Object o) { return o instanceof FluidVariant v && v.fluid == fluid && (isBlank() || v.components.equals(components)); }
    @Override public int hashCode() { return isBlank() ? 0 : Objects.hash(fluid, components); }
}
