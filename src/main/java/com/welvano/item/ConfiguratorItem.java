/*
 * Opens the node naming menu for the clicked block and shows two usage hints in the tooltip.
 */
package com.welvano.item;

import com.welvano.menu.NodeNameMenu;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;

public class ConfiguratorItem extends Item {
    public ConfiguratorItem(Properties properties) { super(properties); }
    /**
     * Reports SUCCESS only when there is a player and NodeNameMenu.open returns true. Otherwise it
     * falls back to the default Item handling.
     */
    @Override
    public InteractionResult useOn(UseOnContext context) { BlockPos pos = context.getClickedPos(); Player player = context.getPlayer(); if (player != null && NodeNameMenu.open(player, pos)) return InteractionResult.SUCCESS; return super.useOn(context); }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        // The section-sign prefixes are formatting codes that set the colour of each line.
        tooltip.accept(Component.literal("§7Right-click a Machine Node to inspect or rename it."));
        tooltip.accept(Component.literal("§8Use Tom's Inventory Configurator to name machine nodes."));
    }
}
