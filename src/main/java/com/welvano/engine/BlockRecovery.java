/*
 * Runs when a block is removed. On the server it first takes fluids from the block's manager or
 * machine node and files them with FluidRecoveryData under the block's network address. It then
 * drains items according to the block entity's type and spawns each stack at the block's centre.
 * On the client it does nothing.
 */
package com.welvano.engine;

import com.welvano.block.entity.CrafterUnitBlockEntity;
import com.welvano.block.entity.MachineInputNodeBlockEntity;
import com.welvano.block.entity.MachineOutputNodeBlockEntity;
import com.welvano.block.entity.PatternTerminalBlockEntity;
import com.welvano.block.entity.ProcessingManagerBlockEntity;
import com.welvano.fluid.FluidAmount;
import com.welvano.fluid.FluidRecoveryData;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Drops the items of a broken block and keeps its fluids for the network. */
public final class BlockRecovery {
	private BlockRecovery() {}

	public static void drop(Level level, BlockPos pos) {
		if (level.isClientSide()) return;
		BlockEntity be = level.getBlockEntity(pos);
		List<ItemStack> items = List.of();
		if (level instanceof ServerLevel server) {
			List<FluidAmount> fluids = List.of();
			var manager = CraftingNetwork.manager(be);
			// Input and output node fluids assigned below replace this list rather than add to it.
			if (manager != null) fluids = manager.drainFluids();
			if (be instanceof MachineOutputNodeBlockEntity output) {
				items = output.drain();
				// Output node items are taken here on the server, and the last branch drains the
				// node again only if this yielded nothing.
				fluids = output.drainFluids();
			}
			if (be instanceof MachineInputNodeBlockEntity input) fluids = input.drainFluids();
			// retain is called even when the list is empty, with the address built from this level
			// and position.
			FluidRecoveryData.get(server).retain(NetworkAddress.of(level, pos), fluids);
		}
		if (be instanceof PatternTerminalBlockEntity terminal) {
			terminal.getLocalRecipes();
			items = terminal.getTaskManager().drain();
		} else if (be instanceof ProcessingManagerBlockEntity manager) {
			// Migration runs before the task manager is drained, so the drain sees the manager
			// after migration.
			RecipeLibraries.migrateManager(manager);
			items = manager.getTaskManager().drain();
		} else if (be instanceof CrafterUnitBlockEntity unit) items = unit.drain();
		else if (be instanceof MachineInputNodeBlockEntity input) items = input.drain();
		else if (be instanceof MachineOutputNodeBlockEntity output && items.isEmpty())
		{ items = output.drain(); }
		// Each stack is dropped at the block's centre, offset by 0.5 on every axis; an empty items
		// list drops nothing.
		for (ItemStack item : items) Containers.dropItemStack(level,
				pos.getX() + .5D, pos.getY() + .5D, pos.getZ() + .5D, item);
	}
}
