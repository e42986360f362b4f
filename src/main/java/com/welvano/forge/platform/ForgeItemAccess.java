/*
 * Moves and counts items through the Forge item handler capability of the block entity at a
 * position and side, looked up again on each call. With no handler, methods give an empty stack,
 * zero or false, and insertItem returns the whole stack.
 */
package com.welvano.forge.platform;

import com.welvano.platform.PlatformItemAccess;
import com.tom.storagemod.Config;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;

public class ForgeItemAccess implements PlatformItemAccess {
	/**
	 * Never below 1, even when the configured maximum is zero or negative.
	 */
	public int maxNetworkNodes() { return Math.max(1, Config.get().invConnectorMax); }
	private static IItemHandler handler(net.minecraft.world.level.Level level, BlockPos pos, Direction side) {
		BlockEntity be = level.getBlockEntity(pos);
		return be == null ? null : be.getCapability(ForgeCapabilities.ITEM_HANDLER, side).orElse(null);
	}
	/**
	 * Returns what did not fit; an empty result means everything was placed.
	 */
	@Override public ItemStack insertItem(net.minecraft.world.level.Level level, BlockPos pos, Direction side, ItemStack stack, boolean simulate) {
		if (stack.isEmpty()) return ItemStack.EMPTY; IItemHandler h = handler(level, pos, side);
		return h == null ? stack : ItemHandlerHelper.insertItem(h, stack, simulate);
	}
	/**
	 * Takes from only the first matching slot that yields anything, so the result may be below
	 * maxAmount even when later slots hold more. A null filter matches all.
	 */
	@Override public ItemStack extractItem(net.minecraft.world.level.Level level, BlockPos pos, Direction side, Predicate<ItemStack> filter, int maxAmount, boolean simulate) {
		if (maxAmount <= 0) return ItemStack.EMPTY; IItemHandler h = handler(level, pos, side);
		if (h == null) return ItemStack.EMPTY;
		for (int i = 0; i < h.getSlots(); i++) {
			ItemStack slot = h.getStackInSlot(i);
			if (slot.isEmpty() || (filter != null && !filter.test(slot))) continue;
			ItemStack taken = h.extractItem(i, maxAmount, simulate);
			if (!taken.isEmpty()) return taken;
		}
		return ItemStack.EMPTY;
	}
	@Override public long countExtractable(net.minecraft.world.level.Level level, BlockPos pos, Direction side, Predicate<ItemStack> filter) {
		IItemHandler h = handler(level, pos, side); if (h == null) return 0; long total = 0;
		for (int i = 0; i < h.getSlots(); i++) {
			ItemStack s = h.getStackInSlot(i);
			// A simulated extract measures what a slot would really release, which can be less
			// than its count.
			if (!s.isEmpty() && filter.test(s)) total += h.extractItem(i, Integer.MAX_VALUE, true).getCount();
		}
		return total;
	}
	@Override public boolean hasInventory(net.minecraft.world.level.Level level, BlockPos pos, Direction side) {
		return handler(level, pos, side) != null;
	}
}
