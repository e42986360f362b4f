/*
 * Supplies the NeoForge terminal stack factory: shadow copies the input down to one item and wraps
 * it in a Shadow.
 */
package com.welvano.neoforge.platform;

import com.welvano.client.screen.CraftableStack;
import com.welvano.platform.PlatformTerminalStacks;
import com.tom.storagemod.inventory.TerminalItemStack;

import net.minecraft.world.item.ItemStack;

public final class NeoForgeTerminalStacks implements PlatformTerminalStacks {
    /**
     * PlatformTerminalStacks.load compares this declared TerminalItemStack return type with the
     * terminal's display-list element type.
     */
    public TerminalItemStack shadow(ItemStack stack) { return new Shadow(stack); }
    /**
     * A single-item, quantity-zero terminal stack that also carries the crafting-state contract.
     */
    private static final class Shadow extends TerminalItemStack implements CraftableStack {
        Shadow(ItemStack stack) { super(stack.copyWithCount(1), 0); }
    }
}
