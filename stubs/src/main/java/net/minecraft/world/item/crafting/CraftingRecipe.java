// Stand-in for Minecraft's CraftingRecipe: a crafting-grid recipe; what stays in the grid is each item's crafting remainder.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public interface CraftingRecipe extends Recipe<CraftingInput> {
    default NonNullList<ItemStack> getRemainingItems(CraftingInput input) {
        NonNullList<ItemStack> left = NonNullList.withSize(input.size(), ItemStack.EMPTY);
        for (int i = 0; i < input.size(); i++) { Item r = input.getItem(i).getItem().getCraftingRemainder(); if (r != null) left.set(i, new ItemStack(r)); }
        return left;
    }
}
