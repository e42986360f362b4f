// Stand-in for Tom's Simple Storage's inventory configurator: using it on a block runs action (the add-on injects there).
package com.tom.storagemod.item;

import com.tom.storagemod.block.entity.InventoryConnectorBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class InventoryConfiguratorItem extends Item {
    public InventoryConfiguratorItem(Properties properties) { super(properties); }
    @Override public InteractionResult useOn(UseOnContext context) {
        if (context.getPlayer() == null) return InteractionResult.PASS;
        if (!context.getLevel().isClientSide()) action(context.getLevel(), context.getPlayer(), context.getItemInHand(), true, context.getClickedPos(), context.getHand());
        return InteractionResult.SUCCESS;
    }
    /** The configurator's own action: report how many inventories a connector joins. */
    public void action(Level level, Player player, ItemStack stack, boolean rightClick, BlockPos pos, InteractionHand hand) {
        if (rightClick && level.getBlockEntity(pos) instanceof InventoryConnectorBlockEntity c)
            player.sendOverlayMessage(Component.literal("Connected inventories: " + c.getInventories().size()));
    }
}
