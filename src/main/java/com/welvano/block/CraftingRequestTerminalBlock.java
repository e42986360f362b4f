package com.welvano.block;

import com.welvano.block.entity.CraftingRequestTerminalBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Holds a stateless entity; it is neither rotated nor a cable node, and has no tick. */
public class CraftingRequestTerminalBlock extends Block implements EntityBlock {
    public CraftingRequestTerminalBlock(Properties properties) { super(properties); }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new CraftingRequestTerminalBlockEntity(pos, state); }
}
