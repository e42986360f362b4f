// Stand-in for EMI's EmiRegistry: collects recipe handlers by menu type; the host hands recipes to them.
package dev.emi.emi.api;

import java.util.LinkedHashMap;
import java.util.Map;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.handler.EmiCraftContext;
import dev.emi.emi.api.recipe.handler.EmiRecipeHandler;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public final class EmiRegistry {
    public final Map<MenuType<?>, EmiRecipeHandler<?>> handlers = new LinkedHashMap<>();

    public <T extends AbstractContainerMenu> void addRecipeHandler(MenuType<T> type, EmiRecipeHandler<T> handler) { handlers.put(type, handler); }

    /** Host: EMI's fill button on the open menu; the handler is the one for its type. False when none takes the recipe or the craft fails. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public boolean craft(AbstractContainerMenu menu, EmiRecipe recipe) {
        EmiRecipeHandler handler = handlers.get(menu.getType());
        if (handler == null || !handler.supportsRecipe(recipe)) return false;
        EmiCraftContext context = new EmiCraftContext<>(menu);
        return handler.canCraft(recipe, context) && handler.craft(recipe, context);
    }
}
