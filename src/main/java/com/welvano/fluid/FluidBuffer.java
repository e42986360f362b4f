/*
 * Keeps a mutable list of fluid amounts. add merges into the entry with an equal key, and take
 * removes from the front. Loaded lists are not merged, so several entries can share a key, which
 * is why count and take scan every entry.
 */
package com.welvano.fluid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

import net.minecraft.nbt.ListTag;

public final class FluidBuffer {
    private final List<FluidAmount> contents = new ArrayList<>();
    public List<FluidAmount> contents() { return List.copyOf(contents); }
    public boolean isEmpty() { return contents.isEmpty(); }
    public long count(FluidKey key) { return contents.stream().filter(v -> v.key().equals(key)).mapToLong(FluidAmount::amount).reduce(0L, Math::addExact); }

    public void add(FluidKey key, long amount) {
        // Zero or negative amounts are ignored, so add never creates an empty entry.
        if (amount <= 0L) return;
        for (int i = 0; i < contents.size(); i++) if (contents.get(i).key().equals(key)) { contents.set(i, new FluidAmount(key, Math.addExact(contents.get(i).amount(), amount))); return; }
        contents.add(new FluidAmount(key, amount));
    }

    public void addAll(Collection<FluidAmount> values) { values.forEach(v -> add(v.key(), v.amount())); }
    /**
     * Returns how much was actually removed. For entries water 100 and water 50, take(water, 120)
     * removes the first entry, leaves 30 in the second and returns 120. A maximum of zero or less
     * returns 0.
     */
    public long take(FluidKey key, long maximum) {
        long left = maximum; ListIterator<FluidAmount> it = contents.listIterator();
        while (it.hasNext() && left > 0L) {
            FluidAmount v = it.next(); if (!v.key().equals(key)) continue; long n = Math.min(left, v.amount()); left -= n;
            if (n == v.amount()) it.remove(); else it.set(new FluidAmount(key, v.amount() - n));
        }
        return maximum - left;
    }

    /**
     * The snapshot is taken before clearing, so the caller owns the drained amounts.
     */
    public List<FluidAmount> drain() { List<FluidAmount> result = contents(); contents.clear(); return result; }
    public ListTag save() { return FluidAmount.saveAll(contents); }
    public void load(ListTag tag) { contents.clear(); contents.addAll(FluidAmount.loadAll(tag)); }
}
