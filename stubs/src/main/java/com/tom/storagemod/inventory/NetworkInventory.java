// Stand-in for Tom's Simple Storage's network inventory: the containers of every connector on the cable network of a position.
package com.tom.storagemod.inventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import com.tom.storagemod.block.entity.InventoryConnectorBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;

public class NetworkInventory {
    private BooleanSupplier valid = () -> true;

    /** Binds the cache to its owner; {@code valid} turns false when the owner is gone. */
    public void onLoad(Level level, BlockPos pos, Direction side, BooleanSupplier valid) { this.valid = valid; }

    public IInventoryAccess getAccess(Level level, BlockPos pos) {
        if (level == null || !valid.getAsBoolean()) return PlatformInventoryAccess.EMPTY;
        Set<Container> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        List<Container> containers = new ArrayList<>();
        for (BlockPos node : InventoryCableNetwork.getNetwork(level).getNetworkNodes(pos))
            if (level.getBlockEntity(node) instanceof InventoryConnectorBlockEntity connector)
                for (Container c : connector.getInventories()) if (seen.add(c)) containers.add(c);
        return new PlatformInventoryAccess(containers);
    }
}
