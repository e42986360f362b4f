// Stand-in for Forge's FluidStack: a fluid with an amount and a component patch.
package net.minecraftforge.fluids;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public class FluidStack {
    public static final FluidStack EMPTY = new FluidStack(Fluids.EMPTY, 0, DataComponentPatch.EMPTY);
    private final Fluid fluid; private final int amount; private final DataComponentPatch components;
    public FluidStack(Fluid fluid, int amount, DataComponentPatch components) { this.fluid = fluid; this.amount = amount; this.components = components; }
    public Fluid getFluid() { return fluid; }
    public int getAmount() { return amount; }
    public DataComponentPatch getComponentsPatch() { return components; }
    public boolean isEmpty() { return fluid == Fluids.EMPTY || amount <= 0; }
    public FluidStack copyWithAmount(int amount) { return new FluidStack(fluid, amount, components); }
}
