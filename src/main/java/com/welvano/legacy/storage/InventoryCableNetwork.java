/*
 * Walks Tom's Storage cable blocks breadth-first from a position and collects each reachable
 * loaded position, including the non-cable blocks at the ends of cables. Each getNetwork call
 * builds a new instance, so nothing is cached between walks.
 */
package com.welvano.legacy.storage;

import com.welvano.platform.PlatformItemAccess;
import com.tom.storagemod.block.AbstractStorageTerminalBlock;
import com.tom.storagemod.block.IInventoryCable;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Finds the blocks connected to a position through inventory cables. */
public final class InventoryCableNetwork {
    private final Level level;
    private InventoryCableNetwork(Level level) { this.level = level; }

    public static InventoryCableNetwork getNetwork(Level level) { return new InventoryCableNetwork(level); }

    /** Side on which a terminal connects to the network. */
    public static Direction terminalSide(BlockState state) {
        return switch (state.getValue(AbstractStorageTerminalBlock.TERMINAL_POS)) {
            case UP -> Direction.UP;
            case DOWN -> Direction.DOWN;
            default -> state.getValue(AbstractStorageTerminalBlock.FACING);
        };
    }

    /** Breadth-first walk over cables; terminals connect only on their active side. */
    public Collection<BlockPos> getNetworkNodes(BlockPos start) {
        var visited = new LinkedHashSet<BlockPos>();
        var queue = new ArrayDeque<BlockPos>();
        queue.add(start.immutable());
        // The walk stops once the visited set reaches the platform's node limit, so a large
        // network yields a partial set in BFS order.
        while (!queue.isEmpty() && visited.size() < PlatformItemAccess.INSTANCE.maxNetworkNodes()) {
            BlockPos current = queue.removeFirst();
            // A position can be queued more than once, so duplicates are dropped here when
            // dequeued. The start is recorded even if it is neither a terminal nor a cable.
            if (visited.contains(current) || !level.isLoaded(current)) continue;
            visited.add(current);
            BlockState state = level.getBlockState(current);
            Collection<BlockPos> next;
            if (state.getBlock() instanceof AbstractStorageTerminalBlock) next = List.of(current.relative(terminalSide(state)));
            else if (state.getBlock() instanceof IInventoryCable cable) next = cable.next(level, state, current);
            else continue;
            for (BlockPos candidate : next) {
                if (!level.isLoaded(candidate) || visited.contains(candidate)) continue;
                BlockState candidateState = level.getBlockState(candidate);
                Direction direction = Direction.fromDelta(candidate.getX()-current.getX(), candidate.getY()-current.getY(), candidate.getZ()-current.getZ());
                // Only face neighbours give a direction: from (0,64,0) to (1,64,0) the delta
                // (1,0,0) is east. Any other candidate is skipped.
                if (direction == null) continue;
                if (state.getBlock() instanceof IInventoryCable source && !source.canConnectFrom(state, direction)) continue;
                // A terminal is entered only if its active side points back at the current block.
                // Other candidates must accept a connection from this direction.
                boolean allowed = candidateState.getBlock() instanceof AbstractStorageTerminalBlock ? candidate.relative(terminalSide(candidateState)).equals(current) : IInventoryCable.canConnect(candidateState, direction);
                if (allowed) queue.add(candidate.immutable());
            }
        }
        return visited;
    }
}
