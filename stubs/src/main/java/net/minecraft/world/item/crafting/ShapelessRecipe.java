// Stand-in for Minecraft's ShapelessRecipe: a crafting recipe where each filled slot takes a distinct ingredient, in any layout.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapelessRecipe implements CraftingRecipe {
    private final ItemStack result;
    private final List<Ingredient> ingredients;
    public ShapelessRecipe(String group, CraftingBookCategory category, ItemStack result, List<Ingredient> ingredients) { this.result = result; this.ingredients = List.copyOf(ingredients); }
    public boolean matches(CraftingInput input, Level level) {
        List<ItemStack> stacks = input.items().stream().filter(s -> !s.isEmpty()).toList();
        return stacks.size() == ingredients.size() && assign(stacks, 0, new boolean[ingredients.size()]);
    }
    private boolean assign(List<ItemStack> stacks, int at, boolean[] used) {
        if (at == stacks.size()) return true;
        for (int i = 0; i < ingredients.size(); i++)
            if (!used[i] && ingredients.get(i).test(stacks.get(at))) { used[i] = true; if (assign(stacks, at + 1, used)) return true; used[i] = false; }
        return false;
    }
    public ItemStack assemble(CraftingInput input) { return result.copy(); }
    public PlacementInfo placementInfo() { return PlacementInfo.create(ingredients); }
}
