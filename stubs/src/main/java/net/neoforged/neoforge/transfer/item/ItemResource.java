// Stand-in for NeoForge's ItemResource: an item with its components, no count.
package net.neoforged.neoforge.transfer.item;

import net.minecraft.world.item.ItemStack;

/**
 * Equality here is identity, since no equals is declared; NeoForge's ItemResource compares by item
 * and components.
 */
public final class ItemResource {
    public static final ItemResource EMPTY = new ItemResource(ItemStack.EMPTY);
    private final ItemStack prototype;
    private ItemResource(ItemStack prototype) { this.prototype = prototype; }
    public static ItemResource of(ItemStack stack) { return stack.isEmpty() ? EMPTY : new ItemResource(stack.copyWithCount(1)); }
    public boolean isEmpty() { return prototype.isEmpty(); }
    public boolean matches(ItemStack stack) { return !stack.isEmpty() && ItemStack.isSameItemSameComponents(prototype, stack); }
    public ItemStack toStack(int count) { return isEmpty() ? ItemStack.EMPTY : prototype.copyWithCount(count); }
}
