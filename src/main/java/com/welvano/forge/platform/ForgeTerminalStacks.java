/*
 * Forge's terminal-stack bridge: it turns an item into a terminal row that the mod's screens can
 * also handle as a CraftableStack.
 */
package com.welvano.forge.platform;

import com.welvano.client.screen.CraftableStack;
import com.welvano.platform.PlatformTerminalStacks;
import com.tom.storagemod.inventory.TerminalItemStack;

import net.minecraft.world.item.ItemStack;

public final class ForgeTerminalStacks implements PlatformTerminalStacks {
    public TerminalItemStack shadow(ItemStack stack) { return new Shadow(stack); }
    /** A single-item, quantity-zero terminal stack that also carries the crafting-state contract. */
    private static final class Shadow extends TerminalItemStack implements CraftableStack {
        /**
         * Builds the row from a one-item copy, so the caller's stack keeps its count.
         */
        Shadow(ItemStack stack) { super(stack.copyWithCount(1), 0); }
    }
}
