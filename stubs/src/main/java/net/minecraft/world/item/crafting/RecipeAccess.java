// Stand-in for Minecraft's RecipeAccess: what a level offers about recipes; only the server's RecipeManager can look them up.
package net.minecraft.world.item.crafting;

public interface RecipeAccess {}
