package com.welvano.client.screen;

import com.welvano.engine.ItemStackKey;
import com.tom.storagemod.inventory.StoredItemStack;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.ItemStack;

public final class TerminalCraftables {
    private TerminalCraftables() {
    }

    /** Orders stacks by their first position in the given rows; stacks not in the rows sort last. */
    public static Comparator<StoredItemStack> frozenOrder(final List<? extends StoredItemStack> rows) {
        final Map<ItemStackKey, Integer> order = new LinkedHashMap<>();

        for (int i = 0; i < rows.size(); ++i) {
            final StoredItemStack stack = rows.get(i);
            if (stack != null) {
                // putIfAbsent keeps the first index when a key repeats. Null rows are skipped and
                // do not shift later indices.
                order.putIfAbsent(new ItemStackKey(stack.getStack()), i);
            }
        }

        // Keys are rebuilt on every comparison. Stacks absent from the rows get MAX_VALUE and sort
        // after all known ones.
        return Comparator.comparingInt((StoredItemStack stack) -> order.getOrDefault(new ItemStackKey(stack.getStack()), Integer.MAX_VALUE));
    }

    /**
     * Merges stock and craftable outputs into the current display list, keeping existing positions.
     *
     * Craftable entries that are in stock show the stored stack; quantity-0 craftable entries are kept as they are;
     * craftable entries that are no longer craftable or stored are dropped. New outputs are appended.
     * Returns the display list itself when nothing changed.
     */
    public static <T extends StoredItemStack> List<T> merge(final List<T> display, final List<T> stock, final List<ItemStack> outputs) {
        final Map<ItemStackKey, T> stored = new LinkedHashMap<>();

        for (final T stack : stock) {
            // Empty stock and craftable placeholders never count as stored, so a placeholder
            // cannot stand in for real stock.
            if (stack != null && stack.getQuantity() > 0L && !(stack instanceof CraftableStack)) {
                stored.put(new ItemStackKey(stack.getStack()), stack);
            }
        }

        final Map<ItemStackKey, ItemStack> craftable = new LinkedHashMap<>();

        for (final ItemStack output : outputs) {
            if (!output.isEmpty()) {
                // Empty outputs are dropped. For duplicate keys the first output wins.
                craftable.putIfAbsent(new ItemStackKey(output), output);
            }
        }

        final List<T> merged = new ArrayList<>();

        for (final T stack : display) {
            if (stack == null) {
                // Null entries keep their slot, so positions of the other entries do not move.
                merged.add(null);
                continue;
            }

            final ItemStackKey key = new ItemStackKey(stack.getStack());
            // Removing the key means each output is placed at most once. Whatever remains is
            // appended below, in output order.
            final ItemStack output = craftable.remove(key);

            if (output != null) {
                final T real = stored.get(key);
                if (real != null) {
                    merged.add(real);
                } else if (stack instanceof CraftableStack && stack.getQuantity() == 0L) {
                    merged.add(stack);
                } else {
                    merged.add(CraftableStack.create(output));
                }
            } else if (stack instanceof CraftableStack) {
                // This entry is no longer craftable. It survives only as its stored stack, if any.
                final T real = stored.get(key);
                if (real != null) {
                    merged.add(real);
                }
            } else {
                merged.add(stack);
            }
        }

        craftable.forEach((key, output) -> {
            final T real = stored.get(key);
            merged.add(real != null ? real : CraftableStack.create(output));
        });

        if (merged.size() == display.size()) {
            boolean unchanged = true;

            for (int i = 0; i < merged.size() && unchanged; ++i) {
                // Compared by identity. Returning the same list lets callers detect "no change" by
                // reference.
                unchanged = merged.get(i) == display.get(i);
            }

            if (unchanged) {
                return display;
            }
        }

        return merged;
    }
}
