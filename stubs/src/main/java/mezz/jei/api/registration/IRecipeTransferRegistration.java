// Stand-in for JEI's IRecipeTransferRegistration: collects transfer handlers; the host hands recipes to them.
package mezz.jei.api.registration;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public final class IRecipeTransferRegistration {
    public final List<IRecipeTransferHandler<?, ?>> handlers = new ArrayList<>();
    private final IRecipeTransferHandlerHelper helper = new IRecipeTransferHandlerHelper();

    public IRecipeTransferHandlerHelper getTransferHelper() { return helper; }
    public void addUniversalRecipeTransferHandler(IRecipeTransferHandler<?, ?> handler) { handlers.add(handler); }

    /** Host: JEI's transfer button. The first handler whose container class fits the menu takes the recipe. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public IRecipeTransferError transfer(AbstractContainerMenu menu, Object recipe, IRecipeSlotsView slots, Player player, boolean doTransfer) {
        for (IRecipeTransferHandler handler : handlers)
            if (handler.getContainerClass().isInstance(menu) && handler.getRecipeType().recipeClass().isInstance(recipe))
                return handler.transferRecipe(menu, recipe, slots, player, false, doTransfer);
        return helper.createUserErrorWithTooltip(Component.literal("No transfer handler for this menu"));
    }
}
