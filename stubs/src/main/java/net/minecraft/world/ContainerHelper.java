// Stand-in for Minecraft's ContainerHelper: slot take/split and saving a slot list through ValueOutput.
package net.minecraft.world;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class ContainerHelper {
    private ContainerHelper() {}
    public static ItemStack removeItem(List<ItemStack> items, int slot, int amount) { return slot >= 0 && slot < items.size() && !items.get(slot).isEmpty() && amount > 0 ? items.get(slot).split(amount) : ItemStack.EMPTY; }
    /** One entry per non-empty slot, keyed "Slot" + index. */
    public static void saveAllItems(ValueOutput output, List<ItemStack> items) { for (int i = 0; i < items.size(); i++) if (!items.get(i).isEmpty()) output.store("Slot" + i, ItemStack.CODEC, items.get(i)); }
    public static void loadAllItems(ValueInput input, List<ItemStack> items) { for (int i = 0; i < items.size(); i++) items.set(i, input.read("Slot" + i, ItemStack.CODEC).orElse(ItemStack.EMPTY)); }
}
