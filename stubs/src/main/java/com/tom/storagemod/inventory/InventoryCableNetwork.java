// Stand-in for Tom's Simple Storage's cable network of a level: the cables reached from a position and the blocks beside them.
package com.tom.storagemod.inventory;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import com.tom.storagemod.Config;
import com.tom.storagemod.block.IInventoryCable;
import com.tom.storagemod.util.BlockFace;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class InventoryCableNetwork {
    private final Level level;
    private InventoryCableNetwork(Level level) { this.level = level; }
    public static InventoryCableNetwork getNetwork(Level level) { return new InventoryCableNetwork(level); }

    /**
     * Breadth-first from {@code start} through cable blocks (the start is scanned whatever it is).
     * Returns the start, every cable reached and every non-cable block beside them, nearest first.
     */
    public Collection<BlockPos> getNetworkNodes(BlockPos start) {
        Set<BlockPos> seen = new LinkedHashSet<>();
        ArrayDeque<BlockFace> pending = new ArrayDeque<>();
        pending.add(new BlockFace(start.immutable(), null));
        while (!pending.isEmpty() && seen.size() < Config.get().invConnectorMax) {
            BlockFace face = pending.removeFirst();
            BlockPos pos = face.pos();
            if (seen.contains(pos) || !level.isLoaded(pos)) continue;
            BlockState state = level.getBlockState(pos);
            IInventoryCable cable = state.getBlock() instanceof IInventoryCable c ? c : null;
            if (face.from() != null && cable != null && !cable.canConnectFrom(state, face.from())) continue;
            seen.add(pos);
            // Non-cable blocks end the walk; only the start scans onward without being a cable.
            if (cable != null) pending.addAll(cable.nextScan(level, state, pos));
            else if (face.from() == null) for (var d : net.minecraft.core.Direction.values()) pending.add(new BlockFace(pos.relative(d), d.getOpposite()));
        }
        return seen;
    }
}
