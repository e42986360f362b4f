package com.welvano.block;

import com.welvano.block.entity.MachineInputNodeBlockEntity;
import com.welvano.block.entity.MachineOutputNodeBlockEntity;
import com.welvano.block.entity.RecipeProviderBlockEntity;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * Rotation support for Fabricate blocks. Cycles whichever facing property the block
 * uses; recipe provider clusters rotate as a whole.
 */
public final class BlockOrientation {

    private BlockOrientation() {
    }

    /**
     * Rotates the Fabricate block at {@code pos} to its next orientation if the
     * player may build there.
     *
     * @return true if this was a Fabricate orientable block, so the call site can
     * consume the action regardless of whether it changed anything.
     */
    public static boolean rotate(Level level, Player player, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        Block block = state.getBlock();
        if (!(block instanceof PatternTerminalBlock
                || block instanceof ProcessingManagerBlock
                || block instanceof RecipeProviderBlock
                || block instanceof CrafterUnitBlock
                || block instanceof MachineInputNodeBlock
                || block instanceof MachineOutputNodeBlock)) {
            return false;
        }
        // Returns true even when nothing changes here, so the click is still consumed on the
        // client and for players without build rights.
        if (level.isClientSide() || !level.mayInteract(player, pos) || !player.mayBuild()) {
            return true;
        }
        // Machine nodes with a job in progress must not be rotated.
        BlockEntity blockEntity = level.getBlockEntity(pos);
        // A node that is not idle stays put and the player is told why.
        if (blockEntity instanceof MachineInputNodeBlockEntity input && !input.isIdle()
                || blockEntity instanceof MachineOutputNodeBlockEntity output && !output.isIdle()) {
            player.sendOverlayMessage(Component.literal("Cancel this node's job before rotating it."));
            return true;
        }
        // Blocks that have the six-way FACING use it; every other listed block is treated as
        // having the horizontal FACING.
        EnumProperty<Direction> property = state.hasProperty(DirectionalBlock.FACING)
                ? DirectionalBlock.FACING : HorizontalDirectionalBlock.FACING;
        Direction current = state.getValue(property);
        // The six-way cycle visits every direction once: north, east, south, west, up, down, then
        // north again. Horizontal blocks just turn clockwise.
        Direction next = property == DirectionalBlock.FACING
                ? switch (current) {
                    case NORTH -> Direction.EAST;
                    case EAST -> Direction.SOUTH;
                    case SOUTH -> Direction.WEST;
                    case WEST -> Direction.UP;
                    case UP -> Direction.DOWN;
                    case DOWN -> Direction.NORTH;
                }
                : current.getClockWise();
        // The whole provider cluster gets this block's next facing. If any member lies where the
        // player may not interact, nothing in the cluster rotates.
        if (blockEntity instanceof RecipeProviderBlockEntity provider) {
            Set<BlockPos> members = provider.calculateCluster().memberPositions;
            if (members.stream().anyMatch(member -> !level.mayInteract(player, member))) {
                return true;
            }
            for (BlockPos member : members) {
                level.setBlock(member, level.getBlockState(member).setValue(property, next), Block.UPDATE_ALL);
            }
        } else {
            level.setBlock(pos, state.setValue(property, next), Block.UPDATE_ALL);
        }
        player.sendOverlayMessage(Component.literal("Facing: " + next.getName()));
        return true;
    }
}
