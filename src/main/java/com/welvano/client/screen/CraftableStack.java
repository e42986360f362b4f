package com.welvano.client.screen;

import com.welvano.platform.PlatformTerminalStacks;
import com.tom.storagemod.inventory.StoredItemStack;

import net.minecraft.world.item.ItemStack;

/**
 * Creates a platform-specific shadow stack for the given item.
 */
public interface CraftableStack {
    /**
     * The cast is unchecked. If the platform's stack is not a T, the caller fails with a
     * ClassCastException on assignment.
     */
    static <T extends StoredItemStack> T create(ItemStack item) {
        return (T) PlatformTerminalStacks.INSTANCE.shadow(item);
    }
}
