// Stand-in for Minecraft's Ingredient: the set of items a recipe slot accepts.
package net.minecraft.world.item.crafting;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class Ingredient implements Predicate<ItemStack> {
    private final List<Holder<Item>> items;
    private Ingredient(List<Holder<Item>> items) { this.items = items; }
    /**
     * Accepts an empty list or air, giving an ingredient that matches nothing; the game refuses
     * both.
     */
    public static Ingredient of(ItemLike... items) { return new Ingredient(Arrays.stream(items).map(i -> i.asItem().builtInRegistryHolder()).toList()); }
    public Stream<Holder<Item>> items() { return items.stream(); }
    public boolean isEmpty() { return items.isEmpty(); }
    @Override public boolean test(ItemStack stack) { return !stack.isEmpty() && items.stream().anyMatch(h -> h.value() == stack.getItem()); }
    @Override public String toString() { return "Ingredient" + items.stream().map(Holder::value).toList(); }
}
