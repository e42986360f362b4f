/*
 * Reads and writes recipe library data in an item's custom data component; reading returns a copy,
 * or a new empty tag when none is set.
 */
package com.welvano.engine;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class LibraryItemData
{
    private LibraryItemData() { }

    public static CompoundTag read(ItemStack item)
    {
        CustomData data = item.get(DataComponents.CUSTOM_DATA);
        return data == null ? new CompoundTag() : data.copyTag();
    }

    public static void write(ItemStack item, CompoundTag data)
    {
        item.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        // The item is also renamed to show how many entries the FabricateLibraryRecipes list
        // holds, with a missing list counting as zero.
        item.set(DataComponents.CUSTOM_NAME, Component.literal("Recipe Library (" + data.getListOrEmpty("FabricateLibraryRecipes").size() + " recipes)"));
    }
}
