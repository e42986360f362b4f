// Stand-in for a Siphon fluid network: the tanks reached, as one Fabric Storage (droplets), NeoForge ResourceHandler and Forge IFluidHandler (both mB).
package com.siphon.api;

import java.util.List;

import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.base.CombinedStorage;
import net.fabricmc.fabric.api.transfer.v1.storage.base.SingleVariantStorage;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

// The mod's three loader bindings each assign SiphonFluidApi.network to their own handler type, and one stand-in jar serves them all.
public final class SiphonNetwork extends CombinedStorage<FluidVariant, SingleVariantStorage<FluidVariant>> implements ResourceHandler<FluidResource>, IFluidHandler {
    public static final long DROPLETS_PER_MB = 81;
    SiphonNetwork(List<SingleVariantStorage<FluidVariant>> tanks) { super(tanks); }

    /** Moves mB in or out; committed unless {@code simulate}. */
    private int move(FluidVariant v, int mb, boolean insert, boolean simulate) {
        if (mb <= 0) return 0;
        try (Transaction tx = Transaction.openOuter()) {
            long moved = (insert ? insert(v, mb * DROPLETS_PER_MB, tx) : extract(v, mb * DROPLETS_PER_MB, tx)) / DROPLETS_PER_MB;
            // Only whole mB move: redo the exact amount so no fraction is left behind.
            tx.abort();
            if (moved > 0 && !simulate) try (Transaction real = Transaction.openOuter()) { if (insert) insert(v, moved * DROPLETS_PER_MB, real); else extract(v, moved * DROPLETS_PER_MB, real); real.commit(); }
            return (int) moved;
        }
    }
    private int undoable(FluidResource r, int mb, boolean insert, TransactionContext tx) {
        FluidVariant v = FluidVariant.of(r.getFluid(), r.getComponentsPatch());
        int moved = move(v, mb, insert, false);
        if (moved > 0) tx.onRollback(() -> move(v, moved, !insert, false));
        return moved;
    }
    private SingleVariantStorage<FluidVariant> tank(int i) { return parts.get(i); }

    @Override public int size() { return parts.size(); }
    @Override public FluidResource getResource(int i) { return new SiphonFluid(tank(i).variant.getFluid(), tank(i).amount, tank(i).variant.getComponentsPatch()); }
    @Override public long getAmountAsLong(int i) { return tank(i).amount / DROPLETS_PER_MB; }
    @Override public int insert(FluidResource r, int mb, TransactionContext tx) { return undoable(r, mb, true, tx); }
    @Override public int extract(FluidResource r, int mb, TransactionContext tx) { return undoable(r, mb, false, tx); }

    @Override public int getTanks() { return parts.size(); }
    @Override public FluidStack getFluidInTank(int i) { return (FluidStack) getResource(i); }
    @Override public int fill(FluidStack s, FluidAction action) { return move(FluidVariant.of(s.getFluid(), s.getComponentsPatch()), s.getAmount(), true, action == FluidAction.SIMULATE); }
    @Override public FluidStack drain(FluidStack s, FluidAction action) {
        int moved = move(FluidVariant.of(s.getFluid(), s.getComponentsPatch()), s.getAmount(), false, action == FluidAction.SIMULATE);
        return moved == 0 ? FluidStack.EMPTY : s.copyWithAmount(moved);
    }
}
