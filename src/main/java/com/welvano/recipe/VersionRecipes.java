/*
 * Looks up crafting recipes through the level's recipe access, and only when that access is a
 * RecipeManager. Otherwise each lookup returns null, an empty Optional or an empty stream. byId
 * wraps an id in a recipe resource key, matching scans all recipes against an input grid, and
 * gridIngredients lays out a recipe's ingredients in grid order.
 */
package com.welvano.recipe;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.Level;

/** Shared crafting-recipe lookup helpers. */
public final class VersionRecipes {
    private VersionRecipes() {}

    public static RecipeManager manager(Level level) {
        return level != null && level.recipeAccess() instanceof RecipeManager manager ? manager : null;
    }

    public static Optional<RecipeHolder<?>> byId(Level level, Identifier id) {
        RecipeManager manager = manager(level);
        return manager == null ? Optional.empty() : manager.byKey(ResourceKey.create(Registries.RECIPE, id));
    }

    public static Stream<RecipeHolder<CraftingRecipe>> matching(Level level, CraftingInput input) {
        RecipeManager manager = manager(level);
        // Each call scans every recipe and keeps the crafting recipes that match the input. Each
        // match is rewrapped in a holder typed as CraftingRecipe with the same id.
        return manager == null ? Stream.empty() : manager.getRecipes().stream()
                .filter(holder -> holder.value() instanceof CraftingRecipe recipe && recipe.matches(input, level))
                .map(h -> new RecipeHolder<>(h.id(), (CraftingRecipe) h.value()));
    }

    /** Grid-ordered ingredients of a crafting recipe; empty shaped slots are null. */
    public static List<Ingredient> gridIngredients(CraftingRecipe recipe) {
        // An absent shaped ingredient becomes null, which marks an empty cell. Shapeless recipes
        // return their placement ingredients, which have no empty cells.
        return recipe instanceof ShapedRecipe shaped
                ? shaped.getIngredients().stream().map(option -> option.orElse(null)).toList()
                : recipe.placementInfo().ingredients();
    }
}
