/*
 * A menu slot that takes any stack, refuses every pickup by a player, and holds up to 64 of any
 * item whatever that item's own limit is. The output flag is only stored and returned to callers.
 */
package com.welvano.menu;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class GhostSlot extends Slot {
    private final boolean isOutput;

    public GhostSlot(Container container, int index, int x, int y, boolean isOutput) {
        super(container, index, x, y);
        this.isOutput = isOutput;
    }

    public boolean isOutput() {
        return isOutput;
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return true;
    }

    @Override
    public boolean mayPickup(Player player) {
        return false;
    }

    @Override
    public int getMaxStackSize() {
        return 64;
    }

    @Override
    public int getMaxStackSize(ItemStack stack) {
        return 64;
    }
}
