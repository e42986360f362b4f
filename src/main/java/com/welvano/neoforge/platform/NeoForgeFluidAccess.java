/*
 * Bridges fluid storage to Siphon networks and to NeoForge block fluid capabilities, converting
 * callers' subunits to millibuckets and back at 81 to one. Network calls reach the nested Siphon
 * holder only after ready() passes and problem() reports empty, while machine calls look up a
 * capability at a block side. Both paths end in transfer, which runs one root transaction and
 * commits only when not simulating. Both snapshots merge rows that share a fluid key.
 */
package com.welvano.neoforge.platform;

import com.welvano.fluid.FluidKey;
import com.welvano.platform.PlatformFluidAccess;
import com.siphon.api.FluidSnapshot;
import com.siphon.api.SiphonFluidApi;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

public final class NeoForgeFluidAccess implements PlatformFluidAccess {
    /**
     * The mod check comes before the Siphon holder is touched, so an absent mod returns its
     * message without calling the Siphon API.
     */
    public String problem() {
        if (!ModList.get().isLoaded("siphon")) return "Requires Siphon (fluid API 1)";
        try { return Siphon.version() == 1 ? "" : "Unsupported Siphon fluid API"; }
        // An installed Siphon without the expected API classes or methods fails to link.
        catch (LinkageError ignored) { return "Siphon fluid API 1 is unavailable; update Siphon"; }
    }

    /**
     * Holds all direct Siphon API calls in one class.
     */
    private static final class Siphon {
        static int version() { return SiphonFluidApi.apiVersion(); }
        static ResourceHandler<FluidResource> network(ServerLevel level, BlockPos anchor) {
            return SiphonFluidApi.network(level, anchor);
        }
        /**
         * Skips empty or non-positive rows and sums rows that map to the same key, so two 1000 mB
         * rows of one fluid give 162000; an overflow throws ArithmeticException.
         */
        static Map<FluidKey, Long> snapshot(ServerLevel level, BlockPos anchor) {
            LinkedHashMap<FluidKey, Long> result = new LinkedHashMap<>();
            for (FluidSnapshot row : SiphonFluidApi.snapshot(level, anchor)) {
                if (!row.fluid().isEmpty() && row.amount() > 0L)
                    result.merge(key(level, row.fluid()), Math.multiplyExact(row.amount(), 81), Math::addExact);
            }
            return result;
        }
    }

    private static FluidKey key(Level level, FluidResource fluid) {
        return FluidKey.of(fluid.getFluid(), fluid.getComponentsPatch(), level.registryAccess());
    }

    /**
     * Client levels, and any other non-server level, give false.
     */
    private boolean ready(Level level, BlockPos pos) {
        // Only on the server thread and with the chunk loaded.
        if (level instanceof ServerLevel serverLevel) return serverLevel.getServer().isSameThread() && level.hasChunkAt(pos);
        return false;
    }

    /**
     * Accepts only whole millibuckets: 162 passes as 2 mB, while 100 and 0 fail.
     */
    public boolean representable(long amount) { return amount > 0 && amount % 81L == 0; }

    public Map<FluidKey, Long> snapshot(Level level, BlockPos anchor) {
        return ready(level, anchor) && problem().isEmpty() ? Siphon.snapshot((ServerLevel) level, anchor) : Map.of();
    }

    /**
     * Returns 0 for a null handler, an unrepresentable amount or an unusable key. The request is
     * capped at Integer.MAX_VALUE mB, and a simulated move is dropped when the uncommitted
     * transaction closes. For example, 243 subunits ask for 3 mB; if the handler moves 2, the
     * result is 162.
     */
    private long transfer(Level level, ResourceHandler<FluidResource> handler, FluidKey key, long amount, boolean simulate, boolean insert) {
        if (handler == null || !representable(amount) || !key.usable(level.registryAccess())) return 0;
        FluidResource resource = FluidResource.of(key.fluid().orElseThrow(), key.components(level.registryAccess()).orElseThrow());
        try (Transaction transaction = Transaction.openRoot()) {
            // Subunits to millibuckets, 81 per millibucket.
            int ask = (int) Math.min(Integer.MAX_VALUE, amount / 81L);
            long moved = insert ? handler.insert(resource, ask, transaction) : handler.extract(resource, ask, transaction);
            if (!simulate) transaction.commit();
            return moved * 81L;
        }
    }

    /**
     * The cast relies on ready() having confirmed a ServerLevel.
     */
    public long extractNetwork(Level level, BlockPos root, FluidKey key, long amount, boolean simulate) {
        return ready(level, root) && problem().isEmpty()
                ? transfer(level, Siphon.network((ServerLevel) level, root), key, amount, simulate, false) : 0;
    }

    public long insertNetwork(Level level, BlockPos root, FluidKey key, long amount, boolean simulate) {
        return ready(level, root) && problem().isEmpty()
                ? transfer(level, Siphon.network((ServerLevel) level, root), key, amount, simulate, true) : 0;
    }

    private ResourceHandler<FluidResource> tank(Level level, BlockPos pos, Direction side) {
        return ready(level, pos) ? level.getCapability(Capabilities.Fluid.BLOCK, pos, side) : null;
    }

    /**
     * Sums every slot holding the same fluid key; with no handler it returns an empty mutable map.
     */
    public Map<FluidKey, Long> snapshotMachine(Level level, BlockPos pos, Direction side) {
        ResourceHandler<FluidResource> handler = tank(level, pos, side);
        LinkedHashMap<FluidKey, Long> result = new LinkedHashMap<>();
        if (handler == null) return result;
        for (int i = 0; i < handler.size(); i++) {
            FluidResource resource = handler.getResource(i); long amount = handler.getAmountAsLong(i);
            if (!resource.isEmpty() && amount > 0) result.merge(key(level, resource), Math.multiplyExact(amount, 81), Math::addExact);
        }
        return result;
    }
    public boolean hasTank(Level level, BlockPos pos, Direction side) { return tank(level, pos, side) != null; }
    /**
     * Machine transfers skip problem(), so they work without Siphon; tank() still enforces the
     * server-thread and loaded-chunk rule.
     */
    public long extractMachine(Level level, BlockPos pos, Direction side, FluidKey key, long amount, boolean simulate) { return transfer(level, tank(level, pos, side), key, amount, simulate, false); }
    public long insertMachine(Level level, BlockPos pos, Direction side, FluidKey key, long amount, boolean simulate) { return transfer(level, tank(level, pos, side), key, amount, simulate, true); }
}
