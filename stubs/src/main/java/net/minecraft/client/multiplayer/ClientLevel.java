// Stand-in for Minecraft's ClientLevel: the client's copy of a dimension; client side, and its recipe access is not a RecipeManager (clients cannot look recipes up).
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.crafting.RecipeAccess;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private static final RecipeAccess RECIPES = new RecipeAccess() {};

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registries) { super(dimension, registries, true); }

    @Override public RecipeAccess recipeAccess() { return RECIPES; }
}
