package com.welvano.platform;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Platform bridge for item storage at a block face. Callers work in plain stacks and amounts.
 */
public interface PlatformItemAccess {
    /**
     * Bound once when the interface initializes, so every caller shares this single instance.
     */
    PlatformItemAccess INSTANCE = ServiceUtil.load(PlatformItemAccess.class);

    /** Pushes {@code stack} through the face; returns whatever did not fit. */
    ItemStack insertItem(Level level, BlockPos origin, Direction face, ItemStack stack, boolean simulate);

    /** Pulls up to {@code maxAmount} items matching {@code filter} through the face. */
    ItemStack extractItem(Level level, BlockPos origin, Direction face, Predicate<ItemStack> filter,
                          int maxAmount, boolean simulate);

    /** Counts items matching {@code filter} the face could supply. */
    long countExtractable(Level level, BlockPos origin, Direction face, Predicate<ItemStack> filter);

    /** Whether the face exposes an inventory. */
    boolean hasInventory(Level level, BlockPos origin, Direction face);
}
