// Stand-in for JEI's IRecipeTransferHandlerHelper: builds transfer errors.
package mezz.jei.api.recipe.transfer;

import net.minecraft.network.chat.Component;

public final class IRecipeTransferHandlerHelper {
    public IRecipeTransferError createUserErrorWithTooltip(Component tooltip) { return () -> tooltip; }
}
