// Stand-in for Tom's Simple Storage's cable contract: which sides a cable block joins from and where a scan goes next.
package com.tom.storagemod.block;

import java.util.ArrayList;
import java.util.List;

import com.tom.storagemod.util.BlockFace;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public interface IInventoryCable {
    /** Whether a scan may enter this block through side {@code from}. */
    default boolean canConnectFrom(BlockState state, Direction from) { return true; }
    /** The six neighbours, each with the side it is entered through. */
    default List<BlockFace> nextScan(Level level, BlockState state, BlockPos pos) {
        List<BlockFace> next = new ArrayList<>();
        for (Direction d : Direction.values()) next.add(new BlockFace(pos.relative(d), d.getOpposite()));
        return next;
    }
    /** Whether the block in {@code state}, lying in direction {@code dir} from a cable, joins it. */
    static boolean canConnect(BlockState state, Direction dir) { return state.getBlock() instanceof IInventoryCable c && c.canConnectFrom(state, dir.getOpposite()); }
}
