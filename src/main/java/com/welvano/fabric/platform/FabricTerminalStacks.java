/*
 * Produces terminal item stacks that also implement `CraftableStack`, wrapping a one-item copy of
 * the given stack. The caller's stack is never modified.
 */
package com.welvano.fabric.platform;

import com.welvano.client.screen.CraftableStack;
import com.welvano.platform.PlatformTerminalStacks;
import com.tom.storagemod.inventory.TerminalItemStack;

import net.minecraft.world.item.ItemStack;

public final class FabricTerminalStacks implements PlatformTerminalStacks {
	@Override
	public TerminalItemStack shadow(ItemStack stack) {
		return new Shadow(stack);
	}

	private static final class Shadow extends TerminalItemStack
			implements CraftableStack {
		Shadow(ItemStack stack) {
			super(stack.copyWithCount(1), 0L);
		}
	}
}
