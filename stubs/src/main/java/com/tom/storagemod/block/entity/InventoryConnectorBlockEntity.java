// Stand-in for Tom's Simple Storage's inventory connector: joins the Container block entities beside it; the connectors its cables reach join theirs.
package com.tom.storagemod.block.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.tom.storagemod.Content;
import com.tom.storagemod.inventory.InventoryCableNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class InventoryConnectorBlockEntity extends BlockEntity implements IInventoryConnector {
    public InventoryConnectorBlockEntity(BlockPos pos, BlockState state) { super(Content.CONNECTOR_BE, pos, state); }

    /** The containers on the six sides, in Direction order. Only these join: a machine beside a cable stays out of storage. */
    public List<Container> getInventories() {
        List<Container> found = new ArrayList<>();
        for (Direction d : Direction.values()) if (getLevel().getBlockEntity(getBlockPos().relative(d)) instanceof Container c) found.add(c);
        return found;
    }
    /** The other connectors on this connector's cable network. */
    @Override public Collection<IInventoryConnector> getConnectedConnectors() {
        List<IInventoryConnector> found = new ArrayList<>();
        for (BlockPos pos : InventoryCableNetwork.getNetwork(getLevel()).getNetworkNodes(getBlockPos()))
            if (getLevel().getBlockEntity(pos) instanceof IInventoryConnector c && c != this) found.add(c);
        return found;
    }
}
