/*
 * Pairs a fluid identity with an amount in droplets and converts it to and from NBT, singly or as
 * lists. A tag whose Unit is not 1 is stashed whole inside the key, so saving writes it back
 * unchanged while valid() rejects it. Lists can also be collapsed into per-key totals.
 */
package com.welvano.fluid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public record FluidAmount(FluidKey key, long amount) {
    /**
     * MAX_RECIPE_AMOUNT equals one million BUCKET.
     */
    public static final long BUCKET = 81_000L, MAX_RECIPE_AMOUNT = 81_000_000_000L;
    public static final int MAX_ENTRIES = 9;

    public FluidAmount { Objects.requireNonNull(key); }

    public CompoundTag save() {
        // A stashed foreign tag is returned as it was read, so unknown formats survive a load and
        // save round trip.
        if (key.save().contains("UnsupportedFluidPayload")) return key.save().getCompoundOrEmpty("UnsupportedFluidPayload").copy();
        CompoundTag t = new CompoundTag(); t.putInt("Unit", 1); t.put("Fluid", key.save()); t.putLong("Amount", amount); return t;
    }

    public static FluidAmount load(CompoundTag t) {
        CompoundTag identity = t.getCompoundOrEmpty("Fluid").copy();
        // The amount is still read below, and a missing Amount gives 0, which valid() also
        // rejects.
        if (t.getIntOr("Unit", 0) != 1) identity.put("UnsupportedFluidPayload", t.copy());
        return new FluidAmount(new FluidKey(identity), t.getLongOr("Amount", 0L));
    }

    public boolean valid() { return amount > 0L && amount <= MAX_RECIPE_AMOUNT && !key.save().contains("UnsupportedFluidPayload"); }
    public String display() { return format(amount) + " " + key.name(); }
    /**
     * Only whole multiples of 81 show as mB, so 162 gives "2 mB" and 100 gives "100 droplets".
     */
    public static String format(long amount) { return amount % 81L == 0L ? amount/81L + " mB" : amount + " droplets"; }

    public static ListTag saveAll(Collection<FluidAmount> values) { ListTag t = new ListTag(); values.forEach(v -> t.add(v.save())); return t; }
    public static List<FluidAmount> loadAll(ListTag tags) { ArrayList<FluidAmount> result = new ArrayList<>(); for (int i = 0; i < tags.size(); i++) result.add(load(tags.getCompoundOrEmpty(i))); return result; }
    /**
     * Equal keys are summed in first-seen order, and Math.addExact throws ArithmeticException on
     * long overflow rather than wrapping.
     */
    public static Map<FluidKey, Long> totals(Collection<FluidAmount> values) { LinkedHashMap<FluidKey, Long> result = new LinkedHashMap<>(); for (FluidAmount v : values) result.merge(v.key(), v.amount(), Math::addExact); return result; }
}
