// Stand-in for Tom's Simple Storage's terminal block base: joins the cable network and opens its terminal on use.
package com.tom.storagemod.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Use opens the block entity's menu on the server when it provides one, and always reports
 * success.
 */
public abstract class AbstractStorageTerminalBlock extends Block implements EntityBlock, IInventoryCable {
    protected AbstractStorageTerminalBlock(Properties properties) { super(properties); }
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof MenuProvider terminal) player.openMenu(terminal);
        return InteractionResult.SUCCESS;
    }
}
