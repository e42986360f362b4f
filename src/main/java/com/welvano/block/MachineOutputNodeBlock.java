/*
 * Wires the output node's entity constructor and server tick into MachineNodeBlock, which supplies
 * the facing, connector arms and shape.
 */
package com.welvano.block;

import com.welvano.block.entity.MachineOutputNodeBlockEntity;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** Collects a machine's products from the block it faces. */
public class MachineOutputNodeBlock extends MachineNodeBlock {
    /**
     * The same six-way property that facing() returns.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;

    public MachineOutputNodeBlock(Properties properties) { super(properties, MachineOutputNodeBlockEntity::new, MachineOutputNodeBlockEntity::serverTick); }
}
