/*
 * Holds the result of planning one craft: the target item or fluid, the raw inputs needed, the
 * shortfalls, a problem message and the ordered steps. Item data comes through the constructor,
 * and fluid data and the problem are attached afterwards with fluids(). isPossible combines the
 * missing items, missing fluids and problem into a single yes/no.
 */
package com.welvano.engine;

import com.welvano.fluid.FluidAmount;
import com.welvano.fluid.FluidKey;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.ItemStack;

public class CraftingPlan {
    private final ItemStack targetItem;
    private FluidAmount targetFluid;
    private Map<FluidKey, Long> rawFluids = new LinkedHashMap<>();
    private Map<FluidKey, Long> missingFluids = new LinkedHashMap<>();
    private String problem = "";

    /**
     * Copies both maps into new LinkedHashMaps, keeping their order and detaching them from the
     * caller. The problem must be non-null because isPossible calls isEmpty on it. Returns this so
     * it can be chained after the constructor.
     */
    public CraftingPlan fluids(FluidAmount target, Map<FluidKey, Long> raw, Map<FluidKey, Long> missing, String problem) {
        targetFluid = target;
        rawFluids = new LinkedHashMap<>(raw);
        missingFluids = new LinkedHashMap<>(missing);
        this.problem = problem;
        return this;
    }

    public FluidAmount getTargetFluid() {
        return targetFluid;
    }

    /**
     * A set target fluid takes precedence over the item for the display name.
     */
    public String targetName() {
        return targetFluid == null ? targetItem.getHoverName().getString() : targetFluid.key().name();
    }

    public Map<FluidKey, Long> getRawFluidsNeeded() {
        return rawFluids;
    }

    public Map<FluidKey, Long> getMissingFluids() {
        return missingFluids;
    }

    public String getProblem() {
        return problem;
    }
    private final int targetAmount;
    private final Map<ItemStackKey, Long> rawItemsNeeded;
    private final Map<ItemStackKey, Long> missingItems;
    private final List<CraftingStep> steps;

    public CraftingPlan(ItemStack targetItem, int targetAmount, Map<ItemStackKey, Long> rawItemsNeeded, Map<ItemStackKey, Long> missingItems, List<CraftingStep> steps) {
        this.targetItem = targetItem;
        this.targetAmount = targetAmount;
        // Null maps become empty ones; non-null maps are kept by reference, while the step list is
        // copied.
        this.rawItemsNeeded = rawItemsNeeded != null ? rawItemsNeeded : new LinkedHashMap<>();
        this.missingItems = missingItems != null ? missingItems : new LinkedHashMap<>();
        this.steps = steps != null ? new ArrayList<>(steps) : new ArrayList<>();
    }

    public ItemStack getTargetItem() { return targetItem; }
    public int getTargetAmount() { return targetAmount; }
    public Map<ItemStackKey, Long> getRawItemsNeeded() { return rawItemsNeeded; }
    public Map<ItemStackKey, Long> getMissingItems() { return missingItems; }
    public List<CraftingStep> getSteps() { return steps; }

    public boolean isPossible() {
        return missingItems.isEmpty() && missingFluids.isEmpty() && problem.isEmpty();
    }

    /**
     * Adds the missing item counts only; fluids are not counted. For example, {A:3, B:5} gives 8.
     */
    public long getTotalMissingCount() {
        long sum = 0;
        for (Long count : missingItems.values()) {
            sum += count;
        }
        return sum;
    }
}
