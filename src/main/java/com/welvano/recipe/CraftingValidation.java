/*
 * Finds crafting recipes for a 3x3 grid and picks one deterministically. matching builds the
 * input, sorts the hits by recipe id string, assembles each one and drops empty outputs. Both
 * resolve overloads take the first survivor, so the lexicographically smallest id wins.
 */
package com.welvano.recipe;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.level.Level;

/**
 * Deterministic validation of a 3x3 crafting grid. Recipe id order fixes ambiguities.
 */
public final class CraftingValidation {
    private CraftingValidation() {}

    public record Result(Identifier id, ItemStack output, NonNullList<ItemStack> remainders) {}

    /**
     * Returns an empty list for a null level, a grid that is not exactly nine slots, or any slot
     * holding more than one item; a grid holding a stack of two sticks yields nothing.
     */
    public static List<Result> matching(Level level, List<ItemStack> grid) {
        if (level == null || grid.size() != 9) return List.of();
        for (ItemStack stack : grid) if (!stack.isEmpty() && stack.getCount() != 1) return List.of();
        CraftingInput input = CraftingInput.of(3, 3, grid);
        return VersionRecipes.matching(level, input)
                .sorted(Comparator.comparing(recipe -> recipe.id().identifier().toString()))
                .map(h -> new Result(h.id().identifier(), h.value().assemble(input), h.value().getRemainingItems(input)))
                .filter(r -> !r.output().isEmpty()).toList();
    }

    /**
     * Returns null when no recipe survives.
     */
    public static Result resolve(Level level, List<ItemStack> grid) {
        return matching(level, grid).stream().findFirst().orElse(null);
    }

    /**
     * With a pattern, a candidate must have the stored recipe id, when one is set, and exactly the
     * stored output. A grid whose assembled output differs therefore returns null rather than
     * another match.
     */
    public static Result resolve(Level level, List<ItemStack> grid, EncodedRecipe pattern) {
        if (pattern == null) return resolve(level, grid);
        return matching(level, grid).stream()
                .filter(result -> (pattern.getCraftingRecipeId() == null
                        || pattern.getCraftingRecipeId().equals(result.id()))
                        // The stored pattern's output must match exactly, not just the grid.
                        && ItemStack.matches(pattern.getOutput(), result.output()))
                .findFirst().orElse(null);
    }
}
