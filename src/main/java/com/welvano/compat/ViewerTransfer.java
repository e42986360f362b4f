/*
 * Connects recipe-viewer plugins to the pattern terminal on the client. The factory methods build
 * a PatternTransfer draft against the client's current level, and send packs a valid draft into a
 * packet addressed to the terminal menu's container id.
 */
package com.welvano.compat;

import com.welvano.menu.PatternTerminalMenu;
import com.welvano.recipe.MachineRecipeImport;
import com.welvano.recipe.PatternTransfer;
import com.tom.storagemod.network.NetworkHandler;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public final class ViewerTransfer {

	private ViewerTransfer() {}

	public static PatternTransfer crafting(Identifier result) {
		return PatternTransfer.crafting(Minecraft.getInstance().level, result);
	}

	public static PatternTransfer machine(List<ItemStack> inputs, List<ItemStack> outputs) {
		// The no-id overload passes a null recipe id, so the draft is built from the stacks alone.
		return machine(null, inputs, outputs);
	}

	public static PatternTransfer machine(
			Identifier recipe, List<ItemStack> inputs, List<ItemStack> outputs) {
		PatternTransfer draft = MachineRecipeImport.draft(
				Minecraft.getInstance().level, recipe, inputs, outputs);
		// An invalid draft is turned into null, so a caller only has to test for null.
		return draft == null || !draft.valid() ? null : draft;
	}

	public static boolean send(PatternTerminalMenu menu, PatternTransfer draft) {
		Minecraft mc = Minecraft.getInstance();
		// Nothing is sent unless the player's open container is this same menu instance, so the
		// packet's container id matches what the player has open; false tells the caller nothing
		// was sent.
		if (draft == null || !draft.valid() || mc.player == null || mc.level == null
				|| mc.player.containerMenu != menu) { return false; }
		NetworkHandler.sendDataToServer(draft.packet(menu.containerId, mc.level.registryAccess()));
		return true;
	}
}
