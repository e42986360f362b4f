// Stand-in for EMI's EmiRecipeCategory: a recipe category, known by its id.
package dev.emi.emi.api.recipe;

import net.minecraft.resources.Identifier;

public record EmiRecipeCategory(Identifier id) {}
