// Stand-in for EMI's EmiCraftContext: the menu a fill request targets.
package dev.emi.emi.api.recipe.handler;

import net.minecraft.world.inventory.AbstractContainerMenu;

public final class EmiCraftContext<T extends AbstractContainerMenu> {
    private final T menu;
    public EmiCraftContext(T menu) { this.menu = menu; }
    public T getScreenHandler() { return menu; }
}
