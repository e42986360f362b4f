package com.welvano.block;

import com.welvano.block.entity.RecipeProviderBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Adds pattern capacity; adjacent providers form a cluster. No tick. */
public class RecipeProviderBlock extends FacingNodeBlock {
    public RecipeProviderBlock(Properties properties) { super(properties); }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new RecipeProviderBlockEntity(pos, state); }
}
