// Stand-in for Forge's IFluidHandler: tanks that fill and drain, executed or simulated.
package net.minecraftforge.fluids.capability;

import net.minecraftforge.fluids.FluidStack;

public interface IFluidHandler {
    enum FluidAction { EXECUTE, SIMULATE }
    int getTanks();
    FluidStack getFluidInTank(int tank);
    /** Returns the amount accepted. */
    int fill(FluidStack resource, FluidAction action);
    /** Returns what was drained, matching the resource's fluid and components. */
    FluidStack drain(FluidStack resource, FluidAction action);
}
