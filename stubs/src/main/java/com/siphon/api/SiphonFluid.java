// Stand-in for the fluid of a Siphon snapshot row: one type serving every loader's form (Fabric blank check, NeoForge FluidResource, Forge FluidStack in mB).
package com.siphon.api;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.fluid.FluidResource;

public final class SiphonFluid extends FluidStack implements FluidResource {
    public SiphonFluid(Fluid fluid, long droplets, DataComponentPatch components) { super(fluid, (int) (droplets / SiphonNetwork.DROPLETS_PER_MB), components); }
    public boolean isBlank() { return getFluid() == net.minecraft.world.level.material.Fluids.EMPTY; }
    @Override public boolean isEmpty() { return isBlank(); }
}
