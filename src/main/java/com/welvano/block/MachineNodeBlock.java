/*
 * Base block for the machine nodes. It widens FacingNodeBlock's facing to all six directions, and
 * lets NodeConnectorShape add its connection properties, fill them in from the neighbours at
 * placement and turn them into the block's shape. Subclasses supply only the entity factory and
 * tick, which go straight to FacingNodeBlock.
 */
package com.welvano.block;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The machine input and output nodes: six-way FACING toward the machine they serve, and the cable arms
 * and shape of NodeConnectorShape.
 */
public abstract class MachineNodeBlock extends FacingNodeBlock {
    protected <E extends BlockEntity> MachineNodeBlock(Properties properties, BiFunction<BlockPos, BlockState, E> factory, ServerTick<E> tick) {
        super(properties, factory, tick);
    }

    /**
     * Because FacingNodeBlock's state definition and placement both call facing(), this one
     * override makes up and down valid for both.
     */
    @Override
    protected EnumProperty<Direction> facing() { return BlockStateProperties.FACING; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        NodeConnectorShape.define(builder);
    }

    /** Placed against a machine, the node faces into the block that was clicked. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Clicking a furnace's east face gives EAST as the clicked face, so the node is set to
        // face WEST, into the furnace.
        BlockState state = defaultBlockState().setValue(facing(), context.getClickedFace().getOpposite());
        // The connector properties are worked out on the state that already carries its facing,
        // from the blocks around the placed position.
        return NodeConnectorShape.connections(state, context.getLevel(), context.getClickedPos());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return NodeConnectorShape.shape(state);
    }
}
