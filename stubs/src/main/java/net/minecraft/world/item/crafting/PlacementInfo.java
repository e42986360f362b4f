// Stand-in for Minecraft's PlacementInfo: a recipe's ingredients in placement order.
package net.minecraft.world.item.crafting;

import java.util.List;

public record PlacementInfo(List<Ingredient> ingredients) {
    public static PlacementInfo create(List<Ingredient> ingredients) { return new PlacementInfo(List.copyOf(ingredients)); }
}
