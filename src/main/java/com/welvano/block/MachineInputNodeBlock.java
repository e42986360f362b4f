/*
 * Wires the input node's entity constructor and server tick into MachineNodeBlock, which gives the
 * block its six-way facing, cable arms and shape.
 */
package com.welvano.block;

import com.welvano.block.entity.MachineInputNodeBlockEntity;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** Pushes a job's items and fluids into the machine it faces. */
public class MachineInputNodeBlock extends MachineNodeBlock {
    /**
     * The same six-way property that facing() returns, so states read through this constant show
     * the placed direction.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;

    public MachineInputNodeBlock(Properties properties) { super(properties, MachineInputNodeBlockEntity::new, MachineInputNodeBlockEntity::serverTick); }
}
