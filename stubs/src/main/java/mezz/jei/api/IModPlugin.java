// Stand-in for JEI's IModPlugin: a plugin with an id that registers recipe transfer handlers.
package mezz.jei.api;

import mezz.jei.api.registration.IRecipeTransferRegistration;
import net.minecraft.resources.Identifier;

public interface IModPlugin {
    Identifier getPluginUid();
    default void registerRecipeTransferHandlers(IRecipeTransferRegistration registration) {}
}
