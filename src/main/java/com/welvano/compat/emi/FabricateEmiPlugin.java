/*
 * Lets EMI move recipes into the pattern terminal menu by turning each EMI recipe into a
 * PatternTransfer draft and handing it to ViewerTransfer. Vanilla crafting recipes are described
 * by their id alone. Any other recipe must reduce to plain item stacks on both sides, or it is
 * reported as unsupported.
 */
package com.welvano.compat.emi;

import com.welvano.compat.ViewerTransfer;
import com.welvano.menu.PatternTerminalMenu;
import com.welvano.recipe.PatternTransfer;
import com.welvano.registry.ModMenus;

import dev.emi.emi.api.EmiEntrypoint;
import dev.emi.emi.api.EmiPlugin;
import dev.emi.emi.api.EmiRegistry;
import dev.emi.emi.api.recipe.EmiPlayerInventory;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.VanillaEmiRecipeCategories;
import dev.emi.emi.api.recipe.handler.EmiCraftContext;
import dev.emi.emi.api.recipe.handler.EmiRecipeHandler;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.item.ItemStack;

@EmiEntrypoint
public final class FabricateEmiPlugin implements EmiPlugin {
    @Override public void register(EmiRegistry registry) {
        registry.addRecipeHandler(ModMenus.PATTERN_TERMINAL.get(), new EmiRecipeHandler<PatternTerminalMenu>() {
            // The reported player inventory is empty. canCraft below never consults it, so whether
            // a draft can be built is all that decides availability.
            @Override public EmiPlayerInventory getInventory(AbstractContainerScreen<PatternTerminalMenu> screen) { return new EmiPlayerInventory(List.of()); }
            @Override public boolean supportsRecipe(EmiRecipe recipe) { return draft(recipe) != null; }
            @Override public boolean canCraft(EmiRecipe recipe, EmiCraftContext<PatternTerminalMenu> context) { return supportsRecipe(recipe); }
            @Override public boolean craft(EmiRecipe recipe, EmiCraftContext<PatternTerminalMenu> context) {
                // The draft is rebuilt here instead of being kept from supportsRecipe, and EMI
                // gets back whatever send returns.
                return ViewerTransfer.send(context.getScreenHandler(), draft(recipe));
            }
        });
    }

    private static PatternTransfer draft(EmiRecipe recipe) {
        if (recipe.getCategory() == VanillaEmiRecipeCategories.CRAFTING) return ViewerTransfer.crafting(recipe.getId());
        List<ItemStack> inputs = items(recipe.getInputs()), outputs = items(recipe.getOutputs());
        return inputs == null || outputs == null ? null : ViewerTransfer.machine(recipe.getId(), inputs, outputs);
    }

    /**
     * Returns null to reject the whole recipe when an ingredient has no non-empty item alternative
     * or an amount outside 1 to 64. Empty ingredients are skipped. The first item alternative is
     * copied at the ingredient's amount, so an ingredient of amount 3 whose first item alternative
     * is iron gives three iron.
     */
    private static List<ItemStack> items(List<? extends EmiIngredient> ingredients) {
        var result = new ArrayList<ItemStack>();
        for (var ingredient : ingredients) {
            if (ingredient.isEmpty()) continue;
            EmiStack stack = ingredient.getEmiStacks().stream().filter(s -> !s.getItemStack().isEmpty()).findFirst().orElse(null);
            if (stack == null || ingredient.getAmount() < 1 || ingredient.getAmount() > 64) return null;
            result.add(stack.getItemStack().copyWithCount((int) ingredient.getAmount()));
        }
        return result;
    }
}
