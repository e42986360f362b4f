// Stand-in for EMI's EmiStack: one item stack with an amount; its stack list is itself.
package dev.emi.emi.api.stack;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public final class EmiStack extends EmiIngredient {
    private final ItemStack stack;
    private EmiStack(ItemStack stack, long amount) { super(null, amount); this.stack = stack; }
    public static EmiStack of(ItemStack stack) { return new EmiStack(stack.copy(), stack.getCount()); }
    @Override public List<EmiStack> getEmiStacks() { return List.of(this); }
    @Override public boolean isEmpty() { return stack.isEmpty() || getAmount() == 0; }
    public ItemStack getItemStack() { return stack; }
}
