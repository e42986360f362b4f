// Stand-in for Minecraft's ShapedRecipe: a crafting recipe with a fixed layout.
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapedRecipe implements CraftingRecipe {
    private final ShapedRecipePattern pattern;
    private final ItemStack result;
    /**
     * The group and category arguments are dropped in this stub, while Minecraft's ShapedRecipe
     * keeps both for the recipe book.
     */
    public ShapedRecipe(String group, CraftingBookCategory category, ShapedRecipePattern pattern, ItemStack result) { this.pattern = pattern; this.result = result; }
    public int getWidth() { return pattern.width(); }
    public int getHeight() { return pattern.height(); }
    public List<Optional<Ingredient>> getIngredients() { return pattern.ingredients(); }
    public boolean matches(CraftingInput input, Level level) { return pattern.matches(input); }
    public ItemStack assemble(CraftingInput input) { return result.copy(); }
    public PlacementInfo placementInfo() { return PlacementInfo.create(pattern.ingredients().stream().flatMap(Optional::stream).toList()); }
}
