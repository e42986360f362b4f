package com.welvano.platform;

import com.welvano.fluid.FluidAmount;
import com.welvano.fluid.FluidBuffer;
import com.welvano.fluid.FluidKey;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

/**
 * Platform bridge for fluid transfer. Callers pass fluid keys and amounts in subunits.
 */
public interface PlatformFluidAccess {
    /**
     * Bound once when the interface initializes, and every caller shares this instance.
     */
    PlatformFluidAccess INSTANCE = ServiceUtil.load(PlatformFluidAccess.class);
    /** Empty means enabled; otherwise the reason fluid transfer is unavailable. */
    String problem();

    Map<FluidKey, Long> snapshot(Level level, BlockPos anchor);
    long extractNetwork(Level level, BlockPos anchor, FluidKey fluid, long amount, boolean simulate);
    long insertNetwork(Level level, BlockPos anchor, FluidKey fluid, long amount, boolean simulate);

    Map<FluidKey, Long> snapshotMachine(Level level, BlockPos origin, Direction face);
    boolean hasTank(Level level, BlockPos origin, Direction face);
    long extractMachine(Level level, BlockPos origin, Direction face, FluidKey fluid, long amount, boolean simulate);
    long insertMachine(Level level, BlockPos origin, Direction face, FluidKey fluid, long amount, boolean simulate);

    /**
     * Any positive amount is accepted by default, and implementations with coarser units can
     * narrow this.
     */
    default boolean representable(long amount) { return amount > 0; }

    /** Pushes buffered fluids into the network and removes whatever was accepted. */
    default void flush(Level level, BlockPos anchor, FluidBuffer buffer) {
        // A disabled platform leaves the buffer untouched.
        if (!problem().isEmpty()) return;
        for (FluidAmount fluid : buffer.contents()) {
            long moved = insertNetwork(level, anchor, fluid.key(), fluid.amount(), false);
            // Only the accepted portion is taken, and anything rejected or not representable stays
            // buffered for a later flush.
            if (moved > 0) buffer.take(fluid.key(), moved);
        }
    }
}
