// Stand-in for JEI's IRecipeTransferError: a refused transfer and the tooltip that says why.
package mezz.jei.api.recipe.transfer;

import net.minecraft.network.chat.Component;

public interface IRecipeTransferError { Component tooltip(); }
