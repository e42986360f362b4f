/*
 * Expands an encoded recipe's input slots into lists of acceptable item stacks. alternatives walks
 * each slot and, by the slot's rule string, offers the stacks allowed by the matching
 * crafting-recipe ingredient, every item in a named item tag, or just the stored sample.
 * craftingIngredients resolves a 3x3 crafting-table pattern to its registered crafting recipe and
 * maps each grid slot to an ingredient. Shaped recipes are aligned at the top-left of the occupied
 * area, and shapeless ones use the backtracking assign. validRule checks one stack against one
 * rule.
 */
package com.welvano.recipe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.Level;

public final class IngredientMatching {
    private IngredientMatching() {}

    /**
     * An empty rule accepts anything, and "recipe" holds only for non-machine patterns. Any other
     * rule is read as an item tag id and holds only for a machine pattern whose stack is non-empty
     * and carries that tag; an unparseable id gives false.
     */
    public static boolean validRule(ItemStack item, String rule, boolean machine) {
        if (rule.isEmpty()) return true;
        if (rule.equals("recipe")) return !machine;
        Identifier id = Identifier.tryParse(rule);
        return machine && id != null && !item.isEmpty()
                && item.is(TagKey.create(Registries.ITEM, id));
    }

    public static List<List<ItemStack>> alternatives(Level level, EncodedRecipe pattern) {
        NonNullList<ItemStack> source = pattern.getInputs();
        List<String> rules = pattern.getInputRules();
        List<List<ItemStack>> result = new ArrayList<>();
        List<Ingredient> nativeIngredients = craftingIngredients(level, pattern);
        // Rules are read by the same slot index as inputs, so the rule list must be at least as
        // long as the input list.
        for (int slot = 0; slot < source.size(); slot++) {
            ItemStack sample = source.get(slot);
            String rule = rules.get(slot);
            List<ItemStack> options = new ArrayList<>();
            if (!sample.isEmpty() && rule.equals("recipe")) {
                // With no resolved recipe, or no ingredient for this slot, the slot gets an empty
                // option list. Each candidate takes the sample's count.
                if (nativeIngredients != null && nativeIngredients.get(slot) != null)
                    nativeIngredients.get(slot).items().map(holderItem -> new ItemStack(holderItem)).toList().forEach(candidate -> options.add(candidate.copyWithCount(sample.getCount())));
            } else if (!sample.isEmpty() && !rule.isEmpty() && !rule.equals("recipe")) {
                Identifier id = Identifier.tryParse(rule);
                // An unknown tag yields no holders, so the slot gets no options.
                if (id != null) BuiltInRegistries.ITEM.getTagOrEmpty(TagKey.create(Registries.ITEM, id))
                        .forEach(holder -> options.add(new ItemStack(holder, sample.getCount())));
            } else {
                // Empty samples and slots with an empty rule end here with a single copy of the
                // sample.
                options.add(sample.copy());
            }
            result.add(options);
        }
        return result;
    }

    private static List<Ingredient> craftingIngredients(Level level, EncodedRecipe pattern) {
        // Only a nine-slot crafting-table pattern in a present level can be mapped. Null tells
        // alternatives that no slot has an ingredient.
        if (level == null || !pattern.isCraftingTable() || pattern.getInputs().size() != 9) return null;
        CraftingValidation.Result resolved = CraftingValidation.resolve(level, pattern.getInputs(), pattern);
        if (resolved == null) return null;
        RecipeHolder<?> holder = VersionRecipes.byId(level, resolved.id()).orElse(null);
        if (holder == null || !(holder.value() instanceof CraftingRecipe recipe)) return null;
        NonNullList<ItemStack> grid = pattern.getInputs();
        // The list is pre-filled with nine nulls so set(index, ...) works; slots left null are
        // empty or unmatched.
        List<Ingredient> result = new ArrayList<>(Collections.nCopies(9, null));
        if (recipe instanceof ShapedRecipe shaped) {
            // Top-left corner of the occupied area in the 3x3 grid
            int left = 3;
            // Both start at 3, above any real column or row. Example: items only in slots 4 and 8
            // give left = min(1, 2) = 1 and top = min(1, 1) = 1, so shape cell (0,0) lands on
            // index 4.
            int top = 3;
            for (int i = 0; i < 9; i++)
                if (!grid.get(i).isEmpty()) {
                    left = Math.min(left, i % 3);
                    top = Math.min(top, i / 3);
                }
            // Try the shape as written, then horizontally mirrored
            for (boolean mirror : new boolean[] {false, true}) {
                boolean matches = true;
                for (int y = 0; y < shaped.getHeight(); y++)
                    for (int x = 0; x < shaped.getWidth(); x++) {
                        Ingredient ingredient = shaped.getIngredients().get(y * shaped.getWidth()
                                + (mirror ? shaped.getWidth() - 1 - x : x)).orElse(null);
                        int index = (y + top) * 3 + x + left;
                        // An index of 9 or more means the shape runs past the grid's end. An
                        // absent ingredient must face an empty slot, and a present one must accept
                        // the stack.
                        if (index >= 9 || (ingredient == null ? !grid.get(index).isEmpty()
                                : !ingredient.test(grid.get(index)))) matches = false;
                        else result.set(index, ingredient);
                    }
                if (matches) return result;
            }
            return null;
        }
        // Shapeless recipes have no positions, so each occupied slot is paired with a distinct
        // ingredient from the placement list.
        List<Ingredient> ingredients = recipe.placementInfo().ingredients();
        return assign(grid, ingredients, new boolean[ingredients.size()], result, 0) ? result : null;
    }

    // Backtracking match of each occupied grid slot to a distinct shapeless ingredient
    private static boolean assign(List<ItemStack> grid, List<Ingredient> ingredients, boolean[] used,
                                  List<Ingredient> result, int slot) {
        // Slots are handled in index order. Past the last one, every occupied slot has found an
        // ingredient.
        if (slot == grid.size()) return true;
        if (grid.get(slot).isEmpty()) return assign(grid, ingredients, used, result, slot + 1);
        for (int i = 0; i < ingredients.size(); i++)
            if (!used[i] && ingredients.get(i).test(grid.get(slot))) {
                used[i] = true;
                result.set(slot, ingredients.get(i));
                if (assign(grid, ingredients, used, result, slot + 1)) return true;
                // Releasing the ingredient lets a later slot claim it. Entries in result left by a
                // failed branch are overwritten when the slot is retried.
                used[i] = false;
            }
        return false;
    }

}
