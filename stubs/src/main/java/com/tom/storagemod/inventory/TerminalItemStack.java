// Stand-in for Tom's Simple Storage's TerminalItemStack: a StoredItemStack as a terminal row shows it.
package com.tom.storagemod.inventory;

import net.minecraft.world.item.ItemStack;

public class TerminalItemStack extends StoredItemStack {
    public TerminalItemStack(ItemStack stack, long count) { super(stack, count); }
}
