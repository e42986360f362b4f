/*
 * Registers an REI transfer handler for the pattern terminal. The handler turns the shown display
 * into a pattern draft: a crafting-category display by its recipe id alone, any other display from
 * its item inputs and outputs. It then hands the draft to ViewerTransfer.send only when REI is
 * really transferring.
 */
package com.welvano.compat.rei;

import com.welvano.compat.ViewerTransfer;
import com.welvano.menu.PatternTerminalMenu;
import com.welvano.recipe.PatternTransfer;

import java.util.ArrayList;
import java.util.List;

import me.shedaniel.rei.api.client.plugins.REIClientPlugin;
import me.shedaniel.rei.api.client.registry.transfer.TransferHandler;
import me.shedaniel.rei.api.client.registry.transfer.TransferHandlerRegistry;
import me.shedaniel.rei.api.common.display.Display;
import me.shedaniel.rei.api.common.entry.EntryIngredient;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public class FabricateReiPlugin implements REIClientPlugin {

	@Override
	public void registerTransferHandlers(TransferHandlerRegistry registry) {
		registry.register(new TransferHandler() {

			@Override
			public Result handle(Context context) {
				// Any other menu is reported as not applicable, which leaves the display to other
				// registered handlers.
				if (!(context.getMenu() instanceof PatternTerminalMenu menu))
				{ return Result.createNotApplicable(); }
				PatternTransfer draft = draft(context.getDisplay());
				if (draft == null) {
					return Result.createFailed(Component.literal(
							"This recipe cannot be represented as an item pattern "
									+ "(maximum 72 inputs / 24 outputs)."));
				}
				// When REI is only checking whether a transfer would work, nothing is sent, but
				// success is still reported; the boolean returned by send is ignored.
				if (context.isActuallyCrafting()) ViewerTransfer.send(menu, draft);
				// Blocking further handling keeps other handlers from also acting on a display
				// this handler accepted.
				return Result.createSuccessful().blocksFurtherHandling(true);
			}
		});
	}

	private static PatternTransfer draft(Display display) {
		Identifier recipe = display.getDisplayLocation().orElse(null);
		// Category first: on the client crafting() returns an id-only draft for any id.
		if (display.getCategoryIdentifier().getIdentifier().getPath().equals("plugins/crafting"))
		{ return ViewerTransfer.crafting(recipe); }
		List<ItemStack> inputs = items(display.getInputEntries());
		List<ItemStack> outputs = items(display.getOutputEntries());
		// A null list means some ingredient had no usable item, and that null becomes the failure
		// message in handle.
		return inputs == null || outputs == null
				? null : ViewerTransfer.machine(recipe, inputs, outputs);
	}

	private static List<ItemStack> items(
			List<EntryIngredient> ingredients) {
		List<ItemStack> result = new ArrayList<>();
		for (var ingredient : ingredients) {
			// Empty ingredients are dropped rather than kept as gaps, so the list holds only
			// filled entries, in display order.
			if (ingredient.isEmpty()) continue;
			ItemStack selected = null;
			// Only the first non-empty ItemStack among an ingredient's alternatives is used, and
			// it is copied so the draft does not share the display's stack.
			for (var entry : ingredient) if (entry.getValue() instanceof ItemStack stack
					&& !stack.isEmpty()) { selected = stack.copy(); break; }
			// One ingredient with no item stack, such as one that holds only non-item entries,
			// fails the whole side.
			if (selected == null) return null;
			result.add(selected);
		}
		return result;
	}
}
