package com.welvano.engine;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

/**
 * Item lists in NBT, one entry per stack through VersionNbt.
 */
public final class InventoryPersistence {
    private InventoryPersistence() {}

    public static ListTag save(List<ItemStack> stacks, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (ItemStack stack : stacks) list.add(VersionNbt.save(stack, registries));
        return list;
    }

    /** Replaces the contents of into; entries that read back empty are skipped. */
    public static void load(ListTag list, List<ItemStack> into, HolderLookup.Provider registries) {
        into.clear();
        for (int i = 0; i < list.size(); i++) {
            ItemStack stack = VersionNbt.stack(registries, list.getCompoundOrEmpty(i));
            if (!stack.isEmpty()) into.add(stack);
        }
    }
}
