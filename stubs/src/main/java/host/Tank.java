// Stand-in fluid tank block entity for the NeoForge and Forge starts and tests: one fluid up to a capacity in mB, seen as a NeoForge ResourceHandler and a Forge IFluidHandler.
package host;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

public class Tank extends BlockEntity implements ResourceHandler<FluidResource>, IFluidHandler {
    public static final BlockEntityType<Tank> TYPE = new BlockEntityType<>((pos, state) -> new Tank(pos, state, 16000));
    private final int capacity; private FluidResource fluid = FluidResource.of(Fluids.EMPTY, DataComponentPatch.EMPTY); private int amount;
    public Tank(BlockPos pos, BlockState state, int capacity) { super(TYPE, pos, state); this.capacity = capacity; }

    private boolean accepts(Fluid f, DataComponentPatch components) { return f != Fluids.EMPTY && (amount == 0 || fluid.getFluid() == f && fluid.getComponentsPatch().equals(components)); }
    private boolean holds(Fluid f, DataComponentPatch components) { return amount > 0 && fluid.getFluid() == f && fluid.getComponentsPatch().equals(components); }
    private void set(FluidResource f, int a) { fluid = a == 0 ? FluidResource.of(Fluids.EMPTY, DataComponentPatch.EMPTY) : f; amount = a; setChanged(); }
    /** Moves up to the amount in (positive) or out (negative); returns how much moved. */
    private int move(Fluid f, DataComponentPatch components, int wanted, boolean insert, boolean execute, TransactionContext transaction) {
        if (wanted <= 0 || (insert ? !accepts(f, components) : !holds(f, components))) return 0;
        int moved = insert ? Math.min(wanted, capacity - amount) : Math.min(wanted, amount);
        if (moved > 0 && execute) {
            FluidResource before = fluid; int was = amount;
            if (transaction != null) transaction.onRollback(() -> set(before, was));
            set(FluidResource.of(f, components), insert ? amount + moved : amount - moved);
        }
        return moved;
    }

    // NeoForge view
    @Override public int size() { return 1; }
    @Override public FluidResource getResource(int index) { return fluid; }
    @Override public long getAmountAsLong(int index) { return amount; }
    @Override public int insert(FluidResource resource, int n, TransactionContext tx) { return move(resource.getFluid(), resource.getComponentsPatch(), n, true, true, tx); }
    @Override public int extract(FluidResource resource, int n, TransactionContext tx) { return move(resource.getFluid(), resource.getComponentsPatch(), n, false, true, tx); }

    // Forge view
    @Override public int getTanks() { return 1; }
    @Override public FluidStack getFluidInTank(int tank) { return amount == 0 ? FluidStack.EMPTY : new FluidStack(fluid.getFluid(), amount, fluid.getComponentsPatch()); }
    @Override public int fill(FluidStack stack, FluidAction action) { return move(stack.getFluid(), stack.getComponentsPatch(), stack.getAmount(), true, action == FluidAction.EXECUTE, null); }
    @Override public FluidStack drain(FluidStack stack, FluidAction action) {
        int moved = move(stack.getFluid(), stack.getComponentsPatch(), stack.getAmount(), false, action == FluidAction.EXECUTE, null);
        return moved == 0 ? FluidStack.EMPTY : stack.copyWithAmount(moved);
    }
}
