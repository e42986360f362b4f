// Stand-in for Fabric's item variant: an item with its components, without a count.
package net.fabricmc.fabric.api.transfer.v1.item;

import net.minecraft.world.item.ItemStack;

public final class ItemVariant {
    private static final ItemVariant BLANK = new ItemVariant(ItemStack.EMPTY);
    private final ItemStack stack;
    private ItemVariant(ItemStack stack) { this.stack = stack; }
    public static ItemVariant of(ItemStack stack) { return stack.isEmpty() ? BLANK : new ItemVariant(stack.copyWithCount(1)); }
    public boolean isBlank() { return stack.isEmpty(); }
    public boolean matches(ItemStack other) { return isBlank() ? other.isEmpty() : ItemStack.isSameItemSameComponents(stack, other); }
    public ItemStack toStack() { return stack.copy(); }
    public ItemStack toStack(int count) { return stack.copyWithCount(count); }
    @Override public boolean equals(Object o) { return o instanceof ItemVariant v && matches(v.stack); }
    @Override public int hashCode() { return isBlank() ? 0 : stack.getItem().hashCode(); }
}
