// Stand-in for JEI's IRecipeSlotView: one slot of a shown recipe, its role and the ingredients it cycles through.
package mezz.jei.api.gui.ingredient;

import java.util.List;
import java.util.stream.Stream;

import mezz.jei.api.recipe.RecipeIngredientRole;
import net.minecraft.world.item.ItemStack;

/** Ingredients are ItemStacks or any other object (a fluid, say), as JEI mixes ingredient types. */
public record IRecipeSlotView(RecipeIngredientRole role, List<?> ingredients) {
    public Stream<ItemStack> getItemStacks() { return ingredients.stream().filter(ItemStack.class::isInstance).map(ItemStack.class::cast); }
    public Stream<?> getAllIngredients() { return ingredients.stream(); }
}
