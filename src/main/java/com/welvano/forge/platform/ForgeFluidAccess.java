/*
 * Bridges this mod's fluid interface to Forge on the server. Network calls go through the Siphon
 * API, and single-machine calls go through a block entity's Forge fluid handler. Amounts cross the
 * boundary multiplied by 81. Network calls need ready() and an empty problem(), while machine
 * calls need only ready(), so they work without Siphon. Any failed check gives zero or an empty
 * map.
 */
package com.welvano.forge.platform;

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
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fml.ModList;

/** Forge backend for Siphon fluid API version 1 plus Forge fluid handler capabilities. */
public final class ForgeFluidAccess implements PlatformFluidAccess {
    /**
     * Only an empty string means usable. A LinkageError from a Siphon build without this API
     * becomes a message rather than a crash.
     */
    @Override public String problem() {
        if (!ModList.get().isLoaded("siphon")) return "Requires Siphon (fluid API 1)";
        try { return Siphon.version() == 1 ? "" : "Unsupported Siphon fluid API"; }
        catch (LinkageError ignored) { return "Siphon fluid API 1 is unavailable; update Siphon"; }
    }

    /** Holds every Siphon reference so it only links once the mod is known to be loaded. */
    private static final class Siphon {
        static int version() { return SiphonFluidApi.apiVersion(); }
        static IFluidHandler network(ServerLevel level, BlockPos root) { return SiphonFluidApi.network(level, root); }
        /**
         * Merges rows by fluid and components in first-seen order. For example, two rows of 1000
         * of one fluid give 162000. multiplyExact and addExact throw ArithmeticException on
         * overflow instead of wrapping.
         */
        static Map<FluidKey, Long> snapshot(ServerLevel level, BlockPos root) {
            LinkedHashMap<FluidKey, Long> result = new LinkedHashMap<>();
            for (FluidSnapshot row : SiphonFluidApi.snapshot(level, root)) {
                FluidStack stack = row.fluid();
                if (!stack.isEmpty()) result.merge(FluidKey.of(stack.getFluid(), stack.getComponentsPatch(), level.registryAccess()),
                    Math.multiplyExact((long) stack.getAmount(), 81), Math::addExact);
            }
            return result;
        }
    }

    /**
     * Passes only for a server level, on that server's own thread, with the chunk at pos loaded.
     */
    private boolean ready(Level level, BlockPos pos) {
        return level instanceof ServerLevel s && s.getServer().isSameThread() && level.hasChunkAt(pos);
    }
    @Override public Map<FluidKey, Long> snapshot(Level level, BlockPos root) {
        return ready(level, root) && problem().isEmpty() ? Siphon.snapshot((ServerLevel) level, root) : Map.of();
    }
    /**
     * Because transfer divides by 81, only positive multiples of 81 are accepted: 162 passes,
     * while 100 and 0 fail.
     */
    @Override public boolean representable(long amount) { return amount > 0 && amount % 81L == 0; }

    /**
     * key.usable is checked before the orElseThrow calls below. The Forge amount is maximum / 81,
     * capped at Integer.MAX_VALUE, so 810 becomes 10. If the handler then fills 7, the result is
     * 567.
     */
    private long transfer(Level level, IFluidHandler handler, FluidKey key, long maximum, boolean simulate, boolean insert) {
        if (handler == null || !key.usable(level.registryAccess()) || !representable(maximum)) return 0;
        FluidStack stack = new FluidStack(key.fluid().orElseThrow(), (int) Math.min(Integer.MAX_VALUE,
            maximum / 81L), key.components(level.registryAccess()).orElseThrow());
        IFluidHandler.FluidAction action = simulate ? IFluidHandler.FluidAction.SIMULATE : IFluidHandler.FluidAction.EXECUTE;
        return 81L * (insert ? handler.fill(stack, action) : handler.drain(stack, action).getAmount());
    }
    @Override public long extractNetwork(Level level, BlockPos root, FluidKey key, long amount, boolean simulate) {
        return ready(level, root) && problem().isEmpty() ? transfer(level, Siphon.network((ServerLevel) level, root),
            key, amount, simulate, false) : 0;
    }
    @Override public long insertNetwork(Level level, BlockPos root, FluidKey key, long amount, boolean simulate) {
        return ready(level, root) && problem().isEmpty() ? transfer(level, Siphon.network((ServerLevel) level, root),
            key, amount, simulate, true) : 0;
    }

    /**
     * Returns null when not ready, when there is no block entity, or when that side has no fluid
     * capability.
     */
    private IFluidHandler tank(Level level, BlockPos pos, Direction side) {
        return ready(level, pos) ? level.getBlockEntity(pos) == null ? null :
            level.getBlockEntity(pos).getCapability(ForgeCapabilities.FLUID_HANDLER, side).orElse(null) : null;
    }
    /**
     * Sums non-empty tanks by key, scaling each by 81, so two tanks of 500 of one fluid give
     * 81000. With no handler the map is empty.
     */
    @Override public Map<FluidKey, Long> snapshotMachine(Level level, BlockPos pos, Direction side) {
        IFluidHandler handler = tank(level, pos, side); LinkedHashMap<FluidKey, Long> values = new LinkedHashMap<>();
        if (handler == null) return values;
        for (int i = 0; i < handler.getTanks(); i++) {
            FluidStack stack = handler.getFluidInTank(i);
            if (!stack.isEmpty()) values.merge(FluidKey.of(stack.getFluid(), stack.getComponentsPatch(), level.registryAccess()),
                81L * stack.getAmount(), Math::addExact);
        }
        return values;
    }
    @Override public boolean hasTank(Level level, BlockPos pos, Direction side) { return tank(level, pos, side) != null; }
    @Override public long extractMachine(Level level, BlockPos pos, Direction side, FluidKey key, long amount, boolean simulate) {
        return transfer(level, tank(level, pos, side), key, amount, simulate, false);
    }
    @Override public long insertMachine(Level level, BlockPos pos, Direction side, FluidKey key, long amount, boolean simulate) {
        return transfer(level, tank(level, pos, side), key, amount, simulate, true);
    }
}
