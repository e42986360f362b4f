// Stand-in for JEI's RecipeType: an id plus the class of the recipes it covers.
package mezz.jei.api.recipe;

import net.minecraft.resources.Identifier;

public record RecipeType<T>(Identifier uid, Class<? extends T> recipeClass) {}
