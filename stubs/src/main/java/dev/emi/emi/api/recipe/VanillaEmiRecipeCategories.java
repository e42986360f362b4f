// Stand-in for EMI's VanillaEmiRecipeCategories: the game's own recipe categories.
package dev.emi.emi.api.recipe;

import net.minecraft.resources.Identifier;

public final class VanillaEmiRecipeCategories {
    public static final EmiRecipeCategory CRAFTING = new EmiRecipeCategory(Identifier.fromNamespaceAndPath("minecraft", "crafting"));
}
