// Stand-in for Tom's Simple Storage's inventory connector block: a cable node that holds the connector block entity.
package com.tom.storagemod.block;

import com.tom.storagemod.block.entity.InventoryConnectorBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class InventoryConnectorBlock extends Block implements EntityBlock, IInventoryCable {
    public InventoryConnectorBlock(Properties properties) { super(properties); }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new InventoryConnectorBlockEntity(pos, state); }
}
