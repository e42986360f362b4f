package com.welvano.block;

import com.welvano.block.entity.CrafterUnitBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** Runs the crafting-table steps handed to it; its entity completes them on the server tick. */
public class CrafterUnitBlock extends FacingNodeBlock {
    public CrafterUnitBlock(Properties properties) { super(properties); }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new CrafterUnitBlockEntity(pos, state); }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide() ? null : (l, p, s, be) -> ((CrafterUnitBlockEntity) be).serverTick(l, p, s);
    }
}
