package com.welvano.block;

import com.welvano.block.entity.ProcessingManagerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** Opens the crafting monitor; its entity ticks the network's jobs when no pattern terminal does. */
public class ProcessingManagerBlock extends FacingNodeBlock {
    public ProcessingManagerBlock(Properties properties) { super(properties); }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new ProcessingManagerBlockEntity(pos, state); }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide() ? null : (l, p, s, be) -> ((ProcessingManagerBlockEntity) be).serverTick(l, p, s);
    }
}
