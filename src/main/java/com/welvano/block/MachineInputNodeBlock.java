package com.welvano.block;

import com.welvano.block.entity.MachineInputNodeBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** Pushes a job's items and fluids into the machine it faces. */
public class MachineInputNodeBlock extends MachineNodeBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;

    public MachineInputNodeBlock(Properties properties) { super(properties); }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new MachineInputNodeBlockEntity(pos, state); }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide() ? null : (l, p, s, be) -> ((MachineInputNodeBlockEntity) be).serverTick(l, p, s);
    }
}
