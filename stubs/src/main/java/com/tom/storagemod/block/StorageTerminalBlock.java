// Stand-in for Tom's Simple Storage's storage terminal block.
package com.tom.storagemod.block;

import com.tom.storagemod.block.entity.StorageTerminalBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Places a StorageTerminalBlockEntity; the parent handles use.
 */
public class StorageTerminalBlock extends AbstractStorageTerminalBlock {
    public StorageTerminalBlock(Properties properties) { super(properties); }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new StorageTerminalBlockEntity(pos, state); }
}
