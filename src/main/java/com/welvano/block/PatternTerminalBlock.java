package com.welvano.block;

import com.welvano.block.entity.PatternTerminalBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** Opens the pattern terminal; its entity ticks the network's crafting jobs. */
public class PatternTerminalBlock extends FacingNodeBlock {
    public PatternTerminalBlock(Properties properties) { super(properties); }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new PatternTerminalBlockEntity(pos, state); }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide() ? null : (l, p, s, be) -> ((PatternTerminalBlockEntity) be).serverTick(l, p, s);
    }
}
