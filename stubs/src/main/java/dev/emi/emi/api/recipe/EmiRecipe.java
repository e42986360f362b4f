// Stand-in for EMI's EmiRecipe: a shown recipe, its category, optional id, inputs and outputs.
package dev.emi.emi.api.recipe;

import java.util.List;

import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;
import net.minecraft.resources.Identifier;

public record EmiRecipe(EmiRecipeCategory getCategory, Identifier getId, List<EmiIngredient> getInputs, List<EmiStack> getOutputs) {}
