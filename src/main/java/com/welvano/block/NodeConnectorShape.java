/*
 * Builds the extra block-state properties and the voxel shape for node blocks whose states carry a
 * FACING direction plus six connection flags. define adds the six flags to a state builder.
 * connections sets each flag from whether the neighbour on that side can connect, and always
 * leaves the facing side false. refresh runs connections on a twenty-tick schedule. shape reads
 * the facing and the flags to assemble the final shape, rotating north-authored boxes through
 * oriented.
 */
package com.welvano.block;

import com.tom.storagemod.block.IInventoryCable;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Shared node geometry: a hub housing, the facing port, and directional
 * connection arms toward neighbouring cables.
 */
public final class NodeConnectorShape {

    private NodeConnectorShape() {}

    /**
     * All six directions are present, so the lookups in connections and shape always find a
     * property.
     */
    public static final Map<Direction, BooleanProperty> CONNECTIONS = Map.of(
            Direction.NORTH, BlockStateProperties.NORTH,
            Direction.SOUTH, BlockStateProperties.SOUTH,
            Direction.EAST, BlockStateProperties.EAST,
            Direction.WEST, BlockStateProperties.WEST,
            Direction.UP, BlockStateProperties.UP,
            Direction.DOWN, BlockStateProperties.DOWN
    );

    /**
     * Adds only the six connection flags; the FACING property read by the other methods must be
     * added by the caller, or getValue throws.
     */
    public static void define(StateDefinition.Builder<Block, BlockState> builder) {
        CONNECTIONS.values().forEach(builder::add);
    }

    /**
     * Computes the connection arms toward connectable neighbours, never on the
     * facing side. {@link #refresh} recomputes this once a second and only writes
     * when something actually changed.
     */
    public static BlockState connections(BlockState state, BlockGetter level, BlockPos pos) {
        Direction facing = state.getValue(BlockStateProperties.FACING);
        // Every direction is written on each call, so a flag set earlier goes back to false once
        // its neighbour stops connecting or the facing moves onto it.
        for (Direction d : Direction.values()) {
            boolean connected = d != facing && IInventoryCable.canConnect(level.getBlockState(pos.relative(d)), d);
            state = state.setValue(CONNECTIONS.get(d), connected);
        }
        return state;
    }

    public static void refresh(Level level, BlockPos pos, BlockState state) {
        // A check at game time 40 runs, then 41 to 59 return early, so a neighbour change can take
        // up to 19 ticks to show.
        if (level.getGameTime() % 20 != 0) return;
        BlockState next = connections(state, level, pos);
        // The identity test works because setValue with an unchanged value returns the same state
        // instance, so an unchanged set of flags yields the original object.
        if (next != state) level.setBlock(pos, next, Block.UPDATE_ALL);
    }

    public static VoxelShape shape(BlockState state) {
        Direction face = state.getValue(BlockStateProperties.FACING);
        // Authored facing north from z=0: a full 16x16 plate two deep, a 10x10 step out to z=4, a
        // 6x6 step to z=6, then a 4x4x4 centre hub that is symmetric and needs no rotation.
        VoxelShape shape = Shapes.or(
                oriented(face, 0, 0, 0, 16, 16, 2),
                oriented(face, 3, 3, 2, 13, 13, 4),
                oriented(face, 5, 5, 4, 11, 11, 6),
                Block.box(6, 6, 6, 10, 10, 10));

        // Output nodes show a protruding port on their facing side.
        if (state.getBlock() instanceof MachineOutputNodeBlock) {
            shape = Shapes.or(shape, oriented(face, 5.5, 5.5, 6, 10.5, 10.5, 7));
        }

        // Each arm is a 4x4 bar from the block edge to z=8, which overlaps the hub. With flags
        // from connections, no arm is drawn on the facing side.
        for (Direction d : Direction.values()) {
            if (state.getValue(CONNECTIONS.get(d))) {
                shape = Shapes.or(shape, oriented(d, 6, 6, 0, 10, 10, 8));
            }
        }
        return shape;
    }

    /**
     * Rotates a box authored facing north (from z0 toward z1) to the given direction.
     */
    private static VoxelShape oriented(Direction d, double x0, double y0, double z0, double x1, double y1, double z1) {
        // Arguments are in pixel units from 0 to 16. Example: the plate (0,0,0)-(16,16,2) gives z
        // 14..16 for SOUTH, x 14..16 with z 0..16 for EAST, y 14..16 for UP, and y 0..2 for DOWN.
        return switch (d) {
            case NORTH -> Block.box(x0, y0, z0, x1, y1, z1);
            case SOUTH -> Block.box(16 - x1, y0, 16 - z1, 16 - x0, y1, 16 - z0);
            case EAST -> Block.box(16 - z1, y0, x0, 16 - z0, y1, x1);
            case WEST -> Block.box(z0, y0, 16 - x1, z1, y1, 16 - x0);
            case DOWN -> Block.box(x0, z0, 16 - y1, x1, z1, 16 - y0);
            case UP -> Block.box(x0, 16 - z1, y0, x1, 16 - z0, y1);
        };
    }
}
