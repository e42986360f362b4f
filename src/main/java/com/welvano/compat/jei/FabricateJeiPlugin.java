/*
 * Registers a universal JEI transfer handler for the pattern terminal menu. It converts a shown
 * recipe into a PatternTransfer draft and sends it through ViewerTransfer. Crafting recipes are
 * carried by their recipe id. Other recipes are carried as the item stacks JEI shows in their
 * input and output slots, plus an id when one can be found. A recipe that yields no draft is
 * refused with a tooltip error and is not sent.
 */
package com.welvano.compat.jei;

import com.welvano.compat.ViewerTransfer;
import com.welvano.menu.PatternTerminalMenu;
import com.welvano.recipe.PatternTransfer;
import com.welvano.recipe.VersionRecipes;
import com.welvano.registry.ModMenus;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.registration.IRecipeTransferRegistration;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;

@JeiPlugin
public final class FabricateJeiPlugin implements IModPlugin {
    @Override public Identifier getPluginUid() { return Identifier.fromNamespaceAndPath("fabricate_tss_addon", "patterns"); }
    @Override public void registerRecipeTransferHandlers(IRecipeTransferRegistration registration) {
        registration.addUniversalRecipeTransferHandler(new IRecipeTransferHandler<PatternTerminalMenu, Object>() {
            // A new RecipeType over Object is built on each call, so the handler accepts any
            // recipe object and sorts it out in transferRecipe.
            @Override public RecipeType<Object> getRecipeType() { return new RecipeType<>(Identifier.fromNamespaceAndPath("fabricate_tss_addon", "universal_pattern"), Object.class); }
            @Override public Class<PatternTerminalMenu> getContainerClass() { return PatternTerminalMenu.class; }
            @Override public Optional<MenuType<PatternTerminalMenu>> getMenuType() { return Optional.of(ModMenus.PATTERN_TERMINAL.get()); }
            @Override public IRecipeTransferError transferRecipe(PatternTerminalMenu menu, Object recipe, IRecipeSlotsView slots, Player player, boolean max, boolean transfer) {
                PatternTransfer draft = null;
                if (recipe instanceof RecipeHolder<?> holder && holder.value() instanceof CraftingRecipe) draft = ViewerTransfer.crafting(holder.id().identifier());
                else if (recipe instanceof CraftingRecipe) draft = null; // crafting recipes without a recipe id are rejected
                else {
                    var inputs = items(slots, RecipeIngredientRole.INPUT); var outputs = items(slots, RecipeIngredientRole.OUTPUT);
                    // Only a RecipeHolder carries its id directly. For a bare Recipe, the level's
                    // recipe manager is searched for a holder that wraps that very instance,
                    // matched by identity and not equality. If none is found, the id stays null
                    // and is passed on as null.
                    Identifier id = recipe instanceof RecipeHolder<?> holder ? holder.id().identifier() : null;
                    if (id == null && recipe instanceof Recipe<?> nativeRecipe) {
                        var manager = VersionRecipes.manager(player.level());
                        if (manager != null) id = manager.getRecipes().stream().filter(h -> h.value() == nativeRecipe).map(h -> h.id().identifier()).findFirst().orElse(null);
                    }
                    draft = inputs == null || outputs == null ? null : ViewerTransfer.machine(id, inputs, outputs);
                }
                if (draft == null) return registration.getTransferHelper().createUserErrorWithTooltip(Component.literal("This recipe cannot be represented as an item pattern (maximum 72 inputs / 24 outputs)."));
                // JEI also calls this with transfer false only to ask whether the transfer is
                // possible, so the draft is sent only when transfer is true. Returning null tells
                // JEI there is no error.
                if (transfer) ViewerTransfer.send(menu, draft);
                return null;
            }
        });
    }

    /**
     * Collects one copied item per slot of the given role, taking the first item stack JEI lists
     * for that slot. A null result rejects the recipe.
     */
    private static List<ItemStack> items(IRecipeSlotsView slots, RecipeIngredientRole role) {
        var result = new ArrayList<ItemStack>();
        for (IRecipeSlotView slot : slots.getSlotViews(role)) {
            var item = slot.getItemStacks().findFirst().orElse(ItemStack.EMPTY);
            if (item.isEmpty()) {
                // Empty slots are legal only when JEI has no ingredient at all in them;
                // slots holding only non-item ingredients reject the recipe.
                if (slot.getAllIngredients().findAny().isPresent()) return null;
                continue;
            }
            result.add(item.copy());
        }
        return result;
    }
}
