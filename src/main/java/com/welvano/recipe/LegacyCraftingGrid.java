/*
 * Wraps a flat list of item stacks in a 3x3 crafting container owned by an anonymous menu with
 * null type and id -1.
 */
package com.welvano.recipe;

import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;

/**
 * Builds a transient 3x3 crafting grid from a list of item stacks, copying each stack.
 */
public final class LegacyCraftingGrid {
    private LegacyCraftingGrid() {
    }

    public static TransientCraftingContainer of(final List<ItemStack> grid) {
        // The container needs an owning menu; this one has no slots, so quick-move returns empty
        // and it always reports itself valid.
        final AbstractContainerMenu menu = new AbstractContainerMenu(null, -1) {
            @Override
            public ItemStack quickMoveStack(final Player player, final int slot) {
                return ItemStack.EMPTY;
            }

            @Override
            public boolean stillValid(final Player player) {
                return true;
            }
        };
        final TransientCraftingContainer input = new TransientCraftingContainer(menu, 3, 3);
        for (int i = 0; i < grid.size(); i++) {
            // Index i maps row-major, so index 4 is the centre; copying keeps grid edits out of
            // the caller's list.
            input.setItem(i, grid.get(i).copy());
        }
        return input;
    }
}
